/*
 * Provides the custom log repository as a Spring bean whose only behaviour is the generic
 * filtering inherited from FilterRepository for LogInfo.
 */
package com.elranex.eap.monitor.monitor.repo.impl;

import com.elranex.eap.domain.eap.LogInfo;
import com.elranex.eap.monitor.monitor.repo.LogRepositoryCustom;
import com.elranex.eap.repo.filter.FilterRepository;

import org.springframework.stereotype.Repository;

@Repository
public class LogRepositoryCustomImpl extends FilterRepository<LogInfo> implements LogRepositoryCustom {
}
