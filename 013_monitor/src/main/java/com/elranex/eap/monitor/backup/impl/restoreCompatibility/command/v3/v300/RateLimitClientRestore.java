/*
 * Restores client entries that carry a rate-limit setting from a JSON array in the backup. A
 * Client is skipped when its unescaped MAC is null, when the limit setting or either rate is
 * missing or negative, or when its site already holds RATE_LIMIT_CLIENT_MAX clients with a
 * positive rate; a missing site becomes "Default". Traffic counters are zeroed and the client
 * marked inactive, while a stored client with the same MAC and site only takes the new limit
 * setting. Each client save first trims the client store, and a matching lifetime statistics
 * record is then created or updated with the same setting.
 */
package com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v300;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.elranex.eap.domain.eap.Client;
import com.elranex.eap.domain.eap.StatLifeClient;
import com.elranex.eap.domain.eap.bean.ClientRateLimitSetting;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.RestoreCommand;
import com.elranex.eap.monitor.monitor.repo.ClientRepository;
import com.elranex.eap.monitor.monitor.repo.StatLifeClientRepository;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.WebApplicationContext;

public class RateLimitClientRestore extends RestoreCommand {

    private static final Logger LOG = LoggerFactory.getLogger(RateLimitClientRestore.class);

    /**
     * Per-site cap tested through countHighRateClients before each client is written; the client
     * being restored is not yet counted.
     */
    private static final int RATE_LIMIT_CLIENT_MAX = 3000;

    private static final int CLEAR_COUNT = 1000;

    /**
     * Client-store size at or above which trimClientRecords removes the oldest CLEAR_COUNT clients
     * per round.
     */
    private static final int CLIENT_RECORD_MAX = 41000;

    private StatLifeClientRepository statLifeClientRepository;

    private ClientRepository clientRepository;

    private MongoTemplate mongoTemplate;

    @Override
    protected void init() {

        WebApplicationContext wac = WebApplicationContextHolder.getWebApplicationContext();
        statLifeClientRepository = wac.getBean(StatLifeClientRepository.class);
        clientRepository = wac.getBean(ClientRepository.class);
        mongoTemplate = wac.getBean(MongoTemplate.class);
    }

    @Override
    public void restore(Object data, Object[] args) throws IOException {
        LOG.debug("RateLimitClientRestoreV302...");
        JsonParser parser = (JsonParser) data;

        while (parser.nextToken() != JsonToken.END_ARRAY) {
            Client clientInfo = parser.readValueAs(Client.class);

            String mac = StringUtil.unescape(clientInfo.getMac());
            if (null == mac) {
                continue;
            }
            clientInfo.setMac(mac);

            String site = clientInfo.getSite();
            if (null == site) {
                site = "Default";
                clientInfo.setSite(site);
            }

            ClientRateLimitSetting clientRateLimitSetting = clientInfo.getClientRateLimitSetting();
            if (null == clientRateLimitSetting ||
                    null == clientRateLimitSetting.getDownloadRateLimit() ||
                    null == clientRateLimitSetting.getUploadRateLimit() ||
                    clientRateLimitSetting.getDownloadRateLimit() < 0 ||
                    clientRateLimitSetting.getUploadRateLimit() < 0) {
                continue;
            }

            // client limit max is RATE_LIMIT_CLIENT_MAX
            Integer currRateLimitClientNum = countHighRateClients(site);
            if (currRateLimitClientNum.intValue() >= RATE_LIMIT_CLIENT_MAX) {
                continue;
            }

            // The name is cleared, first-seen is copied from last-seen, and counters are zeroed,
            // so a new record carries identity and limit but no traffic history.
            clientInfo.setName(null);
            clientInfo.setFirstSeen(clientInfo.getLastSeen());
            clientInfo.setActive(false);
            clientInfo.setDownload(0L);
            clientInfo.setUpload(0L);
            clientInfo.setDuration(0L);

            // For a stored client only the limit setting and active flag change; its name and
            // counters are kept.
            Client oldRec = clientRepository.findByMacAndSite(mac, site);
            if (null != oldRec) {
                oldRec.setClientRateLimitSetting(clientRateLimitSetting);
                oldRec.setActive(false);
                saveClient(oldRec);
            } else {
                saveClient(clientInfo);
            }
            // The lifetime record is keyed on the same MAC and site pair used for the client
            // lookup.
            saveLifeClientStat(clientInfo);
        }
    }

    private void saveClient(Client client) {
        if (client != null) {
            // Trimming runs before the save, so the store holds at most CLIENT_RECORD_MAX clients
            // right after it.
            trimClientRecords();
            clientRepository.save(client);
        }
    }

    /**
     * Skipped on a software controller. Otherwise, while the client count is at or above
     * CLIENT_RECORD_MAX, removes the oldest CLEAR_COUNT clients and deletes the lifetime
     * statistics for each removed MAC and site so the two stores stay paired; 41500 clients drop
     * to 40500 after one round.
     */
    private void trimClientRecords() {
        if (CommonUtils.isSoftwareController()) {
            return;
        }
        long count = clientRepository.count();
        while (count >= CLIENT_RECORD_MAX) {
            LOG.debug("client {} reached maximum", count);
            List<Client> clients = clientRepository.getAndClearOldest(CLEAR_COUNT);
            if (!CollectionUtils.isEmpty(clients)) {
                for (Client client : clients) {
                    statLifeClientRepository.deleteByMacAndSite(client.getMac(), client.getSite());
                }
            }
            // clear
            count = clientRepository.count();
            LOG.debug("after clear num is {}", count);
        }
    }

    /**
     * Counts clients of the site that have a clientRateLimitSetting with a download or upload
     * limit above zero, so clients with both limits at 0 do not count toward the cap; the long
     * count is narrowed to int.
     */
    private Integer countHighRateClients(String site) {
        Criteria allCriteria = new Criteria();

        Criteria criteriaCreateTime = Criteria.where("clientRateLimitSetting").exists(true).orOperator(
                Criteria.where("clientRateLimitSetting.downloadRateLimit").gt(0),
                Criteria.where("clientRateLimitSetting.uploadRateLimit").gt(0));
        Criteria criteriaSite = Criteria.where("site").is(site);

        allCriteria.andOperator(criteriaCreateTime, criteriaSite);

        Query query = new Query().addCriteria(allCriteria);
        long n = mongoTemplate.count(query, Client.class);

        return (int) n;
    }

    /**
     * An existing lifetime record only gets the new limit setting and is marked inactive; a new
     * one is built from the client's MAC, site, last-seen and limit, also inactive.
     */
    private void saveLifeClientStat(Client client) {
        if (null == client) {
            return;
        }

        StatLifeClient oldRec = statLifeClientRepository.findByMacAndSite(client.getMac(), client.getSite());

        if (oldRec != null) {
            oldRec.setClientRateLimitSetting(client.getClientRateLimitSetting());
            oldRec.setActive(false);
            statLifeClientRepository.save(oldRec);
        } else {
            StatLifeClient lifeClientStat = new StatLifeClient();
            lifeClientStat.setMac(client.getMac());
            lifeClientStat.setLastSeen(client.getLastSeen());
            // duration, download, upload, totalTraffic is 0
            lifeClientStat.setDownload(0L);
            lifeClientStat.setUpload(0L);
            lifeClientStat.setDuration(0L);
            lifeClientStat.setTotalTraffic(0L);
            lifeClientStat.setClientRateLimitSetting(client.getClientRateLimitSetting());
            lifeClientStat.setSite(client.getSite());
            lifeClientStat.setActive(false);

            statLifeClientRepository.save(lifeClientStat);
        }
    }

}
