/*
 * Spring Data repository for Client entities keyed by string. Finders derive their queries from
 * their names, matching the guest, block and active flags, AP MAC and site, combined with AND.
 * ClientRepositoryCustom adds the filter queries.
 */
package com.elranex.eap.monitor.monitor.repo;

import com.elranex.eap.domain.eap.Client;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;

/**
 * 在线客户端
 */
@Repository
public interface ClientRepository extends CrudRepository<Client, String>, PagingAndSortingRepository<Client, String>, ClientRepositoryCustom {
    /**
     * Single result: null when no client matches both MAC and site, and an exception if several
     * do.
     */
    Client findByMacAndSite(String mac, String site);

    List<Client> findByIsGuest(boolean isGuest);

    List<Client> findByIsBlockAndSite(boolean isBlock, String site);

    List<Client> findByApMacAndIsActive(String apMac, boolean isActive);

    List<Client> findByIsActiveAndIsGuest(boolean isActive, boolean isGuest);

    List<Client> findByIsActive(boolean isActive);

    List<Client> findByApMac(String apMac);
    List<Client> findBySite(String site);
}
