/*
 * Restores per-client rate limits from backup XML elements whose mac, site, lastSeen and rateLimit
 * values are child elements, the rateLimit text holding a JSON ClientRateLimitSetting. Each entry
 * must pass a chain of filters: a MAC is present, the JSON parses, both limits are non-null and
 * non-negative, and its site holds fewer than 3000 rate-limited clients. The setting is then
 * written to the Client and StatLifeClient records for that MAC and site, creating either with
 * zero counters when missing. init has to run first so the two repositories and the MongoTemplate
 * used for the cap count are fetched from the web application context.
 */
package com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v0;

import com.elranex.eap.domain.eap.Client;
import com.elranex.eap.domain.eap.StatLifeClient;
import com.elranex.eap.domain.eap.bean.ClientRateLimitSetting;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.RestoreCommand;
import com.elranex.eap.monitor.monitor.repo.ClientRepository;
import com.elranex.eap.monitor.monitor.repo.StatLifeClientRepository;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.io.IOException;
import java.util.List;

import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.WebApplicationContext;

public class RateLimitClientRestore extends RestoreCommand {

    private static final Logger logger = LoggerFactory.getLogger(RateLimitClientRestore.class);

    private StatLifeClientRepository statLifeClientRepository;
    private ClientRepository clientRepository;
    private MongoTemplate mongoTemplate;
    @Override
    protected void init() {
        WebApplicationContext wc = WebApplicationContextHolder.getWebApplicationContext();
        this.statLifeClientRepository = wc.getBean(StatLifeClientRepository.class);
        this.clientRepository = wc.getBean(ClientRepository.class);
        this.mongoTemplate = wc.getBean(MongoTemplate.class);
    }

    @Override
    public void restore(Object content, Object[] args) throws IOException {
        logger.debug("RateLimitClientRestore...");
        List<Element> clients = (List<Element>) content;
        if(clients == null){
            return;
        }
        if(CollectionUtils.isEmpty(clients)){
            return;
        }

        for(Element e: clients){
            Element macE = e.element("mac");
            if(macE == null || macE.getText() == null){
                continue;
            }

            String mac = StringUtil.normalizeMac(macE.getText());

            // A missing site element falls back to "Default", and a missing lastSeen element
            // leaves lastSeen null.
            String site = "Default";
            Element siteE = e.element("site");
            if(siteE != null && siteE.getText() != null){
                site = siteE.getText();
            }

            String lastSeen = null;
            Element lastSeenE = e.element("lastSeen");
            if(lastSeenE != null && lastSeenE.getText() != null){
                lastSeen = lastSeenE.getText();
            }

            // The rateLimit element is read without a null check, so an entry lacking it throws
            // NullPointerException and ends the restore of all later entries.
            ClientRateLimitSetting clientRateLimitSetting = JsonUtils.fromJson(e.element("rateLimit").getText(), ClientRateLimitSetting.class);

            if(clientRateLimitSetting == null){
                continue;
            }

            if(clientRateLimitSetting.getDownloadRateLimit() == null || clientRateLimitSetting.getUploadRateLimit() == null){
                continue;
            }

            // Negative limits drop the entry, while a setting of 0 for both limits passes these
            // checks.
            if(clientRateLimitSetting.getDownloadRateLimit() < 0 || clientRateLimitSetting.getUploadRateLimit() < 0){
                continue;
            }


            // The count is re-queried for every entry so that clients limited earlier in this loop
            // count toward the 3000 cap; with 2999 already limited in a site, one more entry for
            // that site is written and the rest are skipped.
            Integer currentNum = countRateLimitedClients(site);
            if (currentNum >= 3000) {
                // ratelimit client up to 3000
                continue;
            }

            // Only a positive download or upload limit is stored; with both at 0 the entry is
            // counted against nothing and changes no record.
            if(clientRateLimitSetting.getDownloadRateLimit() > 0 || clientRateLimitSetting.getUploadRateLimit() > 0){

                Client clientDao = clientRepository.findByMacAndSite(mac, site);
                if(null != clientDao ) {
                    clientDao.setClientRateLimitSetting(clientRateLimitSetting);
                    clientDao.setActive(false);
                    clientRepository.save(clientDao);

                }else {
                    clientDao = new Client();
                    clientDao.setMac(mac);
                    // Without a lastSeen value the new client's lastSeen keeps its default, and
                    // firstSeen copies whatever that is.
                    if(lastSeen != null){
                        clientDao.setLastSeen(Long.valueOf(lastSeen));
                    }
                    clientDao.setFirstSeen(clientDao.getLastSeen());
                    clientDao.setSite(site);
                    clientDao.setClientRateLimitSetting(clientRateLimitSetting);
                    clientDao.setActive(false);
                    clientDao.setDownload(0L);
                    clientDao.setUpload(0L);
                    clientDao.setDuration(0L);
                    clientRepository.save(clientDao);
                }

                // 还要更新statLifeClient信息：将历史记录中的ratelimit更新
                StatLifeClient statLifeClientDao = this.statLifeClientRepository.findByMacAndSite(mac, site);
                // An existing stat record keeps its traffic counters and lastSeen; only the active
                // flag and the rate-limit setting change.
                if (null != statLifeClientDao) {
                    statLifeClientDao.setActive(false);
                    statLifeClientDao.setClientRateLimitSetting(clientRateLimitSetting);
                    statLifeClientRepository.save(statLifeClientDao);
                }else {
                    statLifeClientDao = new StatLifeClient();
                    statLifeClientDao.setMac(mac);
                    if(lastSeen != null){
                        statLifeClientDao.setLastSeen(Long.parseLong(lastSeen));
                    }
                    statLifeClientDao.setDownload(0L);
                    statLifeClientDao.setUpload(0L);
                    statLifeClientDao.setDuration(0L);
                    statLifeClientDao.setTotalTraffic(0L);
                    statLifeClientDao.setSite(site);
                    statLifeClientDao.setActive(false);
                    statLifeClientDao.setClientRateLimitSetting(clientRateLimitSetting);
                    statLifeClientRepository.save(statLifeClientDao);
                }
            }
        }
    }

