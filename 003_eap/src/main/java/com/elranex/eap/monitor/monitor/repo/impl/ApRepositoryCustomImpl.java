/*
 * Provides the custom AP repository, registered as a Spring bean, entirely through the generic
 * filtering queries inherited from FilterRepository for Ap.
 */
package com.elranex.eap.monitor.monitor.repo.impl;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.monitor.monitor.repo.ApRepositoryCustom;
import com.elranex.eap.repo.filter.FilterRepository;

import org.springframework.stereotype.Repository;

@Repository
public class ApRepositoryCustomImpl extends FilterRepository<Ap> implements ApRepositoryCustom {
}
