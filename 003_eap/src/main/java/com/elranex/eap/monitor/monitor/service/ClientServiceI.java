/*
 * Declares client management on top of generic Client filtering: lookups by MAC, optionally within
 * a site, adding clients, and bulk refresh from a concurrent map. It also covers block and
 * unblock, reconnect, unauthorize, disconnect, renaming the connected AP, sending client-control
 * operations to a site, and removal by site.
 */
package com.elranex.eap.monitor.monitor.service;

import com.elranex.eap.domain.eap.Client;
import com.elranex.eap.domain.eapsetting.ClientControl;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.service.FilterServiceI;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public interface ClientServiceI extends FilterServiceI<Client> {

    List<Client> getClients();

    List<Client> getBlockClients();

    Client getClient(String mac);

    Client getClient(String mac, String site);

    boolean addClient(Client client);

    /**
     * The whole client set arrives as a ConcurrentHashMap, so the map can be filled from several
     * threads before the refresh.
     */
    boolean refreshClients(ConcurrentHashMap<String, Client> clientMap);

    OperationResult block(String clientMac);

    OperationResult unblock(String clientMac);

    OperationResult reconnect(String clientMac);

    OperationResult unauthorize(String clientMac);

    boolean disconnectClient(String clientMac);

    boolean changeConnectedApName(String clientMac, String name);

    void sendClientOperation(ClientControl clientControl, String site);

    void deleteBySite();
}
