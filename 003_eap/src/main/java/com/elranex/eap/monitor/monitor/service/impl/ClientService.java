/*
 * Keeps per-site client records in the client repository and sends client-control operations to
 * access points. refreshClients reconciles the stored active clients with a cache snapshot keyed
 * by client MAC: it updates clients seen in both, deactivates stored clients missing from the
 * cache, and adds cached clients that were not stored as active. Block, unblock and reconnect save
 * the record and then go through sendClientOperation. That method publishes the control directly
 * to initialized, online APs, or merges it into a pending setting record for the AP to receive
 * later. Writes to a client record hold the per-MAC lock from MongodbWriteLockHolder, and AP
 * version and status changes hold the per-AP lock. Most operations take their site from the
 * thread-bound SiteHolder value.
 */
package com.elranex.eap.monitor.monitor.service.impl;

import com.elranex.eap.concurrent.mongo.MongodbWriteLockHolder;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.device.EventType;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.Client;
import com.elranex.eap.domain.eap.StatCurrentClient;
import com.elranex.eap.domain.eap.StatLifeClient;
import com.elranex.eap.domain.eapsetting.ClientControl;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.message.body.EapConfigBody;
import com.elranex.eap.domain.record.SettingRecord;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.monitor.event.PublishEvent;
import com.elranex.eap.monitor.monitor.cache.CacheTask;
import com.elranex.eap.monitor.monitor.cache.ClientConnection;
import com.elranex.eap.monitor.monitor.realtime.ApStatusStore;
import com.elranex.eap.monitor.monitor.realtime.RealtimeStatus;
import com.elranex.eap.monitor.monitor.repo.ClientRepository;
import com.elranex.eap.monitor.monitor.repo.StatLifeClientRepository;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.monitor.service.ClientHistoryServiceI;
import com.elranex.eap.monitor.monitor.service.ClientServiceI;
import com.elranex.eap.monitor.monitor.service.StatServiceI;
import com.elranex.eap.monitor.portal.cache.ClientControlCache;
import com.elranex.eap.monitor.portal.service.AuthServiceI;
import com.elranex.eap.monitor.record.service.RecordServiceI;
import com.elranex.eap.monitor.record.service.VersionServiceI;
import com.elranex.eap.service.impl.AbstractFilterService;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component("clientService")
public class ClientService extends AbstractFilterService<Client> implements ClientServiceI {

    /**
     * Holds the Client documents, which are looked up by id, by MAC plus site, by AP MAC plus
     * active flag, or by filter lists.
     */
    @Autowired
    private ClientRepository clientRepo;

    /**
     * Used only by deleteBySite, to remove a site's lifetime client statistics along with its
     * clients.
     */
    @Autowired
    private StatLifeClientRepository statLifeClientRepo;

    /**
     * Stores PENDING and BACKUP setting records per AP, where client operations are queued for APs
     * that cannot take a live message.
     */
    @Autowired
    private RecordServiceI recordService;

    @Autowired
    private StatServiceI statService;

    @Autowired
    private ApServiceI apService;

    @Autowired
    private ClientHistoryServiceI clientHistoryService;

    /**
     * Supplies the base setting version put into outgoing config bodies and bumps it for block,
     * unblock and operation 3.
     */
    @Autowired
    private VersionServiceI versionService;

    @Autowired
    private AuthServiceI authService;

    private Logger logger = LoggerFactory.getLogger(getClass());


    /**
     * get all clients.
     *
     * @return clients
     */
    @Override
    public List<Client> getClients() {
        // Reads clients of every site, because this lookup applies no site filter.
        return CollectionUtil.toList(clientRepo.findAll());
    }

    /**
     * get clients of the current site which are blocked.
     *
     * @return block clients
     */
    @Override
    public List<Client> getBlockClients() {
        // The site comes from the thread-bound SiteHolder, so a caller on a thread without a site
        // set gets the result for whatever site value that holder returns.
        return clientRepo.findByIsBlockAndSite(true, SiteHolder.getThreadSite());
    }

