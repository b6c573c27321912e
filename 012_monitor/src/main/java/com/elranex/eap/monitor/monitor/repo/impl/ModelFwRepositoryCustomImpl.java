/*
 * Declares no queries of its own, so the ModelFw custom repository gets everything it provides
 * from the generic FilterRepository base.
 */
package com.elranex.eap.monitor.monitor.repo.impl;

import com.elranex.eap.domain.cloud.ModelFw;
import com.elranex.eap.monitor.monitor.repo.ModelFwRepositoryCustom;
import com.elranex.eap.repo.filter.FilterRepository;

import org.springframework.stereotype.Repository;

@Repository
public class ModelFwRepositoryCustomImpl extends FilterRepository<ModelFw> implements ModelFwRepositoryCustom {
}
