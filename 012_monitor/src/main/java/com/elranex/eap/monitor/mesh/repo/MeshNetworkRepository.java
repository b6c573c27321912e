package com.elranex.eap.monitor.mesh.repo;

import com.elranex.eap.domain.mesh.document.MeshAp;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.PagingAndSortingRepository;

/**
 * 与设备相关的统计信息
 *
 */
public interface MeshNetworkRepository
    extends MeshNetworkRepositoryCustom, CrudRepository<MeshAp, String>,
    PagingAndSortingRepository<MeshAp, String> {
}
