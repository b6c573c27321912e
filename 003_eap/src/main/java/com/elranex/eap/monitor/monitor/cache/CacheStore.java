/*
 * Holds the in-memory staging cache of AP snapshots, clients, rogue APs and guests in four
 * concurrent maps. The cache methods take a whole AP report in one call and route its parts to
 * per-kind add methods. Each add method decides whether an incoming entry replaces the stored one,
 * and clear empties all four maps at once. Updates mutate stored objects in place, so references
 * returned by the getters or findAp see later changes.
 */
package com.elranex.eap.monitor.monitor.cache;

import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.eap.Client;
import com.elranex.eap.domain.eap.LogInfo;
import com.elranex.eap.domain.eap.RogueAp;
import com.elranex.eap.domain.eap.StatCurrentAp;
import com.elranex.eap.domain.eap.StatCurrentSsid;
import com.elranex.eap.domain.eap.bean.ApMonitorInfo;
import com.elranex.eap.domain.portal.Guest;
import com.elranex.eap.util.common.StringUtil;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 *	缓存存储
 */
public class CacheStore {

	private Logger logger = LoggerFactory.getLogger(this.getClass());
	//key：ap的mac 
	private ConcurrentHashMap<String, CacheAp> cacheMap = new ConcurrentHashMap<String, CacheAp>();
	//key：client的mac 
	private ConcurrentHashMap<String, Client> clientMap = new ConcurrentHashMap<String, Client>();
	//key：rogueAp的mac#site
	private ConcurrentHashMap<String, RogueAp> rogueMap = new ConcurrentHashMap<String, RogueAp>();
	//key：guest的site+mac+ssid+radioId
	private ConcurrentHashMap<String, Guest> guestMap = new ConcurrentHashMap<String, Guest>();

	public ConcurrentHashMap<String, CacheAp> getCacheMap() {
		return cacheMap;
	}

	public void setCacheMap(ConcurrentHashMap<String, CacheAp> cacheMap) {
		this.cacheMap = cacheMap;
	}

	public ConcurrentHashMap<String, Client> getClientMap() {
		return clientMap;
	}

	public void setClientMap(ConcurrentHashMap<String, Client> clientMap) {
		this.clientMap = clientMap;
	}

	public ConcurrentHashMap<String, RogueAp> getRogueMap() {
		return rogueMap;
	}

	public void setRogueMap(ConcurrentHashMap<String, RogueAp> rogueMap) {
		this.rogueMap = rogueMap;
	}


	public ConcurrentHashMap<String, Guest> getGuestMap() {
		return guestMap;
	}

	public void setGuestMap(ConcurrentHashMap<String, Guest> guestMap) {
		this.guestMap = guestMap;
	}



	//=========================================
	//AP
	//=========================================
	public void addCacheAp(String apMac,CacheAp cacheAp) {
		
		// Only the AP entry is dropped here. The cache methods still pass the clients, rogues and
		// guests of the same report on to their own add steps.
		if(null == cacheAp || null == cacheAp.getAmi()) {
			return;
		}
		CacheAp ca = this.findAp(apMac);
		if(ca == null) {
			cacheMap.put(apMac, cacheAp);
			logger.debug("success add ap into cache , ap mac is :" + apMac);
		} else {
			// On an existing entry the monitor info, load and SSID stats are replaced, even by
			// null, while the logs are merged. For example, cache(mac, ami) keeps the old logs but
			// sets the load and SSID stats to null.
			ca.setAmi(cacheAp.getAmi());
			ca.setSca(cacheAp.getSca());
			ca.setScss(cacheAp.getScss());
			ca.setLogs(mergeLogs(ca.getLogs(), cacheAp.getLogs()));
			logger.debug("success to update ap in cache , ap mac is :" + apMac);
		}
		
	}
	
	public void clear() {
		clearAps();
		clearClients();
		clearRogues();
		clearGuests();

	}
    public void clearAps() {
        cacheMap.clear();
    }

    public void clearClients() {
        clientMap.clear();
    }

    public void clearRogues() {
        rogueMap.clear();
    }

    public void clearGuests() {
        guestMap.clear();
    }
	public void deleteAp(String apMac) {
		cacheMap.remove(apMac);
	}
	
	public void deleteClient(String clientMac) {
	    clientMap.remove(clientMac);
	}
	
