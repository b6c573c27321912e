package com.elranex.eap.monitor.globalsetting.repo;

import com.elranex.eap.domain.globalsetting.FreeAuthenticationPolicy;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;

import java.util.List;

/**
 * Hand-written FreeAuthenticationPolicy queries, implemented by FreeAuthenticationRepositoryCustomImpl through FilterRepository.
 */
public interface FreeAuthenticationRepositoryCustom {

    /**
     * andFilters must all hold, while orFilters are alternatives, such as one search key over
     * several fields. page and sort may be null.
     */
    List<FreeAuthenticationPolicy> getByFilters(QueryPage page, QuerySort sort, List<QueryFilter> andFilters,
            List<QueryFilter> orFilters);

    /**
     * All policies of every site, sorted by id.
     */
    List<FreeAuthenticationPolicy> findAll();
}
