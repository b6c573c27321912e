/*
 * Tags device-side data with the system-default site. execute looks that site up, sets its name on
 * SiteHolder, then updates adopted APs one at a time and bulk-tags logs, maps, client history,
 * rogue APs and the client and radio statistics records. Each AP also gets the default wlan groups
 * for both radios and has its 5g transmit power capped. init reads the repositories and the
 * wlan-group service from the Spring web application context, and execute needs those fields
 * filled first.
 */
package com.elranex.eap.monitor.compatibility.upgrade.site;

import com.elranex.eap.context.SiteHolder;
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
import com.elranex.eap.domain.globalsetting.WlanGroup;
import com.elranex.eap.domain.site.Site;
import com.elranex.eap.monitor.compatibility.BaseMigration;
import com.elranex.eap.monitor.compatibility.RunMode;
import com.elranex.eap.monitor.globalsetting.service.WlanGroupService;
import com.elranex.eap.monitor.monitor.repo.ApRepository;
import com.elranex.eap.monitor.monitor.repo.ClientHistoryRepository;
import com.elranex.eap.monitor.monitor.repo.ClientRepository;
import com.elranex.eap.monitor.monitor.repo.LogRepository;
import com.elranex.eap.monitor.monitor.repo.MapRepository;
import com.elranex.eap.monitor.monitor.repo.RogueRepository;
import com.elranex.eap.monitor.monitor.repo.StatLifeClientRepository;
import com.elranex.eap.monitor.monitor.repo.StatRADailyRepository;
import com.elranex.eap.monitor.monitor.repo.StatRAHourlyRepository;
import com.elranex.eap.repo.site.SiteRepository;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.WebApplicationContext;

/**
 * 设备打上site标签
 */
public class DeviceDataCompatibility extends BaseMigration {

    private ClientRepository clientRepository;

    private ApRepository apRepository;

    private StatLifeClientRepository statLifeClientRepository;

    private StatRADailyRepository statRADailyRepository;

    private StatRAHourlyRepository statRAHourlyRepository;

    private LogRepository logRepository;

    private MapRepository mapRepository;

    private ClientHistoryRepository clientHistoryRepository;

    private RogueRepository rogueRepository;

    private SiteRepository siteRepository;

    private WlanGroupService wlanGroupService;

    private Logger logger = LoggerFactory.getLogger(getClass());

    public DeviceDataCompatibility(RunMode mode){
        super(mode);
    }

    /**
     * Beans are fetched by name, except the wlan-group service, which is fetched by type.
     */
    @Override
    protected void init() {

        WebApplicationContext context = WebApplicationContextHolder.getWebApplicationContext();

        siteRepository = (SiteRepository) context.getBean("siteRepository");
        clientRepository = (ClientRepository) context.getBean("clientRepository");
        apRepository = (ApRepository) context.getBean("apRepository");
        statLifeClientRepository = (StatLifeClientRepository) context.getBean("statLifeClientRepository");
        statRADailyRepository = (StatRADailyRepository) context.getBean("statRADailyRepository");
        statRAHourlyRepository = (StatRAHourlyRepository) context.getBean("statRAHourlyRepository");
        logRepository = (LogRepository) context.getBean("logRepository");
        mapRepository = (MapRepository) context.getBean("mapRepository");
        clientHistoryRepository = (ClientHistoryRepository) context.getBean("clientHistoryRepository");
        rogueRepository = (RogueRepository) context.getBean("rogueRepository");
        wlanGroupService = context.getBean(WlanGroupService.class);
    }

