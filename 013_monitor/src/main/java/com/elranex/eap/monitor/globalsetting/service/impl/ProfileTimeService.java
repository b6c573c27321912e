/*
 * Serves filtered, sorted and paged lists of ProfileTime entries, and their count, by handing the
 * query objects to ProfileTimeRepository. The list query and the count take the same pair of
 * filter lists, so a page and its total can be worked out over one filter set.
 */
package com.elranex.eap.monitor.globalsetting.service.impl;

import com.elranex.eap.domain.globalsetting.ProfileTime;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.service.impl.AbstractFilterService;
import com.elranex.eap.monitor.globalsetting.repo.ProfileTimeRepository;
import com.elranex.eap.monitor.globalsetting.service.ProfileTimeServiceI;
import com.elranex.eap.obfuscate.KeepClass;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

@KeepClass
public class ProfileTimeService extends AbstractFilterService<ProfileTime> implements ProfileTimeServiceI {

    @Autowired
    private ProfileTimeRepository profileTimeRepository;

    public List<ProfileTime> getList(QueryPage queryPage) {
        return null;
    }

    public List<ProfileTime> getList(QueryPage queryPage, QuerySort querySort) {
        return null;
    }

    public List<ProfileTime> getList(QueryPage queryPage, List<QueryFilter> filterList, List<QueryFilter> searchFilterList) {
        return null;
    }

    /**
     * Passes page, sort, filters and search filters to the repository in one call. A null or empty
     * result is returned as null, so callers must test for null rather than for an empty list.
     */
    public List<ProfileTime> getList(QueryPage queryPage, QuerySort querySort, List<QueryFilter> filterList, List<QueryFilter> searchFilterList) {

        List<ProfileTime> list = profileTimeRepository.getByFilters(queryPage, querySort, filterList, searchFilterList);

        if (list != null && !list.isEmpty()) {
            return list;
        } else {
            return null;
        }
    }

    /**
     * Counts with the same filter and search-filter lists that the four-argument getList takes.
     */
    @Override
    public long count(List<QueryFilter> filters, List<QueryFilter> searchFilters) {

        return profileTimeRepository.countByFilters(filters, searchFilters);
    }


}
