/*
 * Keeps stored client records in step with access-point reports and turns client actions into
 * settings for those APs. refreshClients reconciles the clients the repository holds as active
 * against the freshly informed map, deactivating stale ones and merging live data through
 * updateClientFromInform. Block, unblock and reconnect requests travel as ClientControl objects
 * through sendClientOperation, which broadcasts a setting event to online, initialised APs and
 * otherwise merges the control into that AP's setting record via mergeClientControl. Rate limits
 * reach the same records through refreshRateLimitRecordByAp and mergeRateLimit. Client-record
 * writes in the refresh, block and disconnect paths hold LockRegistry.getLock(mac), and
 * setting-record edits hold getApLock(apMac).
 */
package com.elranex.eap.monitor.monitor.service.impl;

import com.elranex.eap.device.EventType;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.Client;
import com.elranex.eap.domain.eap.StatCurrentClient;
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
import com.elranex.eap.service.impl.AbstractFilterService;
import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.monitor.events.MonitorEvents;
import com.elranex.eap.monitor.globalsetting.service.EapConfigFactory;
import com.elranex.eap.monitor.monitor.cache.ApCacheEntry;
import com.elranex.eap.monitor.monitor.cache.CacheTask;
import com.elranex.eap.monitor.monitor.cache.ClientConnection;
import com.elranex.eap.monitor.monitor.model.ClientModel;
import com.elranex.eap.monitor.monitor.realtime.RealtimeStatus;
import com.elranex.eap.monitor.monitor.realtime.RealtimeStatusCache;
import com.elranex.eap.monitor.monitor.repo.ClientHistoryRepository;
import com.elranex.eap.monitor.monitor.repo.ClientRepository;
import com.elranex.eap.monitor.monitor.repo.StatLifeClientRepository;
import com.elranex.eap.monitor.monitor.service.ApService2;
import com.elranex.eap.monitor.monitor.service.ClientHistoryService;
import com.elranex.eap.monitor.monitor.service.ClientStatService;
import com.elranex.eap.monitor.portal.cache.PortalSettingCache;
import com.elranex.eap.monitor.portal.repo.GuestRepository;
import com.elranex.eap.monitor.portal.service.PortalAuthService;
import com.elranex.eap.monitor.record.service.RecordService;
import com.elranex.eap.monitor.record.service.VersionManager;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Client Service
 */
