/*
 * Moves data that existed before sites were introduced into the system-default site. execute looks
 * up that site and stores its name in SiteHolder for the current thread. It then assigns each
 * adopted AP to the site and gives it the default 2.4G and 5G WLAN groups, and stamps the site
 * onto every log, map, client history, rogue AP and statistics record. getDefaultWlanGroup and
 * saveWlanGroup read the thread site, so they work only after execute has set it. Each kind of
 * record is saved in one batch per repository.
 */
package com.elranex.eap.monitor.compatibility.defaults;

import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.ClientHistory;
import com.elranex.eap.domain.eap.LogInfo;
import com.elranex.eap.domain.eap.Map;
import com.elranex.eap.domain.eap.RogueAp;
import com.elranex.eap.domain.eap.StatLifeClient;
import com.elranex.eap.domain.eap.StatRADaily;
import com.elranex.eap.domain.eap.StatRAHourly;
import com.elranex.eap.domain.eap.bean.Radio;
import com.elranex.eap.domain.eap.bean.TxPowerLevel;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.WlanGroup;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.monitor.compatibility.CompatContext;
import com.elranex.eap.monitor.compatibility.UpgradeTask;
import com.elranex.eap.monitor.globalsetting.repo.WlanGroupRepository;
import com.elranex.eap.monitor.monitor.repo.ApRepository;
import com.elranex.eap.monitor.monitor.repo.ClientHistoryRepository;
import com.elranex.eap.monitor.monitor.repo.LogRepository;
import com.elranex.eap.monitor.monitor.repo.MapRepository;
import com.elranex.eap.monitor.monitor.repo.RogueRepository;
import com.elranex.eap.monitor.monitor.repo.StatLifeClientRepository;
import com.elranex.eap.monitor.monitor.repo.StatRADailyRepository;
import com.elranex.eap.monitor.monitor.repo.StatRAHourlyRepository;
import com.elranex.eap.repo.site.SiteRepository;
import com.elranex.eap.util.spring.WebApplicationContextHolder;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.site.SiteUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.WebApplicationContext;

public class SiteDataCompat extends UpgradeTask {

    private ApRepository apRepository;
    private StatLifeClientRepository lifeClientRepository;
    private StatRADailyRepository raDailyRepository;
    private StatRAHourlyRepository raHourlyRepository;
    private LogRepository logRepository;
    private MapRepository mapRepository;
    private ClientHistoryRepository clientHistoryRepository;
    private RogueRepository rogueRepository;
    private SiteRepository siteRepository;
    private WlanGroupRepository wlanGroupRepository;

    private Logger log = LoggerFactory.getLogger(this.getClass());

    public SiteDataCompat(CompatContext compatContext) {
        super(compatContext);
    }

    @Override
    protected void init() {
        WebApplicationContext webContext = WebApplicationContextHolder.getWebApplicationContext();
        this.siteRepository = (SiteRepository) webContext.getBean("siteRepository");
        this.apRepository = (ApRepository) webContext.getBean("apRepository");
        this.lifeClientRepository = (StatLifeClientRepository) webContext.getBean("statLifeClientRepository");
        this.raDailyRepository = (StatRADailyRepository) webContext.getBean("statRADailyRepository");
        this.raHourlyRepository = (StatRAHourlyRepository) webContext.getBean("statRAHourlyRepository");
        this.logRepository = (LogRepository) webContext.getBean("logRepository");
        this.mapRepository = (MapRepository) webContext.getBean("mapRepository");
        this.clientHistoryRepository = (ClientHistoryRepository) webContext.getBean("clientHistoryRepository");
        this.rogueRepository = (RogueRepository) webContext.getBean("rogueRepository");
        this.wlanGroupRepository = (WlanGroupRepository) webContext.getBean("wlanGroupRepository");
    }

