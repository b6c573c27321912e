/*
 * Moves existing monitoring data onto the system default site. It resolves the default site name
 * and sets it on the thread through SiteHolder. It then updates adopted access points one at a
 * time under a per-MAC write lock, giving them the default 2.4G and 5G wlan groups and capping 5G
 * transmit power. Clients, logs, maps, client history, rogue APs and the life, daily and hourly
 * statistics are each read in full, given the site name and saved back in one batch. The default
 * site and both default wlan groups must already exist, and init must run first to fill the
 * fields.
 */
package com.elranex.eap.monitor.compatibility.command.V210;

import com.elranex.eap.concurrent.mongo.MongodbWriteLockHolder;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.Client;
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
import com.elranex.eap.monitor.compatibility.AbstractDbCompatible;
import com.elranex.eap.monitor.compatibility.OperationType;
import com.elranex.eap.monitor.globalsetting.service.WlanGroupServiceI;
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
 * 监控数据兼容性处理
 *
 */
public class MonitorCompatible extends AbstractDbCompatible {

    /**
     * The repository and service fields are filled from the Spring context by bean name in init,
     * and none of them is set before that.
     */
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

    private WlanGroupServiceI wlanGroupService;

    private Logger logger = LoggerFactory.getLogger(getClass());

    public MonitorCompatible(OperationType operationType) {
        super(operationType);
    }

    @Override
    protected void init() {
        WebApplicationContext webApplicationContext = WebApplicationContextHolder.getWebApplicationContext();
        this.siteRepository = (SiteRepository) webApplicationContext.getBean("siteRepository");
        this.clientRepository = (ClientRepository) webApplicationContext.getBean("clientRepository");
        this.apRepository = (ApRepository) webApplicationContext.getBean("apRepository");
        this.statLifeClientRepository = (StatLifeClientRepository) webApplicationContext.getBean("statLifeClientRepository");
        this.statRADailyRepository = (StatRADailyRepository) webApplicationContext.getBean("statRADailyRepository");
        this.statRAHourlyRepository = (StatRAHourlyRepository) webApplicationContext.getBean("statRAHourlyRepository");
        this.logRepository = (LogRepository) webApplicationContext.getBean("logRepository");
        this.mapRepository = (MapRepository) webApplicationContext.getBean("mapRepository");
        this.clientHistoryRepository = (ClientHistoryRepository) webApplicationContext.getBean("clientHistoryRepository");
        this.rogueRepository = (RogueRepository) webApplicationContext.getBean("rogueRepository");
        this.wlanGroupService = (WlanGroupServiceI) webApplicationContext.getBean("wlanGroupService");
    }

