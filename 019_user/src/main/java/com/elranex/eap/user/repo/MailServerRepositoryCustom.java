package com.elranex.eap.user.repo;

import com.elranex.eap.domain.email.MailServer;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;

import java.util.List;

/**
 * Custom operation on mail servers.
 */
public interface MailServerRepositoryCustom {

    /**
     * Get mail server items by filters.
     */
    List<MailServer> getByFilters(QueryPage page, QuerySort sorts, List<QueryFilter> filters,
            List<QueryFilter> appendFilters);

}
