/*
 * Rewrites stored MAC address fields across the monitor's repositories by passing each value
 * through CommonUtils.toDashMac and saving the changed rows back. init looks up the repository
 * beans by name from the web application context, and execute then runs a fixed series of
 * per-table methods. Every per-table method follows the same pattern: load the whole table with
 * findAll into memory, skip the table when the result is null or empty, change the MAC fields on
 * the loaded objects, then write the entire list back with one save call. init must run before
 * execute, because otherwise the first repository call reads a null field.
 */
package com.elranex.eap.monitor.compatibility.dbupgrade;

import com.elranex.eap.domain.eap.AlertInfo;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.Client;
import com.elranex.eap.domain.eap.ClientHistory;
import com.elranex.eap.domain.eap.LogInfo;
import com.elranex.eap.domain.eap.RogueAp;
import com.elranex.eap.domain.eap.StatCurrentAp;
import com.elranex.eap.domain.eap.StatCurrentClient;
import com.elranex.eap.domain.eap.StatCurrentSsid;
import com.elranex.eap.domain.eap.StatLifeClient;
import com.elranex.eap.domain.globalsetting.FreeAuthenticationPolicy;
import com.elranex.eap.domain.globalsetting.MacAddress;
import com.elranex.eap.domain.hotspot.LocalUser;
import com.elranex.eap.domain.portal.FacebookAuthingData;
import com.elranex.eap.domain.portal.Guest;
import com.elranex.eap.domain.portal.StatCurrentGuest;
import com.elranex.eap.domain.record.SettingRecord;
import com.elranex.eap.domain.record.SettingVersion;
import com.elranex.eap.monitor.compatibility.BaseMigration;
import com.elranex.eap.monitor.compatibility.RunMode;
import com.elranex.eap.monitor.globalsetting.repo.FreeAuthenticationRepository;
import com.elranex.eap.monitor.globalsetting.repo.MacAddressRepository;
import com.elranex.eap.monitor.hotspot.repo.LocalUserRepository;
import com.elranex.eap.monitor.monitor.repo.AlertRepository;
import com.elranex.eap.monitor.monitor.repo.ApRepository;
import com.elranex.eap.monitor.monitor.repo.ClientHistoryRepository;
import com.elranex.eap.monitor.monitor.repo.ClientRepository;
import com.elranex.eap.monitor.monitor.repo.LogRepository;
import com.elranex.eap.monitor.monitor.repo.RogueRepository;
import com.elranex.eap.monitor.monitor.repo.StatCurApRepository;
import com.elranex.eap.monitor.monitor.repo.StatCurClientRepository;
import com.elranex.eap.monitor.monitor.repo.StatCurSsidRepository;
import com.elranex.eap.monitor.monitor.repo.StatLifeClientRepository;
import com.elranex.eap.monitor.portal.repo.FacebookAuthingDataRepository;
import com.elranex.eap.monitor.portal.repo.GuestRepository;
import com.elranex.eap.monitor.portal.repo.StatCurGuestRepository;
import com.elranex.eap.monitor.record.repo.RecordRepository;
import com.elranex.eap.monitor.record.repo.VersionRepository;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.spring.WebApplicationContextHolder;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.common.StringUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.WebApplicationContext;

