/*
 * Keeps stored wireless clients in step with access point reports and turns client actions into AP
 * control messages. Informs pass from refreshInformedClients to refreshInformedClient, which adds,
 * brings online, updates or reconnects a client. It writes both the database record and its
 * SiteStatsCache entry, whose connection map plus temp counters give the traffic totals. Block,
 * unblock, reconnect and unauthorize controls are published to reachable APs or merged into each
 * other AP's pending record. A sweep drops expired cache entries and marks silent clients offline,
 * while per-mac and per-AP locks from LockRegistry guard this shared state and most entry points
 * read the site from SiteHolder.
 */
package com.elranex.eap.monitor.monitor.service.impl;

import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.device.EventType;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.Client;
import com.elranex.eap.domain.eap.bean.ClientRateLimitSetting;
import com.elranex.eap.domain.eapsetting.ClientControl;
import com.elranex.eap.domain.eapsetting.ClientRateConfig;
import com.elranex.eap.domain.eapsetting.ClientRateLimit;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.message.body.EapConfigBody;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.eventlog.AuthEventCodes;
import com.elranex.eap.eventlog.EventLogger;
import com.elranex.eap.inform.client.InformedClient;
import com.elranex.eap.service.impl.AbstractFilterService;
import com.elranex.eap.monitor.event.PublishEvent;
import com.elranex.eap.monitor.helper.ConnectionKeys;
import com.elranex.eap.monitor.kickout.MapUtils;
import com.elranex.eap.monitor.globalsetting.service.MessageObjectBuilderI;
import com.elranex.eap.monitor.monitor.cache.ClientConnection;
import com.elranex.eap.monitor.monitor.cache.ApCache;
import com.elranex.eap.monitor.monitor.cache.ClientCacheEntry;
import com.elranex.eap.monitor.monitor.cache.SiteStatsCache;
import com.elranex.eap.monitor.monitor.model.ClientModel;
import com.elranex.eap.monitor.monitor.realtime.ControllerCompatibility;
import com.elranex.eap.monitor.monitor.realtime.RealtimeStatus;
import com.elranex.eap.monitor.monitor.repo.ClientHistoryRepository;
import com.elranex.eap.monitor.monitor.repo.ClientRepository;
import com.elranex.eap.monitor.monitor.repo.StatLifeClientRepository;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.monitor.service.ClientHistoryServiceI;
import com.elranex.eap.monitor.monitor.service.ClientServiceI;
import com.elranex.eap.monitor.monitor.service.IStatLifeClientService;
import com.elranex.eap.monitor.monitor.service.StatServiceI;
import com.elranex.eap.monitor.portal.cache.UnauthRecords;
import com.elranex.eap.monitor.portal.repo.GuestRepository;
import com.elranex.eap.monitor.portal.service.AuthServiceI;
import com.elranex.eap.monitor.portal.service.GuestServiceI;
import com.elranex.eap.monitor.record.cache.RecordCache;
import com.elranex.eap.monitor.record.service.RecordServiceI;
import com.elranex.eap.monitor.record.service.VersionServiceI;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.repo.site.SiteRepository;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.ClientCapacity;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Registered as the Spring bean "clientService" and built on the generic filter service for
 * Client. The repositories below are field-injected, while the services are not.
 */
@Component("clientService")
@KeepClass
public class ClientService extends AbstractFilterService<Client> implements ClientServiceI {
    private static final Logger logger = LoggerFactory.getLogger(ClientService.class);
    @Autowired
    private ClientRepository clientRepo;
    @Autowired
    private StatLifeClientRepository statLifeClientRepo;
    @Autowired
    private ClientHistoryRepository clientHistoryRepo;
    @Autowired
    private GuestRepository guestRepository;
    @Autowired
    private SiteRepository siteRepository;
    private RecordServiceI recordService;
    private StatServiceI statService;
    private ApServiceI apService;
    private ClientHistoryServiceI clientHistoryService;
    private VersionServiceI versionService;
    private AuthServiceI authService;
    private GuestServiceI guestService;
    private IStatLifeClientService statLifeClientService;
    private MessageObjectBuilderI messageObjectBuilder;

    @Override
    public List<Client> getClients() {
        // Returns every stored client of every site, with the repository's iterable copied into a
        // list.
        return CollectionUtil.toList(clientRepo.findAll());
    }

    @Override
    public List<Client> getAllBlockClients() {
        // Blocked clients across all sites; getSiteBlockClients narrows the same query to one
        // site.
        return clientRepo.findByIsBlock(true);
    }

    @Override
    public List<Client> getSiteBlockClients(String site) {
        return clientRepo.findByIsBlockAndSite(true, site);
    }

    @Override
    public Client getClient(String clientId) {
        if (clientId == null) {
            return null;
        }
        return clientRepo.findOne(clientId);
    }

