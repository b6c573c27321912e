/*
 * Provides the custom client-history repository as a Spring bean whose only behaviour is the
 * generic filtering inherited from FilterRepository for ClientHistory.
 */
package com.elranex.eap.monitor.monitor.repo.impl;

import com.elranex.eap.domain.eap.ClientHistory;
import com.elranex.eap.monitor.monitor.repo.ClientHistoryRepositoryCustom;
import com.elranex.eap.repo.filter.FilterRepository;

import org.springframework.stereotype.Repository;

@Repository
public class ClientHistoryRepositoryCustomImpl extends FilterRepository<ClientHistory> implements ClientHistoryRepositoryCustom {
}
