/*
 * Declares filter-based paging and counting for StatMeshInfo; StatMeshInfoRepositoryCustomImpl
 * provides both through the generic FilterRepository it extends.
 */
package com.elranex.eap.monitor.mesh.repo;

import com.elranex.eap.domain.mesh.document.StatMeshInfo;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;

import java.util.List;

/**
 * 与设备相关的统计信息
 *
 */
public interface StatMeshInfoRepositoryCustom {
    /**
     * Pass the same filter lists to countByFilters to get the total that matches these paged
     * results.
     */
    public List<StatMeshInfo> getByFilters(QueryPage queryPage, QuerySort querySort,
                                           List<QueryFilter> filters, List<QueryFilter> searchFilters);
    public long countByFilters(List<QueryFilter> filters, List<QueryFilter> searchFilters);
}
