/*
 * Spring Data repository for clients with String ids. Finders derived from method names select by
 * MAC, site and AP, and by the guest, block and active flags, while filtered queries come from
 * ClientRepositoryCustom.
 */
package com.elranex.eap.monitor.monitor.repo;

import com.elranex.eap.domain.eap.Client;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ClientRepository extends ClientRepositoryCustom, CrudRepository<Client, String>,
        PagingAndSortingRepository<Client, String> {

    /**
     * Returns one client per MAC within a site. Spring Data returns null when none matches and
     * throws when several do.
     */
    Client findByMacAndSite(String mac,String site);

    List<Client> findByIsGuest(boolean isGuest);

    List<Client> findByIsBlock(boolean isBlock);

    List<Client> findByIsBlockAndSite(boolean isBlock, String site);

    List<Client> findByApMacAndIsActive(String apMac, boolean isActive);

    List<Client> findByIsActiveAndIsGuest(boolean isActive, boolean isGuest);

    List<Client> findByIsActive(boolean isActive);

    List<Client> findByApMac(String apMac);

    List<Client> findBySite(String site);

    List<Client> findByIsActiveAndSite(boolean isActive, String site);

    /**
     * Number of a site's clients that are or are not active.
     */
    long countBySiteAndIsActive(String site, boolean isActive);
}