    /**
     * get client by client's id.
     *
     * @param clientId client id
     * @return client
     */
    @Override
    public Client getClient(final String clientId) {
        // A null id returns null without querying the repository.
        if (clientId == null) {
            return null;
        }
        return clientRepo.findOne(clientId);
    }

    /**
     * add client.
     *
     * @param client client to add
     * @return true if success
     */
    @Override
    public boolean addClient(Client client) {
        if (client == null) {
            return false;
        }
        String clientMac = client.getMac();
        // The same per-MAC lock guards block, unblock and disconnect, so this read-merge-save
        // cannot interleave with them for the same client.
        Object lock = MongodbWriteLockHolder.getClientLock(clientMac);
        synchronized (lock) {
            client.setActive(true);
            // Matches on the client's own site, not the thread site, so one MAC can have separate
            // records in different sites.
            Client oldClient = getClient(clientMac, client.getSite());
            if (oldClient == null) {
                // For a first sighting, the first-seen time is the reported last-seen time.
                client.setFirstSeen(client.getLastSeen());
            } else {
                // Reusing the stored id makes save overwrite the existing document instead of
                // inserting a second one for the same MAC and site. Copying first-seen and the
                // block flag keeps a re-report from resetting them.
                client.setId(oldClient.getId());
                client.setFirstSeen(oldClient.getFirstSeen());
                client.setBlock(oldClient.isBlock());
            }
            clientRepo.save(client);
        }
        // Returns true for every non-null client; only a null argument yields false.
        return true;
    }

    @Override
    public Client getClient(String mac, String site) {
        if (mac == null) {
            return null;
        }
        return clientRepo.findByMacAndSite(mac, site);
    }

    /**
     * Every getList overload passes nulls for the parts it omits and ends in the four-argument
     * form, which hands everything to getByFilters.
     */
    public List<Client> getList(QueryPage queryPage, QuerySort querySort) {
        return getList(queryPage, querySort, null, null);
    }

    //  for search
    public List<Client> getList(QueryPage queryPage, List<QueryFilter> filters, List<QueryFilter> searchFilters) {
        return getList(queryPage, null, filters, searchFilters);
    }

    public List<Client> getList(QueryPage queryPage, QuerySort querySort, List<QueryFilter> filters, List<QueryFilter> searchFilters) {
        return clientRepo.getByFilters(queryPage, querySort, filters, searchFilters);
    }

    public List<Client> getList(QueryPage queryPage) {
        return getList(queryPage, null, null);
    }

    public long count(List<QueryFilter> filters, List<QueryFilter> searchFilters) {
        return clientRepo.countByFilters(filters, searchFilters);
    }

    /**
     * block client.
     *
     * @param clientMac client mac
     * @return operation result information
     */
    @Override
    public OperationResult block(final String clientMac) {
        if (clientMac == null) {
            return ConstVar.PARAM_ERROR_OR;
        }
        Client client = getClient(clientMac, SiteHolder.getThreadSite());
        if (client == null) {
            return new OperationResult(false, "Client to block is not exist.");
        }

        // The count is taken before this client is marked. With 499 clients blocked the block goes
        // ahead, and with 500 it is refused. An already blocked client is counted too.
        QueryFilter qf = new QueryFilter("isBlock", true, QueryFilter.FilterType.eq);
        long blockNum = count(Collections.singletonList(qf), null);
        if (blockNum >= 500) {
            return new OperationResult(false, "You have reached the maximum number of Block clients");
        }

        Object clientLock = MongodbWriteLockHolder.getClientLock(clientMac);
        synchronized (clientLock) {
            client.setBlock(true);
            clientRepo.save(client);
        }

        // This class uses operation 0 for block, 1 for unblock and 2 for reconnect. Operation 3 is
        // handled in sendClientOperation and mergeClientOperation, but this class never creates
        // it.
        ClientControl cc = new ClientControl();
        cc.setClientMac(clientMac);
        cc.setOperation(0);
        // A null AP MAC sends the block to every adopted AP of the thread site, because the client
        // may connect to any of them.
        sendClientOperation(cc, null);

        // refresh the client's lifetime statistics.
        statService.refreshLifeClientStatByClientMac(clientMac, SiteHolder.getThreadSite());
        return ConstVar.SUCCESS_OR;
    }

