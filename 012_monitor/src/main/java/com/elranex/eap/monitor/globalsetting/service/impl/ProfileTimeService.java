/*
 * Serves ProfileTime lists through ProfileTimeRepository.getByFilters, with paging, sorting and
 * filter lists, on top of AbstractFilterService. Only the four-argument getList queries the
 * repository, and count reuses the same query without paging.
 */
package com.elranex.eap.monitor.globalsetting.service.impl;

import com.elranex.eap.domain.globalsetting.ProfileTime;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.monitor.globalsetting.repo.ProfileTimeRepository;
import com.elranex.eap.service.impl.AbstractFilterService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("profileTimeService")
public class ProfileTimeService extends AbstractFilterService<ProfileTime> implements com.elranex.eap.monitor.globalsetting.service.ProfileTimeService {

    @Autowired
    private ProfileTimeRepository profileTimeRepository;

    /**
     * Returns null without querying; only the four-argument overload reads data.
     */
    public List<ProfileTime> getList(QueryPage queryPage) {
        return null;
    }

    public List<ProfileTime> getList(QueryPage queryPage, QuerySort sort) {
        return null;
    }

    public List<ProfileTime> getList(QueryPage queryPage, List<QueryFilter> filters, List<QueryFilter> paramFilters) {
        return null;
    }

    /**
     * Both a null result and an empty result are returned as null, so callers cannot tell no match
     * from no result.
     */
    public List<ProfileTime> getList(QueryPage queryPage, QuerySort sort, List<QueryFilter> filters, List<QueryFilter> paramFilters) {
        List<ProfileTime> list = profileTimeRepository.getByFilters(queryPage, sort, filters, paramFilters);
        if (list == null || list.isEmpty()) {
            return null;
        }
        return list;
    }

    /**
     * Loads every matching row, with null page and sort, and counts them in memory. Three matches
     * give 3, and a null result gives 0.
     */
    @Override
    public long count(List<QueryFilter> filters, List<QueryFilter> paramFilters) {
        List<ProfileTime> list = profileTimeRepository.getByFilters(null, null, filters, paramFilters);
        if (list == null) {
            return 0;
        }
        return list.size();
    }

}
