package com.elranex.eap.monitor.globalsetting.repo;

import com.elranex.eap.domain.globalsetting.StationMacList;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;

import java.util.List;

/**
 * Hand-written StationMacList queries, implemented by StationMacListRepositoryCustomImpl through FilterRepository.
 */
public interface StationMacListRepositoryCustom {

    /**
     * andFilters must all hold, while orFilters are alternatives. page and sort may be null.
     */
    List<StationMacList> getByFilters(QueryPage page, QuerySort sort, List<QueryFilter> andFilters,
            List<QueryFilter> orFilters);

    /**
     * Counts the matches of the same filters, without paging.
     */
    long countByFilters(List<QueryFilter> andFilters, List<QueryFilter> orFilters);

    /**
     * All lists of every site, sorted by id.
     */
    List<StationMacList> findAll();
}
