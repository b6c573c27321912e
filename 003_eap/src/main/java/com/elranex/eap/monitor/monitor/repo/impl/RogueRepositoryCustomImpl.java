/*
 * Provides the custom rogue-AP repository as a Spring bean whose only behaviour is the generic
 * filtering inherited from FilterRepository for RogueAp.
 */
package com.elranex.eap.monitor.monitor.repo.impl;

import com.elranex.eap.domain.eap.RogueAp;
import com.elranex.eap.monitor.monitor.repo.RogueRepositoryCustom;
import com.elranex.eap.repo.filter.FilterRepository;

import org.springframework.stereotype.Repository;

@Repository
public class RogueRepositoryCustomImpl extends FilterRepository<RogueAp> implements RogueRepositoryCustom {
}