    /**
     * unblock a client.
     *
     * @param clientMac clien mac
     * @return operation result
     */
    @Override
    public OperationResult unblock(final String clientMac) {
        if (clientMac == null) {
            return ConstVar.PARAM_ERROR_OR;
        }
        Client client = getClient(clientMac, SiteHolder.getThreadSite());
        if (client == null) {
            return new OperationResult(false, "Client to unblock is not exist.");
        }
        Object clientLock = MongodbWriteLockHolder.getClientLock(clientMac);
        synchronized (clientLock) {
            client.setBlock(false);
            clientRepo.save(client);
        }

        ClientControl cc = new ClientControl();
        cc.setClientMac(clientMac);
        cc.setOperation(1);
        // Like block, unblock targets all adopted APs of the site. It does not remove the client
        // from the cache, since that step in sendClientOperation runs only for operation 0.
        sendClientOperation(cc, null);

        // refresh the client's lifetime statistics.
        statService.refreshLifeClientStatByClientMac(clientMac, SiteHolder.getThreadSite());

        return ConstVar.SUCCESS_OR;
    }

    /**
     * reconnect client.
     *
     * @param clientMac client mac
     * @return operation result information
     */
    @Override
    public OperationResult reconnect(final String clientMac) {
        if (clientMac == null) {
            return ConstVar.PARAM_ERROR_OR;
        }
        Client client = getClient(clientMac, SiteHolder.getThreadSite());
        if (client == null) {
            return new OperationResult(false, "Client to reconnect is not exist.");
        }
        ClientControl cc = new ClientControl();
        cc.setClientMac(clientMac);
        cc.setOperation(2);
        // Reconnect goes only to the AP the client was last recorded on. If apService has no
        // detail for that MAC, the target list stays empty and nothing is sent, but success is
        // still returned.
        sendClientOperation(cc, client.getApMac());

        return ConstVar.SUCCESS_OR;
    }

    /**
     * unauthorize a client.
     *
     * @param clientId client's id
     * @return operation result information
     */
    @Override
    public OperationResult unauthorize(String clientId) {
        if (clientId == null) {
            return ConstVar.PARAM_ERROR_OR;
        }

        // The result of unAuth is wrapped as it is; a null id is rejected before the call.
        return new OperationResult(authService.unAuth(clientId));
    }

    /**
     * handling clients when AP disconnects.
     *
     * @param apMac apmac
     * @return true
     */
    @Override
    public boolean disconnectClient(final String apMac) {
        logger.debug("disconnect clients for mac : " + apMac);
        // Matches active clients by AP MAC alone, so clients of that AP in every site are
        // disconnected.
        List<Client> apClients = clientRepo.findByApMacAndIsActive(apMac, true);
        if (!CollectionUtils.isEmpty(apClients)) {
            disconnectClient(apClients);
        }
        // Returns true whether or not any client was found.
        return true;
    }

    /**
     * Each client gets its own lock in turn. Under that lock the client is dropped from the cache
     * store, its record is marked inactive, and its current-session statistic is deleted.
     */
    private void disconnectClient(List<Client> disconnectClients) {
        if (!CollectionUtils.isEmpty(disconnectClients)) {
            for (Client c : disconnectClients) {
                Object clientLock = MongodbWriteLockHolder.getClientLock(c.getMac());
                synchronized (clientLock) {
                    CacheTask.cacheStore.deleteClient(c.getMac());
                    logger.debug("disconnected for mac : " + c.getMac());
                    // Re-reads the record by MAC and site so the save does not overwrite changes
                    // made after the list was loaded.
                    c = getClient(c.getMac(), c.getSite());
                    if (c != null) {
                        c.setActive(false);
                        clientRepo.save(c);
                    }
                    statService.deleteCurrentClientStat(c.getMac());
                }

            }
        }
    }

