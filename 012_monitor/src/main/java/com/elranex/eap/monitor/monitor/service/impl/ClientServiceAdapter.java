/*
 * A Spring service that implements ClientService, partly by forwarding to the injected
 * ClientServiceI and partly by querying the client, life-stat, history and guest repositories
 * itself. Each request handler takes a JSONObject, pulls its "params" object through params(),
 * validates it and then calls the matching typed method or builds a grid or model. Rate limits
 * follow a fixed path: saveClientRateLimit stores the setting on the client and its life stat
 * under a per-client lock, then sendRateLimit merges it into a setting record of every adopted AP
 * of the site under a per-AP lock. refreshClient trims the oldest stored clients, together with
 * their dependent documents, before each save. toResponse turns the built service's
 * OperationResult into an OperationResponse by matching its message against the ResErrorCode
 * messages.
 */
package com.elranex.eap.monitor.monitor.service.impl;

import com.elranex.eap.concurrent.mongo.MongodbWriteLockHolder;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.Client;
import com.elranex.eap.domain.eap.StatLifeClient;
import com.elranex.eap.domain.eap.bean.ClientRateLimitSetting;
import com.elranex.eap.domain.eapsetting.ClientControl;
import com.elranex.eap.domain.eapsetting.ClientRateConfig;
import com.elranex.eap.domain.eapsetting.ClientRateLimit;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.message.body.EapConfigBody;
import com.elranex.eap.domain.record.SettingRecord;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.monitor.monitor.cache.ApCacheEntry;
import com.elranex.eap.monitor.monitor.cache.ClientConnection;
import com.elranex.eap.monitor.monitor.model.ClientModel;
import com.elranex.eap.monitor.monitor.repo.ClientHistoryRepository;
import com.elranex.eap.monitor.monitor.repo.ClientRepository;
import com.elranex.eap.monitor.monitor.repo.StatLifeClientRepository;
import com.elranex.eap.monitor.monitor.service.ApService2;
import com.elranex.eap.monitor.monitor.service.ClientService;
import com.elranex.eap.monitor.monitor.service.ClientServiceI;
import com.elranex.eap.monitor.portal.repo.GuestRepository;
import com.elranex.eap.monitor.record.service.RecordServiceI;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * ClientService, as the 012 monitor classes and the request dispatcher use it, handed on to the
 * built client service ("clientService", a ClientServiceI). Block, unblock, reconnect and
 * unauthorize give its OperationResult as an OperationResponse. Block lists, rate limits, the grid
 * and info requests and the active-client counts work on the client repositories directly.
 */
@Service("clientServiceAdapter")
public class ClientServiceAdapter implements ClientService {

    /** Rate-limited clients allowed per site. */
    private static final int MAX_RATE_LIMIT_CLIENTS = 3000;

    /** Stored clients at which the oldest are trimmed, and how many go per round. */
    private static final int MAX_STORED_CLIENTS = 41000;

    /**
     * refreshClient recounts after each trim round. With a count of exactly 41000, one round that
     * removes 1000 clients brings the count to 40000 and ends the loop.
     */
    private static final int TRIM_BATCH = 1000;

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Most read, query and client-control calls are forwarded to this built service unchanged.
     */
    @Autowired
    private ClientServiceI clientService;

    @Autowired
    private ClientRepository clientRepository;

    /**
     * Life stats are read and updated when a rate limit is saved, deleted with trimmed clients and
     * cleared by deleteAll.
     */
    @Autowired
    private StatLifeClientRepository statLifeClientRepository;

    /**
     * Used only when refreshClient trims old clients.
     */
    @Autowired
    private ClientHistoryRepository clientHistoryRepository;

    /**
     * Used only when refreshClient trims old clients.
     */
    @Autowired
    private GuestRepository guestRepository;

    /**
     * Holds each AP's setting records, which queueRateLimit reads and rewrites.
     */
    @Autowired
    private RecordServiceI recordService;

    /**
     * Supplies the adopted APs of a site, which are the targets of sendRateLimit.
     */
    @Autowired
    private ApService2 apService;

    @Override
    public List<Client> getList(QueryPage queryPage) {
        return clientService.getList(queryPage);
    }

    @Override
    public List<Client> getList(QueryPage queryPage, QuerySort sort) {
        return clientService.getList(queryPage, sort);
    }

    @Override
    public List<Client> getList(QueryPage queryPage, List<QueryFilter> andFilters, List<QueryFilter> orFilters) {
        return clientService.getList(queryPage, andFilters, orFilters);
    }

