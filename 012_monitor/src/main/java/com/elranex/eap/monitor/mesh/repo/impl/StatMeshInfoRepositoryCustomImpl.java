package com.elranex.eap.monitor.mesh.repo.impl;

import com.elranex.eap.domain.mesh.document.StatMeshInfo;
import com.elranex.eap.monitor.mesh.repo.StatMeshInfoRepositoryCustom;
import com.elranex.eap.repo.filter.FilterRepository;

/**
 * 与设备相关的统计信息
 *
 */
public class StatMeshInfoRepositoryCustomImpl extends FilterRepository<StatMeshInfo> implements
    StatMeshInfoRepositoryCustom{
}
