/*
 * Spring Data repository for RoamingClient documents with String ids, giving CRUD, paging and
 * sorting plus one derived lookup.
 */
package com.elranex.eap.monitor.roaming.repo;

import com.elranex.eap.domain.roaming.document.RoamingClient;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.PagingAndSortingRepository;

public interface IRoamingClientRepository extends CrudRepository<RoamingClient, String>, PagingAndSortingRepository<RoamingClient, String> {

    /**
     * The query comes from the method name, so the second argument is matched against ssid even
     * though the parameter is named bssid.
     */
    RoamingClient findByClientMacAndSsid(String clientMac, String bssid);

}