    @Override
    public OperationResponse getClientRateLimit(ControlType controlType, JSONObject reqObj) {
        JSONObject params = reqObj.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        String clientMac = params.optString("clientMac");
        if (StringUtil.isEmpty(clientMac)) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMS);
        }
        Client client = getClient(clientMac, SiteHolder.getThreadSite());
        ClientRateLimitSetting rateLimit = null;
        if (client != null && client.getClientRateLimitSetting() != null) {
            rateLimit = client.getClientRateLimitSetting();
        } else {
            rateLimit = new ClientRateLimitSetting();
        }
        return new OperationResponse(ResErrorCode.SUCCESS, rateLimit);
    }

    @Override
    public Client getClient(String mac, String site) {
        if (mac == null || site == null) {
            logger.warn("Failed to get client as mac {} or site {} is null", mac, site);
            return null;
        }
        return clientRepo.findByMacAndSite(mac, site);
    }

    @Override
    public String getClientName(String clientMac, String site) {
        if (clientMac == null || site == null) {
            logger.warn("Failed to get client name as mac {} or site {} is null", clientMac, site);
            return null;
        }
        String name = clientRepo.getNameByMacAndSite(clientMac, site);
        if (!StringUtil.isEmpty(name)) {
            return name;
        }
        logger.debug("Client {} name is null, use mac instead", clientMac);
        return clientMac;
    }

    /**
     * The short getList overloads fill the missing sort, filter and global filter arguments with
     * null and end in the four-argument version, which hands everything to the repository's filter
     * query.
     */
    public List<Client> getList(QueryPage queryPage, QuerySort querySort) {
        return this.getList(queryPage, querySort, null, null);
    }

    public List<Client> getList(QueryPage queryPage, List<QueryFilter> filters, List<QueryFilter> globalFilter) {
        return this.getList(queryPage, null, filters, globalFilter);
    }

    public List<Client> getList(QueryPage queryPage, QuerySort querySort, List<QueryFilter> filters, List<QueryFilter> globalFilter) {
        return clientRepo.getByFilters(queryPage, querySort, filters, globalFilter);
    }

    public List<Client> getList(QueryPage queryPage) {
        return this.getList(queryPage, null, null);
    }

    @Override
    public long count(List<QueryFilter> filters, List<QueryFilter> globalFilter) {
        return clientRepo.countByFilters(filters, globalFilter);
    }

    @Override
    public OperationResponse block(String clientMac) {
        if (clientMac == null) {
            return CommonResponses.INVALID_PARAMS;
        }
        String currentSite = SiteHolder.getThreadSite();
        if (currentSite == null) {
            logger.error("Miss thread site while do block");
            return CommonResponses.SITE_ERROR;
        }
        Client client = this.getClient(clientMac, currentSite);
        if (client == null) {
            logger.warn("Client {} not exist in site {}", clientMac, currentSite);
            return new OperationResponse(ResErrorCode.BLOCK_CLIENT_NOT_FOUND);
        }
        if (client.isBlock()) {
            logger.debug("Client {} already blocked", client.getName());
            return CommonResponses.SUCCESS;
        }
        // The filter holds isBlock alone with no global filter; a count of 500 or more refuses any
        // new block, so with 500 blocked clients the next request gets BLOCK_LIMIT_EXCEEDED.
        long blockedCount = this.count(Collections.singletonList(new QueryFilter("isBlock", true, QueryFilter.FilterType.eq)), null);
        if (blockedCount >= 500) {
            return new OperationResponse(ResErrorCode.BLOCK_LIMIT_EXCEEDED);
        }
        // Updates the stored record and the cache; a failure result, such as the client vanishing
        // between the two lookups, is returned before any AP is told.
        OperationResponse result = this.blockClientInSite(client, currentSite);
        if (!result.success()) {
            logger.warn("Block client {} failed", clientMac);
            return result;
        }
        ClientControl cc = new ClientControl();
        cc.setClientMac(clientMac);
        // operation 0: block
        cc.setOperation(0);
        // A null apMac makes sendClientOperation target every adopted AP of the thread site, so
        // the block reaches all of them and not only the AP the client is on.
        this.sendClientOperation(cc, null);
        EventLogger.log(client.getSite(), AuthEventCodes.CLIENT_BLOCKED, ConnectionKeys.describeClient(client));
        return CommonResponses.SUCCESS;
    }

    @Override
    public OperationResponse clientBlock(ControlType controlType, JSONObject reqObj) {
        JSONObject params = reqObj.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        String clientMac = params.optString("clientMac");
        OperationResponse result = this.block(clientMac);
        return result;
    }

    @Override
    public OperationResponse unblock(String clientMac) {
        if (clientMac == null) {
            return CommonResponses.INVALID_PARAMS;
        }
        String currentSite = SiteHolder.getThreadSite();
        if (currentSite == null) {
            logger.error("Miss thread site while do block");
            return CommonResponses.SITE_ERROR;
        }
        Client client = this.getClient(clientMac, currentSite);
        if (client == null) {
            return new OperationResponse(ResErrorCode.UNBLOCK_CLIENT_NOT_FOUND);
        }
        // The save, life-stat refresh and global-setting flag happen under the lock taken by
        // client mac, the same lock the inform path and the timeout sweep take for this client.
        synchronized (LockRegistry.getLock(clientMac)) {
            client.setBlock(false);
            this.clientRepo.save(client);
            this.statLifeClientService.refreshLifeClientStat(client);
            SiteHolder.needRefreshGlobalSetting(currentSite);
        }
        ClientControl cc = new ClientControl();
        cc.setClientMac(clientMac);
        // operation 1: unblock
        cc.setOperation(1);
        this.sendClientOperation(cc, null);
        EventLogger.log(client.getSite(), AuthEventCodes.CLIENT_UNBLOCKED, ConnectionKeys.describeClient(client));
        return CommonResponses.SUCCESS;
    }

    @Override
    public OperationResponse clientUnblock(ControlType controlType, JSONObject reqObj) {
        JSONObject params = reqObj.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        String clientMac = params.optString("clientMac");
        OperationResponse result = this.unblock(clientMac);
        return result;
    }

    @Override
    public OperationResponse reconnect(String clientMac) {
        if (clientMac == null) {
            return CommonResponses.INVALID_PARAMS;
        }
        String siteName = SiteHolder.getThreadSite();
        if (StringUtil.isEmpty(siteName)) {
            logger.error("Failed to get thread site {} for reconnect client {}", siteName, clientMac);
            return CommonResponses.SITE_ERROR;
        }
        Client client = this.getClient(clientMac, siteName);
        if (client == null) {
            return new OperationResponse(ResErrorCode.RECONNECT_CLIENT_NOT_FOUND);
        }
        ClientControl cc = new ClientControl();
        cc.setClientMac(clientMac);
        // operation 2: reconnect
        cc.setOperation(2);
        this.sendClientOperation(cc, client.getApMac());
        // Marking the client disconnected right after the reconnect request starts its cooldown,
        // during which refreshInformedClient ignores informs for this mac until the sweep removes
        // the cache entry.
        this.changeClientStatus2Disconnected(siteName, client.getMac());
        return CommonResponses.SUCCESS;
    }

    @Override
    public OperationResult reconnect(String clientMac, String apMac) {
        if (StringUtil.isEmpty(clientMac) || StringUtil.isEmpty(apMac)) {
            logger.warn("Invalid params: clientMac or apMac is null");
            return CommonResponses.RESULT_INVALID_PARAMS;
        }
        ClientControl cc = new ClientControl();
        cc.setClientMac(clientMac);
        cc.setOperation(2);
        this.sendClientOperation(cc, apMac);
        String siteName = SiteHolder.getThreadSite();
        if (!StringUtil.isEmpty(siteName)) {
            this.changeClientStatus2Disconnected(siteName, clientMac);
        } else {
            logger.warn("Failed to get site for reconnect {} {}", clientMac, apMac);
        }
        return CommonResponses.RESULT_SUCCESS;
    }

    @Override
    public OperationResponse clientReconnect(ControlType controlType, JSONObject reqObj) {
        JSONObject params = reqObj.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        String clientMac = params.optString("clientMac");
        OperationResponse result = this.reconnect(clientMac);
        return result;
    }

    @Override
    public OperationResponse unauthorize(ControlType controlType, JSONObject reqObj) {
        JSONObject params = reqObj.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        String id = params.optString("clientId");
        return this.authService.unAuth(id);
    }

    @Override
    public boolean disconnectClient(String mac) {
        ApCache.clearAp(mac);
        logger.debug("disconnect clients for ap {}", mac);
        List<Client> clients = this.clientRepo.findByApMacAndIsActive(mac, true);
        if (!CollectionUtils.isEmpty(clients)) {
            this.disconnectApClients(mac, clients);
        }
        return true;
    }

    @Override
    public void refreshInformedClients(Ap connectAp, HashMap<String, InformedClient> clientsMap) {
        if (CollectionUtils.isEmpty(clientsMap)) {
            logger.debug("No client to refresh");
            return;
        }
        for (InformedClient informedClient : clientsMap.values()) {
            try {
                this.refreshInformedClient(connectAp, informedClient);
            }
            catch (Exception e) {
                logger.error(e.toString(), (Throwable)e);
            }
        }
    }

    @Override
    public void handleTimeoutClients(ExecutorService clearExecutor) {
        this.handleCacheTimeoutClients(clearExecutor);
    }

    @Override
    public void refreshInformedClientIfNecessary(String site, String clientMac) {
        Set<String> needRefreshApSet = SiteStatsCache.getConnectedAps(site, clientMac);
        if (CollectionUtils.isEmpty(needRefreshApSet)) {
            logger.debug("Found no connected ap for client {}", clientMac);
            return;
        }
        logger.debug("Found {} connected aps for client {}", needRefreshApSet.size(), clientMac);
        for (String connectedApMac : needRefreshApSet) {
            HashMap<String, InformedClient> clientsMap = null;
            boolean find = false;
            synchronized (ApCache.getLock(connectedApMac)) {
                // Reading, checking and removing share the AP lock, so no other thread holding
                // that lock can take or replace the map between the containment check and the
                // removal.
                clientsMap = (HashMap<String, InformedClient>)ApCache.getInformedClientsMap().get(connectedApMac);
                if (ApCache.containsClient(clientsMap, clientMac)) {
                    find = true;
                    clientsMap = (HashMap<String, InformedClient>)ApCache.getInformedClientsMap().remove(connectedApMac);
                }
            }
            if (find) {
                logger.debug("Need refresh informed clients of ap {}", connectedApMac);
                // The batch has already been taken out of ApCache, so when the AP no longer exists
                // its pending clients are dropped rather than put back.
                Ap connectedAp = this.apService.getApByMac(connectedApMac);
                if (connectedAp != null) {
                    this.refreshInformedClients(connectedAp, clientsMap);
                    continue;
                }
                logger.info("ap {} not exist, maybe already forgot, ignore it's clients", connectedApMac);
                continue;
            }
            logger.debug("No Need refresh informed clients of ap {} for client {}", connectedApMac, clientMac);
        }
    }

    @Override
    public boolean changeConnectedApName(String mac, String newName) {
        if (mac == null || newName == null) {
            return false;
        }
        List<Client> clients = this.clientRepo.findByApMacAndIsActive(mac, true);
        if (!CollectionUtils.isEmpty(clients)) {
            for (Client client : clients) {
                synchronized (LockRegistry.getLock(client.getMac())) {
                    client.setApName(newName);
                    this.clientRepo.save(client);
                    continue;
                }
            }
        }
        return true;
    }

    @Override
    public void unauth(String clientMac, String ssid, String apMac, boolean needReconnect) {
        if (needReconnect && StringUtils.isEmpty((CharSequence)apMac)) {
            Client dbClient = this.getClient(clientMac, SiteHolder.getThreadSite());
            if (dbClient != null) {
                apMac = dbClient.getApMac();
            } else {
                logger.warn("Can't find ap that client connects.");
            }
        }
        // operation 3: unauthorize, sent for radio 0 and radio 1
        ClientControl ccSu = new ClientControl();
        ccSu.setClientMac(clientMac);
        ccSu.setSsid(ssid);
        ccSu.setRadioId(0);
        ccSu.setOperation(3);
        ClientControl ccGp = new ClientControl();
        ccGp.setClientMac(clientMac);
        ccGp.setSsid(ssid);
        ccGp.setRadioId(1);
        ccGp.setOperation(3);
        ClientControl ccDe = new ClientControl();
        ccDe.setClientMac(clientMac);
        ccDe.setOperation(2);
        // Every adopted AP of the thread site is handled: reachable ones (connected and with
        // status 1) get a message now, the others get the controls merged into their pending
        // record.
        List<Ap> adoptedAps = this.apService.getSiteAdoptedAps(SiteHolder.getThreadSite());
        if (!CollectionUtils.isEmpty(adoptedAps)) {
            for (Ap ap : adoptedAps) {
                String eapMac = ap.getMac();
                if (ControllerCompatibility.isConnected(ap.getMac()) && ap.getStatus() == 1) {
                    List<ClientControl> clientControls = new ArrayList<ClientControl>();
                    clientControls.add(ccSu);
                    clientControls.add(ccGp);
                    if (needReconnect && apMac != null && apMac.equals(eapMac)) {
                        clientControls.add(ccDe);
                    }
                    EapConfigBody configBody = new EapConfigBody();
                    configBody.setClientOperation(clientControls);
                    // Sequence id 65530 is the same one sendClientOperation uses for operation 3.
                    configBody.setSequenceId(65530);
                    configBody.setConfigVersion(this.versionService.getSettingVersion(eapMac).getBase());
                    logger.debug("client operation : {}", configBody);
                    // Under the AP lock the AP is marked configuring in both the realtime table
                    // and the AP service, its setting version is refreshed, and both unauthorize
                    // controls are added to UnauthRecords for that AP; the reconnect control is
                    // not recorded there. Publishing happens after the lock is released.
                    synchronized (LockRegistry.getApLock(eapMac)) {
                        ControllerCompatibility.setStatus(eapMac, RealtimeStatus.configuring);
                        this.apService.setApRealtimeStatus(eapMac, RealtimeStatus.configuring);
                        this.versionService.refreshVersion(eapMac);
                        configBody.setSequenceId(65530);
                        UnauthRecords.add(ccSu, eapMac);
                        UnauthRecords.add(ccGp, eapMac);
                    }
                    PublishEvent.publishEvent(EventType.EVENT_SETTING, EapConfigBody.class, configBody, eapMac);
                    continue;
                }
                // ap not reachable now: keep the operations in its pending record
                this.recordClientOperation(eapMac, ccSu);
                this.recordClientOperation(eapMac, ccGp);
                // A queued reconnect, like a sent one, is limited to the AP the client was
                // resolved to.
                if (!needReconnect || apMac == null || !apMac.equals(eapMac)) continue;
                this.recordClientOperation(eapMac, ccDe);
            }
        }
    }

    @Override
    public void sendClientOperation(ClientControl cc, String apMac) {
        List<Ap> adoptedAps = null;
        if (apMac == null) {
            adoptedAps = this.apService.getSiteAdoptedAps(SiteHolder.getThreadSite());
        } else {
            Ap singleAp = this.apService.getApDetail(apMac);
            if (singleAp != null) {
                adoptedAps = Collections.singletonList(singleAp);
            }
        }
        if (!CollectionUtils.isEmpty(adoptedAps)) {
            for (Ap ap : adoptedAps) {
                String eapMac = ap.getMac();
                if (ControllerCompatibility.isConnected(ap.getMac()) && ap.getStatus() == 1) {
                    EapConfigBody configBody = new EapConfigBody();
                    configBody.setClientOperation(Collections.singletonList(cc));
                    // The sequence id depends on the operation: 65531 for block and unblock, 65530
                    // for unauthorize, and 65532 otherwise, for example for a reconnect. An
                    // operation 1 starts at 65532 and becomes 65531 inside the lock.
                    configBody.setSequenceId(65532);
                    // The config version is read before the lock is taken; operations 0, 1 and 3
                    // then refresh the version inside it, while a reconnect leaves it as is.
                    configBody.setConfigVersion(this.versionService.getSettingVersion(eapMac).getBase());
                    synchronized (LockRegistry.getApLock(eapMac)) {
                        ControllerCompatibility.setStatus(eapMac, RealtimeStatus.configuring);
                        this.apService.setApRealtimeStatus(eapMac, RealtimeStatus.configuring);
                        // block (0) and unblock (1) change the ap configuration version
                        if (cc.getOperation() == 0 || cc.getOperation() == 1) {
                            this.versionService.refreshVersion(eapMac);
                            configBody.setSequenceId(65531);
                        }
                        // unauthorize (3)
                        if (cc.getOperation() == 3) {
                            this.versionService.refreshVersion(eapMac);
                            configBody.setSequenceId(65530);
                            // Only unauthorize controls are tracked in UnauthRecords, recorded
                            // with the AP they were sent to.
                            UnauthRecords.add(cc, eapMac);
                        }
                    }
                    PublishEvent.publishEvent(EventType.EVENT_SETTING, EapConfigBody.class, configBody, eapMac);
                    continue;
                }
                this.recordClientOperation(eapMac, cc);
            }
        }
    }

    @Override
    public void deleteBySite() {
        String site = SiteHolder.getThreadSite();
        List<Client> clientList = this.clientRepo.findBySite(site);
        if (!CollectionUtils.isEmpty(clientList)) {
            this.clientRepo.delete(clientList);
        }
        List statLifeList = this.statLifeClientRepo.findBySite(site);
        if (!CollectionUtils.isEmpty(statLifeList)) {
            this.statLifeClientRepo.delete(statLifeList);
        }
    }

    @Override
    public long countApActiveClients(String apMac, int radioId) {
        List<QueryFilter> filters = new ArrayList<QueryFilter>();
        filters.add(new QueryFilter("isActive", true, QueryFilter.FilterType.eq));
        filters.add(new QueryFilter("apMac", apMac, QueryFilter.FilterType.eq));
        filters.add(new QueryFilter("radioId", radioId, QueryFilter.FilterType.eq));
        return this.count(filters, null);
    }

    @Override
    public long countSsidActiveClients(String ssid) {
        List<QueryFilter> filters = new ArrayList<QueryFilter>();
        filters.add(new QueryFilter("isActive", true, QueryFilter.FilterType.eq));
        filters.add(new QueryFilter("ssid", ssid, QueryFilter.FilterType.eq));
        return this.count(filters, null);
    }

    /**
     * Adds a client control to the AP's pending record under the AP lock. If there is no record
     * yet, one is created holding just this control under "clientOperation". A record without that
     * list gets a new one-element list, and an existing list is merged by mergeClientControl, with
     * the key removed if merging empties it. The record is saved in each case.
     */
    private void recordClientOperation(String apMac, ClientControl clientConfig) {
        if (clientConfig == null || apMac == null) {
            logger.warn("clientConfig to set is null");
        }
        synchronized (LockRegistry.getApLock(apMac)) {
            Map<String, Object> record = RecordCache.getPayload(apMac);
            if (record == null) {
                Map<String, Object> configs = new HashMap<String, Object>(2);
                List<ClientControl> clientCcList = new ArrayList<ClientControl>();
                clientCcList.add(clientConfig);
                configs.put("clientOperation", clientCcList);
                this.recordService.saveRecord(apMac, configs);
            } else {
                // Example: pending [A block] plus a new A unblock merges to an empty list, so
                // "clientOperation" is dropped while the record's other keys stay.
                List<ClientControl> clientCcs = (List<ClientControl>)MapUtils.getValue(record, "clientOperation");
                if (CollectionUtils.isEmpty(clientCcs)) {
                    List<ClientControl> clientCcList = new ArrayList<ClientControl>();
                    clientCcList.add(clientConfig);
                    record.put("clientOperation", clientCcList);
                    this.recordService.saveRecord(apMac, record);
                } else {
                    this.mergeClientControl(clientCcs, clientConfig);
                    if (CollectionUtils.isEmpty(clientCcs)) {
                        record.remove("clientOperation");
                    } else {
                        record.put("clientOperation", clientCcs);
                    }
                    this.recordService.saveRecord(apMac, record);
                }
            }
        }
    }

    /**
     * Merges one client operation into an AP's pending list, matching entries by client mac only.
     * A new block or unblock acts on the first pending entry for that mac that is not an
     * unauthorize: a pending reconnect is overwritten, the opposite one is removed along with the
     * new one, and the same one is kept in place of the new one. For
     * example, pending [A block] plus new A unblock leaves [], and pending [A reconnect] plus new
     * A block leaves [A block]. A new reconnect is dropped if any entry for the mac is pending.
     * Getting the operation unboxes an Integer, so a control with no operation throws here.
     */
    private void mergeClientControl(List<ClientControl> clientCcs, ClientControl ccNew) {
        boolean found = false;
        for (int i = 0; i < clientCcs.size(); ++i) {
            ClientControl ccTmp = clientCcs.get(i);
            if (!ccTmp.getClientMac().equals(ccNew.getClientMac())) continue;
            // A block or unblock steps over a pending unauthorize for the same mac and keeps
            // searching the rest of the list.
            if ((ccNew.getOperation() == 0 || ccNew.getOperation() == 1) && ccTmp.getOperation().equals(3)) continue;
            if (!ccNew.getOperation().equals(3)) {
                found = true;
                // a pending reconnect is replaced, the opposite pending operation cancels out
                if (ccNew.getOperation() != 2) {
                    if (ccTmp.getOperation() == 2) {
                        clientCcs.set(i, ccNew);
                        break;
                    }
                    if (!ccTmp.getOperation().equals(ccNew.getOperation())) {
                        clientCcs.remove(i);
                    }
                }
                break;
            }
            // Only a new unauthorize reaches this test. It is dropped when an unauthorize for that
            // mac is already pending; otherwise the loop continues and, with no match, it is
            // appended. Example: pending [A reconnect] plus a new A unauthorize gives [A
            // reconnect, A unauthorize].
            if (ccTmp.getOperation().equals(3)) {
                found = true;
                break;
            }
        }
        if (!found) {
            clientCcs.add(ccNew);
        }
    }

    @Override
    public Integer getClientRateLimitCount(String site) {
        List<Client> clients = this.getRateLimitClientsBySite(site);
        return clients.size();
    }

    @Override
    public List<Client> getRateLimitClientsBySite(String site) {
        List<Client> clients = this.clientRepo.findBySiteAndClientRateLimitSettingNotNull(site);
        if (clients == null) {
            clients = new ArrayList<Client>();
        }
        Iterator<Client> it = clients.iterator();
        while (it.hasNext()) {
            Client client = it.next();
            if (client.getClientRateLimitSetting() == null || client.getClientRateLimitSetting().getDownloadRateLimit() <= 0L && client.getClientRateLimitSetting().getUploadRateLimit() <= 0L) {
                it.remove();
                continue;
            }
        }
        return clients;
    }

    @Override
    public List<Client> getRateLimitClients() {
        List<Client> clients = this.getClients();
        List<Client> rateLimitClients = new ArrayList<Client>();
        if (clients != null) {
            for (int i = 0; i < clients.size(); ++i) {
                Client client = clients.get(i);
                if (client.getClientRateLimitSetting() == null || client.getClientRateLimitSetting().getDownloadRateLimit() <= 0L && client.getClientRateLimitSetting().getUploadRateLimit() <= 0L) continue;
                rateLimitClients.add(client);
            }
        }
        return rateLimitClients;
    }

    @Override
    public void refreshClient(Client client) {
        if (client != null) {
            this.clearClientOverLimit();
            this.clientRepo.save(client);
        }
    }

    @Override
    public OperationResult sendRateLimit(String clientMac, String site, ClientRateLimitSetting cr) {
        List<Ap> siteAdoptedAps = this.apService.getSiteAdoptedAps(site);
        if (!CollectionUtils.isEmpty(siteAdoptedAps)) {
            for (Ap siteAdoptedAp : siteAdoptedAps) {
                this.refreshRateLimitRecordByAp(siteAdoptedAp.getMac(), this.messageObjectBuilder.createClientRateLimit(clientMac, site, cr));
            }
        }
        return CommonResponses.RESULT_SUCCESS;
    }

    /**
     * Works like recordClientOperation, but for the "clientRateConfig" key, which holds a
     * ClientRateConfig rather than a bare list. On every path the list is rewrapped by
     * buildRateConfig, and the record is saved under the AP lock.
     */
    public void refreshRateLimitRecordByAp(String apMac, ClientRateLimit clientConfig) {
        if (clientConfig == null || apMac == null) {
            logger.warn("clientConfig to set is null");
        }
        synchronized (LockRegistry.getApLock(apMac)) {
            Map<String, Object> record = RecordCache.getPayload(apMac);
            if (record == null) {
                Map<String, Object> configs = new HashMap<String, Object>(2);
                List<ClientRateLimit> clientCcList = new ArrayList<ClientRateLimit>();
                clientCcList.add(clientConfig);
                configs.put("clientRateConfig", this.buildRateConfig(clientCcList));
                this.recordService.saveRecord(apMac, configs);
            } else {
                // A record without a rate config, or with an empty limit list, gets a one-element
                // list holding this limit.
                ClientRateConfig rateConfig = (ClientRateConfig)MapUtils.getValue(record, "clientRateConfig");
                List<ClientRateLimit> clientCcs = null;
                if (rateConfig != null) {
                    clientCcs = rateConfig.getClientRateLimit();
                }
                if (CollectionUtils.isEmpty(clientCcs)) {
                    List<ClientRateLimit> ccs = new ArrayList<ClientRateLimit>();
                    ccs.add(clientConfig);
                    record.put("clientRateConfig", this.buildRateConfig(ccs));
                } else {
                    record.put("clientRateConfig", this.buildRateConfig(this.mergeRateLimit(clientCcs, clientConfig)));
                }
                this.recordService.saveRecord(apMac, record);
            }
        }
    }

    @Override
    public OperationResponse getGridActiveClients(ControlType controlType, JSONObject reqObj) {
        JSONObject params = reqObj.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        QueryData queryData = JsonUtils.fromJson(params.toString(), QueryData.class);
        Grid clientsGrid = new Grid(queryData);
        clientsGrid.initFilters("isActive", true, QueryFilter.FilterType.eq);
        String type = (String)queryData.getFilters().get("type");
        if (StringUtil.isEmpty(type)) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMS);
        }
        if (type.equalsIgnoreCase("guest")) {
            clientsGrid.initFilters("isGuest", true, QueryFilter.FilterType.eq);
        } else if (type.equalsIgnoreCase("user")) {
            clientsGrid.initFilters("isGuest", false, QueryFilter.FilterType.eq);
        } else if (!type.equalsIgnoreCase("all")) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMS);
        }
        String apMac = (String)queryData.getFilters().get("apMac");
        if (apMac != null) {
            clientsGrid.initFilters("apMac", apMac, QueryFilter.FilterType.eq);
            clientsGrid.initSearch(queryData.getSearchKey(), new String[]{"mac", "ssid"});
        } else {
            clientsGrid.initSearch(queryData.getSearchKey(), new String[]{"mac", "apName", "ssid", "name", "ip"});
        }
        // The total row count uses the same filters and is taken before the page is read, through
        // the Grid overloads of count and getList, which this class does not declare.
        clientsGrid.setTotalRows(this.count(clientsGrid));
        List<Client> clientList = this.getList(clientsGrid);
        List<ClientModel> clientModelList = new ArrayList<ClientModel>();
        for (Client client : clientList) {
            clientModelList.add(ClientModel.convertFromClient(client));
        }
        clientsGrid.setData(clientModelList);
        return new OperationResponse(ResErrorCode.SUCCESS, clientsGrid);
    }

    @Override
    public OperationResponse saveClientRateLimit(ControlType controlType, JSONObject reqObj) {
        JSONObject params = reqObj.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        long downloadRateLimit = params.optLong("downloadRateLimit");
        long uploadRateLimit = params.optLong("uploadRateLimit");
        String clientMac = params.optString("clientMac");
        if (StringUtil.isEmpty(clientMac)) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMS);
        }
        boolean needSend = false;
        String siteName = SiteHolder.getThreadSite();
        if (siteName == null) {
            logger.error("Failed to get thread site for saveClientRateLimit {}", clientMac);
            return CommonResponses.SITE_ERROR;
        }
        Client client = this.getClient(clientMac, SiteHolder.getThreadSite());
        if (client == null) {
            return new OperationResponse(ResErrorCode.RATE_LIMIT_CLIENT_NOT_FOUND);
        }
        ClientRateLimitSetting oldRateLimit = client.getClientRateLimitSetting();
        if (oldRateLimit != null) {
            if (oldRateLimit.getDownloadRateLimit() == downloadRateLimit && oldRateLimit.getUploadRateLimit() == uploadRateLimit) {
                return new OperationResponse(ResErrorCode.SUCCESS, "No change", null);
            }
            needSend = true;
        } else if (downloadRateLimit != 0L || uploadRateLimit != 0L) {
            // getClientRateLimitCount skips settings with both limits at zero, so a client holding
            // a 0/0 setting takes no slot; with 3000 counted, the next new limit is refused.
            int limitClientNum = this.getClientRateLimitCount(siteName);
            if (limitClientNum >= 3000) {
                return new OperationResponse(ResErrorCode.RATE_LIMIT_EXCEEDED);
            }
            needSend = true;
        }
        ClientRateLimitSetting cr = new ClientRateLimitSetting();
        cr.setDownloadRateLimit(downloadRateLimit);
        cr.setUploadRateLimit(uploadRateLimit);
        client.setClientRateLimitSetting(cr);
        // The save, stats refresh and global-setting flag share the client's mac lock; the message
        // to the APs is sent after the lock is released.
        synchronized (LockRegistry.getLock(clientMac)) {
            this.refreshClient(client);
            this.statService.refreshRateLimit(client);
            SiteHolder.needRefreshGlobalSetting(siteName);
        }
        if (needSend) {
            this.sendRateLimit(clientMac, siteName, cr);
        }
        return CommonResponses.SUCCESS;
    }

    @Override
    public OperationResponse getApClientList(ControlType controlType, JSONObject reqObj) {
        JSONObject params = reqObj.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        if (!JsonUtils.has(params, "apMac")) {
            return CommonResponses.INVALID_PARAMS;
        }
        String apMac = params.getString("apMac");
        List<Client> clients = this.clientRepo.findByApMacAndIsActive(apMac, true);
        if (clients != null && clients.isEmpty()) {
            clients = null;
        }
        List<ClientModel> clientsModel = null;
        if (clients != null) {
            clientsModel = new ArrayList<ClientModel>();
            for (Client client : clients) {
                clientsModel.add(ClientModel.convertFromClient(client));
            }
        }
        Map<String, List<ClientModel>> apClientList = new HashMap<String, List<ClientModel>>();
        apClientList.put("data", clientsModel);
        return new OperationResponse(ResErrorCode.SUCCESS, apClientList);
    }

    @Override
    public OperationResponse getClientInfo(ControlType controlType, JSONObject reqObj) {
        JSONObject params = reqObj.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        if (!JsonUtils.has(params, "clientMac")) {
            return CommonResponses.INVALID_PARAMS;
        }
        String clientMac = params.getString("clientMac");
        if (StringUtil.isEmpty(clientMac)) {
            return CommonResponses.INVALID_PARAMS;
        }
        Client client = this.getClient(clientMac, SiteHolder.getThreadSite());
        return new OperationResponse(ResErrorCode.SUCCESS, ClientModel.convertFromClient(client));
    }

    @Override
    public void deleteAll() {
        this.clientRepo.deleteAll();
        this.statLifeClientRepo.deleteAll();
    }

    /**
     * Works on a copy of the list, but the entries are the same objects: a matching mac has its
     * down and up values written into the existing entry. Example: [A 100/50] plus A 200/0 gives
     * one entry A 200/0, while adding B 10/10 appends B.
     */
    private List<ClientRateLimit> mergeRateLimit(List<ClientRateLimit> clientRateLimits, ClientRateLimit newRateLimit) {
        boolean isOldClient = false;
        List<ClientRateLimit> newClientRateLimits = new ArrayList<ClientRateLimit>(clientRateLimits);
        for (int i = 0; i < newClientRateLimits.size(); ++i) {
            ClientRateLimit oldRateLimit = newClientRateLimits.get(i);
            if (!oldRateLimit.getMac().equals(newRateLimit.getMac())) continue;
            isOldClient = true;
            oldRateLimit.setDown(newRateLimit.getDown());
            oldRateLimit.setUp(newRateLimit.getUp());
            break;
        }
        if (!isOldClient) {
            newClientRateLimits.add(newRateLimit);
        }
        return newClientRateLimits;
    }

    /**
     * The action is set to 0 for every config built here.
     */
    private ClientRateConfig buildRateConfig(List<ClientRateLimit> newRateLimits) {
        ClientRateConfig rateConfig = new ClientRateConfig();
        rateConfig.setAction(0);
        rateConfig.setClientRateLimit(newRateLimits);
        return rateConfig;
    }

    /**
     * Copies inform data onto the client and marks it active. The stored name is kept when the
     * inform's name is empty, and the stored ip and its numeric form are kept when
     * CommonUtils.isEmptyOrAnyIp reports the informed ip. firstSeen, lastSeen, duration and
     * traffic are left to the callers.
     */
    private void updateClientFromInform(Client client, InformedClient cachedClient, Ap connectAp) {
        client.setSite(cachedClient.getSite());
        client.setCcq(cachedClient.getCcq());
        client.setGuest(cachedClient.getGuest());
        client.setRate(cachedClient.getRate());
        client.setSnr(cachedClient.getSnr());
        client.setRssi(cachedClient.getRssi());
        client.setSsid(cachedClient.getSsid());
        client.setRadioId(cachedClient.getRadioId());
        client.setActive(true);
        client.setClientType(cachedClient.getClientType());
        client.setApMac(cachedClient.getApMac());
        client.setApName(connectAp.getName());
        if (!StringUtil.isEmpty(cachedClient.getName())) {
            client.setName(cachedClient.getName());
        }
        if (!CommonUtils.isEmptyOrAnyIp(cachedClient.getIp())) {
            client.setIp(cachedClient.getIp());
            client.setLongIp(StringUtil.ipToLong(cachedClient.getIp()));
        } else {
            logger.debug("Ip of client {} is {}, use old ip {}", cachedClient.getName(), cachedClient.getIp(), client.getIp());
        }
    }

    @Override
    public void clearClientOverLimit() {
        this.clearClientOverLimit(null);
    }

    @Override
    public void clearClientOverLimit(ExecutorService clearExecutor) {
        boolean asyncEnable = clearExecutor != null;
        List<Future<?>> futures = new ArrayList();
        long clientNumMax = ClientCapacity.getMaxClientNum();
        long clientNumNow = this.clientRepo.count();
        while (clientNumNow >= clientNumMax) {
            logger.debug("client {} reached maximum", clientNumNow);
            List<Client> beDeleteClients = this.clientRepo.getAndClearOldest(1000);
            if (asyncEnable) {
                // The batch list is captured by the lambda; only the related-row deletes run on
                // the executor, while the repository fetch and the count stay on this thread.
                futures.add(clearExecutor.submit(() -> this.deleteClientRelatedData(beDeleteClients)));
            } else {
                this.deleteClientRelatedData(beDeleteClients);
            }
            clientNumNow = this.clientRepo.count();
            logger.debug("after clear num is {}", clientNumNow);
        }
        // Waits for every submitted batch; failures and interrupts are logged, not rethrown, so
        // the method returns normally.
        if (asyncEnable) {
            for (Future<?> future : futures) {
                try {
                    future.get();
                }
                catch (ExecutionException | InterruptedException e) {
                    logger.error(e.toString(), (Throwable)e);
                }
            }
        }
    }

    @Override
    public long countBySiteAndIsActiveAndIsGuest(String site, boolean active, boolean guest) {
        return this.clientRepo.countBySiteAndIsActiveAndIsGuest(site, active, guest);
    }

    @Override
    public long countBySiteAndIsActive(String site, boolean active) {
        return this.clientRepo.countBySiteAndIsActive(site, active);
    }

    @Override
    public void initClientRunTimeDataInDb() {
        this.clientRepo.clearRunTimeData();
    }

    @Override
    public void changeClientStatus2Disconnected(String currentSite, String clientMac) {
        this.refreshInformedClientIfNecessary(currentSite, clientMac);
        synchronized (LockRegistry.getLock(clientMac)) {
            Client client = this.clientRepo.findByMacAndSite(clientMac, currentSite);
            if (client == null) {
                logger.debug("Client {} not exist in site {}", clientMac, currentSite);
                return;
            }
            client.setActive(false);
            ClientCacheEntry currentConnection = SiteStatsCache.get(currentSite, clientMac);
            if (currentConnection != null) {
                logger.debug("refresh old connection of client {} before block", clientMac);
                this.handleClientDisconnect(client, currentConnection);
                currentConnection.setDisconnected(true);
                currentConnection.setLastSeen(System.currentTimeMillis());
                SiteStatsCache.put(currentSite, clientMac, currentConnection);
            }
            this.clientRepo.save(client);
        }
    }

    private void refreshInformedClient(Ap connectAp, InformedClient cachedClient) {
        // Decides the update for one informed client. An AP now in another site than the inform
        // skips the client; under the client's mac lock, no stored record adds one and a blocked
        // record is ignored. No cache entry means the client came online, a cache entry flagged
        // disconnected is in cooldown and ignored, and the same wlan and ssid as cached updates
        // the existing connection.
        if (!Objects.equals(connectAp.getSite(), cachedClient.getSite())) {
            logger.debug("ap {} moved to other site {}, ignore client {} in site {}", cachedClient.getApMac(), connectAp.getSite(), cachedClient.getMac(), cachedClient.getSite());
            return;
        }
        synchronized (LockRegistry.getLock(cachedClient.getMac())) {
            Client dbClient = this.clientRepo.findByMacAndSite(cachedClient.getMac(), cachedClient.getSite());
            if (dbClient == null) {
                this.addNewClient(connectAp, cachedClient);
            } else if (dbClient.isBlock()) {
                logger.debug("Client {} is blocked, ignore it", dbClient.getMac());
            } else {
                ClientCacheEntry cacheRealTimeClient = SiteStatsCache.get(cachedClient.getSite(), cachedClient.getMac());
                if (cacheRealTimeClient == null) {
                    logger.debug("Client {} changed to online", cachedClient.getMac());
                    this.updateOnlineClient(connectAp, dbClient, cachedClient);
                } else if (Boolean.TRUE.equals(cacheRealTimeClient.getDisconnected())) {
                    logger.debug("The client {} is in disconnected cooldown time, ignore it", cachedClient.getMac());
                } else if (Objects.equals(cacheRealTimeClient.getWlanId(), connectAp.getWlanId()) && Objects.equals(dbClient.getSsid(), cachedClient.getSsid())) {
                    this.updateExistingConnection(connectAp, dbClient, cachedClient, cacheRealTimeClient);
                } else {
                    logger.debug("Informed client {} ssid {}({}) changed to {}({})", cachedClient.getMac(), dbClient.getSsid(), cacheRealTimeClient.getWlanId(), cachedClient.getSsid(), connectAp.getWlanId());
                    // A different wlan or ssid counts as a reconnect only when the inform's
                    // firstSeen is later than the stored one; an older inform is ignored. The
                    // connected event is logged in both cases.
                    if (cachedClient.getFirstSeen() > dbClient.getFirstSeen()) {
                        logger.debug("Client {} connection changed", cachedClient.getMac());
                        this.updateReconnectedClient(connectAp, dbClient, cachedClient, cacheRealTimeClient);
                    } else {
                        logger.debug("Client {} informed by {}({}) is older than db {}({}), ignore it", cachedClient.getMac(), cachedClient.getApMac(), cachedClient.getFirstSeen(), dbClient.getApMac(), dbClient.getFirstSeen());
                    }
                    EventLogger.log(dbClient.getSite(), AuthEventCodes.CLIENT_CONNECTED, ConnectionKeys.describeClient(dbClient), cachedClient.getMac(), cachedClient.getSsid(), cachedClient.getApMac());
                }
            }
        }
    }

    /**
     * The map starts with one entry, keyed by the AP mac and radio id, holding this inform's
     * traffic and times.
     */
    private HashMap<String, ClientConnection> buildConnectionMap(InformedClient cachedClient) {
        ClientConnection clientConnectionCache = new ClientConnection();
        clientConnectionCache.setUpload(cachedClient.getUpload());
        clientConnectionCache.setDownload(cachedClient.getDownload());
        clientConnectionCache.setDuration(cachedClient.getDuration());
        clientConnectionCache.setFirstSeen(cachedClient.getFirstSeen());
        clientConnectionCache.setLastSeen(cachedClient.getLastSeen());
        HashMap<String, ClientConnection> connectionMap = new HashMap<String, ClientConnection>();
        String connectionKey = ConnectionKeys.buildConnectionKey(cachedClient.getApMac(), cachedClient.getRadioId());
        connectionMap.put(connectionKey, clientConnectionCache);
        return connectionMap;
    }

    /**
     * Creates a database record for a client not yet stored. Stats and history rows for this mac
     * in this site are deleted first, so leftovers from an earlier record are not carried over. An
     * empty ip is stored as "" with longIp 0.
     */
    private void addNewClient(Ap connectAp, InformedClient cachedClient) {
        logger.debug("Add client: {}, site: {}", cachedClient.getName(), cachedClient.getSite());
        Client client = new Client();
        client.setMac(cachedClient.getMac());
        client.setFirstSeen(cachedClient.getFirstSeen());
        client.setLastSeen(cachedClient.getLastSeen());
        client.setName(cachedClient.getName());
        if (!StringUtil.isEmpty(cachedClient.getIp())) {
            client.setIp(cachedClient.getIp());
            client.setLongIp(StringUtil.ipToLong(cachedClient.getIp()));
        } else {
            client.setIp("");
            client.setLongIp(0L);
        }
        client.setDuration(cachedClient.getDuration());
        // The fresh cache entry has zero temp counters, so the client's traffic equals the
        // inform's upload and download.
        ClientCacheEntry cacheRealTimeClient = this.createConnectionState(connectAp, cachedClient);
        this.setClientTraffic(cacheRealTimeClient, client);
        this.updateClientFromInform(client, cachedClient, connectAp);
        this.statLifeClientRepo.deleteByMacAndSite(client.getMac(), cachedClient.getSite());
        this.clientHistoryRepo.deleteByClientMacAndSite(client.getMac(), cachedClient.getSite());
        this.clientRepo.save(client);
        this.refreshGuestClient(connectAp.getWlanId(), client, false, cacheRealTimeClient);
        SiteStatsCache.put(cachedClient.getSite(), cachedClient.getMac(), cacheRealTimeClient);
        EventLogger.log(client.getSite(), AuthEventCodes.CLIENT_CONNECTED, ConnectionKeys.describeClient(client), client.getMac(), client.getSsid(), client.getApMac());
    }

    /**
     * The old connection is closed first with the old cache entry, so its traffic, life stat,
     * guest totals and disconnect event are recorded before any field is overwritten. A fresh
     * cache entry then replaces the old one and the temp counters restart at zero.
     */
    private void updateReconnectedClient(Ap connectAp, Client dbClient, InformedClient cachedClient, ClientCacheEntry cacheRealTimeClient) {
        this.handleClientDisconnect(dbClient, cacheRealTimeClient);
        dbClient.setFirstSeen(cachedClient.getFirstSeen());
        dbClient.setLastSeen(cachedClient.getLastSeen());
        dbClient.setDuration(cachedClient.getDuration());
        ClientCacheEntry oldConnection = this.createConnectionState(connectAp, cachedClient);
        this.setClientTraffic(oldConnection, dbClient);
        this.updateClientFromInform(dbClient, cachedClient, connectAp);
        this.clientRepo.save(dbClient);
        this.statLifeClientService.refreshLifeClientStat(dbClient);
        this.refreshGuestClient(connectAp.getWlanId(), dbClient, false, oldConnection);
        SiteStatsCache.put(cachedClient.getSite(), cachedClient.getMac(), oldConnection);
    }

    /**
     * Updates a connection already known to the cache. Traffic per AP and radio lives in the
     * connection map; when the stored connection for this key is a different session, its counts
     * move into the temp counters before the new counts are written, so totals do not drop.
     * Example: temp download 100 and old connection download 40 give temp 140, and a new inform
     * download of 5 then makes the client's download 145.
     */
    private void updateExistingConnection(Ap connectAp, Client client, InformedClient cachedClient, ClientCacheEntry rtClient) {
        HashMap<String, ClientConnection> connectionMap = (HashMap<String, ClientConnection>)rtClient.getConnectionMap();
        if (connectionMap == null) {
            logger.error("Failed to find clientConnectionMap for client {}", cachedClient.getMac());
            connectionMap = new HashMap<String, ClientConnection>();
        }
        // True when this AP and radio already had a connection entry, false for a new key.
        boolean chanelChanged = false;
        String connectionKey = ConnectionKeys.buildConnectionKey(cachedClient.getApMac(), cachedClient.getRadioId());
        ClientConnection oldConnection = connectionMap.get(connectionKey);
        if (oldConnection == null) {
            logger.debug("clientConnectionMap of ap {} for client {} not exist, new one", connectionKey, cachedClient.getMac());
            chanelChanged = false;
            oldConnection = new ClientConnection();
        } else {
            chanelChanged = true;
        }
        // A guest-to-user switch first reports the guest traffic as offline. Either switch then
        // snapshots the current totals as pre values, so later guest reports count only traffic
        // after the switch.
        if (!Objects.equals(client.isGuest(), cachedClient.getGuest())) {
            if (client.isGuest()) {
                logger.debug("Client {} changed to user", cachedClient.getMac());
                this.handleUserSwitch(client, rtClient);
            } else {
                logger.debug("Client {} changed to guest", cachedClient.getMac());
            }
            this.finalizeConnectionState(rtClient);
        }
        if (chanelChanged && !ConnectionKeys.isSameConnection(oldConnection, cachedClient)) {
            long download;
            logger.debug("Client {} connection has changed at ap {}", cachedClient.getMac(), connectAp.getMac());
            if (logger.isDebugEnabled()) {
                logger.debug("old downloadTemp() is {}, download is {}", rtClient.getDownloadTemp(), oldConnection.getDownload());
                logger.debug("old uploadTemp() is {}, upload is {}", rtClient.getUploadTemp(), oldConnection.getUpload());
            }
            // keep the traffic of the finished connection in the temp counters
            download = rtClient.getDownloadTemp() + oldConnection.getDownload();
            rtClient.setDownloadTemp(download);
            download = rtClient.getUploadTemp() + oldConnection.getUpload();
            rtClient.setUploadTemp(download);
            oldConnection.setDownload(0L);
            oldConnection.setUpload(0L);
        }
        // The informed counts replace the entry's counts rather than adding to them.
        oldConnection.setDownload(cachedClient.getDownload());
        oldConnection.setUpload(cachedClient.getUpload());
        oldConnection.setDuration(cachedClient.getDuration());
        oldConnection.setFirstSeen(cachedClient.getFirstSeen());
        oldConnection.setLastSeen(cachedClient.getLastSeen());
        connectionMap.put(connectionKey, oldConnection);
        rtClient.setConnectionMap(connectionMap);
        // lastSeen only moves forward: an inform older than the cached lastSeen leaves it
        // unchanged.
        if (rtClient.getLastSeen() == null || rtClient.getLastSeen() < cachedClient.getLastSeen()) {
            rtClient.setLastSeen(cachedClient.getLastSeen());
        }
        this.setClientTraffic(rtClient, client);
        client.setLastSeen(rtClient.getLastSeen());
        // Duration comes from the updated lastSeen and the stored firstSeen.
        this.updateDuration(client);
        // Common fields such as ssid, AP and ip are updated only when ConnectionKeys.isNewerThan
        // finds the inform's firstSeen newer than the stored one.
        if (ConnectionKeys.isNewerThan(cachedClient.getFirstSeen(), client.getFirstSeen())) {
            this.updateClientFromInform(client, cachedClient, connectAp);
        } else {
            logger.debug("No need to update common info of client {} as connect {} is old than {}", cachedClient.getMac(), cachedClient.getFirstSeen(), client.getFirstSeen());
        }
        this.clientRepo.save(client);
        this.refreshGuestClient(connectAp.getWlanId(), client, false, rtClient);
        SiteStatsCache.put(cachedClient.getSite(), cachedClient.getMac(), rtClient);
    }

    /**
     * A stored client with no cache entry is treated as coming online: firstSeen, lastSeen and
     * duration come from the inform, a new cache entry is built, and the life stat and connected
     * event are recorded.
     */
    private void updateOnlineClient(Ap connectAp, Client dbClient, InformedClient cachedClient) {
        dbClient.setFirstSeen(cachedClient.getFirstSeen());
        dbClient.setLastSeen(cachedClient.getLastSeen());
        dbClient.setDuration(cachedClient.getDuration());
        logger.debug("client {}, firstSeen is {}, lastSeen is {}, duration is {}", cachedClient.getMac(), cachedClient.getFirstSeen(), cachedClient.getLastSeen(), cachedClient.getDuration());
        ClientCacheEntry cacheRealTimeClient = this.createConnectionState(connectAp, cachedClient);
        this.setClientTraffic(cacheRealTimeClient, dbClient);
        this.updateClientFromInform(dbClient, cachedClient, connectAp);
        this.clientRepo.save(dbClient);
        this.statLifeClientService.refreshLifeClientStat(dbClient);
        this.refreshGuestClient(connectAp.getWlanId(), dbClient, false, cacheRealTimeClient);
        SiteStatsCache.put(cachedClient.getSite(), cachedClient.getMac(), cacheRealTimeClient);
        EventLogger.log(dbClient.getSite(), AuthEventCodes.CLIENT_CONNECTED, ConnectionKeys.describeClient(dbClient), dbClient.getMac(), dbClient.getSsid(), dbClient.getApMac());
    }

    /**
     * Sets the client inactive and zeroes duration and traffic. With a cache entry,
     * handleClientDisconnect runs before the zeroing, so the life stat, guest totals and
     * disconnect event use the real traffic; without one nothing is reported.
     */
    private void markClientOffline(Client client, ClientCacheEntry cacheRealTimeClient) {
        if (cacheRealTimeClient == null) {
            logger.debug("Client {} already offline", client.getMac());
            client.setDuration(0L);
            client.setUpload(0L);
            client.setDownload(0L);
            client.setTotalTraffic(0L);
            client.setActive(false);
            this.clientRepo.save(client);
            return;
        }
        client.setActive(false);
        this.handleClientDisconnect(client, cacheRealTimeClient);
        client.setDuration(0L);
        client.setUpload(0L);
        client.setDownload(0L);
        client.setTotalTraffic(0L);
        this.clientRepo.save(client);
    }

    private void updateDuration(Client client) {
        // Seconds between firstSeen and lastSeen. Example: firstSeen 5000 and lastSeen 125000 give
        // 120; a result of zero or below is stored as 0 with a warning.
        long duration = (client.getLastSeen() - client.getFirstSeen()) / 1000L;
        if (duration <= 0L) {
            logger.warn("Invalid duration {} for client {}, which lastSeen is {}, firstSeen is {}", duration, client.getMac(), client.getLastSeen(), client.getFirstSeen());
            duration = 0L;
        }
        client.setDuration(duration);
    }

    /**
     * Traffic is the temp counters, which hold earlier sessions moved there by
     * updateExistingConnection, plus every entry of the connection map. Example: uploadTemp 300
     * and connections with upload 100 and 50 give upload 450; totalTraffic adds upload and
     * download.
     */
    private void setClientTraffic(ClientCacheEntry cacheRealTimeClient, Client client) {
        long upload = cacheRealTimeClient.getUploadTemp();
        long download = cacheRealTimeClient.getDownloadTemp();
        HashMap<String, ClientConnection> connectionMap = (HashMap<String, ClientConnection>)cacheRealTimeClient.getConnectionMap();
        if (connectionMap != null) {
            for (ClientConnection connection : connectionMap.values()) {
                upload += connection.getUpload().longValue();
                download += connection.getDownload().longValue();
            }
        } else {
            logger.debug("No clientConnectionMap found for client {}", client.getMac());
        }
        client.setUpload(upload);
        client.setDownload(download);
        client.setTotalTraffic(upload + download);
    }

    /**
     * Computes the same sum as setClientTraffic but stores it in the entry as pre values, with
     * preEndTime set to lastSeen and the recorded flag set. From then on refreshGuestClient
     * reports differences from this point.
     */
    private void finalizeConnectionState(ClientCacheEntry cacheRealTimeClient) {
        long upload = cacheRealTimeClient.getUploadTemp();
        long download = cacheRealTimeClient.getDownloadTemp();
        HashMap<String, ClientConnection> connectionMap = (HashMap<String, ClientConnection>)cacheRealTimeClient.getConnectionMap();
        if (connectionMap != null) {
            for (ClientConnection connection : connectionMap.values()) {
                upload += connection.getUpload().longValue();
                download += connection.getDownload().longValue();
            }
        } else {
            logger.debug("No clientConnectionMap found");
        }
        cacheRealTimeClient.setPreUpload(upload);
        cacheRealTimeClient.setPreDownload(download);
        cacheRealTimeClient.setPreEndTime(cacheRealTimeClient.getLastSeen());
        cacheRealTimeClient.setPreTrafficRecorded(true);
    }

    /**
     * Removes life-stat and history data for a mac through the services.
     */
    private void deleteClientData(String clientMac) {
        this.statLifeClientService.deleteByMac(clientMac);
        this.clientHistoryService.deleteByClientMac(clientMac);
    }

    /**
     * Traffic is recomputed from the cache entry first, so the life stat, the guest update (sent
     * as offline) and the disconnect event all see the current totals.
     */
    private void handleClientDisconnect(Client dbClient, ClientCacheEntry cacheRealTimeClient) {
        this.setClientTraffic(cacheRealTimeClient, dbClient);
        this.statLifeClientService.refreshDisconnectClientLifeStat(dbClient);
        this.refreshGuestClient(cacheRealTimeClient.getWlanId(), dbClient, true, cacheRealTimeClient);
        EventLogger.log(dbClient.getSite(), AuthEventCodes.CLIENT_DISCONNECTED, ConnectionKeys.describeClient(dbClient), dbClient.getMac(), dbClient.getSsid(), dbClient.getApMac(), CommonUtils.formatDuration(dbClient.getDuration()), CommonUtils.formatBytes(dbClient.getUpload()), CommonUtils.formatBytes(dbClient.getDownload()));
    }

    /**
     * Reports the guest traffic as offline without logging a disconnect or touching life stats.
     */
    private void handleUserSwitch(Client client, ClientCacheEntry cacheRealTimeClient) {
        this.setClientTraffic(cacheRealTimeClient, client);
        this.refreshGuestClient(cacheRealTimeClient.getWlanId(), client, true, cacheRealTimeClient);
    }

    /**
     * Walks each site bucket of SiteStatsCache. The thread site is set before each site's sweep so
     * that methods reading SiteHolder below act on that site. An emptied bucket is removed only
     * when the site no longer exists in the repository; buckets of existing sites stay even when
     * empty.
     */
    private void handleCacheTimeoutClients(ExecutorService clearExecutor) {
        Iterator<Map.Entry<String, ConcurrentHashMap<String, ClientCacheEntry>>> iterator = SiteStatsCache.siteIterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ConcurrentHashMap<String, ClientCacheEntry>> entry = iterator.next();
            ConcurrentHashMap<String, ClientCacheEntry> clients = entry.getValue();
            String site = entry.getKey();
            logger.debug("Going to handleCacheTimeoutClients of site {}", site);
            SiteHolder.setThreadSite(site);
            this.handleSiteCacheClients(site, clients, clearExecutor);
            if (clients.isEmpty()) {
                String siteName = entry.getKey();
                if (this.siteRepository.findBySiteName(siteName) != null) continue;
                logger.info("Site {} not exist, delete cache clients", siteName);
                iterator.remove();
            }
        }
    }

    /**
     * Submits one task per cached client and then waits for all of them, so the executor must not
     * be null. Each task, under the client's mac lock, drops a disconnected entry once 30000 has
     * expired since lastSeen. For any entry silent for 300000 it marks the stored client offline
     * and drops the entry, while more recent entries stay.
     */
    private void handleSiteCacheClients(String site, ConcurrentHashMap<String, ClientCacheEntry> clients, ExecutorService clearExecutor) {
        ArrayList<Future<?>> futures = new ArrayList<Future<?>>();
        for (Map.Entry<String, ClientCacheEntry> entry : clients.entrySet()) {
            String clientMac = entry.getKey();
            futures.add(clearExecutor.submit(() -> {
                synchronized (LockRegistry.getLock(clientMac)) {
                    ClientCacheEntry cacheRealTimeClient = entry.getValue();
                    if (cacheRealTimeClient == null) {
                        logger.warn("cacheRealTimeClient is null for {}", clientMac);
                        clients.remove(clientMac);
                        return;
                    }
                    // a disconnected client leaves the cache after its cooldown time
                    if (Boolean.TRUE.equals(cacheRealTimeClient.getDisconnected()) && CommonUtils.isTimeoutExpired(cacheRealTimeClient.getLastSeen(), 30000L)) {
                        clients.remove(clientMac);
                        return;
                    }
                    // A client missing from the database just loses its cache entry.
                    if (CommonUtils.isTimeoutExpired(cacheRealTimeClient.getLastSeen(), 300000L)) {
                        Client dbClient = this.clientRepo.findByMacAndSite(clientMac, site);
                        if (dbClient == null) {
                            logger.warn("client {} not exist", clientMac);
                            clients.remove(clientMac);
                            return;
                        }
                        logger.debug("Going to handle client {} Online2Offline of site {}", clientMac, site);
                        this.markClientOffline(dbClient, cacheRealTimeClient);
                        clients.remove(clientMac);
                    }
                }
            }));
        }
        for (Future<?> future : futures) {
            try {
                future.get();
            }
            catch (ExecutionException | InterruptedException e) {
                logger.error(e.toString(), (Throwable)e);
            }
        }
    }

    /**
     * Fetches the clients the repository reports as timed out for the current time and 300000,
     * then re-reads each under its mac lock and skips any that is gone or already inactive. Each
     * offline change sets the thread site and removes the cache entry; an exception on one client
     * is logged and the loop goes on.
     */
    private void markTimeoutClientsOffline() {
        long currentTime = System.currentTimeMillis();
        int expiresIn = 300000;
        List<Client> clients = this.clientRepo.getTimeoutClientList(currentTime, expiresIn);
        if (!CollectionUtils.isEmpty(clients)) {
            for (Client client : clients) {
                try {
                    synchronized (LockRegistry.getLock(client.getMac())) {
                        Client dbClient = this.clientRepo.findOne(client.getId());
                        if (dbClient == null || !dbClient.isActive()) continue;
                        logger.debug("Client {} changed to offline", dbClient.getMac());
                        ClientCacheEntry cacheRealTimeClient = SiteStatsCache.get(dbClient.getSite(), dbClient.getMac());
                        SiteHolder.setThreadSite(dbClient.getSite());
                        this.markClientOffline(dbClient, cacheRealTimeClient);
                        SiteStatsCache.remove(dbClient.getSite(), dbClient.getMac());
                    }
                }
                catch (Exception e) {
                    logger.warn(e.toString(), (Throwable)e);
                }
            }
        }
    }

    /**
     * Builds a fresh entry with zero temp counters, no pre values recorded, one connection from
     * the inform, and the AP's wlan id. refreshInformedClient later compares that wlan id to tell
     * a same-wlan update from a reconnect.
     */
    private ClientCacheEntry createConnectionState(Ap connectAp, InformedClient cachedClient) {
        ClientCacheEntry cacheRealTimeClient = new ClientCacheEntry();
        cacheRealTimeClient.setDownloadTemp(0L);
        cacheRealTimeClient.setUploadTemp(0L);
        cacheRealTimeClient.setPreTrafficRecorded(false);
        HashMap<String, ClientConnection> connectionMap = this.buildConnectionMap(cachedClient);
        cacheRealTimeClient.setConnectionMap(connectionMap);
        cacheRealTimeClient.setWlanId(connectAp.getWlanId());
        cacheRealTimeClient.setLastSeen(cachedClient.getLastSeen());
        return cacheRealTimeClient;
    }

    /**
     * Pending informs are applied before the record is re-read under the lock and set inactive and
     * blocked. With a cache entry the connection is closed and the entry removed; without one only
     * the life stat is refreshed. Informs that arrive afterwards take the blocked branch of
     * refreshInformedClient.
     */
    private OperationResponse blockClientInSite(Client client, String currentSite) {
        this.refreshInformedClientIfNecessary(currentSite, client.getMac());
        synchronized (LockRegistry.getLock(client.getMac())) {
            Client dbClient = this.clientRepo.findByMacAndSite(client.getMac(), currentSite);
            if (dbClient == null) {
                logger.warn("Client {} not exist in site {}", client.getMac(), currentSite);
                return new OperationResponse(ResErrorCode.BLOCK_CLIENT_NOT_FOUND);
            }
            dbClient.setActive(false);
            dbClient.setBlock(true);
            ClientCacheEntry cacheRealTimeClient = SiteStatsCache.get(currentSite, client.getMac());
            if (cacheRealTimeClient != null) {
                logger.debug("refresh old connection of client {} before block", client.getMac());
                this.handleClientDisconnect(dbClient, cacheRealTimeClient);
                SiteStatsCache.remove(currentSite, client.getMac());
            } else {
                this.statLifeClientService.refreshLifeClientStat(dbClient);
            }
            this.clientRepo.save(dbClient);
            SiteHolder.needRefreshGlobalSetting(currentSite);
        }
        return CommonResponses.SUCCESS;
    }

    /**
     * Handles each client still active on a departing AP under its mac lock. A record gone from
     * the database drops its cache entry, no cache entry means the client is only set inactive,
     * and a record already pointing to another AP is left alone. If the cache shows the client on
     * another AP too, the record moves to that AP; otherwise it is marked offline and its cache
     * entry removed.
     */
    private void disconnectApClients(String apMac, List<Client> clients) {
        for (Client client : clients) {
            logger.debug("handle client {} of ap {}", client.getMac(), apMac);
            synchronized (LockRegistry.getLock(client.getMac())) {
                Client dbClient = this.getClient(client.getMac(), client.getSite());
                if (dbClient == null) {
                    logger.warn("client {}({}) not exist", client.getMac(), client.getName());
                    SiteStatsCache.remove(client.getSite(), client.getMac());
                    continue;
                }
                ClientCacheEntry cacheRealTimeClient = SiteStatsCache.get(client.getSite(), client.getMac());
                if (cacheRealTimeClient == null) {
                    dbClient.setActive(false);
                    this.clientRepo.save(dbClient);
                    continue;
                }
                if (!Objects.equals(apMac, dbClient.getApMac())) continue;
                String anotherConnectedAp = this.findOtherConnectedAp(apMac, client.getMac(), cacheRealTimeClient.getConnectionMap());
                if (anotherConnectedAp != null) {
                    dbClient.setApMac(anotherConnectedAp);
                    dbClient.setApName(this.apService.getApNameByMac(anotherConnectedAp));
                    this.clientRepo.save(dbClient);
                    continue;
                }
                logger.debug("Change client {} status to disconnected", dbClient.getMac());
                this.markClientOffline(dbClient, cacheRealTimeClient);
                SiteStatsCache.remove(client.getSite(), client.getMac());
            }
        }
    }

    /**
     * Returns the first part of the first connection key whose AP differs from the current one, or
     * null. HashMap order is unspecified, so with several other APs any of them may come back;
     * keys that fail to parse are skipped.
     */
    private String findOtherConnectedAp(String currentApMac, String clientMac, Map<String, ClientConnection> connectionMap) {
        if (connectionMap == null) {
            logger.error("connectionMap for client {} is null", clientMac);
            return null;
        }
        String[] parts = null;
        for (String connectionKey : connectionMap.keySet()) {
            parts = ConnectionKeys.parseConnectionKey(connectionKey);
            if (parts == null) {
                logger.error("Failed to parseConnectionKey for {}", connectionKey);
                continue;
            }
            if (!Objects.equals(parts[0], currentApMac)) {
                logger.debug("Found other connected ap {}", parts[0]);
                return parts[0];
            }
        }
        logger.debug("Found no other connected ap");
        return null;
    }

    /**
     * Only guest clients are reported. Once pre values have been recorded, the guest service gets
     * the differences from them; before that it gets the client alone. Example: upload 5000 and
     * preUpload 3000 report 2000; a negative difference is reported as 0 and the pre value reset
     * to the current one, so later differences start from there.
     */
    private void refreshGuestClient(String wlanId, Client client, boolean isOffline, ClientCacheEntry cacheRealTimeClient) {
        if (!client.isGuest()) {
            logger.debug("No need to refresh client info to guest for {}", client.getMac());
            return;
        }
        // report only the traffic and time since the last recorded values
        if (Boolean.TRUE.equals(cacheRealTimeClient.getPreTrafficRecorded())) {
            long newUpload = client.getUpload() - cacheRealTimeClient.getPreUpload();
            if (newUpload < 0L) {
                logger.error("upload({}) is invalid for guest {}, newUpload is {}, preUpload is {}", newUpload, client.getMac(), client.getUpload(), cacheRealTimeClient.getPreUpload());
                newUpload = 0L;
                cacheRealTimeClient.setPreUpload(client.getUpload());
            }
            long newDownload = client.getDownload() - cacheRealTimeClient.getPreDownload();
            if (newDownload < 0L) {
                logger.error("download({}) is invalid for guest {}, newDownload is {}, preDownload is {}", newDownload, client.getMac(), client.getDownload(), cacheRealTimeClient.getPreDownload());
                newDownload = 0L;
                cacheRealTimeClient.setPreDownload(client.getDownload());
            }
            long newDuration = (client.getLastSeen() - cacheRealTimeClient.getPreEndTime()) / 1000L;
            if (newDuration < 0L) {
                logger.error("duration({}) is invalid for guest {}, lastSeen is {}, preEndTime is {}", newDuration, client.getMac(), client.getLastSeen(), cacheRealTimeClient.getPreEndTime());
                newDuration = 0L;
                cacheRealTimeClient.setPreEndTime(client.getLastSeen());
            }
            logger.debug("upload({}) or download({}) or duration({}) for guest {}", newUpload, newDownload, newDuration, client.getMac());
            this.guestService.refreshGuest(wlanId, client, isOffline, newDownload, newUpload, newDuration);
        } else {
            logger.debug("use dbClient to resfresh guest {}", client.getMac());
            this.guestService.refreshGuest(wlanId, client, isOffline);
        }
    }

    /**
     * For each client of a trimmed batch, deletes its life-stat, history and guest rows in that
     * client's own site.
     */
    private void deleteClientRelatedData(List<Client> clients) {
        if (!CollectionUtils.isEmpty(clients)) {
            for (Client client : clients) {
                this.statLifeClientRepo.deleteByMacAndSite(client.getMac(), client.getSite());
                this.clientHistoryRepo.deleteByClientMacAndSite(client.getMac(), client.getSite());
                this.guestRepository.deleteByClientMacAndSite(client.getMac(), client.getSite());
            }
        }
    }

    /**
     * Setter injection points; the repository setters replace the autowired values, and the
     * service setters are the only way those fields are filled.
     */
    public void setClientRepo(ClientRepository clientRepo) {
        this.clientRepo = clientRepo;
    }

    public void setStatLifeClientRepo(StatLifeClientRepository statLifeClientRepo) {
        this.statLifeClientRepo = statLifeClientRepo;
    }

    public void setClientHistoryRepo(ClientHistoryRepository clientHistoryRepo) {
        this.clientHistoryRepo = clientHistoryRepo;
    }

    public void setGuestRepository(GuestRepository guestRepository) {
        this.guestRepository = guestRepository;
    }

    public void setRecordService(RecordServiceI recordService) {
        this.recordService = recordService;
    }

    public void setStatService(StatServiceI statService) {
        this.statService = statService;
    }

    public void setApService(ApServiceI apService) {
        this.apService = apService;
    }

    public void setClientHistoryService(ClientHistoryServiceI clientHistoryService) {
        this.clientHistoryService = clientHistoryService;
    }

    public void setVersionService(VersionServiceI versionService) {
        this.versionService = versionService;
    }

    public void setAuthService(AuthServiceI authService) {
        this.authService = authService;
    }

    public void setGuestService(GuestServiceI guestService) {
        this.guestService = guestService;
    }

    public void setStatLifeClientService(IStatLifeClientService statLifeClientService) {
        this.statLifeClientService = statLifeClientService;
    }

    public void setMessageObjectBuilder(MessageObjectBuilderI messageObjectBuilder) {
        this.messageObjectBuilder = messageObjectBuilder;
    }
}
