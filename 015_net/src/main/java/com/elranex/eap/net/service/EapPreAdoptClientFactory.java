package com.elranex.eap.net.service;

import com.elranex.eap.net.server.discovery.client.EapPreAdoptClient;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients keyed by whatever string the callers pass.
 */
public class EapPreAdoptClientFactory {
    private static final Map<String, EapPreAdoptClient> eapPreAdoptClients = new ConcurrentHashMap<String, EapPreAdoptClient>();
    
    /**
     * Checks whether a pre adopt client exists for the given key.
     * 
     * @param localIp Key of the pre adopt client.
     */
    public static boolean isPreAdoptClientExist(String localIp) {
        return eapPreAdoptClients.containsKey(localIp);
    }
    
    /**
     * Two callers racing here may each create a client. The later put replaces the earlier one,
     * and both callers get whichever is in the map.
     */
    public static EapPreAdoptClient getPreAdoptClient(String deviceId) {
        if (!isPreAdoptClientExist(deviceId)) {
            newPreAdoptClient(deviceId);
        }
        return eapPreAdoptClients.get(deviceId);
    }
    
    /**
     * Creates new instance of EapPreAdoptClient for the given EAP.
     * 
     * @param deviceId Mac address of EAP to pre-adopt
     */
    public static synchronized void newPreAdoptClient(String deviceId) {
        // Replaces any client already stored under this id.
        EapPreAdoptClient preAdoptClient = new EapPreAdoptClient(deviceId);
        eapPreAdoptClients.put(deviceId, preAdoptClient);
    }
    
    /**
     * Removes pre adopt client for the given EAP.
     * 
     * @param deviceId Mac address of EAP to shutdown
     */
    public static void shutDownPreAdoptClient(String deviceId) {
        // Removes the entry and, like shutdownAllPreAdoptClient, calls stop.
        EapPreAdoptClient client = eapPreAdoptClients.remove(deviceId);
        if (client != null) {
            client.stop();
        }
    }
    
    public static void shutdownAllPreAdoptClient() {
        // Stops every client it visits, then empties the map.
        Iterator<Map.Entry<String, EapPreAdoptClient>> iterator = eapPreAdoptClients.entrySet().iterator();
        while(iterator.hasNext()) {
            EapPreAdoptClient client = iterator.next().getValue();
            client.stop();
        }
        eapPreAdoptClients.clear();
    }
    
}
