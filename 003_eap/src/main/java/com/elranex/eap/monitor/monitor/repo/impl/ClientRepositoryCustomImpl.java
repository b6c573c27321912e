/*
 * Provides the custom client repository as a Spring bean whose only behaviour is the generic
 * filtering inherited from FilterRepository for Client.
 */
package com.elranex.eap.monitor.monitor.repo.impl;

import com.elranex.eap.domain.eap.Client;
import com.elranex.eap.monitor.monitor.repo.ClientRepositoryCustom;
import com.elranex.eap.repo.filter.FilterRepository;

import org.springframework.stereotype.Repository;

@Repository
public class ClientRepositoryCustomImpl extends FilterRepository<Client> implements ClientRepositoryCustom {
}
