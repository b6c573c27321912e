/*
 * Declares paged and counted lookups of MeshAp documents driven by filter lists;
 * MeshNetworkRepository mixes these into its CRUD interface.
 */
package com.elranex.eap.monitor.mesh.repo;

import com.elranex.eap.domain.mesh.document.MeshAp;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;

import java.util.List;

/**
 * 与设备相关的统计信息
 *
 */
public interface MeshNetworkRepositoryCustom {
    /**
     * Give countByFilters the same two filter lists to get the total behind a page.
     */
    public List<MeshAp> getByFilters(QueryPage queryPage, QuerySort querySort,
                                           List<QueryFilter> filters, List<QueryFilter> searchFilters);
    public long countByFilters(List<QueryFilter> filters, List<QueryFilter> searchFilters);
}
