package com.elranex.eap.user.repo;

import com.elranex.eap.domain.email.MailServer;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;

/**
 * Repository of mail servers, with custom filtered queries.
 */
@Repository
public interface MailServerRepository extends MailServerRepositoryCustom, CrudRepository<MailServer, String>,
        PagingAndSortingRepository<MailServer, String> {
}