    @Override
    public List<Client> getList(QueryPage queryPage, QuerySort sort, List<QueryFilter> andFilters,
                                List<QueryFilter> orFilters) {
        return clientService.getList(queryPage, sort, andFilters, orFilters);
    }

    @Override
    public List<Client> getList(Grid<?> grid) {
        return clientService.getList(grid);
    }

    /**
     * The per-AP and per-SSID counters below also go through this method, passing null for the OR
     * filters.
     */
    @Override
    public long count(List<QueryFilter> andFilters, List<QueryFilter> orFilters) {
        return clientService.count(andFilters, orFilters);
    }

    @Override
    public long count(Grid<?> grid) {
        return clientService.count(grid);
    }

    @Override
    public List<Client> getClients() {
        return clientService.getClients();
    }

    /**
     * Block state is read from the repository itself, not from the built service.
     */
    @Override
    public List<Client> getAllBlockClients() {
        return clientRepository.findByIsBlock(true);
    }

    @Override
    public List<Client> getSiteBlockClients(String site) {
        return clientRepository.findByIsBlockAndSite(true, site);
    }

    @Override
    public Client getClient(String mac) {
        return clientService.getClient(mac);
    }

    @Override
    public Client getClient(String mac, String site) {
        return clientService.getClient(mac, site);
    }

    /**
     * Drops from the live map the clients whose AP is not cached or reported after the client
     * (they have moved on), then hands the map to the built refresh, which rebuilds the static
     * connection counts and the stored clients. The AP list and connection object of this form have
     * no further part there.
     */
    @Override
    public boolean refreshClients(ConcurrentHashMap<String, Client> activeClientMap, List<String> memClientMacs,
                                  ConcurrentHashMap<String, ApCacheEntry> apCacheEntryMap,
                                  ClientConnection memConnectionMap) {
        // Iterator.remove on the values view of a ConcurrentHashMap deletes the whole entry from
        // the caller's map, and its iterators do not throw ConcurrentModificationException, so the
        // map is pruned in place.
        Iterator<Client> it = activeClientMap.values().iterator();
        while (it.hasNext()) {
            Client client = it.next();
            // When the cache map is null, ap is null for every client, so every entry is dropped.
            ApCacheEntry ap = apCacheEntryMap == null ? null : apCacheEntryMap.get(client.getApMac());
            // For example, an AP cached with timestamp 2000 and a client last seen at 1500 is
            // dropped, while a client last seen at 2500 is kept. A client with no lastSeen is kept
            // whenever its AP is cached.
            if (ap == null || (client.getLastSeen() != null && ap.getTimestamp() > client.getLastSeen())) {
                log.debug("client {} is no longer connected to {}", client.getMac(), client.getApMac());
                it.remove();
            }
        }
        return clientService.refreshClients(activeClientMap);
    }

    @Override
    public OperationResponse block(String mac) {
        return toResponse(clientService.block(mac));
    }

