/*
 * Keeps a process-wide list of ClientControl entries per site in a static concurrent map.
 * addClient appends under the map's per-key compute, getClients hands out the stored list, and
 * removeClients drops a whole site.
 */
package com.elranex.eap.monitor.portal.cache;

import com.elranex.eap.domain.eapsetting.ClientControl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ClientControlCache {
	private static ConcurrentHashMap<String, List<ClientControl>> clientsBySite = new ConcurrentHashMap<>();

	public static boolean addClient(ClientControl data, String site) {

		// The lookup, creation and add run atomically per site inside compute.
		clientsBySite.compute(site, (key, clients) -> {
			if (clients == null) {
				clients = Collections.synchronizedList(new ArrayList<>());
			}
			clients.add(data);
			return clients;
		});

		return true;
	}

	/**
	 * Returns the live synchronized list, or null for a site with no entry; callers iterating it
	 * must synchronize on the list.
	 */
	public static List<ClientControl> getClients(String site) {
		return clientsBySite.get(site);
	}

	public static void removeClients(String site) {
		clientsBySite.remove(site);
	}

}
