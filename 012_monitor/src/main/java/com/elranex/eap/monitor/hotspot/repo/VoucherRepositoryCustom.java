/*
 * Declares a paged, sorted and filtered voucher query, implemented by VoucherRepositoryCustomImpl
 * through the FilterRepository base class.
 */
package com.elranex.eap.monitor.hotspot.repo;

import com.elranex.eap.domain.hotspot.Voucher;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;

import java.util.List;

public interface VoucherRepositoryCustom {

    List<Voucher> getByFilters(QueryPage queryPage, QuerySort querySort,
            List<QueryFilter> filters, List<QueryFilter> customFilters);
}