    /**
     * Counts Client documents in the given site that have a rate-limit setting with a download or
     * upload limit above 0, so settings with both limits at 0 are not counted. The long result
     * from MongoTemplate is narrowed to int before boxing.
     */
    private Integer countRateLimitedClients(String site) {
        Criteria criteria = new Criteria();
        Criteria criteria1 = Criteria.where("clientRateLimitSetting").exists(true).orOperator(Criteria.where("clientRateLimitSetting.downloadRateLimit").gt(0), Criteria.where("clientRateLimitSetting.uploadRateLimit").gt(0));
        Criteria criteria2 = Criteria.where("site").is(site);
        criteria.andOperator(criteria1, criteria2);
        Query query = new Query().addCriteria(criteria);
        return (int) mongoTemplate.count(query, Client.class);
    }

    /**
     * Copies the client's rate-limit setting onto the StatLifeClient with the same MAC and site.
     * When that record is missing, it creates one with zero counters and the client's lastSeen.
     * Unlike restore, it leaves the stat record's active flag unchanged.
     */
    private void syncStatLifeClient(Client clientDao) {
        String mac = clientDao.getMac();
        StatLifeClient statLifeClient = statLifeClientRepository.findByMacAndSite(mac, clientDao.getSite());
        if(null != statLifeClient) {
            statLifeClient.setClientRateLimitSetting(clientDao.getClientRateLimitSetting());
            statLifeClientRepository.save(statLifeClient);
        }else {
            statLifeClient = new StatLifeClient();
            statLifeClient.setMac(mac);
            statLifeClient.setLastSeen(clientDao.getLastSeen());
            statLifeClient.setDownload(0L);
            statLifeClient.setUpload(0L);
            statLifeClient.setDuration(0L);
            statLifeClient.setTotalTraffic(0L);
            statLifeClient.setClientRateLimitSetting(clientDao.getClientRateLimitSetting());
            statLifeClient.setSite(clientDao.getSite());
            statLifeClientRepository.save(statLifeClient);
        }
    }
}
