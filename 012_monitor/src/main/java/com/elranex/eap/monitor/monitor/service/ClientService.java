/*
 * Declares the client service contract over Client records on FilterServiceI. Most operations come
 * twice: a direct form keyed by a client MAC, sometimes with a site, and a handler form that takes
 * a ControlType and a JSONObject and returns an OperationResponse. refreshClients receives
 * concurrent maps of active clients and AP cache entries alongside a MAC list and a
 * ClientConnection.
 */
package com.elranex.eap.monitor.monitor.service;

import com.elranex.eap.domain.eap.Client;
import com.elranex.eap.domain.eap.bean.ClientRateLimitSetting;
import com.elranex.eap.domain.eapsetting.ClientControl;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.service.FilterServiceI;
import com.elranex.eap.monitor.monitor.cache.ApCacheEntry;
import com.elranex.eap.monitor.monitor.cache.ClientConnection;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.json.JSONObject;

public interface ClientService extends FilterServiceI<Client> {
    public List<Client> getClients();

 public List<Client> getAllBlockClients();

    List<Client> getSiteBlockClients(String site);

    public Client getClient(String mac);

    Client getClient(String mac, String site);

    /**
     * Both maps are ConcurrentHashMap instances, so other threads may update them while an
     * implementation reads them, and iterating over them is weakly consistent rather than a
     * snapshot.
     */
    boolean refreshClients(ConcurrentHashMap<String, Client> activeClientMap,List<String> memClientMacs, ConcurrentHashMap<String, ApCacheEntry> apCacheEntryMap,ClientConnection memConnectionMap);

    OperationResponse block(String mac);

    OperationResponse clientBlock(ControlType controlType, JSONObject request);

    OperationResponse unblock(String mac);

    OperationResponse clientUnblock(ControlType controlType, JSONObject request);

    /**
     * reconnect is overloaded with different result types: the MAC-only form returns
     * OperationResponse, while the form with a site returns OperationResult.
     */
    OperationResponse reconnect(String mac);

    OperationResult reconnect(String clientMac, String site);

    OperationResponse clientReconnect(ControlType controlType, JSONObject request);

    OperationResponse unauthorize(String sender);

    OperationResponse unauthorize(ControlType controlType, JSONObject request);

    boolean disconnectClient(String mac);

    boolean changeConnectedApName(String apMac, String name);

    void sendClientOperation(ClientControl clientControl, String site);

    void deleteBySite();

    List<Client> getRateLimitClientsBySite(String site);

    List<Client> getRateLimitClients();

    /**
     * The count is a boxed Integer, so a caller unboxing it must allow for null.
     */
    Integer getClientRateLimitCount(String apMac);

    void refreshClient(Client client);

    OperationResult sendRateLimit(String site, String clientMac, ClientRateLimitSetting clientRateLimitSetting);

    OperationResponse getGridActiveClients(ControlType controlType, JSONObject request);

    OperationResponse getClientRateLimit(ControlType controlType, JSONObject request);

    OperationResponse saveClientRateLimit(ControlType controlType, JSONObject request);

    OperationResponse getApClientList(ControlType controlType, JSONObject request);

    OperationResponse getClientInfo(ControlType controlType, JSONObject request);

    long countApActiveClients(String apMac, int connectType);

    long countSsidActiveClients(String ssid);

    void deleteAll();
}
