package com.elranex.eap.monitor.globalsetting.repo;

import com.elranex.eap.domain.globalsetting.Profile;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;

import java.util.List;

/**
 * Hand-written Profile queries, implemented by ProfileRepositoryCustomImpl through FilterRepository.
 */
public interface ProfileRepositoryCustom {

    /**
     * andFilters must all hold, while orFilters are alternatives. page and sort may be passed as
     * null.
     */
    List<Profile> getByFilters(QueryPage page, QuerySort sort, List<QueryFilter> andFilters,
            List<QueryFilter> orFilters);

    /**
     * All profiles of every site, sorted by id.
     */
    List<Profile> findAll();
}