    @Override
    public OperationResponse clientBlock(ControlType controlType, JSONObject request) {
        // params() yields null both for a null request and for one with no "params" object.
        JSONObject params = params(request);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS_RESPONSE;
        }
        // A missing clientMac is passed on as null; no check is made at this point.
        return block(params.optString("clientMac", null));
    }

    @Override
    public OperationResponse unblock(String mac) {
        return toResponse(clientService.unblock(mac));
    }

    @Override
    public OperationResponse clientUnblock(ControlType controlType, JSONObject request) {
        JSONObject params = params(request);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS_RESPONSE;
        }
        return unblock(params.optString("clientMac", null));
    }

    @Override
    public OperationResponse reconnect(String mac) {
        return toResponse(clientService.reconnect(mac));
    }

    /**
     * Sends reconnect (operation 2) for the client to the given AP only.
     */
    @Override
    public OperationResult reconnect(String clientMac, String apMac) {
        if (StringUtil.isEmpty(clientMac) || StringUtil.isEmpty(apMac)) {
            log.warn("Invalid params: clientMac or apMac is null");
            return CommonResponses.INVALID_PARAMS_RESULT;
        }
        ClientControl control = new ClientControl();
        control.setClientMac(clientMac);
        control.setOperation(2);
        // The send returns nothing, so SUCCESS_RESULT is given whenever both MACs are non-empty.
        clientService.sendClientOperation(control, apMac);
        return CommonResponses.SUCCESS_RESULT;
    }

    @Override
    public OperationResponse clientReconnect(ControlType controlType, JSONObject request) {
        JSONObject params = params(request);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS_RESPONSE;
        }
        return reconnect(params.optString("clientMac", null));
    }

    @Override
    public OperationResponse unauthorize(String clientId) {
        // An empty id is rejected here, before the built service is called.
        if (StringUtil.isEmpty(clientId)) {
            return CommonResponses.INVALID_PARAMS_RESPONSE;
        }
        return toResponse(clientService.unauthorize(clientId));
    }

    @Override
    public OperationResponse unauthorize(ControlType controlType, JSONObject request) {
        JSONObject params = params(request);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS_RESPONSE;
        }
        return unauthorize(params.optString("clientId", null));
    }

    @Override
    public boolean disconnectClient(String mac) {
        return clientService.disconnectClient(mac);
    }

    @Override
    public boolean changeConnectedApName(String apMac, String name) {
        return clientService.changeConnectedApName(apMac, name);
    }

    @Override
    public void sendClientOperation(ClientControl clientControl, String apMac) {
        clientService.sendClientOperation(clientControl, apMac);
    }

    @Override
    public void deleteBySite() {
        clientService.deleteBySite();
    }

    @Override
    public List<Client> getRateLimitClientsBySite(String site) {
        // This list is read per site from the repository, while getRateLimitClients filters the
        // built service's getClients.
        return rateLimited(clientRepository.findBySite(site));
    }

    @Override
    public List<Client> getRateLimitClients() {
        return rateLimited(getClients());
    }

    /**
     * Counts the rate-limited clients of a site (callers pass the site).
     */
    @Override
    public Integer getClientRateLimitCount(String site) {
        // The full client list of the site is loaded and filtered, and then only its size is kept.
        return getRateLimitClientsBySite(site).size();
    }

    /**
     * Saves the client, first trimming the oldest stored clients (with their life stats, history
     * and guests) while the table holds MAX_STORED_CLIENTS or more.
     */
    @Override
    public void refreshClient(Client client) {
        if (client == null) {
            return;
        }
        // The count is taken before the save, so the loop leaves room for the client being saved.
        long num = clientRepository.count();
        while (num >= MAX_STORED_CLIENTS) {
            log.debug("client {} reached maximum", num);
            List<Client> oldest = clientRepository.getAndClearOldest(TRIM_BATCH);
            // Stops the loop when nothing more comes back, which would otherwise spin forever
            // while the count stays at or above the cap.
            if (CollectionUtils.isEmpty(oldest)) {
                break;
            }
            for (Client old : oldest) {
                // A trimmed client may have no life stat, so the lookup result is checked before
                // the delete.
                StatLifeClient slc = statLifeClientRepository.findByMacAndSite(old.getMac(), old.getSite());
                if (slc != null) {
                    statLifeClientRepository.delete(slc);
                }
                // History and guest records are found by MAC and site and passed straight to
                // delete.
                clientHistoryRepository.delete(clientHistoryRepository.findByClientMacAndSite(old.getMac(), old.getSite()));
                guestRepository.delete(guestRepository.findBySiteAndClientMac(old.getSite(), old.getMac()));
            }
            // Recounts so that the loop ends once the table is below MAX_STORED_CLIENTS.
            num = clientRepository.count();
        }
        clientRepository.save(client);
    }

    /**
     * Queues the client's rate limit in the pending setting record of every adopted AP of the
     * site; the record is sent with the AP's next configuration.
     */
    @Override
    public OperationResult sendRateLimit(String site, String clientMac, ClientRateLimitSetting clientRateLimitSetting) {
        // Only the MAC and the setting are checked; the site goes to apService as it is given.
        if (clientMac == null || clientRateLimitSetting == null) {
            return CommonResponses.INVALID_PARAMS_RESULT;
        }
        // The same ClientRateLimit object is handed to every AP. queueRateLimit either copies its
        // values into an existing entry or adds the object itself.
        ClientRateLimit rateLimit = new ClientRateLimit();
        rateLimit.setMac(clientMac);
        rateLimit.setDown(clientRateLimitSetting.getDownloadRateLimit());
        rateLimit.setUp(clientRateLimitSetting.getUploadRateLimit());
        List<Ap> aps = apService.getSiteAdoptedAps(site);
        if (!CollectionUtils.isEmpty(aps)) {
            for (Ap ap : aps) {
                queueRateLimit(ap.getMac(), rateLimit);
            }
        }
        // Success is returned even when the site has no adopted APs and nothing was queued.
        return CommonResponses.SUCCESS_RESULT;
    }

    @Override
    public OperationResponse getGridActiveClients(ControlType controlType, JSONObject request) {
        JSONObject params = params(request);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS_RESPONSE;
        }
        // The params are re-parsed as QueryData so that the grid gets paging, sort, filters and
        // the search key.
        QueryData query = JsonUtils.fromJson(params.toString(), QueryData.class);
        if (query == null || query.getFilters() == null) {
            return CommonResponses.INVALID_PARAMS_RESPONSE;
        }
        Grid<ClientModel> grid = new Grid<>(query);
        // This filter is added before type is validated; on a bad type the grid is simply
        // discarded.
        grid.initFilters("isActive", true, QueryFilter.FilterType.eq);
        Object type = query.getFilters().get("type");
        // The type filter is required and must be a non-empty string.
        if (!(type instanceof String) || StringUtil.isEmpty((String) type)) {
            return CommonResponses.INVALID_PARAMS_RESPONSE;
        }
        String filterType = (String) type;
        // The match ignores case: "GUEST" gives isGuest=true, "user" gives isGuest=false, "all"
        // adds no guest filter and any other value is rejected.
        if (filterType.equalsIgnoreCase("guest")) {
            grid.initFilters("isGuest", true, QueryFilter.FilterType.eq);
        } else if (filterType.equalsIgnoreCase("user")) {
            grid.initFilters("isGuest", false, QueryFilter.FilterType.eq);
        } else if (!filterType.equalsIgnoreCase("all")) {
            return CommonResponses.INVALID_PARAMS_RESPONSE;
        }
        Object apMac = query.getFilters().get("apMac");
        // With an AP given, the search covers only mac and ssid, since apName and the other fields
        // add nothing within one AP.
        if (apMac != null) {
            grid.initFilters("apMac", apMac, QueryFilter.FilterType.eq);
            grid.initSearch(query.getSearchKey(), "mac", "ssid");
        } else {
            grid.initSearch(query.getSearchKey(), "mac", "apName", "ssid", "name", "ip");
        }
        // The total uses the same filters as the page, so paging counts match the rows.
        grid.setTotalRows(count(grid));
        List<ClientModel> data = new ArrayList<>();
        for (Client client : getList(grid)) {
            data.add(ClientModel.convertFromClient(client));
        }
        grid.setData(data);
        return new OperationResponse(ResErrorCode.SUCCESS, grid);
    }

    @Override
    public OperationResponse getClientRateLimit(ControlType controlType, JSONObject request) {
        JSONObject params = params(request);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS_RESPONSE;
        }
        // Without a default, optString returns "" for a missing key, which the isEmpty check then
        // catches.
        String clientMac = params.optString("clientMac");
        if (StringUtil.isEmpty(clientMac)) {
            return CommonResponses.INVALID_PARAMS_RESPONSE;
        }
        // The client is looked up in the site bound to the current thread.
        Client client = getClient(clientMac, SiteHolder.getThreadSite());
        ClientRateLimitSetting setting = client == null ? null : client.getClientRateLimitSetting();
        // An empty setting is returned when the client or its setting is absent, so the caller
        // always receives an object.
        return new OperationResponse(ResErrorCode.SUCCESS, setting != null ? setting : new ClientRateLimitSetting());
    }

    /**
     * Stores the client's new limits (client and life stat) and, when it is a limit at all, queues
     * it for the site's APs. A first limit counts against MAX_RATE_LIMIT_CLIENTS per site.
     */
    @Override
    public OperationResponse saveClientRateLimit(ControlType controlType, JSONObject request) {
        JSONObject params = params(request);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS_RESPONSE;
        }
        // optLong gives 0 for a missing key, so leaving out either rate sends it as 0.
        long down = params.optLong("downloadRateLimit");
        long up = params.optLong("uploadRateLimit");
        String clientMac = params.optString("clientMac");
        if (StringUtil.isEmpty(clientMac)) {
            return CommonResponses.INVALID_PARAMS_RESPONSE;
        }
        String site = SiteHolder.getThreadSite();
        Client client = getClient(clientMac, site);
        if (client == null) {
            return new OperationResponse(ResErrorCode.RATE_LIMIT_CLIENT_NOT_EXIST);
        }
        ClientRateLimitSetting old = client.getClientRateLimitSetting();
        boolean send;
        if (old != null) {
            // Rates equal to the stored ones return early with "No change" and write nothing.
            if (old.getDownloadRateLimit() == down && old.getUploadRateLimit() == up) {
                return new OperationResponse(ResErrorCode.SUCCESS, "No change", null);
            }
            // Any change to an existing setting is queued, including a change to 0 and 0.
            send = true;
        } else {
            // Without a stored setting, 0 and 0 is saved but not queued. A nonzero first limit is
            // refused once the site already has 3000 clients with a positive rate, as counted by
            // getClientRateLimitCount.
            send = down != 0 || up != 0;
            if (send && getClientRateLimitCount(site) >= MAX_RATE_LIMIT_CLIENTS) {
                return new OperationResponse(ResErrorCode.RATE_LIMIT_CLIENT_LIMIT_EXCEEDED);
            }
        }
        ClientRateLimitSetting setting = new ClientRateLimitSetting();
        setting.setDownloadRateLimit(down);
        setting.setUploadRateLimit(up);
        client.setClientRateLimitSetting(setting);
        // The client document and its life stat are written under the lock object for this MAC, so
        // other writers of the same client using that lock are serialised with these two saves.
        synchronized (MongodbWriteLockHolder.getClientLock(clientMac)) {
            // refreshClient may first trim the oldest clients before it saves this one.
            refreshClient(client);
            StatLifeClient slc = statLifeClientRepository.findByMacAndSite(clientMac, site);
            if (slc != null) {
                slc.setClientRateLimitSetting(setting);
                statLifeClientRepository.save(slc);
            }
        }
        // Queuing happens outside the client lock; queueRateLimit takes a lock per AP instead.
        if (send) {
            sendRateLimit(site, clientMac, setting);
        }
        return CommonResponses.SUCCESS_RESPONSE;
    }

    /**
     * The active clients of one AP; "data" is null when it has none.
     */
    @Override
    public OperationResponse getApClientList(ControlType controlType, JSONObject request) {
        JSONObject params = params(request);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS_RESPONSE;
        }
        String apMac = params.optString("apMac", null);
        if (StringUtil.isEmpty(apMac)) {
            return CommonResponses.INVALID_PARAMS_RESPONSE;
        }
        // Only clients flagged active for this AP are returned, across all sites.
        List<Client> clients = clientRepository.findByApMacAndIsActive(apMac, true);
        List<ClientModel> models = null;
        if (!CollectionUtils.isEmpty(clients)) {
            models = new ArrayList<>();
            for (Client client : clients) {
                models.add(ClientModel.convertFromClient(client));
            }
        }
        // The list is wrapped under the key "data" rather than returned bare.
        Map<String, Object> result = new HashMap<>();
        result.put("data", models);
        return new OperationResponse(ResErrorCode.SUCCESS, result);
    }

    @Override
    public OperationResponse getClientInfo(ControlType controlType, JSONObject request) {
        JSONObject params = params(request);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS_RESPONSE;
        }
        String clientMac = params.optString("clientMac", null);
        if (StringUtil.isEmpty(clientMac)) {
            return CommonResponses.INVALID_PARAMS_RESPONSE;
        }
        // The client is looked up in the thread's site and converted whether or not it was found.
        Client client = getClient(clientMac, SiteHolder.getThreadSite());
        return new OperationResponse(ResErrorCode.SUCCESS, ClientModel.convertFromClient(client));
    }

    /**
     * Active clients of an AP on one radio (connectType is the radio id).
     */
    @Override
    public long countApActiveClients(String apMac, int connectType) {
        List<QueryFilter> filters = new ArrayList<>();
        filters.add(new QueryFilter("isActive", true, QueryFilter.FilterType.eq));
        filters.add(new QueryFilter("apMac", apMac, QueryFilter.FilterType.eq));
        // connectType is matched against the stored radioId, so each radio of the AP is counted
        // separately.
        filters.add(new QueryFilter("radioId", connectType, QueryFilter.FilterType.eq));
        return count(filters, null);
    }

    @Override
    public long countSsidActiveClients(String ssid) {
        List<QueryFilter> filters = new ArrayList<>();
        filters.add(new QueryFilter("isActive", true, QueryFilter.FilterType.eq));
        filters.add(new QueryFilter("ssid", ssid, QueryFilter.FilterType.eq));
        return count(filters, null);
    }

    @Override
    public void deleteAll() {
        // Only clients and life stats are cleared; history and guest records are left in place.
        clientRepository.deleteAll();
        statLifeClientRepository.deleteAll();
    }

    private static JSONObject params(JSONObject request) {
        // json-lib's optJSONObject returns null when "params" is missing or is not an object.
        return request == null ? null : request.optJSONObject("params");
    }

    private static List<Client> rateLimited(List<Client> clients) {
        // A null input gives an empty list, never null.
        List<Client> result = new ArrayList<>();
        if (clients != null) {
            for (Client client : clients) {
                ClientRateLimitSetting setting = client.getClientRateLimitSetting();
                // A client counts as limited when either rate is positive. For example, down 0 and
                // up 512 is included, while 0 and 0 or no setting is excluded.
                if (setting != null && (setting.getDownloadRateLimit() > 0 || setting.getUploadRateLimit() > 0)) {
                    result.add(client);
                }
            }
        }
        return result;
    }

    /**
     * Merges the limit into the AP's PENDING (else BACKUP) setting record, replacing an earlier
     * limit of the same client, or writes a new PENDING record.
     */
    private void queueRateLimit(String apMac, ClientRateLimit rateLimit) {
        synchronized (MongodbWriteLockHolder.getLock(apMac)) {
            // A PENDING record is preferred, so a change made before the AP picks up its
            // configuration is merged into what is already waiting.
            SettingRecord record = recordService.getRecord(apMac, SettingRecord.SettingStatus.PENDING);
            if (record == null) {
                record = recordService.getRecord(apMac, SettingRecord.SettingStatus.BACKUP);
            }
            // With no record, or with content that parses to null, config stays null and a new
            // PENDING record is written below, even when a BACKUP record exists.
            EapConfigBody config = record == null ? null : JsonUtils.fromJson(record.getContent(), EapConfigBody.class);
            List<ClientRateLimit> limits = new ArrayList<>();
            if (config != null && config.getClientRateConfig() != null
                    && config.getClientRateConfig().getClientRateLimit() != null) {
                // The existing limits are copied so the list can be extended before it is stored
                // back.
                limits.addAll(config.getClientRateConfig().getClientRateLimit());
            }
            boolean merged = false;
            for (ClientRateLimit limit : limits) {
                // Entries are matched by MAC; sendRateLimit has already rejected a null MAC, so
                // equals is safe to call here.
                if (rateLimit.getMac().equals(limit.getMac())) {
                    limit.setDown(rateLimit.getDown());
                    limit.setUp(rateLimit.getUp());
                    merged = true;
                    break;
                }
            }
            if (!merged) {
                limits.add(rateLimit);
            }
            ClientRateConfig rateConfig = new ClientRateConfig();
            // Each rewrite sets action 0 and replaces the whole rate config with the merged list.
            rateConfig.setAction(0);
            rateConfig.setClientRateLimit(limits);
            // A new record is created only when no config was parsed; otherwise the found record,
            // PENDING or BACKUP, is rewritten in place and keeps its status.
            if (config == null) {
                config = new EapConfigBody();
                config.setClientRateConfig(rateConfig);
                recordService.refreshRecord(new SettingRecord(apMac, JsonUtils.toJson(config),
                        SettingRecord.SettingStatus.PENDING));
            } else {
                config.setClientRateConfig(rateConfig);
                record.setContent(JsonUtils.toJson(config));
                recordService.refreshRecord(record);
            }
        }
    }

    /**
     * The built service's OperationResult as a response: its value on success; on failure the
     * error code whose message it carries, else GENERAL_ERROR with that message.
     */
    private static OperationResponse toResponse(OperationResult result) {
        // A null result from the built service becomes GENERAL_ERROR with no message.
        if (result == null) {
            return new OperationResponse(ResErrorCode.GENERAL_ERROR);
        }
        if (result.isSuccess()) {
            return new OperationResponse(ResErrorCode.SUCCESS, result.getValue());
        }
        String msg = stripDot(result.getMessage());
        // Codes are tried in enum order and the first message match wins, with SUCCESS skipped.
        // For example, a result message "Foo." matches a code whose message is "Foo".
        for (ResErrorCode code : ResErrorCode.values()) {
            if (code != ResErrorCode.SUCCESS && stripDot(code.getMsg()).equals(msg)) {
                return new OperationResponse(code);
            }
        }
        // With no matching code, the original message, including any dot, and the value are kept.
        return new OperationResponse(ResErrorCode.GENERAL_ERROR, result.getMessage(), result.getValue());
    }

    private static String stripDot(String msg) {
        // A null message becomes "", so a null message never matches a code with a non-empty
        // message.
        if (msg == null) {
            return "";
        }
        // Only one trailing dot is removed: "a.." becomes "a.".
        return msg.endsWith(".") ? msg.substring(0, msg.length() - 1) : msg;
    }
}