public class MacFormatUpgrade extends
        BaseMigration {
    private static final Logger log = LoggerFactory.getLogger(MacFormatUpgrade.class);

    /**
     * Repository handles. All of them stay null until init assigns them, and the upgrade methods
     * use them without any null check.
     */
    private ApRepository apRepository;
    private ClientRepository clientRepository;
    private ClientHistoryRepository clientHistoryRepository;
    private FreeAuthenticationRepository freeAuthenticationRepository;
    private GuestRepository guestRepository;
    private LocalUserRepository localUserRepository;
    private LogRepository logRepository;
    private MacAddressRepository macAddressRepository;
    private RogueRepository rogueRepository;
    private RecordRepository recordRepository;
    private VersionRepository versionRepository;
    private StatCurGuestRepository statCurGuestRepository;
    private StatCurApRepository statCurApRepository;
    private StatCurClientRepository statCurClientRepository;
    private StatCurSsidRepository statCurSsidRepository;
    private StatLifeClientRepository statLifeClientRepository;
    private AlertRepository alertRepository;
    private FacebookAuthingDataRepository facebookAuthingDataRepository;

    /**
     * The run mode is only handed to BaseMigration. This class never reads it, so the conversion
     * does the same work in every mode.
     */
    public MacFormatUpgrade(RunMode runMode) {
        super(runMode);
    }

    @Override
    protected void init() {
        // Beans are fetched by their registered names and cast to the expected type. A name with
        // no matching bean, or a bean of another type, makes init throw here before any row is
        // touched.
        WebApplicationContext applicationContext = WebApplicationContextHolder.getWebApplicationContext();

        apRepository = (ApRepository) applicationContext.getBean("apRepository");
        clientRepository = (ClientRepository) applicationContext.getBean("clientRepository");
        clientHistoryRepository = (ClientHistoryRepository) applicationContext.getBean("clientHistoryRepository");
        freeAuthenticationRepository = (FreeAuthenticationRepository) applicationContext.getBean("freeAuthenticationRepository");
        guestRepository = (GuestRepository) applicationContext.getBean("guestRepository");
        localUserRepository = (LocalUserRepository) applicationContext.getBean("localUserRepository");
        logRepository = (LogRepository) applicationContext.getBean("logRepository");
        macAddressRepository = (MacAddressRepository) applicationContext.getBean("macAddressRepository");
        rogueRepository = (RogueRepository) applicationContext.getBean("rogueRepository");
        recordRepository = (RecordRepository) applicationContext.getBean("recordRepository");
        versionRepository = (VersionRepository) applicationContext.getBean("versionRepository");
        statCurGuestRepository = (StatCurGuestRepository) applicationContext.getBean("statCurGuestRepository");
        statCurApRepository = (StatCurApRepository) applicationContext.getBean("statCurApRepository");
        statCurClientRepository = (StatCurClientRepository) applicationContext.getBean("statCurClientRepository");
        statLifeClientRepository = (StatLifeClientRepository) applicationContext.getBean("statLifeClientRepository");
        statCurSsidRepository = (StatCurSsidRepository) applicationContext.getBean("statCurSsidRepository");
        alertRepository = (AlertRepository) applicationContext.getBean("alertRepository");
        facebookAuthingDataRepository = (FacebookAuthingDataRepository) applicationContext.getBean("facebookAuthingDataRepository");
    }

    /**
     * The steps run one after another, and each reads and saves only its own table, so none
     * depends on another's result. The order only decides which tables are already saved if a
     * later step throws.
     */
    @Override
    public void execute() {
        log.debug("Upgrade the mac format in db");
        upgradeApMac();
        upgradeAlertMac();
        upgradeClientMac();

        upgradeGuestMac();
        upgradeLogMac();
        upgradeMacAddressMac();
        upgradeRogueMac();
        upgradeRecordMac();
        upgradeVersionMac();
        upgradeStatCurGuestMac();
        upgradeStatCurApMac();
        upgradeStatCurClientMac();
        upgradeStatCurSsidMac();

        upgradeFacebookAuthingDataMac();
    }

    /**
     * An AP whose name was left at its MAC keeps the two in step after conversion, so the name
     * still matches the new MAC. A null name is left as it is.
     */
    private void upgradeApMac() {
        // CollectionUtils.isEmpty treats both null and an empty list as empty, so a table with no
        // rows is skipped and no save is issued.
        List<Ap> aps = CollectionUtil.toList(apRepository.findAll());
        if (!CollectionUtils.isEmpty(aps)) {
            for (Ap ap : aps) {
                String oMac = ap.getMac();
                // Both values are read before anything is changed, because the name test below has
                // to compare against the MAC as it is stored, not the converted one.
                String oName = ap.getName();
                // a name that still equals the mac is converted along with it
                if (null != oName && oName.equals(oMac)) {
                    // For example, an AP with mac A and name A ends with both set to toDashMac(A).
                    // An AP with mac A and name B keeps the name B while its mac still changes.
                    oName = CommonUtils.toDashMac(oName);
                }
                ap.setMac(CommonUtils.toDashMac(oMac));
                ap.setName(oName);
            }

            // The whole list is saved after the loop. If a conversion throws part-way, no AP row
            // from this table is written.
            apRepository.save(aps);
        }
    }

    /**
     * The AP MAC of every alert goes through toDashMac with no empty check, so whatever that
     * method returns for a blank value is what gets stored.
     */
    private void upgradeAlertMac() {
        List<AlertInfo> alertInfos = CollectionUtil.toList(alertRepository.findAll());
        if (!CollectionUtils.isEmpty(alertInfos)) {
            for (AlertInfo alertInfo : alertInfos) {
                alertInfo.setApMac(CommonUtils.toDashMac(alertInfo.getApMac()));
            }

            alertRepository.save(alertInfos);
        }
    }

    /**
     * Converts both the client's own MAC and the MAC of the AP it is attached to. The stored AP
     * name is kept in step with the AP MAC in the same way as for APs.
     */
    private void upgradeClientMac() {
        List<Client> clients = CollectionUtil.toList(clientRepository.findAll());
        if (!CollectionUtils.isEmpty(clients)) {
            for (Client client : clients) {
                String oMac = client.getApMac();
                String oName = client.getApName();
                // The test uses the AP MAC read before conversion. An AP name that differs from it
                // is written back unchanged.
                if (null != oName && oName.equals(oMac)) {
                    oName = CommonUtils.toDashMac(oName);
                }
                client.setApMac(CommonUtils.toDashMac(oMac));
                client.setApName(oName);

                // The client's own MAC has no paired name field, so it is converted
                // unconditionally.
                client.setMac(CommonUtils.toDashMac(client.getMac()));
            }

            clientRepository.save(clients);
        }
    }

    /**
     * Only the client MAC of each history entry is rewritten. The other fields are saved back as
     * they were loaded.
     */
    private void upgradeClientHistoryMac() {
        List<ClientHistory> clientHistories = CollectionUtil.toList(clientHistoryRepository.findAll());
        if (!CollectionUtils.isEmpty(clientHistories)) {
            for (ClientHistory clientHistory : clientHistories) {
                clientHistory
                        .setClientMac(CommonUtils.toDashMac(clientHistory.getClientMac()));
            }
            clientHistoryRepository.save(clientHistories);
        }
    }

    /**
     * The source MAC is the only field changed on each free-authentication policy. The list is
     * saved in one batch after the loop.
     */
    private void upgradeFreeAuthMac() {
        List<FreeAuthenticationPolicy> freeAuthenticationPolicies = CollectionUtil
                .toList(freeAuthenticationRepository.findAll());
        if (!CollectionUtils.isEmpty(freeAuthenticationPolicies)) {
            for (FreeAuthenticationPolicy freeAuthenticationPolicy : freeAuthenticationPolicies) {
                freeAuthenticationPolicy.setSourceMac(CommonUtils.toDashMac(freeAuthenticationPolicy.getSourceMac()));
            }
            freeAuthenticationRepository.save(freeAuthenticationPolicies);
        }
    }

    /**
     * Guests carry two MACs that are handled differently, as the check below shows.
     */
    private void upgradeGuestMac() {
        List<Guest> guests = CollectionUtil.toList(guestRepository.findAll());
        if (!CollectionUtils.isEmpty(guests)) {
            for (Guest guest : guests) {
                guest.setClientMac(CommonUtils.toDashMac(guest.getClientMac()));
                // The client MAC is always converted, but the AP MAC is converted only when
                // StringUtil.isEmpty reports a value. A guest stored without an AP MAC therefore
                // keeps that field exactly as loaded.
                if (!StringUtil.isEmpty(guest.getApMac())) {
                    guest.setApMac(CommonUtils.toDashMac(guest.getApMac()));
                }
            }
            guestRepository.save(guests);
        }
    }

    /**
     * Rewrites the MAC address held by each local user and saves all of them together.
     */
    private void upgradeLocalUserMac() {
        List<LocalUser> localUsers = CollectionUtil.toList(localUserRepository.findAll());
        if (!CollectionUtils.isEmpty(localUsers)) {
            for (LocalUser localUser : localUsers) {
                localUser.setMacAddress(CommonUtils.toDashMac(localUser.getMacAddress()));
            }
            localUserRepository.save(localUsers);
        }
    }

    /**
     * The table holds LogInfo entries keyed to an AP MAC, which is the only field changed.
     */
    private void upgradeLogMac() {
        List<LogInfo> logs = CollectionUtil.toList(logRepository.findAll());
        if (!CollectionUtils.isEmpty(logs)) {
            // Inside this loop the variable log hides the class's static logger. A logging call
            // added here would resolve to the LogInfo entry instead of the logger.
            for (LogInfo log : logs) {
                log.setApMac(CommonUtils.toDashMac(log.getApMac()));
            }
            logRepository.save(logs);
        }
    }

    /**
     * The address field of each stored MacAddress entry is the value converted.
     */
    private void upgradeMacAddressMac() {
        List<MacAddress> macAddresses = CollectionUtil.toList(macAddressRepository.findAll());
        if (!CollectionUtils.isEmpty(macAddresses)) {
            for (MacAddress macAddress : macAddresses) {
                macAddress.setAddress(CommonUtils.toDashMac(macAddress.getAddress()));
            }
            macAddressRepository.save(macAddresses);
        }
    }

    /**
     * Rogue AP entries have a single MAC field, converted without an empty check.
     */
    private void upgradeRogueMac() {
        List<RogueAp> rogueAps = CollectionUtil.toList(rogueRepository.findAll());
        if (!CollectionUtils.isEmpty(rogueAps)) {
            for (RogueAp rogueAp : rogueAps) {
                rogueAp.setMac(CommonUtils.toDashMac(rogueAp.getMac()));
            }
            rogueRepository.save(rogueAps);
        }
    }

    /**
     * Setting records reference their AP by MAC, and only that reference is converted.
     */
    private void upgradeRecordMac() {
        List<SettingRecord> settingRecords = CollectionUtil.toList(recordRepository.findAll());
        if (!CollectionUtils.isEmpty(settingRecords)) {
            for (SettingRecord settingRecord : settingRecords) {
                settingRecord.setApMac(CommonUtils.toDashMac(settingRecord.getApMac()));
            }
            recordRepository.save(settingRecords);
        }
    }

    /**
     * Same conversion as for setting records, applied to the AP MAC stored on each setting
     * version.
     */
    private void upgradeVersionMac() {
        List<SettingVersion> settingVersions = CollectionUtil.toList(versionRepository.findAll());
        if (!CollectionUtils.isEmpty(settingVersions)) {
            for (SettingVersion settingVersion : settingVersions) {
                settingVersion.setApMac(CommonUtils.toDashMac(settingVersion.getApMac()));
            }
            versionRepository.save(settingVersions);
        }
    }

    /**
     * Mirrors upgradeGuestMac for the current guest statistics.
     */
    private void upgradeStatCurGuestMac() {
        List<StatCurrentGuest> statCurrentGuests = CollectionUtil.toList(statCurGuestRepository.findAll());
        if (!CollectionUtils.isEmpty(statCurrentGuests)) {
            for (StatCurrentGuest statCurrentGuest : statCurrentGuests) {
                statCurrentGuest.setClientMac(CommonUtils.toDashMac(statCurrentGuest.getClientMac()));
                // As for guests, the AP MAC is only touched when it holds a value, while the
                // client MAC above is converted unconditionally.
                if (!StringUtil.isEmpty(statCurrentGuest.getApMac())) {
                    statCurrentGuest.setApMac(CommonUtils.toDashMac(statCurrentGuest.getApMac()));
                }
            }
            statCurGuestRepository.save(statCurrentGuests);
        }
    }

    /**
     * Per-AP current statistics are keyed by AP MAC, the only field converted.
     */
    private void upgradeStatCurApMac() {
        List<StatCurrentAp> statCurrentAps = CollectionUtil.toList(statCurApRepository.findAll());
        if (!CollectionUtils.isEmpty(statCurrentAps)) {
            for (StatCurrentAp statCurrentAp : statCurrentAps) {
                statCurrentAp.setApMac(CommonUtils.toDashMac(statCurrentAp.getApMac()));
            }
            statCurApRepository.save(statCurrentAps);
        }
    }

    /**
     * Both the client MAC and the AP MAC are converted. Unlike upgradeClientMac, there is no AP
     * name here to keep in step.
     */
    private void upgradeStatCurClientMac() {
        List<StatCurrentClient> statCurrentClients = CollectionUtil.toList(statCurClientRepository.findAll());
        if (!CollectionUtils.isEmpty(statCurrentClients)) {
            for (StatCurrentClient statCurrentClient : statCurrentClients) {
                statCurrentClient.setMac(CommonUtils.toDashMac(statCurrentClient.getMac()));
                statCurrentClient.setApMac(CommonUtils.toDashMac(statCurrentClient.getApMac()));
            }
            statCurClientRepository.save(statCurrentClients);
        }
    }

    /**
     * Current SSID statistics store an AP MAC, which is converted for each row.
     */
    private void upgradeStatCurSsidMac() {
        List<StatCurrentSsid> statCurrentSsids = CollectionUtil.toList(statCurSsidRepository.findAll());
        if (!CollectionUtils.isEmpty(statCurrentSsids)) {
            for (StatCurrentSsid statCurrentSsid : statCurrentSsids) {
                statCurrentSsid.setApMac(CommonUtils.toDashMac(statCurrentSsid.getApMac()));
            }
            statCurSsidRepository.save(statCurrentSsids);
        }
    }

    /**
     * Lifetime client statistics have only the client MAC converted.
     */
    private void upgradeStatLifeClientMac() {
        List<StatLifeClient> statLifeClients = CollectionUtil.toList(statLifeClientRepository.findAll());
        if (!CollectionUtils.isEmpty(statLifeClients)) {
            for (StatLifeClient statLifeClient : statLifeClients) {
                statLifeClient.setMac(CommonUtils.toDashMac(statLifeClient.getMac()));
            }
            statLifeClientRepository.save(statLifeClients);
        }
    }

    /**
     * The client MAC and the AP value are both converted with no empty check, unlike the guarded
     * AP MAC of guest rows.
     */
    private void upgradeFacebookAuthingDataMac() {
        List<FacebookAuthingData> facebookAuthingDataList = CollectionUtil.toList(facebookAuthingDataRepository.findAll());
        if (!CollectionUtils.isEmpty(facebookAuthingDataList)) {
            for (FacebookAuthingData facebookAuthingData : facebookAuthingDataList) {
                facebookAuthingData.setClientMac(CommonUtils.toDashMac(facebookAuthingData.getClientMac()));
                facebookAuthingData.setAp(CommonUtils.toDashMac(facebookAuthingData.getAp()));
            }
            facebookAuthingDataRepository.save(facebookAuthingDataList);
        }
    }
}
