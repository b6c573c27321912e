/*
 * Restores blocked clients from backup XML elements that carry mac, site and lastSeen attributes.
 * For each element with a usable MAC, it marks the matching Client record blocked and inactive.
 * When no such Client exists, it creates one with zero traffic counters. It then does the same for
 * the StatLifeClient record of that MAC and site. init must run before restore so both
 * repositories are fetched from the web application context, and a per-site cap of 500 blocked
 * clients is checked before each entry is written.
 */
package com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v0;

import com.elranex.eap.domain.eap.Client;
import com.elranex.eap.domain.eap.StatLifeClient;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.RestoreCommand;
import com.elranex.eap.monitor.monitor.repo.ClientRepository;
import com.elranex.eap.monitor.monitor.repo.StatLifeClientRepository;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.io.IOException;
import java.util.List;

import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.WebApplicationContext;

public class BlockClientRestore extends RestoreCommand {

    private static final Logger logger = LoggerFactory.getLogger(BlockClientRestore.class);

    private StatLifeClientRepository statLifeClientRepository;
    private ClientRepository clientRepository;

    @Override
    protected void init() {
        WebApplicationContext wc = WebApplicationContextHolder.getWebApplicationContext();
        this.statLifeClientRepository = wc.getBean(StatLifeClientRepository.class);
        this.clientRepository = wc.getBean(ClientRepository.class);
    }

    @Override
    public void restore(Object content, Object[] args) throws IOException {
        logger.debug("BlockClientRestore...");
        List<Element> clients = (List<Element>) content;
        if(clients == null){
            return;
        }
        if(CollectionUtils.isEmpty(clients)){
            return;
        }
        for(Element e: clients){
            // Entries whose MAC normalizes to null are skipped without touching either repository;
            // a missing site attribute falls back to "Default".
            String mac = StringUtil.normalizeMac(e.attributeValue("mac"));
            if(mac == null){
                continue;
            }
            String site = e.attributeValue("site");
            if(site == null){
                site = "Default";
            }
            // lastSeen must be present and numeric: Long.valueOf throws NumberFormatException
            // otherwise, which stops the loop and leaves the remaining entries unrestored.
            Long lastSeen = Long.valueOf(e.attributeValue("lastSeen"));

            // The count is queried again for every entry, so clients newly blocked earlier in this
            // loop count toward the cap; with 499 already blocked in a site, the next new block
            // for that site is saved and later ones are skipped.
            long currentNum = this.clientRepository.countBySiteAndIsBlock(site, true);
            if(currentNum >= 500L){
                // block client up to 500
                continue;
            }

            Client clientDao = clientRepository.findByMacAndSite(mac, site);
            if(null != clientDao ) {
                clientDao.setBlock(true);
                clientDao.setActive(false);
                clientRepository.save(clientDao);

            }else {
                clientDao = new Client();
                clientDao.setBlock(true);
                clientDao.setMac(mac);
                clientDao.setLastSeen(lastSeen);
                // A newly created client takes the backup's lastSeen as its firstSeen as well.
                clientDao.setFirstSeen(clientDao.getLastSeen());
                clientDao.setSite(site);
                clientDao.setActive(false);
                clientDao.setDownload(0L);
                clientDao.setUpload(0L);
                clientDao.setDuration(0L);
                clientRepository.save(clientDao);
            }

            // Also save a blocked, inactive statLifeClient record
            StatLifeClient statLifeClientDao = this.statLifeClientRepository.findByMacAndSite(mac, site);

            if(null == statLifeClientDao) {
                statLifeClientDao = new StatLifeClient();
                statLifeClientDao.setMac(mac);
                statLifeClientDao.setLastSeen(lastSeen);
                statLifeClientDao.setDownload(0L);
                statLifeClientDao.setUpload(0L);
                statLifeClientDao.setDuration(0L);
                statLifeClientDao.setTotalTraffic(0L);
                statLifeClientDao.setSite(site);
            }
            // The block and inactive flags are applied whether the stat record was found or just
            // created, so an existing record keeps its traffic counters and lastSeen.
            statLifeClientDao.setBlock(true);
            statLifeClientDao.setActive(false);
            statLifeClientRepository.save(statLifeClientDao);
        }
    }
}
