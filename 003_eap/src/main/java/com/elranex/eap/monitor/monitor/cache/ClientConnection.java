/*
 * Counts connected clients in two static concurrent maps: per SSID and site under ssid#site keys,
 * and per AP radio under apMac#radioId keys. refreshClient adds one client to both counts. The
 * getters read the counts back for one site or one radio. clear resets both maps, and
 * clearApClients resets one AP in the radio map.
 */
package com.elranex.eap.monitor.monitor.cache;

import com.elranex.eap.domain.eap.Client;
import com.elranex.eap.domain.eap.bean.SsidTotalStat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ClientConnection {

    // ssid客户端连接信息: key: ssid + site
    private static ConcurrentHashMap<String, Integer> connectedSsidMap = new ConcurrentHashMap<String, Integer>();

    // ap客户端连接信息：key: apMac + radioId
    private static ConcurrentHashMap<String, Integer> connectedApMap = new ConcurrentHashMap<String, Integer>();

    public static void clear() {
	connectedSsidMap.clear();
	connectedApMap.clear();
    }

    public static ConcurrentHashMap<String, Integer> getConnectedSsidMap() {
	return connectedSsidMap;
    }

    public static void setConnectedSsidMap(ConcurrentHashMap<String, Integer> connectedSsidMap) {
	ClientConnection.connectedSsidMap = connectedSsidMap;
    }

    public static Map<String, Integer> getConnectedApMap() {
	return connectedApMap;
    }

    public static void setConnectedApMap(ConcurrentHashMap<String, Integer> connectedApMap) {
	ClientConnection.connectedApMap = connectedApMap;
    }

    // 从connectedApMap中清除ap两个射频的客户端数
    public static void clearApClients(String apMac) {
	// Removes only radio ids 0 and 1, that is, the keys mac#0 and mac#1.
	String apKey = apMac + "#" + 0;
	connectedApMap.remove(apKey);
	apKey = apMac + "#" + 1;
	connectedApMap.remove(apKey);
    }

    public static void refreshClient(Client client) {

	String ssidKey = client.getSsid() + "#" + client.getSite();
	String apKey = client.getApMac() + "#" + client.getRadioId();

	// A missing key starts at 1, so calling this twice for the same client counts it twice. Counts
	// go down only through clear, or through clearApClients for the AP map.
	Integer apClients = connectedApMap.get(apKey);
	if (apClients != null) {
	    connectedApMap.put(apKey, apClients + 1);
	} else {
	    connectedApMap.put(apKey, 1);
	}

	Integer ssidClients = connectedSsidMap.get(ssidKey);
	if (ssidClients != null) {
	    connectedSsidMap.put(ssidKey, ssidClients + 1);
	} else {
	    connectedSsidMap.put(ssidKey, 1);
	}
    }

    public static List<SsidTotalStat> getSsidStats(String site) {
	List<SsidTotalStat> stsList = new ArrayList<SsidTotalStat>();
	Iterator<Map.Entry<String, Integer>> iterator = connectedSsidMap.entrySet().iterator();
	while (iterator.hasNext()) {
	    Map.Entry<String, Integer> ssidEntry = iterator.next();
	    String ssidKey = ssidEntry.getKey();
	    // Splits the key back on '#': "guest#s1" gives SSID "guest" and site "s1". Both traffic
	    // fields are set to 0L, and only the client count comes from the map.
	    String[] keys = ssidKey.split("#");
	    String ssid = keys[0];
	    String ssidSite = keys[1];

	    if (site.equals(ssidSite)) {
		SsidTotalStat sts = new SsidTotalStat(ssid, 0L, 0L, ssidEntry.getValue());
		stsList.add(sts);
	    }
	}

	return stsList;
    }
    
    public static int getApClientNum(String apMac, int radio) {
	Integer clientNum = connectedApMap.get(apMac + "#" + radio);
	// An unknown AP or radio reads as 0.
	if(clientNum == null)
	    return 0;
	else
	    return clientNum;
    }
}
