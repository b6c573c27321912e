package com.elranex.eap.monitor.mesh.repo.impl;

import com.elranex.eap.domain.mesh.document.MeshAp;
import com.elranex.eap.monitor.mesh.repo.MeshNetworkRepositoryCustom;
import com.elranex.eap.repo.filter.FilterRepository;

/**
 * 与设备相关的统计信息
 *
 */
public class MeshNetworkRepositoryCustomImpl extends FilterRepository<MeshAp> implements
    MeshNetworkRepositoryCustom {
}
