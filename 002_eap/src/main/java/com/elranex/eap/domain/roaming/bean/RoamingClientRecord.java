/*
 * Keeps RoamingClient objects in memory, keyed by client MAC, in one static ConcurrentHashMap.
 * Every thread in the process shares it, and nothing here persists it.
 */
package com.elranex.eap.domain.roaming.bean;

import com.elranex.eap.domain.roaming.document.RoamingClient;
import com.elranex.eap.util.common.CollectionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.util.CollectionUtils;

public class RoamingClientRecord {

	/**
	 * ConcurrentHashMap rejects null keys and values, so a null mac or RoamingClient makes put,
	 * get and remove throw NullPointerException.
	 */
	private static ConcurrentHashMap<String, RoamingClient> roamingClientMap = new ConcurrentHashMap<String, RoamingClient>();


	public static RoamingClient getRoamingClient(String mac){
		return roamingClientMap.get(mac);
	}

	public static void putRoamingClient(String mac,RoamingClient rc){
		roamingClientMap.put(mac, rc);
	}

	public static void removeRoamingClient(String mac){
		roamingClientMap.remove(mac);
	}
	
	public static List<RoamingClient> getAllRoamingClients(){
		List<RoamingClient> list = new ArrayList<RoamingClient>();
		// An empty map gives a new empty ArrayList instead of calling CollectionUtil.
		if(!CollectionUtils.isEmpty(roamingClientMap)){
			list =  CollectionUtil.toList(roamingClientMap.values());
		}
		return list;
	} 
	
	public static Set<String> getRoamingClientKeys(){
		// Returns the map's live key view: later puts and removes show through it, and removing a
		// key from it removes that entry.
		return roamingClientMap.keySet();
	}

}
