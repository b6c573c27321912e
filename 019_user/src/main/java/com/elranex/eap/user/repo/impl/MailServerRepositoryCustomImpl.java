package com.elranex.eap.user.repo.impl;

import com.elranex.eap.domain.email.MailServer;
import com.elranex.eap.repo.filter.FilterRepository;
import com.elranex.eap.user.repo.MailServerRepositoryCustom;

import org.springframework.stereotype.Repository;

/**
 * Filter-based implementation of the custom mail server queries.
 */
@Repository
public class MailServerRepositoryCustomImpl extends FilterRepository<MailServer> implements MailServerRepositoryCustom {

}
