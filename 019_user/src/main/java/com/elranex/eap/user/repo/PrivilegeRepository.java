/*
 * Privilege repository with paging and sorting, the custom filtered queries, and lookups derived
 * from method names by user, site or both.
 */
package com.elranex.eap.user.repo;

import com.elranex.eap.domain.site.Privilege;

import java.util.List;

import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PrivilegeRepository
        extends PrivilegeRepositoryCustom, PagingAndSortingRepository<Privilege, String> {

    /* operations defined according to custom method naming */
    List<Privilege> findByUserName(String userName);

    List<Privilege> findBySiteName(String siteName);

    /**
     * Returns one Privilege or null; Spring Data fails if several rows match the pair.
     */
    Privilege findByUserNameAndSiteName(String userName, String siteName);
}