    /**
     * refresh client info.
     *
     * @param clientMap client information stored in cache
     * @return true
     */
    @Override
    public boolean refreshClients(ConcurrentHashMap<String, Client> clientMap) {
        // The algorithm is a three-way split by MAC. For example, with stored active [A, B] and
        // cache {A, C}: A is updated, B is deactivated, and C is added as a new client.
        logger.debug("**************clientMap of refreshClients:**************{}", clientMap);
        List<Client> oldActiveClients = clientRepo.findByIsActive(true);
        logger.debug("**************oldActiveClients:************{}", oldActiveClients);
        List<Client> currentActiveClients = new ArrayList<>(clientMap.values());
        logger.debug("**************currentActiveClients:************{}", currentActiveClients);
        // ClientConnection is emptied and then refilled from each cached client that is processed,
        // both matched and new, so it mirrors this snapshot.
        ClientConnection.clear();
        if (!CollectionUtils.isEmpty(oldActiveClients)) {
            for (int i = 0; i < oldActiveClients.size(); i++) {
                logger.debug("oldActive AP Size: " + oldActiveClients.size());
                Client oldClient = oldActiveClients.get(i);
                // The map is looked up by the stored client's MAC, so the caller's map must be
                // keyed by client MAC.
                Client cacheClient = clientMap.get(oldClient.getMac());
                if (cacheClient != null) {
                    ClientConnection.refreshClient(cacheClient);

                    String clientMac = cacheClient.getMac();
                    logger.debug("Cache Client Mac:" + clientMac);
                    Object lock = MongodbWriteLockHolder.getClientLock(clientMac);
                    StatCurrentClient oldScc = statService.getScc(oldClient.getMac());
                    logger.debug("Old Stat Current Client:" + oldScc);
                    int flag = 0;
                    // When the site has changed, the record under the old site is deactivated and
                    // its current statistic dropped. The record under the new site is then
                    // upserted below. The flag is only logged.
                    if (!oldScc.getSite().equals(cacheClient.getSite())) {
                        flag = 1;
                        synchronized (lock) {
                            Client c = clientRepo.findByMacAndSite(oldClient.getMac(), oldClient.getSite());
                            logger.debug("***********clientRepo:**********{}", clientRepo);
                            if (c != null) {
                                c.setActive(false);
                                clientRepo.save(c);
                                statService.deleteCurrentClientStat(oldClient.getMac());
                            }
                        }
                    } else if ((oldScc.getDownload() + oldScc.getUpload()) > (cacheClient.getDownload() + cacheClient.getUpload())
                            && oldScc.getDuration() > cacheClient.getDuration()) {
                        synchronized (lock) {
                            statService.deleteCurrentClientStat(oldClient.getMac());
                        }
                    }

                    logger.debug("the value of flag " + flag);
                    // Upserts by MAC and the cached site. If no record exists, a new Client is
                    // built with just MAC and site before the live fields are copied onto it.
                    synchronized (lock) {
                        logger.debug("refreshClients clientMac: " + clientMac + " site: " + cacheClient.getSite());
                        Client refreshClient = clientRepo.findByMacAndSite(clientMac, cacheClient.getSite());
                        logger.debug("*************refreshClient before setMethod:************{}", refreshClient);
                        if (refreshClient == null) {
                            refreshClient = new Client();
                            refreshClient.setMac(clientMac);
                            refreshClient.setSite(cacheClient.getSite());
                        }
                        refreshClient.setCcq(cacheClient.getCcq());
                        refreshClient.setDownload(cacheClient.getDownload());
                        refreshClient.setUpload(cacheClient.getUpload());
                        refreshClient.setDuration(cacheClient.getDuration());
                        refreshClient.setGuest(cacheClient.isGuest());
                        refreshClient.setLastSeen(cacheClient.getLastSeen());
                        refreshClient.setRate(cacheClient.getRate());
                        refreshClient.setSnr(cacheClient.getSnr());
                        refreshClient.setSsid(cacheClient.getSsid());
                        refreshClient.setRadioId(cacheClient.getRadioId());
                        refreshClient.setApMac(cacheClient.getApMac());
                        refreshClient.setActive(true);
                        logger.debug("*************refreshClient after setMethod:************{}", refreshClient);
                        //get client connect ap
                        Ap connectAp = apService.getApDetail(cacheClient.getApMac());
                        logger.debug("*************connectAp:*************{}", connectAp);
                        if (connectAp != null) {
                            refreshClient.setApName(connectAp.getName());
                        }
                        // Keeps any stored name when the cache supplies none.
                        if (!StringUtil.isNull(cacheClient.getName())) {
                            refreshClient.setName(cacheClient.getName());
                        }
                        refreshClient.setIp(cacheClient.getIp());
                        refreshClient.setLongIp(cacheClient.getLongIp());
                        logger.debug("*************refreshClient which prepared to be save:************{}", refreshClient);
                        clientRepo.save(refreshClient);
                        statService.refreshCurrentClientStat(refreshClient);
                    }
                    // Removing index i and then decrementing i keeps the loop on the next element.
                    // The matching entry is also removed from currentActiveClients, so afterwards
                    // that list holds only clients that were not already active.
                    oldActiveClients.remove(i);
                    if (!CollectionUtils.isEmpty(currentActiveClients)) {
                        for (int j = 0; j < currentActiveClients.size(); j++) {
                            if (currentActiveClients.get(j).getMac().equals(oldClient.getMac())) {
                                currentActiveClients.remove(j);
                                break;
                            }
                        }
                    }
                    i--;
                }
            }

            // Stored active clients that are left here did not appear in the cache, so they are
            // marked inactive and their current statistic is removed.
            if (!oldActiveClients.isEmpty()) {
                for (Client disconnectClient : oldActiveClients) {
                    String clientMac = disconnectClient.getMac();
                    Object lock = MongodbWriteLockHolder.getClientLock(clientMac);
                    synchronized (lock) {
                        disconnectClient.setActive(false);
                        clientRepo.save(disconnectClient);
                        statService.deleteCurrentClientStat(disconnectClient.getMac());
                    }
                }
            }
        }
        // With no stored active clients, this list is the whole cache map, so every cached client
        // is treated as new.
        if (!currentActiveClients.isEmpty()) {
            for (Client newClient : currentActiveClients) {
                ClientConnection.refreshClient(newClient);
                // Locks on the AP MAC; addClient takes the client's own lock inside. A client
                // whose AP is unknown to apService is not stored, although it was already put into
                // ClientConnection.
                Object lock = MongodbWriteLockHolder.getLock(newClient.getApMac());
                synchronized (lock) {
                    Ap connectAp = apService.getApDetail(newClient.getApMac());
                    if (connectAp != null) {
                        newClient.setApName(apService.getApDetail(newClient.getApMac()).getName());
                        addClient(newClient);
                        statService.refreshCurrentClientStat(newClient);
                    }

                }

            }
        }
        return true;
    }

