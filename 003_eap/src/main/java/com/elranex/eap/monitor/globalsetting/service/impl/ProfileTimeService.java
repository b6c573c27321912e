/*
 * Serves the filter-service lookups for profile time entries. Only the four-argument getList and
 * count reach ProfileTimeRepository.getByFilters, while the three shorter getList overloads always
 * return null without querying. Both querying methods use the same repository call, with paging
 * and sorting passed as null when counting.
 */
package com.elranex.eap.monitor.globalsetting.service.impl;

import com.elranex.eap.domain.globalsetting.ProfileTime;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.monitor.globalsetting.repo.ProfileTimeRepository;
import com.elranex.eap.monitor.globalsetting.service.ProfileTimeServiceI;
import com.elranex.eap.service.impl.AbstractFilterService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("profileTimeService")
public class ProfileTimeService extends AbstractFilterService<ProfileTime> implements ProfileTimeServiceI{

    @Autowired
    private ProfileTimeRepository profileTimeRepository;

    //--------------------------------FILTER HEAD BEGIN---------------------------------//
    public List<ProfileTime> getList(QueryPage queryPage) {
        // Returns null whatever the page, so callers get no data from this overload.
        return null;
    }

    public List<ProfileTime> getList(QueryPage queryPage, QuerySort querySort) {
        return null;
    }

    public List<ProfileTime> getList(QueryPage queryPage, List<QueryFilter> filters,
                                              List<QueryFilter> searchFilters){
        // Likewise ignores the filters and returns null.
        return null;
    }

    public List<ProfileTime> getList(QueryPage queryPage, QuerySort querySort, List<QueryFilter> filters,
                                              List<QueryFilter> searchFilters){
        // All four arguments pass straight to the repository, and an empty result is turned into
        // null.
        List<ProfileTime> profileTimeList = profileTimeRepository.getByFilters(queryPage, querySort, filters, searchFilters);
        if (profileTimeList != null && !profileTimeList.isEmpty()) {
            return profileTimeList;
        }
        return null;
    }

    public long count(List<QueryFilter> filters, List<QueryFilter> searchFilters){
        // Counts by fetching every matching entry with no paging or sort, and a null result counts
        // as 0.
        List<ProfileTime> profileTimeList = profileTimeRepository.getByFilters(null, null, filters, searchFilters);
        if(profileTimeList == null){
            return 0;
        }
        return profileTimeList.size();
    }
    //--------------------------------FILTER HEAD END---------------------------------//

}
