package com.elranex.eap.monitor.cloud.clouduser.repo;

import com.elranex.eap.domain.cloud.CloudUser;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

/**
 * Repository of the cloud users ("cloudUser" collection), with the filtered queries of
 * CloudUserRepositoryCustom.
 */
public interface CloudUserRepository extends CloudUserRepositoryCustom, CrudRepository<CloudUser, String> {

    /**
     * Derived query matching the accountIdEncrypted field by equality; null when no document
     * matches.
     */
    CloudUser findByAccountIdEncrypted(String accountIdEncrypted);

    CloudUser findByAccountName(String accountName);

    /**
     * Derived query; returns an empty list when no user has that last site.
     */
    List<CloudUser> findByLastSite(String lastSite);

    /**
     * Type 0 is the owner the controller is bound to, of which there is at most one.
     */
    CloudUser findByType(int type);
}