    @Override
    public void execute() {

        // A system-default site must already exist. If the lookup returns null, getSiteName throws
        // a NullPointerException before any data changes.
        String site = siteRepository.findBySystemDefault(true).getSiteName();
        //use the default site
        SiteHolder.setThreadSite(site);

        log.debug("ap info compatible...");
        // Only adopted APs are moved; unadopted ones keep their current site and groups.
        List<Ap> apList = apRepository.findByAdopted(true);
        if(!CollectionUtils.isEmpty(apList)){
            //for the default wlan group
            WlanGroup wlangroup_2g = getDefaultWlanGroup(0);
            WlanGroup wlangroup_5g = getDefaultWlanGroup(1);
            for(Ap ap : apList){
                // The per-MAC lock keeps this update from interleaving with other code that
                // synchronizes on the same lock. The AP is re-read inside the lock so that changes
                // made after the list query are not overwritten by the stale copy.
                synchronized (LockRegistry.getLock(ap.getMac())) {
                    Ap apInfo = apRepository.findByMac(ap.getMac());
                    apInfo.setSite(site);
                    // Each band stores both the group's name and its wlanId.
                    apInfo.setWlan5g(wlangroup_5g.getName());
                    apInfo.setWlanGroupId5G(wlangroup_5g.getWlanId());
                    apInfo.setWlan2g(wlangroup_2g.getName());
                    apInfo.setWlanGroupId2G(wlangroup_2g.getWlanId());

                    //cap the 5G tx power at 29
                    Radio radio_5g = apInfo.getRadio5g();
                    // Example: a stored 5G power of 30 becomes 29 with the CUSTOM level, while 29
                    // or less is left unchanged. A missing radio or a null power skips the cap.
                    if(radio_5g != null && radio_5g.getTxPower() != null
                            && radio_5g.getTxPower() > 29){
                        log.debug("adjust txpower for mac : " + apInfo.getMac());
                        apInfo.getRadio5g().setTxPowerLevel(TxPowerLevel.CUSTOM.getLevel());
                        apInfo.getRadio5g().setTxPower(29);
                    }
                    // The save happens inside the lock, so the read-modify-write for one MAC is
                    // not split.
                    apRepository.save(apInfo);
                }
            }
        }

        log.debug("log info compatible...");
        // Every log entry is overwritten with the default site, whatever site it held before. The
        // same pattern follows for each repository below.
        List<LogInfo> logList = CollectionUtil.toList(logRepository.findAll());
        if(!CollectionUtils.isEmpty(logList)){
            for(LogInfo info: logList){
                info.setSite(site);
            }
            // An empty list skips the save entirely.
            logRepository.save(logList);
        }

        log.debug("map info compatible...");
        //get all map info
        List<Map> mapList = CollectionUtil.toList(mapRepository.findAll());
        if(!CollectionUtils.isEmpty(mapList)){
            for(Map map: mapList){
                map.setSite(site);
            }
            mapRepository.save(mapList);
        }

        log.debug("client history info compatible...");
        List<ClientHistory> clientHistoryList = CollectionUtil.toList(clientHistoryRepository.findAll());
        if(!CollectionUtils.isEmpty(clientHistoryList)){
            for(ClientHistory clientHistory: clientHistoryList){
                clientHistory.setSite(site);
            }
            clientHistoryRepository.save(clientHistoryList);
        }


        log.debug("rogue info compatible...");
        List<RogueAp> rogueApList = CollectionUtil.toList(rogueRepository.findAll());
        if(!CollectionUtils.isEmpty(rogueApList)){
            for(RogueAp rogueAp : rogueApList){
                rogueAp.setSite(site);
            }
            rogueRepository.save(rogueApList);
        }

        log.debug("daily info compatible...");
        // StatLifeClient records are moved under the daily heading along with StatRADaily records,
        // each saved in its own batch.
        List<StatLifeClient> dailyClientList = CollectionUtil.toList(lifeClientRepository.findAll());
        if(!CollectionUtils.isEmpty(dailyClientList)){
            for(StatLifeClient client: dailyClientList){
                client.setSite(site);
            }
            lifeClientRepository.save(dailyClientList);
        }
        List<StatRADaily> stats = CollectionUtil.toList(raDailyRepository.findAll());
        if(!CollectionUtils.isEmpty(stats)){
            for(StatRADaily stat : stats){
                stat.setSite(site);
            }
            raDailyRepository.save(stats);
        }

        log.debug("hourly info compatible...");
        List<StatRAHourly> raHourlies = CollectionUtil.toList(raHourlyRepository.findAll());
        if(!CollectionUtils.isEmpty(raHourlies)){
            for(StatRAHourly hourly : raHourlies){
                hourly.setSite(site);
            }
            raHourlyRepository.save(raHourlies);
        }
    }