@Component("clientService")
public class ClientService extends AbstractFilterService<Client> implements
        com.elranex.eap.monitor.monitor.service.ClientService {
    @Autowired
    private ClientRepository clientRepository;

    @Autowired
    private StatLifeClientRepository statLifeClientRepository;

    @Autowired
    private ClientHistoryRepository clientHistoryRepository;

    @Autowired
    private GuestRepository guestRepository;

    /**
     * Holds the per-AP setting records, looked up as PENDING or BACKUP, in which client operations
     * and rate limits wait until the AP can take them.
     */
    @Autowired
    private RecordService settingRecordService;

    /**
     * Keeps the current and lifetime per-client statistics in step with every deactivation, block
     * and inform update made here.
     */
    @Autowired
    private ClientStatService clientStatService;

    /**
     * Looks up APs by mac, lists a site's adopted APs and records an AP's realtime status when a
     * config is pushed.
     */
    @Autowired
    private ApService2 apService;

    @Autowired
    private ClientHistoryService realtimeService;

    /**
     * Supplies the base config version stamped on each pushed config, and bumps an AP's version
     * when a block, unblock or operation 3 is sent.
     */
    @Autowired
    private VersionManager settingVersionService;

    @Autowired
    private PortalAuthService portalService;

    /**
     * Builds the ClientRateLimit entry for a client mac and site from a ClientRateLimitSetting;
     * sendRateLimit calls it once per adopted AP.
     */
    @Autowired
    private EapConfigFactory rateLimitService;

    /**
     * log
     */
    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Loads every stored client, of all sites, into a list; getRateLimitClients filters this in
     * memory.
     */
    @Override
    public List<Client> getClients() {
        return CollectionUtil.toList(clientRepository.findAll());
    }

    @Override
    public List<Client> getAllBlockClients() {
        return clientRepository.findByIsBlock(true);
    }

    @Override
    public List<Client> getSiteBlockClients(String siteId) {
        return clientRepository.findByIsBlockAndSite(true, siteId);
    }

    /**
     * Looks up by repository id with no site scope; a null id returns null without touching the
     * repository.
     */
    @Override
    public Client getClient(String clientId) {
        if (null == clientId) {
            return null;
        }
        return clientRepository.findOne(clientId);
    }

    /**
     * Answers with the client's stored rate limit in the thread's current site, or with a newly
     * built default setting when the client is unknown or has none, so a successful response
     * always carries a setting object.
     */
    @Override
    public OperationResponse getClientRateLimit (ControlType controlType, JSONObject reqObj) {
        JSONObject params = reqObj.optJSONObject("params");
        // check param
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS_RESPONSE;
        }
        String clientMac = params.optString("clientMac");
        if (StringUtil.isEmpty(clientMac)) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMS);
        }
        // The lookup is scoped to the site bound to the calling thread, not to any site passed in
        // the request.
        Client client = getClient(clientMac, SiteHolder.getThreadSite());
        ClientRateLimitSetting clientRateLimitSetting = null;
        if(client != null && client.getClientRateLimitSetting() != null) {
            clientRateLimitSetting = client.getClientRateLimitSetting();
        } else {
            clientRateLimitSetting = new ClientRateLimitSetting();
        }

        return new OperationResponse(ResErrorCode.SUCCESS, clientRateLimitSetting);
    }

    /**
     * Matches on both mac and site, so the same mac seen under two sites resolves to different
     * records; a null id returns null.
     */
    @Override
    public Client getClient(String clientId, String siteId) {
        if (null == clientId) {
            return null;
        }
        return clientRepository.findByMacAndSite(clientId, siteId);
    }

    public List<Client> getList(QueryPage queryPage, QuerySort querySort) {
        return getList(queryPage, querySort, null, null);
    }

    public List<Client> getList(QueryPage queryPage, List<QueryFilter> filters,
                                List<QueryFilter> searchFilters) {
        return getList(queryPage, null, filters,
                searchFilters);
    }

    /**
     * Every getList overload ends here; null sort or filter lists are handed to the repository
     * unchanged.
     */
    public List<Client> getList(QueryPage queryPage, QuerySort querySort,
                                List<QueryFilter> filters, List<QueryFilter> searchFilters) {
        return clientRepository.getByFilters(queryPage, querySort, filters,
                searchFilters);
    }

    public List<Client> getList(QueryPage queryPage) {
        return getList(queryPage, null, null);
    }

    @Override
    public long count(List<QueryFilter> filters,
                      List<QueryFilter> searchFilters) {
        return clientRepository.countByFilters(filters, searchFilters);
    }

    @Override
    public OperationResponse block(String clientMac) {
        if (null == clientMac) {
            return CommonResponses.INVALID_PARAMS_RESPONSE;
        }
        Client client = getClient(clientMac, SiteHolder.getThreadSite());
        if (null == client) {
            return new OperationResponse(ResErrorCode.BLOCK_CLIENT_NOT_EXIST);
        }
        // Only an isBlock equality filter is passed; once the count reaches 500 the request fails
        // with BLOCK_CLIENT_LIMIT_EXCEEDED before anything is saved, e.g. 499 blocked clients
        // still allow one more.
        long count = count(Collections.singletonList(new QueryFilter(
                        "isBlock", true, QueryFilter.FilterType.eq)),
                null);
        if (count >= 500) {
            return new OperationResponse(ResErrorCode.BLOCK_CLIENT_LIMIT_EXCEEDED);
        }
        // The flag is saved under the client's mac lock so it does not interleave with
        // refreshClients or the disconnect path saving the same record.
        synchronized (LockRegistry.getLock(clientMac)) {
            client.setBlock(true);
            clientRepository.save(client);
        }
        // Operation 0 is block; a null AP sends it to every adopted AP of the thread's site, and
        // sendClientOperation also drops the client from the monitor cache and deactivates its
        // record.
        ClientControl clientControl = new ClientControl();
        clientControl.setClientMac(clientMac);
        clientControl.setOperation(0);
        sendClientOperation(clientControl, null);
        // Lifetime stats are refreshed only after the flag is saved and the operation has been
        // dispatched or queued.
        clientStatService.refreshLifeClientStatByClientMac(clientMac,
                SiteHolder.getThreadSite());
        return CommonResponses.SUCCESS_RESPONSE;
    }

    @Override
    public OperationResponse clientBlock(ControlType controlType, JSONObject reqObj) {
        // JSON entry point: reads params.clientMac and delegates to block, which reports a mac
        // with no record in the current site as BLOCK_CLIENT_NOT_EXIST.
        JSONObject params = reqObj.optJSONObject("params");
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS_RESPONSE;
        }
        String clientId = params.optString("clientMac");
        return block(clientId);
    }

    @Override
    public OperationResponse unblock(String clientMac) {
        if (null == clientMac) {
            return CommonResponses.INVALID_PARAMS_RESPONSE;
        }
        Client client = getClient(clientMac, SiteHolder.getThreadSite());
        if (null == client) {
            return new OperationResponse(ResErrorCode.UNBLOCK_CLIENT_NOT_EXIST);
        }
        // Same save pattern as block but with no count limit; unblocking does not put the client
        // back into the monitor cache.
        synchronized (LockRegistry.getLock(clientMac)) {
            client.setBlock(false);
            clientRepository.save(client);
        }
        ClientControl clientControl = new ClientControl();
        clientControl.setClientMac(clientMac);
        // Operation 1 is unblock and, like block, is sent to every adopted AP of the thread's
        // site.
        clientControl.setOperation(1);
        sendClientOperation(clientControl, null);
        clientStatService.refreshLifeClientStatByClientMac(clientMac,
                SiteHolder.getThreadSite());
        return CommonResponses.SUCCESS_RESPONSE;
    }

    @Override
    public OperationResponse clientUnblock(ControlType controlType, JSONObject reqObj) {
        JSONObject params = reqObj.optJSONObject("params");
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS_RESPONSE;
        }
        String clientId = params.optString("clientMac");
        return unblock(clientId);
    }

    @Override
    public OperationResponse reconnect(String clientMac) {
        if (null == clientMac) {
            return CommonResponses.INVALID_PARAMS_RESPONSE;
        }
        Client client = getClient(clientMac, SiteHolder.getThreadSite());
        if (null == client) {
            return new OperationResponse(ResErrorCode.RECONNECT_CLIENT_NOT_EXIST);
        }
        // Operation 2 is reconnect and goes only to the AP the stored record names; if that AP
        // cannot be found, sendClientOperation sends and queues nothing while this method still
        // returns success.
        ClientControl clientControl = new ClientControl();
        clientControl.setClientMac(clientMac);
        clientControl.setOperation(2);
        sendClientOperation(clientControl, client.getApMac());
        return CommonResponses.SUCCESS_RESPONSE;
    }

    @Override
    public OperationResult reconnect(String clientMac, String apMac) {
        // Variant for callers that already know the AP: the client lookup is skipped, so a mac
        // with no stored record is still sent the reconnect.
        if (StringUtil.isEmpty(clientMac) || StringUtil.isEmpty(apMac)) {
            log.warn("Invalid params: clientMac or apMac is null");
            return CommonResponses.INVALID_PARAMS_RESULT;
        }
        ClientControl clientControl = new ClientControl();
        clientControl.setClientMac(clientMac);
        clientControl.setOperation(2);
        sendClientOperation(clientControl, apMac);
        return CommonResponses.SUCCESS_RESULT;
    }

    @Override
    public OperationResponse clientReconnect(ControlType controlType, JSONObject reqObj) {
        JSONObject params = reqObj.optJSONObject("params");
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS_RESPONSE;
        }
        String clientId = params.optString("clientMac");
        return reconnect(clientId);
    }

    @Override
    public OperationResponse unauthorize(String clientId) {
        // Portal de-authorisation is handed entirely to the portal service; only an empty id is
        // rejected here.
        if(StringUtil.isEmpty(clientId)) {
            return CommonResponses.INVALID_PARAMS_RESPONSE;
        }
        return portalService.unAuth(clientId);
    }

    @Override
    public OperationResponse unauthorize(ControlType controlType, JSONObject reqObj) {
        JSONObject params = reqObj.optJSONObject("params");
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS_RESPONSE;
        }
        // Reads params.clientId, whereas the other JSON entry points in this class read clientMac.
        String clientId = params.optString("clientId");
        return unauthorize(clientId);
    }


    @Override
    public boolean disconnectClient(String mac) {
        // Takes an AP mac: every client still marked active on that AP is disconnected, and the
        // result is true whether or not any were found.
        log.debug("disconnect clients for mac : " + mac);
        //断开符合当前ap mac的连接
        List<Client> list = clientRepository.findByApMacAndIsActive(mac,
                true);
        if (!CollectionUtils.isEmpty(list)) {
            disconnectClientList(list);
        }
        return true;
    }

    /**
     * Per client, under its mac lock: removes it from the in-memory monitor cache, reloads the
     * record by mac and site, marks it inactive and deletes its current-stat entry.
     */
    private void disconnectClientList(List<Client> list) {
        if (!CollectionUtils.isEmpty(list)) {
            for (Client client : list) {
                synchronized (LockRegistry.getLock(client.getMac())) {
                    CacheTask.monitorCache.removeClient(client.getMac());
                    log.debug("disconnected for mac : " + client.getMac());
                    // Reloading inside the lock makes the save act on the current stored copy
                    // rather than on the instance passed in the list.
                    Client clienti = getClient(
                            client.getMac(), client.getSite());
                    if (clienti != null) {
                        clienti.setActive(false);
                        clientRepository.save(clienti);
                    }
                    clientStatService
                            .deleteCurrentClientStat(client.getMac());
                }
            }
        }
    }

    /*
     * 如果库里有oldclient，但是缓存里找不到，可能是ap这次没有上报，
     * 也可能是client已经不连接此ap了；这里不处理，只记录日志。
     */
    @Override
    public boolean refreshClients(
            ConcurrentHashMap<String, Client> clients, List<String> apMacs,
            ConcurrentHashMap<String, ApCacheEntry> aps,
            ClientConnection clientConnection) {
        // Entries are struck from this list as they are matched, so what survives the main loop
        // are stored-active clients whose AP marked them stale or that were absent from this
        // inform.
        List<Client> oldClients = clientRepository.findByIsActive(true);
        // Copy of the informed clients; matched entries are removed so only clients without an
        // active stored record reach the insert pass at the end.
        List<Client> newClients = new ArrayList<Client>(
                clients.values());
        if (log.isDebugEnabled()) {
            log.debug("oldActiveClients size {}, currentActiveClients size {}",
                    oldClients.size(), newClients.size());
        }
        // 更新旧数据
        if (!CollectionUtils.isEmpty(oldClients)) {
            // Each removal from oldClients is followed by i-- so the element that shifts into slot
            // i is not skipped; e.g. removing index 2 of 5 moves the old index 3 into slot 2, and
            // i-- then i++ visits it next.
            for (int i = 0; i < oldClients.size(); i++) {
                Client client = oldClients.get(i);
                Client clienti = clients.get(client.getMac());
                if (clienti == null) {
                    log.trace(
                            "Old online client {} is not inform this time, may be offline",
                            client.getMac());
                } else {
                    ApCacheEntry ap = aps.get(clienti.getApMac());
                    //检查client所连的ap是否在缓存中，且上报时间不晚于client
                    if (ap == null
                            || ap.getTimestamp() > clienti
                            .getLastSeen()) {
                        // e.g. an AP entry stamped 1000 with a client lastSeen of 900 means the AP
                        // reported after the client was last seen, so the client is treated as
                        // gone.
                        log.debug(
                                "client {} is no longer connected to {}",
                                clienti.getMac(), clienti.getApMac());
                        // The stale client is taken out of the shared inform map and the copy, but
                        // its stored record is untouched here; it stays in oldClients and is
                        // judged by the leftover pass below.
                        clients.remove(clienti.getMac());
                        if (!CollectionUtils.isEmpty(newClients)) {
                            for (int k = 0; k < newClients.size(); k++) {
                                if (newClients.get(k).getMac()
                                        .equals(clienti.getMac())) {
                                    newClients.remove(k);
                                    break;
                                }
                            }

                        }
                        continue;
                    }
                    String macU = clienti.getMac();
                    log.debug("Cache Client Mac: {}", macU);
                    Object macLock = LockRegistry.getLock(macU);

                    // The old record is re-read by id under the lock and deactivated; the informed
                    // client stays in newClients, so the insert pass saves it under the new site
                    // as a separate record found by mac and site.
                    if (!client.getSite().equals(clienti.getSite())) {
                        //判断site变化！
                        log.debug("site of client {} changed from {} to {}",
                                new Object[]{client.getName(), client.getSite(), clienti.getSite()});
                        synchronized (macLock) {
                            Client clientu = clientRepository
                                    .findOne(client.getId());
                            if (clientu != null) {
                                clientu.setActive(false);
                                clientRepository.save(clientu);
                                clientStatService
                                        .deleteCurrentClientStat(client
                                                .getMac());
                            }
                        }
                        // Removed with i-- so the leftover pass does not visit the already
                        // deactivated record again.
                        oldClients.remove(i);
                        i--;
                        continue;
                    }
                    clientConnection.addClient(clienti);

                    // When the stored current stat holds both more traffic and a longer duration
                    // than the informed counters, it is deleted so updateClientFromInform starts a
                    // fresh one; e.g. stored 5000 bytes over 600 s against informed 200 bytes over
                    // 30 s triggers the delete, while stored 5000 bytes over 20 s does not.
                    StatCurrentClient stat = clientStatService
                            .getScc(client.getMac());
                    if (stat != null
                            && (stat.getDownload() + stat.getUpload()) > (clienti
                            .getDownload() + clienti.getUpload())
                            && stat.getDuration() > clienti.getDuration()) {
                        synchronized (macLock) {
                            clientStatService
                                    .deleteCurrentClientStat(client
                                            .getMac());
                        }
                    }

                    // The record is re-read by id inside the lock so the update applies to the
                    // latest stored copy, not to the snapshot loaded at the start of the method.
                    synchronized (macLock) {
                        log.debug("refreshClients clientMac: {}, site: {}", macU,
                                clienti.getSite());
                        // 更新为最新状态
                        updateClientFromInform(
                                clientRepository.findOne(client.getId()),
                                clienti);
                    }
                    // A matched client leaves both lists: oldClients so the leftover pass skips
                    // it, newClients so the insert pass does not save it twice; only the first
                    // entry with that mac is removed from newClients.
                    oldClients.remove(i);
                    if (!CollectionUtils.isEmpty(newClients)) {
                        for (int k = 0; k < newClients.size(); k++) {
                            if (newClients.get(k).getMac()
                                    .equals(client.getMac())) {
                                newClients.remove(k);
                                break;
                            }
                        }
                    }
                    i--;
                }
            }

            if (!oldClients.isEmpty()) {
                // 处理剩余的旧client
                for (Client client : oldClients) {
                    // A client whose AP sent no report this time stays active when the stored AP
                    // has status 1, which the log treats as connected, and is in the same site; a
                    // client whose AP did report but which was itself missing from the report
                    // always falls through to deactivation.
                    if (!apMacs.contains(client.getApMac())) {
                        log.debug("ap {} is not in cache", client.getApMac());
                        // 但ap本身到底是否offline，需要二次确认
                        Ap ap = apService.getApByMac(client
                                .getApMac());
                        if (ap != null
                                && ap.getStatus() == 1
                                && ap.getSite()
                                .equals(client.getSite())) {
                            log.debug(
                                    "ap {} is connected, no need to handle it's client {}",
                                    client.getApMac(), client.getName());
                            continue;
                        }
                    }
                    // The record is re-read and its isActive checked under the lock, so one
                    // already deactivated elsewhere is not saved or its stat deleted again.
                    synchronized (LockRegistry
                            .getLock(client.getMac())) {
                        Client clienti = clientRepository
                                .findOne(client.getId());
                        if (clienti != null && clienti.isActive()) {
                            clienti.setActive(false);
                            clientRepository.save(clienti);
                            clientStatService
                                    .deleteCurrentClientStat(clienti
                                            .getMac());
                        }
                    }
                }
            }
        }

        if (!newClients.isEmpty()) {
            // 插入剩余新数据
            for (Client client : newClients) {
                ApCacheEntry ap = aps.get(client.getApMac());
                // Same AP freshness test as the main loop; here the entry is dropped from the
                // shared map only when the AP is present, and in both cases nothing is written to
                // storage.
                if (ap == null
                        || ap.getTimestamp() > client.getLastSeen()) {
                    log.debug("client {} is no longer connected to {}",
                            client.getMac(), client.getApMac());
                    if (ap != null) {
                        clients.remove(client.getMac());
                    }
                } else {
                    clientConnection.addClient(client);
                    synchronized (LockRegistry
                            .getLock(client.getMac())) {
                        // findByMacAndSite returns null for a first-seen client, and
                        // updateClientFromInform then creates the record; an inactive stored
                        // record for the same mac and site is reused and reactivated.
                        updateClientFromInform(clientRepository
                                        .findByMacAndSite(client.getMac(),
                                                client.getSite()),
                                client);
                    }
                }
            }
        }
        return true;
    }

    @Override
    public boolean changeConnectedApName(String apMac, String name) {
        // Copies an AP rename onto the apName of clients currently active on it; inactive records
        // keep the old name, and a null mac or name returns false with nothing changed.
        if (apMac == null || name == null) {
            return false;
        }
        List<Client> list = clientRepository.findByApMacAndIsActive(
                apMac, true);
        if (!CollectionUtils.isEmpty(list)) {
            for (Client client : list) {
                synchronized (LockRegistry.getLock(client.getMac())) {
                    client.setApName(name);
                    clientRepository.save(client);
                }
            }
        }
        return true;
    }

    /**
     * 根据operation类型发送指令给终端
     *
     * @param control      设置大对象
     * @param apConnected 如果apConnected为null,发给site下所有ap,否则只发给该ap;离线或未初始化的ap先记录待下发
     */
    @Override
    public void sendClientOperation(ClientControl control,
                                    String apConnected) {
        // Stays null when a named AP cannot be found, in which case the block handling below still
        // runs but no AP is sent or queued anything.
        List<Ap> connectedAps = null;
        if (apConnected == null) {
            connectedAps = apService
                    .getSiteAdoptedAps(SiteHolder.getThreadSite());
        } else {
            Ap connectedAp = apService.getApDetail(apConnected);
            if (connectedAp != null) {
                connectedAps = Collections.singletonList(connectedAp);
            }
        }
        String mac = null;
        // For a block, the client is pulled out of the in-memory client map under its mac lock,
        // its current stat is refreshed from the cached copy, and a still-active stored record
        // goes through disconnectClientList, which locks on getLock(mac) again; intrinsic locks
        // are re-entrant, so re-acquiring an object this thread holds does not block.
        if (control.getOperation() == 0) {
            mac = control.getClientMac();
            synchronized (LockRegistry.getLock(mac)) {
                Client cacheOfClient = (Client) CacheTask.monitorCache.getClientMap()
                        .remove(mac);
                if (cacheOfClient != null) {
                    clientStatService
                            .refreshCurrentClientStat(cacheOfClient);
                }
                Client client = getClient(mac, SiteHolder.getThreadSite());
                if (client != null && client.isActive()) {
                    disconnectClientList(Collections
                            .singletonList(getClient(control
                                    .getClientMac(), SiteHolder
                                    .getThreadSite())));
                }
            }
        }
        if (CollectionUtils.isEmpty(connectedAps))
            return;
        for (Ap ap : connectedAps) {
            String apMac = ap.getMac();
            boolean buffered = false;
            // An AP without an initialised realtime status, or whose status is not 1, is not sent
            // the config now; the operation is merged into its setting record for later delivery.
            if (!RealtimeStatusCache
                    .isInit(ap.getMac())
                    || ap.getStatus() != 1) {
                buffered = true;
            }
            if (buffered) {
                enqueueClientControl(apMac, control);
                continue;
            }
            // Sequence id 65532 is kept for reconnect and any other operation; block and unblock
            // switch it to 65531 and operation 3 to 65530.
            EapConfigBody sendConfig = new EapConfigBody();
            sendConfig.setClientOperation(Collections
                    .singletonList(control));
            sendConfig.setSequenceId(65532);
            // The version is read before refreshVersion runs below, so the pushed config carries
            // the base version from before the bump.
            sendConfig.setConfigVersion(settingVersionService
                    .getSettingVersion(apMac).getBase());
            log.debug("client operation : " + sendConfig);
            // Status changes and version bumps happen under the AP lock, the same lock
            // enqueueClientControl and refreshRateLimitRecordByAp hold while editing that AP's
            // record; the broadcast itself is made after the lock is released.
            synchronized (LockRegistry.getApLock(apMac)) {
                RealtimeStatusCache.putStatus(apMac,
                        RealtimeStatus.configuring);
                apService.setApRealtimeStatus(apMac,
                        RealtimeStatus.configuring);
                if (control.getOperation() == 0
                        //阻止
                        || control.getOperation() == 1//解除阻止
                        ) {
                    settingVersionService.refreshVersion(apMac);
                    sendConfig.setSequenceId(65531);

                }
                if (control.getOperation() == 3) {
                    settingVersionService.refreshVersion(apMac);
                    sendConfig.setSequenceId(65530);
                    //将需要取消认证的userids保存下来
                    PortalSettingCache.putSettingUserIds(control, apMac);
                }
            }
            // Delivery is an EVENT_SETTING broadcast keyed by AP mac; this method neither waits
            // for nor checks any result.
            MonitorEvents.broadcastEvent(EventType.EVENT_SETTING,
                    EapConfigBody.class, sendConfig, apMac);
        }
    }

    @Override
    public void deleteBySite() {
        // Deletes the thread site's client records and their lifetime stats; history, guest and
        // current-stat rows are not touched here.
        String siteid = SiteHolder.getThreadSite();
        List<Client> clients = clientRepository.findBySite(siteid);
        if (!CollectionUtils.isEmpty(clients))
            clientRepository.delete(clients);
        List statLifeClients = statLifeClientRepository
                .findBySite(siteid);
        if (!CollectionUtils.isEmpty(statLifeClients))
            statLifeClientRepository.delete(statLifeClients);
    }

    @Override
    public long countApActiveClients(String apMac, int radioId) {
        // Counts clients with equality filters on isActive, apMac and radioId, with no free-text
        // search.
        List<QueryFilter> filters = new ArrayList<QueryFilter>();
        filters.add(new QueryFilter("isActive", true,
                QueryFilter.FilterType.eq));
        filters.add(new QueryFilter("apMac", apMac,
                QueryFilter.FilterType.eq));
        filters.add(new QueryFilter("radioId", radioId,
                QueryFilter.FilterType.eq));
        return count(filters, null);
    }

    @Override
    public long countSsidActiveClients(String ssid) {
        // Counts active clients by SSID name alone, with no site or AP filter added here.
        List<QueryFilter> filters = new ArrayList<QueryFilter>();
        filters.add(new QueryFilter("isActive", true,
                QueryFilter.FilterType.eq));
        filters.add(new QueryFilter("ssid", ssid,
                QueryFilter.FilterType.eq));
        return count(filters, null);
    }

    private void enqueueClientControl(String apMac, ClientControl control) {
        if (control == null || apMac == null) {
            log.warn("clientConfig to set is null");
        }
        synchronized (LockRegistry.getApLock(apMac)) {
            // A PENDING record is preferred and the BACKUP record is the fallback; the one found
            // is updated in place, and only when neither exists is a new PENDING record created.
            SettingRecord oldRecord = settingRecordService
                    .getRecord(apMac,
                            SettingRecord.SettingStatus.PENDING);
            if (oldRecord == null) {
                oldRecord = settingRecordService.getRecord(apMac,
                        SettingRecord.SettingStatus.BACKUP);
            }
            EapConfigBody oldConfig = new EapConfigBody();
            // No record yet: a new PENDING record holds a config with this single operation.
            if (oldRecord == null) {
                oldConfig.setClientOperation(Collections.singletonList(control));
                SettingRecord settingRecord = new SettingRecord(
                        apMac, JsonUtils.toJson(oldConfig),
                        SettingRecord.SettingStatus.PENDING);
                settingRecordService.refreshRecord(settingRecord);
            } else {
                oldConfig = JsonUtils.fromJson(
                        oldRecord.getContent(), EapConfigBody.class);
                // If the stored content yields no config, a new PENDING record with only this
                // operation is written instead of editing oldRecord.
                if (oldConfig == null) {
                    oldConfig = new EapConfigBody();
                    oldConfig.setClientOperation(Collections
                            .singletonList(control));
                    SettingRecord settingRecord = new SettingRecord(
                            apMac, JsonUtils.toJson(oldConfig),
                            SettingRecord.SettingStatus.PENDING);
                    settingRecordService.refreshRecord(settingRecord);
                } else {
                    // No queued operations yet, so this one becomes the whole list while every
                    // other setting in the stored config is kept.
                    if (CollectionUtils.isEmpty(oldConfig
                            .getClientOperation())) {
                        //没有 client operation
                        oldConfig.setClientOperation(Collections
                                .singletonList(control));
                        oldRecord.setContent(JsonUtils
                                .toJson(oldConfig));
                        settingRecordService
                                .refreshRecord(oldRecord);
                    } else {
                        // mergeClientControl edits the deserialised list in place; when a block
                        // and an unblock cancel out and leave it empty, the field is set to null
                        // instead of an empty list.
                        mergeClientControl(oldConfig
                                .getClientOperation(), control);
                        if (CollectionUtils.isEmpty(oldConfig
                                .getClientOperation())) {
                            oldConfig.setClientOperation(null);
                        }
                        oldRecord.setContent(JsonUtils
                                .toJson(oldConfig));
                        settingRecordService
                                .refreshRecord(oldRecord);
                    }
                }
            }
        }
    }

    /**
     * Merge rules, per client mac. A new operation 3 is skipped if the same mac already has a 3,
     * and is appended otherwise. Any other operation supersedes an existing entry for the same
     * mac; a block or unblock passes over a queued 3. A queued reconnect (2) is replaced by the
     * new block or unblock. Two opposite block or unblock entries cancel out: the old entry is
     * removed and the new one is not added; a repeated block or unblock keeps the queued one. A
     * new reconnect is dropped when any entry for that mac exists. Only the first matching entry
     * is examined.
     */
    private void mergeClientControl(List<ClientControl> oldList,
                                    ClientControl control) {
        // Set when an entry for the same mac settles the outcome, so the new control is not
        // appended at the end.
        boolean isSameClientNoHandle = false;
        for (int i = 0; i < oldList.size(); i++) {
            ClientControl oldControl = oldList.get(i);
            if (oldControl.getClientMac().equals(control.getClientMac())) {
                if (control.getOperation().equals(3)) {
                    if (oldControl.getOperation().equals(3)) {
                        isSameClientNoHandle = true;
                        break;
                    }
                } else if (control.getOperation() == 2 || !oldControl.getOperation().equals(3)) {
                    isSameClientNoHandle = true;
                    if (control.getOperation() != 2) {
                        if (oldControl.getOperation() == 2) {
                            oldList.set(i, control);
                            break;
                        }else if (!oldControl.getOperation().equals(control.getOperation())) {
                            // Removing at index i is only done because the loop breaks right
                            // after, so no later index is misread.
                            oldList.remove(i);
                        }
                    }
                    break;
                }
            }
        }
        if (!isSameClientNoHandle) {
            oldList.add(control);
        }
    }

    @Override
    public Integer getClientRateLimitCount(String siteId) {
        // Computed by loading every client of the site and filtering in memory, not by a
        // repository count query.
        List<Client> clients = getRateLimitClientsBySite(siteId);
        return clients.size();
    }

    @Override
    public List<Client> getRateLimitClientsBySite(String siteId) {
        List<Client> clients = clientRepository.findBySite(siteId);
        List<Client> rateLimitClients = new ArrayList<>();
        if(clients != null) {
            for (int i = 0; i < clients.size(); i++) {
                Client client = clients.get(i);
                // A client counts as rate-limited when it has a setting with either direction
                // above zero; e.g. download 0 and upload 512 counts, while 0 and 0 does not.
                if(client.getClientRateLimitSetting() != null &&
                        (client.getClientRateLimitSetting().getDownloadRateLimit() > 0 ||
                                client.getClientRateLimitSetting().getUploadRateLimit() > 0)
                        ) {
                    rateLimitClients.add(client);
                }
            }
        }
        return rateLimitClients;
    }

    @Override
    public List<Client> getRateLimitClients () {
        // Same test as getRateLimitClientsBySite, applied to every stored client of all sites.
        List<Client> clients = getClients();
        List<Client> rateLimitClients = new ArrayList<>();
        if(clients != null) {
            for (int i = 0; i < clients.size(); i++) {
                Client client = clients.get(i);
                if(client.getClientRateLimitSetting() != null &&
                        (client.getClientRateLimitSetting().getDownloadRateLimit() > 0 ||
                                client.getClientRateLimitSetting().getUploadRateLimit() > 0)
                        ) {
                    rateLimitClients.add(client);
                }
            }

        }
        return rateLimitClients;
    }

    @Override
    public void refreshClient(Client client) {
        // Every save through here first runs trimClientsToLimit, so a single save can delete
        // lifetime stats, history and guest rows tied to the oldest clients; a null client is
        // ignored.
        if (client != null) {
            // 调整数据库内数据量
            trimClientsToLimit();
            clientRepository.save(client);
        }
    }

    @Override
    public OperationResult sendRateLimit(String clientMac, String site, ClientRateLimitSetting clientRateLimitSetting) {
        // Nothing is sent directly: a fresh ClientRateLimit is built for each adopted AP of the
        // given site and merged into that AP's setting record, and success is returned even when
        // the site has no adopted APs.
        List<Ap> connectedAps = apService
                .getSiteAdoptedAps(site);

        if (!CollectionUtils
                .isEmpty(connectedAps)) {
            for (Ap ap : connectedAps) {
                // 为每个ap记录客户端新的速率限制
               refreshRateLimitRecordByAp(ap.getMac(),rateLimitService.createClientRateLimit(clientMac, site, clientRateLimitSetting));
            }
        }
        return CommonResponses.SUCCESS_RESULT;
    }

    /**
     * 记录速率限制到数据库
     */
    public void refreshRateLimitRecordByAp(String apMac,
                                           ClientRateLimit srl) {
        if (srl == null || apMac == null) {
            log.warn("clientConfig to set is null");
        }
        synchronized (LockRegistry.getApLock(apMac)) {
            // Same PENDING-then-BACKUP lookup as enqueueClientControl, with a new PENDING record
            // created only when neither exists.
            SettingRecord oldRecord = settingRecordService
                    .getRecord(apMac,
                            SettingRecord.SettingStatus.PENDING);
            if (oldRecord == null) {
                oldRecord = settingRecordService.getRecord(apMac,
                        SettingRecord.SettingStatus.BACKUP);
            }
            EapConfigBody oldConfig = new EapConfigBody();
            if (oldRecord == null) {
                oldConfig.setClientRateConfig(buildClientRateConfig(Collections.singletonList(srl)));
                SettingRecord settingRecord = new SettingRecord(
                        apMac, JsonUtils.toJson(oldConfig),
                        SettingRecord.SettingStatus.PENDING);
                settingRecordService.refreshRecord(settingRecord);
            } else {
                oldConfig = JsonUtils.fromJson(
                        oldRecord.getContent(), EapConfigBody.class);
                if (oldConfig == null) {
                    oldConfig = new EapConfigBody();
                    oldConfig.setClientRateConfig(buildClientRateConfig(Collections.singletonList(srl)));
                    SettingRecord settingRecord = new SettingRecord(
                            apMac, JsonUtils.toJson(oldConfig),
                            SettingRecord.SettingStatus.PENDING);
                    settingRecordService.refreshRecord(settingRecord);
                } else {
                    //1、判断是否有速率限制
                    ClientRateConfig clientRateConfig = oldConfig.getClientRateConfig();
                    // Starts as an empty list so a config without clientRateConfig follows the
                    // no-limits branch; a null list from getClientRateLimit is also caught by the
                    // isEmpty check.
                    List<ClientRateLimit> limitList = new ArrayList<ClientRateLimit>();
                    if(clientRateConfig != null) {
                        limitList = clientRateConfig.getClientRateLimit();
                    }
                    if (CollectionUtils.isEmpty(limitList)) {
                        //没有速率限制
                        oldConfig.setClientRateConfig(buildClientRateConfig(Collections.singletonList(srl)));
                        oldRecord.setContent(JsonUtils
                                .toJson(oldConfig));
                        settingRecordService
                                .refreshRecord(oldRecord);
                    } else {
                        // The merged list is rewrapped with action 0, replacing whatever action
                        // the stored rate config carried.
                        oldConfig.setClientRateConfig(buildClientRateConfig(mergeRateLimit(limitList, srl)));
                        oldRecord.setContent(JsonUtils
                                .toJson(oldConfig));
                        settingRecordService
                                .refreshRecord(oldRecord);
                    }
                }
            }
        }
    }

    @Override
    public OperationResponse getGridActiveClients(ControlType controlType, JSONObject reqObj) {
        JSONObject params = reqObj.optJSONObject("params");
        // check param
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS_RESPONSE;
        }
        // params are mapped onto QueryData by json-lib's toBean; filters.type is required and must
        // be guest, user or all, compared case-insensitively, or the request fails with
        // INVALID_PARAMS.
        QueryData query = (QueryData) JSONObject.toBean(params, QueryData.class);

        Grid<Client, ClientModel> grid = new Grid<Client, ClientModel>(query);
        // 设置查询条件
        grid.initFilters("isActive", true,
                QueryFilter.FilterType.eq);
        //增加类型查询条件
        String filterType = (String) query.getFilters().get("type");
        if (!StringUtil.isEmpty(filterType)) {
            if (filterType.equalsIgnoreCase("guest")) {
                grid.initFilters("isGuest", true, QueryFilter.FilterType.eq);
            } else if (filterType.equalsIgnoreCase("user")) {
                grid.initFilters("isGuest", false, QueryFilter.FilterType.eq);
            } else if (!filterType.equalsIgnoreCase("all")) {
                return new OperationResponse(ResErrorCode.INVALID_PARAMS);
            }
        } else {
            return new OperationResponse(ResErrorCode.INVALID_PARAMS);
        }
        // With an apMac filter the free-text search covers only mac and ssid; without it, apName,
        // name and ip are searched as well.
        String filterApMac = (String) query.getFilters().get("apMac");
        if (filterApMac != null) {
            grid.initFilters("apMac", filterApMac, QueryFilter.FilterType.eq);
            grid.initSearch(query.getSearchKey(), new String[]{"mac", "ssid"});
        } else {
            grid.initSearch(query.getSearchKey(), new String[]{"mac", "apName",
                    "ssid", "name", "ip"});
        }
        // Total and page both come from the same grid, so they share its filters and search; each
        // Client is converted to a ClientModel for the response.
        grid.setTotalRows(count(grid));

        List<Client> origData = getList(grid);
        List<ClientModel> data = new ArrayList<ClientModel>();
        for (Client d : origData) {
            data.add(ClientModel.convertFromClient(d));
        }

        grid.setData(data);
        return new OperationResponse(ResErrorCode.SUCCESS, grid);
    }

    @Override
    public OperationResponse saveClientRateLimit (ControlType controlType, JSONObject reqObj) {
        JSONObject params = reqObj.optJSONObject("params");
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS_RESPONSE;
        }

        // optLong yields 0 for a missing key, and 0 in both directions is the no-limit state the
        // existing comments describe, so a request omitting both fields clears the limit.
        long downRateLimit = params.optLong("downloadRateLimit");
        long upRateLimit = params.optLong("uploadRateLimit");
        String clientMac = params.optString("clientMac");

        if(StringUtil.isEmpty(clientMac)) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMS);
        }
        boolean isAddRateLimit = false;

        Client clientRate = getClient(clientMac, SiteHolder.getThreadSite());
        if (clientRate == null) {
            return new OperationResponse(ResErrorCode.RATE_LIMIT_CLIENT_NOT_EXIST);
        }
        ClientRateLimitSetting clientRateLimitSetting = clientRate.getClientRateLimitSetting();

        //1、如果没有原速率，但现在限速，表示增加第一条速率限制
        //A、如果limitint > 0,表示本次设置的是真正限速
        //B、如果limitint == 0,表示本次设置仍然不是限速
        //2、如果有原速率
        //A、如果原速率与设置速率相同，忽略
        //B、如果设置限制速率为0，则表示清除速率限制（减少第一条限速记录）
        //C、如果设置限制速率不为0，表示重新限速
        if(clientRateLimitSetting != null) {
            //表示重新限速
            if(clientRateLimitSetting.getDownloadRateLimit() == downRateLimit &&
                    clientRateLimitSetting.getUploadRateLimit() == upRateLimit) {
                return new OperationResponse(ResErrorCode.SUCCESS, "No change", null);
            } else {
                // Any change to an existing setting, including one to 0/0, is marked for sending,
                // so clearing a limit is pushed to the APs as a 0/0 entry.
                isAddRateLimit = true;
            }
        } else {
            if(downRateLimit != 0 || upRateLimit != 0) {//只有速率一个不为0，才是真正的限速
                // The 3000 cap is checked only when a client with no setting receives its first
                // non-zero limit; changing a client that already has a setting never hits it.
                long count = getClientRateLimitCount(SiteHolder.getThreadSite());
                if (count >= 3000) {
                    return new OperationResponse(ResErrorCode.RATE_LIMIT_CLIENT_LIMIT_EXCEEDED);
                }
                isAddRateLimit = true;
            }
        }

        // A setting object is stored even when both rates are 0 and nothing is sent, so after a
        // first 0/0 save the client has a non-null setting and later changes take the
        // existing-setting branch.
        ClientRateLimitSetting newclientRateLimitSetting = new ClientRateLimitSetting();
        newclientRateLimitSetting.setDownloadRateLimit(downRateLimit);
        newclientRateLimitSetting.setUploadRateLimit(upRateLimit);
        clientRate.setClientRateLimitSetting(newclientRateLimitSetting);
        // The client row and its stat tables are updated together under the mac lock;
        // refreshClient may trim the oldest clients before its save.
        synchronized (LockRegistry.getLock(clientMac)) {
            //更新Client表
            refreshClient(clientRate);
            //更新StatLifeClient, StatCurrentClient表
            clientStatService.refreshRateLimit(clientRate);
        }
        if(isAddRateLimit) {
            //发送速率限制数据给AP
            sendRateLimit(clientMac, SiteHolder.getThreadSite(), newclientRateLimitSetting);
        }
        return CommonResponses.SUCCESS_RESPONSE;
    }

    /**
     * 根据apMac来获取该ap下的所有在线终端
     */
    @Override
    public OperationResponse getApClientList(ControlType controlType, JSONObject reqObj) {
        JSONObject params = reqObj.optJSONObject("params");
        // check param
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS_RESPONSE;
        }
        // A missing or JSON-null apMac is rejected before the string is read.
        if (!params.containsKey("apMac") || (params.get("apMac") instanceof JSONNull)) {
            return CommonResponses.INVALID_PARAMS_RESPONSE;
        }
        String apId = params.getString("apMac");

        List<Client> clients = clientRepository.findByApMacAndIsActive(apId, true);
        // An empty result is turned into null so the response map carries data as null rather than
        // as an empty list.
        if (clients != null && clients.isEmpty()) {
            clients = null;
        }
        List<ClientModel> expRes = null;
        if (clients != null) {
            expRes = new ArrayList<ClientModel>();
            for (Client client : clients) {
                expRes.add(ClientModel.convertFromClient(client));
            }
        }
        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("data", expRes);
        return new OperationResponse(ResErrorCode.SUCCESS, resultMap);
    }

    /**
     * 根据mac，取得设备的基本参数
     */
    @Override
    public OperationResponse getClientInfo(ControlType controlType, JSONObject reqObj) {
        JSONObject params = reqObj.optJSONObject("params");
        // check param
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS_RESPONSE;
        }
        if (!params.containsKey("clientMac") || (params.get("clientMac") instanceof JSONNull)) {
            return CommonResponses.INVALID_PARAMS_RESPONSE;
        }
        String clientId = params.getString("clientMac");
        if (StringUtil.isEmpty(clientId)) {
            return CommonResponses.INVALID_PARAMS_RESPONSE;
        }

        // The lookup is scoped to the thread's current site.
        Client client = getClient(clientId, SiteHolder.getThreadSite());
        ClientModel expRes = ClientModel.convertFromClient(client);
        return new OperationResponse(ResErrorCode.SUCCESS, expRes);
    }

    @Override
    public void deleteAll() {
        // Clears every client record and lifetime stat regardless of site.
        clientRepository.deleteAll();
        statLifeClientRepository.deleteAll();
    }

    private List<ClientRateLimit> mergeRateLimit(List<ClientRateLimit> oldList, ClientRateLimit rateLimit) {
        boolean isSameClientNoHandle = false;
        // 复制列表，列表中的元素仍是原对象
        List<ClientRateLimit> newRateLimitList = new ArrayList<ClientRateLimit>(oldList);
        // On a mac match the existing entry's down and up are overwritten in place, which also
        // alters the object held by oldList; e.g. [A:100/50] merged with A:0/0 gives [A:0/0],
        // while a new mac B is appended as [A:100/50, B].
        for (int i = 0; i < newRateLimitList.size(); i++) {
            ClientRateLimit clientRateLimit = newRateLimitList.get(i);
            if (clientRateLimit.getMac().equals(rateLimit.getMac())) {
                //已有该终端的速率记录，只需更新速率即可
                isSameClientNoHandle = true;
                clientRateLimit.setDown(rateLimit.getDown());
                clientRateLimit.setUp(rateLimit.getUp());
                break;
            }
        }
        if (!isSameClientNoHandle) {
            newRateLimitList.add(rateLimit);
        }
        return newRateLimitList;
    }

    private ClientRateConfig buildClientRateConfig(List<ClientRateLimit> clientRateLimitsList){
        ClientRateConfig clientRateConfig = new ClientRateConfig();
        // Every rate config this class stores is built here, so all stored configs carry action 0
        // around the given list.
        clientRateConfig.setAction(0);
        clientRateConfig.setClientRateLimit(clientRateLimitsList);
        return clientRateConfig;
    }

    private void updateClientFromInform(Client clientu,
                                        Client clienti) {
        log.debug("updateInformClientsToDb client: {}, site: {}", clienti.getName(),
                clienti.getSite());
        // client所属的ap必须存在
        Ap ap = apService.getApByMac(clienti.getApMac());
        // An unknown AP means the informed data is discarded and any active stored record is
        // deactivated with its current stat removed; a null clientu is simply left alone.
        if (ap == null) {
            log.debug("ap {} not exist, maybe already forgot",
                    clienti.getApMac());

            if (clientu != null && clientu.isActive()) {
                clientu.setActive(false);
                clientRepository.save(clientu);
                clientStatService
                        .deleteCurrentClientStat(clientu.getMac());
            }
            return;
        }

        // First sighting: firstSeen takes the informed lastSeen, and ip starts empty until the
        // check below finds a valid informed ip.
        if (clientu == null) {
            clientu = new Client();
            clientu.setMac(clienti.getMac());
            clientu.setFirstSeen(clienti.getLastSeen());
            clientu.setIp("");
            clientu.setName(clienti.getName());
        }
        // Site, AP and all link and traffic figures are overwritten from the inform each time, and
        // the record is forced active.
        clientu.setSite(clienti.getSite());
        clientu.setCcq(clienti.getCcq());
        clientu.setDownload(clienti.getDownload());
        clientu.setUpload(clienti.getUpload());
        clientu.setDuration(clienti.getDuration());
        clientu.setGuest(clienti.isGuest());
        clientu.setLastSeen(clienti.getLastSeen());
        clientu.setRate(clienti.getRate());
        clientu.setSnr(clienti.getSnr());
        clientu.setRssi(clienti.getRssi());
        clientu.setSsid(clienti.getSsid());
        clientu.setRadioId(clienti.getRadioId());
        clientu.setApMac(clienti.getApMac());
        clientu.setActive(true);
        clientu.setApName(ap.getName());
        // The name is overwritten only with a non-empty informed name, so a known name survives an
        // inform that lacks one.
        if (!StringUtil.isEmpty(clienti.getName())) {
            clientu.setName(clienti.getName());
        }
        // An invalid informed ip keeps the previous ip and longIp; for a new record that leaves
        // the empty ip set above.
        if (!CommonUtils.isInvalidIp(clienti.getIp())) {
            clientu.setIp(clienti.getIp());
            clientu.setLongIp(clienti.getLongIp());
        } else {
            log.debug("Ip of client {} is {}, use old ip {}",
                    new Object[]{clienti.getName(), clienti.getIp(), clientu.getIp()});
        }
        // Saved first, then the current stat is refreshed from the merged record rather than from
        // the raw inform.
        refreshClient(clientu);
        clientStatService.refreshCurrentClientStat(clientu);
    }

    /**
     * 保证连接的client总量
     */
    private void trimClientsToLimit() {
        if (CommonUtils.isClientLimitDisabled()) {
            return;
        }
        long num = clientRepository.count();
        // Repeats while the table holds 41000 or more rows, taking the 1000 oldest per round; e.g.
        // 41500 rows needs one round if the count then falls to 40500.
        while (num >= 41000) {
            log.debug("client {} reached maximum", num);
            List<Client> list = clientRepository.getAndClearOldest(1000);
            List statClients = new ArrayList();
            List historys = new ArrayList();
            List guests = new ArrayList();
            for (Client client : list) {
                // Related rows are gathered per client by mac and site so each repository receives
                // one delete call per round.
                statClients.add(statLifeClientRepository.findByMacAndSite(
                        client.getMac(), client.getSite()));
                historys.addAll(clientHistoryRepository.findByClientMacAndSite(client
                        .getMac(), client.getSite()));
                guests.addAll(guestRepository.findBySiteAndClientMac(
                        client.getSite(), client.getMac()));
            }
            if (!CollectionUtils.isEmpty(statClients))
                statLifeClientRepository.delete(statClients);
            if (!CollectionUtils.isEmpty(historys))
                clientHistoryRepository.delete(historys);
            if (!CollectionUtils.isEmpty(guests))
                guestRepository.delete(guests);
            num = clientRepository.count();
            log.debug("after clear num is {}", num);
        }
    }

}
