/*
 * Spring Data repository for LocalUser documents keyed by a String id. Its query methods are
 * derived from their names, and the Custom interface's methods are served by
 * LocalUserRepositoryCustomImpl.
 */
package com.elranex.eap.monitor.hotspot.repo;

import com.elranex.eap.domain.hotspot.LocalUser;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface LocalUserRepository extends LocalUserRepositoryCustom, CrudRepository<LocalUser, String> {

    LocalUser findByUserNameAndSite(String name, String site);

    /**
     * Returns a site's users in ascending id order.
     */
    List<LocalUser> findBySiteOrderByIdAsc(String site);

    Long countBySite(String site);

    LocalUser findByUserName(String name);

    /**
     * Deletes the users whose site is none of the given sites.
     */
    void deleteBySiteIsNotIn(List<String> sites);
}