    /**
     * Returns the default group for the current site and radio. When none exists, one named
     * "Default" is created and saved, or the stored group of that name is returned.
     */
    private WlanGroup getDefaultWlanGroup(Integer radioId){
        // Looks for a group that is flagged as default for this thread site and radio id.
        WlanGroup myDefaultWlanGroup = wlanGroupRepository.findBySiteAndRadioIdAndIsDefault(SiteHolder.getThreadSite(), radioId, true);
        if(myDefaultWlanGroup == null){
            log.info("Failed to get default wlan group for site {}, going to create one", SiteHolder.getThreadSite());

            myDefaultWlanGroup = new WlanGroup();
            myDefaultWlanGroup.setIsDefault(true);
            myDefaultWlanGroup.setSite(SiteHolder.getThreadSite());
            // saveWlanGroup later replaces this value with 8, so the stored maxSsids is 8.
            myDefaultWlanGroup.setMaxSsids(CommonResponses.DEFAULT_MAX_SSIDS);
            myDefaultWlanGroup.setName("Default");
            myDefaultWlanGroup.setRadioId(radioId);

            // A group named "Default" that is not the default one makes the save fail; that
            // stored group is then used, so the APs get a wlanId that exists.
            if (!this.saveWlanGroup(myDefaultWlanGroup).isSuccess()) {
                myDefaultWlanGroup = wlanGroupRepository.findBySiteAndRadioIdAndName(SiteHolder.getThreadSite(), radioId, "Default");
            }
        }

        return myDefaultWlanGroup;
    }

    /**
     * Rejects a name clash within the same site and radio. Example: the new group has a null
     * wlanId and a stored "Default" has wlanId X; X.equals(null) is false, so a failure is
     * returned and nothing is saved.
     */
    private OperationResult saveWlanGroup(WlanGroup wlanGroup) {
        if (null == wlanGroup) {
            return CommonResponses.INVALID_PARAMETER_RESULT;
        }


        WlanGroup findWlanGroup = wlanGroupRepository.findBySiteAndRadioIdAndName(SiteHolder.getThreadSite(), wlanGroup.getRadioId(), wlanGroup.getName());
        if (findWlanGroup != null && !findWlanGroup.getWlanId().equals(wlanGroup.getWlanId()))
            return new OperationResult(false, String.format("Wlan group %s is already exist.", wlanGroup.getName()));

        String wlanId;
        wlanGroup.setSite(SiteHolder.getThreadSite());
        wlanGroup.setMaxSsids(8);
        // Ids are generated until one is not found by findByWlanId. That lookup is not limited to
        // a site, so the new id differs from every stored group's id.
        do {
            wlanId = SiteUtil.generateSiteName();
        } while (wlanIdExists(wlanId));
        wlanGroup.setWlanId(wlanId);

        // The return value of save is not checked, and success is reported once save is called.
        wlanGroupRepository.save(wlanGroup);

        return new OperationResult(true, "Save wlan group successfully.");
    }

    /**
     * A null id counts as free; otherwise any stored group with that id makes it taken.
     */
    private boolean wlanIdExists(String wlanId) {
        if (wlanId == null)
            return false;

        WlanGroup wlanGroup = wlanGroupRepository.findByWlanId(wlanId);

        return wlanGroup != null;
    }

}