    /**
     * change the connect ap name.
     *
     * @param newName new ap name
     * @param apMac   ap mac
     * @return true
     */
    @Override
    public boolean changeConnectedApName(String apMac, String newName) {
        // Returns false only for a null argument. It returns true even when the AP has no active
        // clients.
        if (apMac != null && newName != null) {
            List<Client> targetClients = clientRepo.findByApMacAndIsActive(apMac, true);
            if (!CollectionUtils.isEmpty(targetClients)) {
                for (Client client : targetClients) {
                    Object clientLock = MongodbWriteLockHolder.getClientLock(client.getMac());
                    synchronized (clientLock) {
                        client.setApName(newName);
                        clientRepo.save(client);
                    }
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * send operation to ap.
     *
     * @param cc        client control
     * @param singleMac mac of the single target ap, or null for all adopted aps of the site
     */
    @Override
    public void sendClientOperation(ClientControl cc, String singleMac) {
        // A null singleMac targets all adopted APs of the thread site. An unknown single AP leaves
        // the list empty, so only the block handling below can take effect.
        List<Ap> adoptAps = new ArrayList<>();
        if (singleMac == null) {
            adoptAps = apService.getSiteAdoptedAps(SiteHolder.getThreadSite());
        } else {
            Ap singleAp = apService.getApDetail(singleMac);
            if (singleAp != null) {
                adoptAps = Collections.singletonList(singleAp);
            }
        }

        // For a block, the client is pulled from the cache map and its last cached counters go to
        // refreshCurrentClientStat. If the stored record is still active, disconnectClient then
        // marks it inactive and deletes that current statistic.
        if (cc.getOperation() == 0) {
            String clientMac = cc.getClientMac();
            Object clientLock = MongodbWriteLockHolder.getClientLock(clientMac);
            synchronized (clientLock) {
                Client c = CacheTask.cacheStore.getClientMap().remove(clientMac);
                if (c != null) {
                    statService.refreshCurrentClientStat(c);
                }
                c = getClient(clientMac, SiteHolder.getThreadSite());
                if (c != null && c.isActive()) {
                    disconnectClient(Collections.singletonList(getClient(cc.getClientMac(), SiteHolder.getThreadSite())));
                }
            }
        }
        //send client control message
        if (!CollectionUtils.isEmpty(adoptAps)) {
            for (Ap ap : adoptAps) {
                String apMac = ap.getMac();
                // Only APs that ApStatusStore reports as initialized and whose status is 1 get a
                // live message. Every other AP gets the operation queued in its setting record.
                if (ApStatusStore.isInit(ap.getMac()) && ap.getStatus() == 1) {
                    EapConfigBody ecb = new EapConfigBody();
                    ecb.setClientOperation(Collections.singletonList(cc));
                    // The sequence id is 65532 for reconnect, 65531 for block and unblock, and
                    // 65530 for operation 3.
                    ecb.setSequenceId(65532);
                    // The version is read before refreshVersion runs below, so the message carries
                    // the base version from before the bump.
                    ecb.setConfigVersion(versionService.getSettingVersion(apMac).getBase());
                    logger.debug("client operation : " + ecb);
                    Object lock = MongodbWriteLockHolder.getLock(apMac);
                    synchronized (lock) {
                        // The AP is marked configuring both in the in-memory store and through
                        // apService, under the AP lock.
                        ApStatusStore.add(apMac, RealtimeStatus.configuring);
                        apService.setApRealtimeStatus(apMac, RealtimeStatus.configuring);
                        if (cc.getOperation() == 0 || cc.getOperation() == 1) {
                            versionService.refreshVersion(apMac);
                            ecb.setSequenceId(65531);
                        }
                        if (cc.getOperation() == 3) {
                            versionService.refreshVersion(apMac);
                            ecb.setSequenceId(65530);
                            // Operation 3 is also recorded in ClientControlCache for this AP.
                            ClientControlCache.addClient(cc, apMac);
                        }
                    }
                    // Publishing happens after the AP lock is released.
                    PublishEvent.publishEvent(EventType.EVENT_SETTING, EapConfigBody.class, ecb, apMac);
                } else {
                    refreshClientOperation(apMac, cc);
                }
            }

        }
    }

    /**
     * delete client information of the current site.
     */
    @Override
    public void deleteBySite() {
        // Deletes both the clients and the lifetime client statistics of the thread site; current
        // statistics are not touched here.
        String site = SiteHolder.getThreadSite();
        List<Client> siteClients = clientRepo.findBySite(site);
        if (!CollectionUtils.isEmpty(siteClients)) {
            clientRepo.delete(siteClients);
        }
        List<StatLifeClient> slcList = statLifeClientRepo.findBySite(site);
        if (!CollectionUtils.isEmpty(slcList)) {
            statLifeClientRepo.delete(slcList);
        }
    }

    /**
     * Queues the control on the AP's PENDING record, or on its BACKUP record if there is no
     * pending one. A missing record, or content that does not parse, is replaced by a new PENDING
     * record holding just this control. An empty queued list is set to this control, and a
     * non-empty one is merged.
     */
    private void refreshClientOperation(String apMac, ClientControl cc) {
        if (cc == null || apMac == null) {
            logger.warn("clientConfig to set is null");
        }

        // Holds the AP lock so the read, change and write of the record do not race with another
        // operation queued for the same AP.
        Object lock = MongodbWriteLockHolder.getLock(apMac);
        synchronized (lock) {
            SettingRecord oldSr = recordService.getRecord(apMac, SettingRecord.SettingStatus.PENDING);
            if (oldSr == null) {
                oldSr = recordService.getRecord(apMac, SettingRecord.SettingStatus.BACKUP);
            }
            EapConfigBody ecb = new EapConfigBody();
            if (oldSr == null) {
                ecb.setClientOperation(Collections.singletonList(cc));
                SettingRecord sr = new SettingRecord(apMac, JsonUtils.toJson(ecb), SettingRecord.SettingStatus.PENDING);
                recordService.refreshRecord(sr);
            } else {
                ecb = JsonUtils.fromJson(oldSr.getContent(), EapConfigBody.class);
                if (ecb == null) {
                    ecb = new EapConfigBody();
                    ecb.setClientOperation(Collections.singletonList(cc));
                    SettingRecord sr = new SettingRecord(apMac, JsonUtils.toJson(ecb), SettingRecord.SettingStatus.PENDING);
                    recordService.refreshRecord(sr);
                } else {
                    if (CollectionUtils.isEmpty(ecb.getClientOperation())) {
                        ecb.setClientOperation(Collections.singletonList(cc));
                        oldSr.setContent(JsonUtils.toJson(ecb));
                        recordService.refreshRecord(oldSr);
                    } else {
                        mergeClientOperation(ecb.getClientOperation(), cc);
                        // A merge can cancel the last entry, for example block after unblock for
                        // the only queued MAC. The emptied list is then replaced by null before
                        // the record is serialized.
                        if (CollectionUtils.isEmpty(ecb.getClientOperation())) {
                            ecb.setClientOperation(null);
                        }
                        oldSr.setContent(JsonUtils.toJson(ecb));
                        recordService.refreshRecord(oldSr);
                    }

                }
            }
        }
    }

    /**
     * Merges one control into the pending list for an offline AP, keeping at most one entry per
     * client MAC. Operation 3 is appended unless an operation 3 for the same MAC is already
     * queued. Operation 2 is dropped when any non-3 entry for that MAC exists. Operations 0 and 1
     * replace a queued 2, cancel a queued opposite operation and are dropped after the same one. For
     * example, queuing block (0) after unblock (1) removes both, leaving nothing pending for that MAC,
     * and queuing block after block keeps the one queued block.
     */
    private void mergeClientOperation(List<ClientControl> oldList, ClientControl cc) {
        // isHandle set to true means the new control was absorbed by an existing entry, whether
        // that entry was kept, replaced or removed. Otherwise the control is appended at the end.
        boolean isHandle = false;
        for (int i = 0; i < oldList.size(); i++) {
            ClientControl oldCC = oldList.get(i);
            if (oldCC.getClientMac().equals(cc.getClientMac())) {
                // When the new control is operation 3, queued entries of other operations for the
                // same MAC are passed over and the scan goes on. Only an earlier operation 3 stops
                // the append.
                if (cc.getOperation().equals(3)) {
                    if (oldCC.getOperation().equals(3)) {
                        isHandle = true;
                        break;
                    }
                } else if (!oldCC.getOperation().equals(3)) {
                    isHandle = true;
                    // A new reconnect is absorbed by any non-3 entry for the MAC without changing
                    // the list.
                    if (cc.getOperation() != 2) {
                        if (oldCC.getOperation() == 2) {
                            oldList.set(i, cc);
                        } else if (!oldCC.getOperation().equals(cc.getOperation())) {
                            // Removing inside the loop is harmless because the break right after
                            // ends the scan.
                            oldList.remove(i);
                        }
                    }
                    break;

                }

            }
        }
        if (!isHandle) {
            oldList.add(cc);
        }
    }
}
