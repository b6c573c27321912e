/*
 * Service contract for the stored MeshAp snapshot: one method rebuilds it and another pages it for
 * a site, on top of the generic filter service.
 */
package com.elranex.eap.monitor.mesh.service;

import com.elranex.eap.service.FilterServiceI;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.mesh.document.MeshAp;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;

import java.util.List;

/**
 * 与设备相关的统计信息
 *
 */
public interface MeshNetworkServiceI extends FilterServiceI<MeshAp> {
    public void updateMeshNetwowrk();

    /**
     * The site selects which mesh setting decides whether any rows are returned.
     */
    List<Ap> getMeshList(QueryPage queryPage, QuerySort querySort, List<QueryFilter> filters,
                                List<QueryFilter> searchFilters, String site);
}
