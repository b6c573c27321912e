/*
 * Spring Data persistence for LocalUser entities keyed by String ids, adding
 * LocalUserRepositoryCustom's methods; Spring Data derives each finder and count query from its
 * method name.
 */
package com.elranex.eap.monitor.hotspot.repo;

import com.elranex.eap.domain.hotspot.LocalUser;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface LocalUserRepository extends CrudRepository<LocalUser, String>, LocalUserRepositoryCustom {
    public LocalUser findByUserNameAndSite(final String userName, final String site);

    /**
     * Sorting by ascending id gives callers a stable order for each site.
     */
    public List<LocalUser> findBySiteOrderByIdAsc(final String site);

    public Long countBySite(final String site);

    public LocalUser findByUserName(final String userName);
}
