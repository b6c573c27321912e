/*
 * Spring Data repository for StatMeshInfo that combines CRUD, paging and sorting with the filter
 * methods of StatMeshInfoRepositoryCustom.
 */
package com.elranex.eap.monitor.mesh.repo;

import com.elranex.eap.domain.mesh.document.StatMeshInfo;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.PagingAndSortingRepository;

/**
 * 与Mesh网络相关的接入点的统计关系
 *
 */
public interface StatMeshInfoRepository
    extends StatMeshInfoRepositoryCustom, CrudRepository<StatMeshInfo, String>,
    PagingAndSortingRepository<StatMeshInfo, String> {
    /**
     * Looking up by MAC yields one record, while looking up by status yields every matching
     * record.
     */
    public StatMeshInfo findByMac(String mac);
    public List<StatMeshInfo> findByStatus(Integer status);
}