    @Override
    public void execute() {

        // The name comes from the record flagged as system default, and every record handled below
        // is stamped with that one name.
        Site defaultSite = siteRepository.findBySystemDefault(true);
        String siteName = defaultSite.getSiteName();
        SiteHolder.setThreadSite(siteName);

        logger.debug("ap info compatible...");
        // Only adopted APs are migrated; the others keep their current fields.
        List<Ap> aps = apRepository.findByAdopted(true);
        if(!CollectionUtils.isEmpty(aps)){

            // The defaults for radio 0 and radio 1 are looked up once, and only when at least one
            // adopted AP exists, then shared by every AP in the loop.
            WlanGroup defaultG0 = wlanGroupService.getDefWlanByRadioId(0);
            WlanGroup defaultG1 = wlanGroupService.getDefWlanByRadioId(1);

            for(Ap ap : aps){
                synchronized (LockRegistry.getLock(ap.getMac())) {
                    // The AP is reloaded by MAC after taking the lock for that MAC, so the edits
                    // apply to the copy stored at that moment rather than the one from the
                    // adopted-AP query.
                    ap = apRepository.findByMac(ap.getMac());
                    ap.setSite(siteName);
                    // Radio 1's default group fills the 5g name and wlan id, and radio 0's group
                    // fills the 2g ones.
                    ap.setWlan5g(defaultG1.getName());
                    ap.setWlanGroupId5G(defaultG1.getWlanId());
                    ap.setWlan2g(defaultG0.getName());
                    ap.setWlanGroupId2G(defaultG0.getWlanId());

                    // 5G发射功率超过29时改为自定义并限制为29
                    Radio radio5g = ap.getRadio5g();
                    // A missing radio or a missing power is left alone; a power of 32, for
                    // example, becomes 29 with the custom level, while 29 itself is not changed.
                    if (radio5g != null && radio5g.getTxPower() != null
                            && radio5g.getTxPower() > 29) {
                        logger.debug("adjust txpower for mac : " + ap.getMac());
                        ap.getRadio5g().setTxPowerLevel(TxPowerLevel.CUSTOM.getLevel());
                        ap.getRadio5g().setTxPower(29);
                    }

                    // Each AP is saved while its lock is still held.
                    apRepository.save(ap);
                }
            }
        }

        logger.debug("log info compatible...");
        // The remaining record types take no lock: each table is loaded in full, tagged in memory
        // and saved as one batch, and an empty table is skipped without a save.
        List<LogInfo> logInfos = CollectionUtil.toList(logRepository.findAll());
        if (!CollectionUtils.isEmpty(logInfos)){
            for (LogInfo logInfo : logInfos){
                logInfo.setSite(siteName);
            }
            logRepository.save(logInfos);
        }

        logger.debug("map info compatible...");
        List<Map> maps = CollectionUtil.toList(mapRepository.findAll());
        if (!CollectionUtils.isEmpty(maps)){
            for (Map map : maps){
                map.setSite(siteName);
            }
            mapRepository.save(maps);
        }

        logger.debug("client history info compatible...");
        List<ClientHistory> clientHistories = CollectionUtil.toList(clientHistoryRepository.findAll());
        if (!CollectionUtils.isEmpty(clientHistories)){
            for (ClientHistory clientHistory : clientHistories){
                clientHistory.setSite(siteName);
            }
            clientHistoryRepository.save(clientHistories);
        }

        logger.debug("rogue info compatible...");
        List<RogueAp> rogueAps = CollectionUtil.toList(rogueRepository.findAll());
        if (!CollectionUtils.isEmpty(rogueAps)){
            for (RogueAp rogueAp : rogueAps){
                rogueAp.setSite(siteName);
            }
            rogueRepository.save(rogueAps);
        }

        logger.debug("daily info compatible...");
        List<StatLifeClient> statLifeClients = CollectionUtil.toList(statLifeClientRepository.findAll());
        if (!CollectionUtils.isEmpty(statLifeClients)){
            for (StatLifeClient client : statLifeClients){
                client.setSite(siteName);
            }
            statLifeClientRepository.save(statLifeClients);
        }

        // Per-radio daily statistics follow the same load, tag and batch-save pattern.
        List<StatRADaily> statRADailies = CollectionUtil.toList(statRADailyRepository.findAll());
        if (!CollectionUtils.isEmpty(statRADailies)){
            for (StatRADaily statRADaily : statRADailies){
                statRADaily.setSite(siteName);
            }
            statRADailyRepository.save(statRADailies);
        }

        logger.debug("hourly info compatible...");
        List<StatRAHourly> statRAHourlies = CollectionUtil.toList(statRAHourlyRepository.findAll());
        if (!CollectionUtils.isEmpty(statRAHourlies)){
            for (StatRAHourly hourly : statRAHourlies){
                hourly.setSite(siteName);
            }
            statRAHourlyRepository.save(statRAHourlies);
        }
    }
}