	/**
	 * Stores the AP entry first, then the clients, rogues and guests. The apClients list feeds
	 * both the client map and the guest map.
	 */
	public void cache(String apMac,ApMonitorInfo ami,StatCurrentAp sca,List<Client> apClients,List<StatCurrentSsid> scss,List<RogueAp> ras,List<LogInfo> logs) {
		this.addCacheAp(apMac, new CacheAp(ami, sca, scss, logs));
		this.addCacheClient(apMac,apClients);
		this.addCacheRogue(ras);

		this.addCacheGuest(apMac,apClients);
	}
	public void cacheClient(String apMac,List<Client> apClients) {
		this.addCacheClient(apMac,apClients);
	}
	/**
	 * Passes null for every other part. The client, rogue and guest steps therefore return at
	 * once, and only the AP entry changes.
	 */
	public void cache(String apMac,ApMonitorInfo ami) {
		this.cache(apMac, ami,null, null, null, null, null);
	}
	
	public CacheAp findAp(String apMac) {
		return StringUtil.isNull(apMac) ? null : cacheMap.get(apMac);
	}

	
	/**
	 * Returns whichever list is non-empty. When both hold entries, it appends the new ones to the
	 * old list itself and returns that list, so the stored CacheAp's list keeps growing.
	 */
	private List<LogInfo> mergeLogs(List<LogInfo> oldLogs, List<LogInfo> logs) {
		
		if(CollectionUtils.isEmpty(oldLogs)) return logs;
		if(CollectionUtils.isEmpty(logs)) return oldLogs;
		
		oldLogs.addAll(logs);
		
		return oldLogs;
	}
	
	
	//=========================================
	//client
	//=========================================
	private void addCacheClient(String apMac, List<Client> clientList) {
	    // Keeps, for each client MAC, the report with the larger download; on a tie the stored
	    // client stays. The winning Client object itself gets apMac set and is stored, not a copy.
	    if (apMac == null || CollectionUtils.isEmpty(clientList)) return;
	    for (Client c : clientList) {
		Client cacheClient = clientMap.get(c.getMac());
		if (cacheClient == null || c.getDownload() > cacheClient.getDownload()) {
		    c.setApMac(apMac);
		    clientMap.put(c.getMac(), c);
		}
	    }
	}
	
	//=========================================
	//guest
	//=========================================
	private void addCacheGuest(String apMac, List<Client> clientList) {
	    if (apMac == null || CollectionUtils.isEmpty(clientList)) return;
	    
	    for (Client c : clientList) {
		if (!c.isGuest()) {
		    continue;
		}
		// The key uses the MAC lowercased with dashes turned into colons. "AA-BB-CC-DD-EE-FF" and
		// "aa:bb:cc:dd:ee:ff" with the same site, SSID and radio therefore map to one guest.
		String clientMac = c.getMac().toLowerCase().replace('-', ':');
		String key = c.getSite() + clientMac + c.getSsid() + c.getRadioId();
		Guest cacheGuest = guestMap.get(key);
		// 获取已连接设备中具有最大下载流量的设备来缓存
		if (cacheGuest == null || c.getDownload() > cacheGuest.getDownload()) {
		    cacheGuest = new Guest();
		    cacheGuest.setApMac(apMac);
		    cacheGuest.setClientMac(c.getMac());
		    cacheGuest.setSsidName(c.getSsid());
		    cacheGuest.setDownload(c.getDownload());
		    cacheGuest.setUpload(c.getUpload());
		    cacheGuest.setDuration(c.getDuration());
		    // The stored site comes from SiteHolder for the AP, not from the client's own site
		    // that is used in the key.
		    cacheGuest.setSite(SiteHolder.getApSite(apMac));
		    // The stored MAC is normalized only when it contains a dash; a MAC written with colons
		    // keeps its original case.
		    if(cacheGuest.getClientMac().contains("-")){
			cacheGuest.setClientMac(cacheGuest.getClientMac().toLowerCase().replace('-',':'));
		    }
		    cacheGuest.setRadioId(c.getRadioId());
		    cacheGuest.setIsValid(true);
		    guestMap.put(key, cacheGuest);
		}
	    }
	}
	
	//=========================================
	//rogue
	//=========================================
	
	private void addCacheRogue(List<RogueAp> rogueList) {
		if(CollectionUtils.isEmpty(rogueList)) return;
		
		for(RogueAp ra : rogueList) {
			String key = ra.getMac() + "#" + ra.getSite();
			RogueAp mapRa = rogueMap.get(key);
			// An existing entry is replaced only when the guard below holds. In every other case
			// the first report for a mac#site key is the one kept.
			if(mapRa != null) {
				//如果ssid为null，信任，频道为null或-1， 用新的值替换旧值
				if(StringUtil.isNull(mapRa.getSsid()) && mapRa.isTrusted()
					&& (mapRa.getChannel() == null || Integer.valueOf(mapRa.getChannel()) == -1)) {
					rogueMap.put(key, ra);
				}
			} else {
				rogueMap.put(key, ra);
			}
		}
	}

}
