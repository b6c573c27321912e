/*
 * Hand-written query methods for local users: a paged, sorted and filtered lookup, and an
 * unfiltered list of all users that the implementation sorts by id.
 */
package com.elranex.eap.monitor.hotspot.repo;

import com.elranex.eap.domain.hotspot.LocalUser;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;

import java.util.List;

public interface LocalUserRepositoryCustom {

    List<LocalUser> getByFilters(QueryPage queryPage, QuerySort querySort,
            List<QueryFilter> filters, List<QueryFilter> customFilters);
    
    List<LocalUser> findAll();
}