    @Override
    public void dbCompatible() {
        // The default site must already be stored, because getSiteName is called directly on the
        // lookup result before any data is changed.
        String defaultSite = siteRepository.findBySystemDefault(true).getSiteName();
        SiteHolder.setThreadSite(defaultSite);

        logger.debug("ap info compatible...");
        // Only adopted APs are updated. APs stored with adopted false keep their current site,
        // wlan groups and radio settings.
        List<Ap> apList = apRepository.findByAdopted(true);
        if(!CollectionUtils.isEmpty(apList)){
            // The default groups are looked up once for the whole loop, and only when there is at
            // least one adopted AP. Both must exist, because their names and ids are read for
            // every AP.
            WlanGroup defalut2gGroup = wlanGroupService.getDefWlanByRadioId(0);
            WlanGroup default5gGroup = wlanGroupService.getDefWlanByRadioId(1);
            for(Ap ap : apList){
                // The code synchronizes on the object MongodbWriteLockHolder returns for this MAC,
                // so it cannot interleave with other code that locks the same object for the same
                // MAC.
                Object lock = MongodbWriteLockHolder.getLock(ap.getMac());
                synchronized (lock) {
                    // The AP is re-read by MAC inside the lock, so the changes start from the
                    // document as stored now rather than from the copy returned by findByAdopted.
                    // The loop variable is replaced by this fresh copy.
                    ap = apRepository.findByMac(ap.getMac());
                    ap.setSite(defaultSite);
                    ap.setWlan5g(default5gGroup.getName());
                    ap.setWlanGroupId5G(default5gGroup.getWlanId());
                    ap.setWlan2g(defalut2gGroup.getName());
                    ap.setWlanGroupId2G(defalut2gGroup.getWlanId());

                    //5g传输功率超过29时，改为自定义级别并设为29
                    Radio radio5g = ap.getRadio5g();
                    // For example, a stored 5G txPower of 31 becomes 29 with the CUSTOM level. A
                    // txPower of 29 or less, a null txPower or a missing 5G radio leaves the radio
                    // untouched.
                    if(radio5g != null && radio5g.getTxPower() != null && radio5g.getTxPower() > 29){
                        logger.debug("adjust txpower for mac : " + ap.getMac());
                        ap.getRadio5g().setTxPowerLevel(TxPowerLevel.CUSTOM.getLevel());
                        ap.getRadio5g().setTxPower(29);
                    }

                    // Each AP is saved on its own while its lock is still held, unlike the batch
                    // saves that follow.
                    apRepository.save(ap);
                }
            }
        }

        logger.debug("client info compatible...");
        // From here on, every document of each collection is stamped without a filter, and the
        // list is saved once. A null or empty result skips the save, and no locks are taken.
        List<Client> clients = CollectionUtil.toList(clientRepository.findAll());
        if(!CollectionUtils.isEmpty(clients)){
            for(Client client : clients){
                client.setSite(defaultSite);
            }
            clientRepository.save(clients);
        }

        logger.debug("log info compatible...");
        List<LogInfo> logs = CollectionUtil.toList(logRepository.findAll());
        if(!CollectionUtils.isEmpty(logs)){
            for(LogInfo logInfo : logs){
                logInfo.setSite(defaultSite);
            }
            logRepository.save(logs);
        }

        logger.debug("map info compatible...");
        List<Map> maps = CollectionUtil.toList(mapRepository.findAll());
        if(!CollectionUtils.isEmpty(maps)){
            for(Map map : maps){
                map.setSite(defaultSite);
            }
            mapRepository.save(maps);
        }

        logger.debug("client history info compatible...");
        List<ClientHistory> chList = CollectionUtil.toList(clientHistoryRepository.findAll());
        if(!CollectionUtils.isEmpty(chList)){
            for(ClientHistory ch : chList){
                ch.setSite(defaultSite);
            }
            clientHistoryRepository.save(chList);
        }

        logger.debug("rogue info compatible...");
        List<RogueAp> raList = CollectionUtil.toList(rogueRepository.findAll());
        if(!CollectionUtils.isEmpty(raList)){
            for(RogueAp ra : raList){
                ra.setSite(defaultSite);
            }
            rogueRepository.save(raList);
        }

        logger.debug("daily info compatible...");
        // The daily step covers two collections, life-client statistics and daily RA statistics,
        // and each has its own empty check and save.
        List<StatLifeClient> slcList = CollectionUtil.toList(statLifeClientRepository.findAll());
        if(!CollectionUtils.isEmpty(slcList)){
            for(StatLifeClient slc : slcList){
                slc.setSite(defaultSite);
            }
            statLifeClientRepository.save(slcList);
        }
        List<StatRADaily> raDailyList = CollectionUtil.toList(statRADailyRepository.findAll());
        if(!CollectionUtils.isEmpty(raDailyList)){
            for(StatRADaily raDaily : raDailyList){
                raDaily.setSite(defaultSite);
            }
            statRADailyRepository.save(raDailyList);
        }
        logger.debug("hourly info compatible...");
        List<StatRAHourly> raHourlyList = CollectionUtil.toList(statRAHourlyRepository.findAll());
        if(!CollectionUtils.isEmpty(raHourlyList)){
            for(StatRAHourly raHourly : raHourlyList){
                raHourly.setSite(defaultSite);
            }
            statRAHourlyRepository.save(raHourlyList);
        }
    }
}
