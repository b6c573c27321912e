/*
 * Turns AP-reported discovery and inform messages into monitoring and statistics objects. Device
 * version fields are completed first, then an inform body is split into monitor info, client
 * lists, per-SSID and per-AP traffic rows, rogue and trusted AP entries, and log entries, each
 * stamped with the site that SiteHolder returns for the AP MAC. All methods are static and share
 * no mutable state besides the logger. AP download and upload totals are sums of the SSID rows
 * passed to toCurrentAp, normally those from toCurrentSsids for the same message, and applyTraffic
 * then copies the totals onto an Ap. Portal helpers map auth type names and timeout codes to
 * numbers and seconds.
 */
package com.elranex.eap.converter;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.Client;
import com.elranex.eap.domain.eap.LogInfo;
import com.elranex.eap.domain.eap.RogueAp;
import com.elranex.eap.domain.eap.StatCurrentAp;
import com.elranex.eap.domain.eap.StatCurrentSsid;
import com.elranex.eap.domain.eap.bean.ApMonitorInfo;
import com.elranex.eap.domain.eap.bean.BindVlan;
import com.elranex.eap.domain.eap.bean.Radio;
import com.elranex.eap.domain.eap.bean.WirelessParam;
import com.elranex.eap.domain.eapstats.ClientStats;
import com.elranex.eap.domain.eapstats.DeviceInfo;
import com.elranex.eap.domain.eapstats.DeviceMisc;
import com.elranex.eap.domain.eapstats.RogueApStats;
import com.elranex.eap.domain.eapstats.SsidStats;
import com.elranex.eap.domain.eapstats.SyslogStats;
import com.elranex.eap.domain.eapstats.WirelessInfo;
import com.elranex.eap.domain.globalsetting.PortalSetting;
import com.elranex.eap.domain.globalsetting.bean.Subnet;
import com.elranex.eap.domain.message.body.DiscoveryBody;
import com.elranex.eap.domain.message.body.EapInformBody;
import com.elranex.eap.builder.SettingObjectBuilder;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.util.model.ModelCache;
import com.elranex.eap.util.date.DayTime;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * Converts messages reported by APs into domain objects.
 */
public class ApDataConverter {
    private static final Logger log = LoggerFactory.getLogger(ApDataConverter.class);

    /**
     * Fills missing version fields of deviceInfo in place. A missing hardware version is built
     * from the first two parts that ModelCache.pickupVersions writes into the three-slot array. A
     * missing model version is looked up from model and firmware, and if the lookup returns null
     * the hardware version is used instead. In both cases the hardware version is then overwritten
     * with the model version, so the two fields end up equal. If the model version was already
     * present, nothing besides the hardware version step changes.
     */
    public static void completeDeviceVersion(DeviceInfo deviceInfo) {
        if (null == deviceInfo) {
            log.error("Null deviceInfo!");
            return;
        }

        if (null == deviceInfo.getHardwareVersion()) {
            // derive the hardware version from the first two parts of the firmware version
            String[] versions = new String[3];
            // When pickupVersions returns false, the hardware version stays null.
            if (ModelCache.pickupVersions(deviceInfo.getFirmwareVersion(), versions)) {
                String hwVersion = versions[0] + "." + versions[1];
                deviceInfo.setHardwareVersion(hwVersion);
            }
        }

        if (null == deviceInfo.getModelVersion()) {
            log.debug("No ModelVersion!");

            String modelVersion = ModelCache.checkAndGetModelVersion(deviceInfo.getModel(),
                    deviceInfo.getFirmwareVersion());
            log.debug("get compatible modelVersion = " + modelVersion);
            if (null == modelVersion) {
                log.debug(
                        "I can't handle such ap! model = " + deviceInfo.getModel() + ", fw = " + deviceInfo.getFirmwareVersion());
                log.debug("So use hw-version as model-version");
                // If the hardware version is still null at this point, the model version also
                // becomes null.
                modelVersion = deviceInfo.getHardwareVersion();
                deviceInfo.setModelVersion(modelVersion);
            } else {
                deviceInfo.setModelVersion(modelVersion);
            }

            // Replaces any hardware version derived above, so after this branch hardware version
            // always equals model version.
            deviceInfo.setHardwareVersion(modelVersion);
        } else {
            log.debug("Yes , It Supported ModelVersion!");
        }
    }

    /**
     * Builds monitor info from a discovery body. lastSeen is the current wall-clock time in
     * milliseconds. The combined model text joins model and model version with one space, so model
     * "M" and version "2.0" give "M 2.0".
     */
    public static ApMonitorInfo fromDiscovery(String apMac, DiscoveryBody discDo) {
        ApMonitorInfo ami = new ApMonitorInfo();
        log.debug("Discover Message Adjustment, raw content=  {}", discDo.toString());

        DeviceInfo deviceInfo = discDo.getDeviceInfo();
        // Must run before the fields are copied, otherwise model and hardware versions may still
        // be missing.
        completeDeviceVersion(deviceInfo);

        ami.setVersion(deviceInfo.getFirmwareVersion());
        ami.setUptime(deviceInfo.getUpTime());
        ami.setModel(deviceInfo.getModel());
        ami.setIp(deviceInfo.getIp());
        ami.setLastSeen(System.currentTimeMillis());
        ami.setModelVersion(deviceInfo.getModelVersion());
        ami.setModelModelVersion(deviceInfo.getModel() + " " + deviceInfo.getModelVersion());
        ami.setHwVersion(deviceInfo.getHardwareVersion());
        ami.setWirelessLinked(deviceInfo.getWirelessLinked());

        log.debug("ami content=  {}", ami.toString());

        // When the message carries no capability block, one is derived from the model name alone.
        if (discDo.getDeviceMisc() == null) {
            ami.setDeviceMisc(createDeviceMisc(ami.getModel()));
        } else {
            ami.setDeviceMisc(discDo.getDeviceMisc());
        }

        return ami;
    }

    /**
     * Builds monitor info from an inform body, including the two per-band wireless parameter sets.
     * The linked flag combines the device's own flag with mesh status: status 2 or 3, or no mesh
     * info, leaves the device flag as is. For any other status the AP counts as unlinked only if
     * the device reports unlinked and the status is 0. For example, device unlinked with status 1
     * gives unlinked = true && false = false, so the AP is reported as linked.
     */
    public static ApMonitorInfo fromInform(String apMac, EapInformBody informDo) {
        DeviceInfo deviceInfo = informDo.getDeviceInfo();

        completeDeviceVersion(deviceInfo);

        // The device's wirelessLinked must be non-null, since unboxing a null Boolean throws
        // NullPointerException.
        boolean unlinked = !deviceInfo.getWirelessLinked().booleanValue();

        // mesh states other than 2 and 3 only keep the AP unlinked when the state is 0
        if ((informDo.getMeshInfo() != null) && (informDo.getMeshInfo().getStatus() != 2)
                && (informDo.getMeshInfo().getStatus() != 3)) {
            unlinked = unlinked && (informDo.getMeshInfo().getStatus() == 0);
        }

        // Either wireless parameter argument is null when the inform body has no settings for that
        // band.
        ApMonitorInfo 
                ami = new ApMonitorInfo(deviceInfo.getUpTime(), deviceInfo.getFirmwareVersion(),
                        deviceInfo.getModel(), deviceInfo.getModelVersion(),
                        deviceInfo.getModel() + " " + deviceInfo.getModelVersion(), deviceInfo.getHardwareVersion(),

                        Boolean.valueOf(!unlinked), toWirelessParam(informDo.getWSettings2G()),
                toWirelessParam(informDo.getWSettings5G()));

        ami.setLastSeen(System.currentTimeMillis());
        ami.setIp(deviceInfo.getIp());
        return ami;
    }

    /**
     * Normal clients come first, then portal clients. timeStamp becomes every client's lastSeen.
     */
    public static List<Client> toClients(String apMac, EapInformBody informDo, long timeStamp) {
        return buildClients(apMac, informDo.getClients(), informDo.getPortalAuthClients(), timeStamp);
    }

    public static StatCurrentAp toCurrentAp(String apMac, EapInformBody informDo, int clientNum,
                                            List<StatCurrentSsid> statCurrentSsidList) {
        return buildCurrentAp(apMac, informDo, clientNum, statCurrentSsidList);
    }

    public static List<StatCurrentSsid> toCurrentSsids(String apMac, EapInformBody informDo) {
        return buildSsids(apMac, informDo.getSsidStats2G(), informDo.getSsidStats5G());
    }

    public static List<RogueAp> toRogueAps(String apMac, EapInformBody informDo) {
        return buildRogueAps(apMac, informDo.getRogueApList(), informDo.getTrustApList());
    }

    public static List<LogInfo> toLogInfos(String apMac, EapInformBody informDo) {
        return buildLogInfos(apMac, informDo.getSystemLog(), informDo.getDeviceInfo());
    }

    /**
     * Exact, case-sensitive name match. Any other string, including an empty one, falls through to
     * code 4, which no listed name maps to. A null name throws NullPointerException.
     */
    public static int toAuthTypeCode(String sourceType) {
        if (sourceType.equals("No Authentication"))
            return 0;
        if (sourceType.equals("Simple Password"))
            return 1;
        if (sourceType.equals("External RADIUS Server"))
            return 2;
        if (sourceType.equals("Voucher")) {
            return 3;
        }
        if (sourceType.equals("Local User"))
            return 5;
        if (sourceType.equals("SMS"))
            return 6;
        if (sourceType.equals("Facebook"))
            return 7;
        return 4;
    }

    /**
     * Codes 0 to 3 are fixed durations of 1 hour, 8 hours, 1 day and 7 days. Code 4 adds the
     * custom days, hours and minutes: 1 day, 2 hours and 30 minutes give 86400 + 7200 + 1800 =
     * 95400. Any other code returns 0. A null authTimeout throws on unboxing.
     */
    public static long getSessionTimeoutSeconds(PortalSetting portalSetting) {
        int timeout = portalSetting.getAuthTimeout().intValue();
        switch (timeout) {
            case 0:
                return 3600L;
            case 1:
                return 28800L;
            case 2:
                return 86400L;
            case 3:
                return 604800L;
            case 4:
                return 86400L * portalSetting.getPortalDay().intValue() + 3600L * portalSetting.getPortalHour().intValue()
                        + 60L * portalSetting.getPortalMin().intValue();
        }

        return 0L;
    }

    /**
     * Uses a separate table only when the auth type maps to code 0 and the daily limit is enabled.
     * In that case codes 0 to 3 give 30 minutes, 1, 2 and 4 hours. For code 4 the day term is
     * multiplied by 0, so 1 day, 2 hours and 30 minutes give 9000. Unknown codes give 0. In every
     * other case the session timeout is returned.
     */
    public static long getDailyLimitSeconds(PortalSetting portalSetting) {
        long dailyLimitTime = 0L;

        if ((0 == toAuthTypeCode(portalSetting.getAuthType())) && (portalSetting.getDailyLimitEnable())) {
            int timeout = portalSetting.getAuthTimeout().intValue();
            switch (timeout) {
                case 0:
                    dailyLimitTime = 1800L;
                    break;
                case 1:
                    dailyLimitTime = 3600L;
                    break;
                case 2:
                    dailyLimitTime = 7200L;
                    break;
                case 3:
                    dailyLimitTime = 14400L;
                    break;
                case 4:
                    dailyLimitTime = 0 * (86400L * portalSetting.getPortalDay().intValue()) + 3600L * portalSetting.getPortalHour().intValue() + 60L * portalSetting.getPortalMin().intValue();
            }

            return dailyLimitTime;
        }

        return getSessionTimeoutSeconds(portalSetting);
    }

    /**
     * Returns null, not an empty list, when the MAC or the syslog list is null. Entries whose time
     * text DayTime.transferDate cannot turn into a Date are skipped. Any entry dated before the
     * AP's boot time is clamped to that boot time. Each entry's level and type are trimmed, and
     * its key is "LOG_AP_" plus the trimmed type, so type "AUTH" gives "LOG_AP_AUTH". A null level
     * or type throws NullPointerException.
     */
    private static List<LogInfo> buildLogInfos(String apMac, List<SyslogStats> rawSyslogs, DeviceInfo deviceInfo) {
        if ((apMac == null) || (rawSyslogs == null)) {
            return null;
        }

        Long uptimeSeconds = Long.valueOf(0L);
        if (deviceInfo != null) {
            // The converted uptime is treated as seconds below, where it is multiplied by 1000 to
            // get milliseconds. Without device info it stays 0, so the boot time is "now" and
            // every earlier entry is clamped to the current time.
            uptimeSeconds = DayTime.transferUpTime(deviceInfo.getUpTime());
        }
        List<LogInfo> logInfos = new ArrayList<>();

        for (SyslogStats stats : rawSyslogs) {
            LogInfo info = new LogInfo();
            info.setApMac(apMac);
            info.setSite(SiteHolder.getApSite(apMac));

            info.setLogContent(stats.getLogContent());
            Date d = DayTime.transferDate(stats.getTime());

            if (d == null) {
                continue;
            }
            // Read again for each entry, so the boot time can move slightly from one entry to the
            // next.
            long now = System.currentTimeMillis();

            // log entries dated before the AP's boot time are moved to the boot time
            if (d.getTime() < now - uptimeSeconds.longValue() * 1000) {
                // With 600 seconds of uptime, an entry stamped two hours ago gets the time now
                // minus 600000 ms.
                log.debug("resume the log date, " + d + ", time:" + d.getTime());
                info.setTime(new Date(now - uptimeSeconds.longValue() * 1000));
            } else {
                info.setTime(d);
            }

            // Both branches assign the text they just matched, so the only net effect is the trim.
            String level = stats.getLevel().trim();
            if (level.equals("INFO"))
                level = "INFO";
            else if (level.equals("WARNING"))
                level = "WARNING";
            info.setLevel(level);

            info.setType(stats.getType().trim());
            info.setKey("LOG_AP_" + stats.getType().trim());
            logInfos.add(info);
        }

        return logInfos;
    }

    /**
     * Never returns null. Rogue entries come first, then trusted ones in the same list. Null or
     * empty input lists and null elements are skipped.
     */
    private static List<RogueAp> buildRogueAps(String apMac, List<RogueApStats> rogueStatsList,
                                               List<RogueApStats> trustStatsList) {
        List<RogueAp> rogueAps = new ArrayList<>();

        if (!CollectionUtils.isEmpty(rogueStatsList)) {
            for (RogueApStats stats : rogueStatsList) {
                RogueAp rogueAp = toRogueAp(stats, false);

                if (rogueAp != null) {
                    rogueAp.setSite(SiteHolder.getApSite(apMac));

                    rogueAps.add(rogueAp);
                }
            }
        }

        // Trusted APs get the same site as the rogue ones above.
        if (!CollectionUtils.isEmpty(trustStatsList)) {
            for (RogueApStats stats : trustStatsList) {
                RogueAp rogueAp = toRogueAp(stats, true);

                if (rogueAp != null) {
                    rogueAp.setSite(SiteHolder.getApSite(apMac));

                    rogueAps.add(rogueAp);
                }
            }
        }
        return rogueAps;
    }

    /**
     * The band comes from the channel number and the security level from ConstVar. Trusted entries
     * carry no beacon interval or signal. A null channel or security mode throws on unboxing.
     */
    private static RogueAp toRogueAp(RogueApStats stats, boolean trusted) {
        if (stats == null) {
            return null;
        }
        RogueAp result = new RogueAp();
        result.setTrusted(trusted);
        result.setBand(bandForChannel(stats.getChannel().intValue()));
        result.setChannel(stats.getChannel());
        result.setMac(stats.getMac());
        result.setSecurity(ConstVar.transferSecurityLevel(stats.getSecurityMode().intValue()));
        result.setSsid(stats.getSsid());
        result.setTrusted(trusted);
        result.setLastSeen(System.currentTimeMillis());

        if (trusted) {
            result.setBeacon(null);
            result.setSignal(null);
        } else {
            result.setBeacon(stats.getBeaconInterval());
            result.setSignal(stats.getSignal());
        }
        return result;
    }

    /**
     * Never returns null. Rows for 2.4G come before rows for 5G, and null elements are skipped.
     */
    private static List<StatCurrentSsid> buildSsids(String apMac, List<SsidStats> ssidStats2g, List<SsidStats> ssidStats5g) {
        List<StatCurrentSsid> result = new ArrayList<>();

        if (ssidStats2g != null) {
            for (SsidStats ssidStats : ssidStats2g) {
                StatCurrentSsid 
                        statCurrentSsid = toStatCurrentSsid(apMac, ssidStats, "2.4G");

                if (statCurrentSsid != null) {
                    statCurrentSsid.setSite(SiteHolder.getApSite(apMac));

                    result.add(statCurrentSsid);
                }
            }
        }

        if (ssidStats5g != null) {
            for (SsidStats ssidStats : ssidStats5g) {
                StatCurrentSsid statCurrentSsid = toStatCurrentSsid(apMac, ssidStats, "5G");
                if (statCurrentSsid != null) {
                    statCurrentSsid.setSite(SiteHolder.getApSite(apMac));

                    result.add(statCurrentSsid);
                }
            }
        }
        return result;
    }

    /**
     * Returns null for a null stats object or any band other than exactly "2.4G" or "5G". Null
     * byte counters throw on unboxing.
     */
    private static StatCurrentSsid toStatCurrentSsid(String apMac, SsidStats ssidStats, String band) {
        if ((ssidStats == null) || ((!band.equals("2.4G")) && (!band.equals("5G")))) {
            return null;
        }
        StatCurrentSsid statCurrentSsid = new StatCurrentSsid();
        statCurrentSsid.setApMac(apMac);
        statCurrentSsid.setBand(band);
        statCurrentSsid.setClientNum(ssidStats.getClientNum());
        statCurrentSsid.setDownload(ssidStats.getDownBytes().longValue());
        statCurrentSsid.setUpload(ssidStats.getUpBytes().longValue());
        statCurrentSsid.setSsid(ssidStats.getSsidName());
        return statCurrentSsid;
    }

    /**
     * CPU and memory rates default to 0 without device info. Download and upload are the sums of
     * the given SSID rows, or 0 when that list is null or empty.
     */
    private static StatCurrentAp buildCurrentAp(String apMac, EapInformBody informDo, int clientNum,
                                                List<StatCurrentSsid> statCurrentSsidList) {
        StatCurrentAp statCurrentAp = new StatCurrentAp();
        statCurrentAp.setApMac(apMac);
        statCurrentAp.setSite(SiteHolder.getApSite(apMac));
        statCurrentAp.setClientNum(clientNum);

        DeviceInfo deviceInfo = informDo.getDeviceInfo();
        statCurrentAp.setCpuRate(deviceInfo == null ? 0 : deviceInfo.getCpuUti().intValue());
        statCurrentAp.setMemoryRate(deviceInfo == null ? 0 : deviceInfo.getMemUti().intValue());

        TrafficTotals traffic = sumTraffic(statCurrentSsidList);

        statCurrentAp.setDownload(traffic == null ? 0L : traffic.getDownload());
        statCurrentAp.setUpload(traffic == null ? 0L : traffic.getUpload());

        statCurrentAp.setLanTraffic(SettingObjectBuilder.newEapTrafficStats(informDo.getLanTraffic()));
        statCurrentAp.setRadioTraffic(SettingObjectBuilder.newEapTrafficStats(informDo.getRadioTraffic2G()));
        statCurrentAp.setRadioTraffic5g(SettingObjectBuilder.newEapTrafficStats(informDo.getRadioTraffic5G()));
        if (deviceInfo != null) {
            statCurrentAp.setCpuRate0(deviceInfo.getCpuUti0());
            statCurrentAp.setCpuRate1(deviceInfo.getCpuUti1());
        }
        if ((informDo.getLanInfo() != null) && (informDo.getLanInfo().getRate() != null)) {
            // The rate arrives as text. Non-numeric text throws NumberFormatException, and a
            // missing rate gives 0.0.
            statCurrentAp.setLanRate(Double.parseDouble(informDo.getLanInfo().getRate()));
        } else {
            statCurrentAp.setLanRate(0.0D);
        }

        return statCurrentAp;
    }

    /**
     * Never returns null. Normal clients are marked non-guest, portal clients are marked guest,
     * and null elements are skipped.
     */
    private static List<Client> buildClients(String apMac, List<ClientStats> clientStatsList,
                                             List<ClientStats> portalClientStatsList, long timeStamp) {
        List<Client> clients = new ArrayList<>();

        if (clientStatsList != null) {
            for (ClientStats clientStats : clientStatsList) {
                Client client = toClient(clientStats, false, timeStamp);
                if (client != null) {
                    client.setSite(SiteHolder.getApSite(apMac));

                    clients.add(client);
                }
            }
        }

        if (portalClientStatsList != null) {
            for (ClientStats clientStats : portalClientStatsList) {
                Client client = toClient(clientStats, true, timeStamp);
                if (client != null) {
                    client.setSite(SiteHolder.getApSite(apMac));

                    clients.add(client);
                }
            }
        }

        return clients;
    }

    /**
     * Maps one reported client to an active, unblocked Client. Both the duration and the auth
     * duration pass through ConstVar.transferDuration. The numeric IP is set only when
     * StringUtil.isNull reports the IP text as present.
     */
    private static Client toClient(ClientStats source, boolean guest, long timeStamp) {
        if (source == null) {
            return null;
        }

        Client target = new Client();
        // The AP MAC is left null here; callers only add the site.
        target.setApMac(null);
        target.setActive(true);
        target.setBlock(false);
        target.setCcq(source.getCcq());

        target.setDownload(source.getDown());
        target.setUpload(source.getUp());

        target.setDuration(ConstVar.transferDuration(source.getActiveTime()));
        target.setGuest(guest);
        target.setMac(source.getMac());
        target.setRate(Double.valueOf(source.getRate()));
        target.setSnr(source.getSnr());
        target.setRssi(source.getRssi());
        target.setSsid(source.getSsid());
        target.setLastSeen(timeStamp);
        target.setRadioId(source.getRadioId());
        target.setName(source.getDeviceName());
        target.setIp(source.getIp());

        if (!StringUtil.isNull(source.getIp())) {
            target.setLongIp(StringUtil.ipToLong(source.getIp()));
        }

        // For guests the converted active time moves to the auth duration, and duration takes the
        // reported session duration instead.
        if (guest) {
            // for portal clients the active time is the authentication duration
            target.setAuthDuration(target.getDuration());

            target.setDuration(ConstVar.transferDuration(source.getDuration()));
        }
        return target;
    }

    /**
     * Overwrites download and upload, then sums both radios. A missing radio counts as 0. For
     * example, 2G with tx 100 and rx 40 and no 5G data gives tx 100, tx2g 100, tx5g 0 and rx 40.
     */
    public static void applyTraffic(Ap targetAp, StatCurrentAp statCurrentAp) {
        targetAp.setDownload(statCurrentAp.getDownload());
        targetAp.setUpload(statCurrentAp.getUpload());

        long tx2g = 0L;
        long tx5g = 0L;
        long rx = 0L;

        if (statCurrentAp.getRadioTraffic() != null) {
            tx2g = statCurrentAp.getRadioTraffic().getTxBytes();
            rx += statCurrentAp.getRadioTraffic().getRxBytes();
        }

        if (statCurrentAp.getRadioTraffic5g() != null) {
            tx5g = statCurrentAp.getRadioTraffic5g().getTxBytes();
            rx += statCurrentAp.getRadioTraffic5g().getRxBytes();
        }

        targetAp.setTx(Long.valueOf(tx2g + tx5g));
        targetAp.setRx(Long.valueOf(rx));
        targetAp.setTx2g(Long.valueOf(tx2g));
        targetAp.setTx5g(Long.valueOf(tx5g));
    }

    /**
     * Builds a new list on each call with the three private IPv4 ranges and their prefix lengths,
     * so callers may change it freely.
     */
    public static List<Subnet> defaultSubnets() {
        List<Subnet> subnets = new ArrayList<>();

        subnets.add(new Subnet("192.168.0.0", 16));
        subnets.add(new Subnet("172.16.0.0", 12));
        subnets.add(new Subnet("10.0.0.0", 8));

        return subnets;
    }

    /**
     * Zeroes the total client count and both per-band counts.
     */
    public static void resetClientNum(Ap targetAp) {
        targetAp.setClientNum(Integer.valueOf(0));
        targetAp.setClientNum2g(Integer.valueOf(0));
        targetAp.setClientNum5g(Integer.valueOf(0));
    }

    /**
     * Returns null for null input. Channel, bandwidth, mode and region are copied as they are;
     * rate and power are parsed from text.
     */
    private static WirelessParam toWirelessParam(WirelessInfo source) {
        if (source == null) {
            return null;
        }

        WirelessParam target = new WirelessParam();
        target.setActualChannel(source.getChannel());
        target.setMaxTxRate(parseTxRate(source.getTxRate()));
        target.setTxPower(parseTxPower(source.getTxPower()));
        target.setBandWidth(source.getBandWidth());
        target.setRdMode(source.getRdMode());
        target.setRegion(source.getRegion());

        return target;
    }

    /**
     * Keeps the digits before the last dot, so "300.5" gives 300. Empty input gives 0. Text with
     * no dot throws StringIndexOutOfBoundsException, and non-numeric digits throw
     * NumberFormatException.
     */
    private static int parseTxRate(String txRate) {
        if (StringUtil.isNull(txRate)) {
            return 0;
        }

        String rate = txRate.substring(0, txRate.lastIndexOf("."));

        return Integer.valueOf(rate).intValue();
    }

    /**
     * Empty input gives 0. For example, "17" followed by three unit characters gives 17. Input
     * shorter than three characters throws StringIndexOutOfBoundsException.
     */
    private static int parseTxPower(String txPower) {
        if (StringUtil.isNull(txPower)) {
            return 0;
        }
        // drop the three-character unit suffix
        String power = txPower.substring(0, txPower.length() - 3);
        return Integer.valueOf(power).intValue();
    }

    // channels up to 13 belong to the 2.4G band (0), higher ones to 5G (1)
    private static int bandForChannel(int channel) {
        return channel <= 13 ? 0 : 1;
    }

    /**
     * Returns null for a null or empty list, and the caller turns that into 0. Otherwise it sums
     * download and upload as plain longs.
     */
    private static TrafficTotals sumTraffic(List<StatCurrentSsid> statCurrentSsidList) {
        if (CollectionUtils.isEmpty(statCurrentSsidList)) {
            return null;
        }

        long down = 0L;
        long up = 0L;
        for (StatCurrentSsid statCurrentSsid : statCurrentSsidList) {
            down += statCurrentSsid.getDownload();
            up += statCurrentSsid.getUpload();
        }

        return new TrafficTotals(down, up);
    }

    /**
     * Capability flags are looked up by model name. The custom region is explicitly left null.
     */
    public static DeviceMisc createDeviceMisc(String model) {
        DeviceMisc deviceMisc = new DeviceMisc();
        deviceMisc.setSupport11ac(ConstVar.supportAC(model));
        deviceMisc.setSupport5g(ConstVar.support5g(model));
        deviceMisc.setSupportLag(ConstVar.supportLag(model));
        deviceMisc.setCustomizeRegion(null);
        return deviceMisc;
    }

    /**
     * Returns a new BindVlan with its default field values.
     */
    public static BindVlan newBindVlan() {
        BindVlan bindVlan = new BindVlan();
        return bindVlan;
    }

    /**
     * Maximum powers come from each radio's tx power, and both minimums are fixed at 1. Both
     * radios must be non-null.
     */
    public static DeviceMisc toPowerMisc(Radio radio2g, Radio radio5g) {
        DeviceMisc deviceMisc = new DeviceMisc();

        deviceMisc.setMaxPower2G(radio2g.getTxPower());
        deviceMisc.setMaxPower5G(radio5g.getTxPower());
        deviceMisc.setMinPower2G(Integer.valueOf(1));
        deviceMisc.setMinPower5G(Integer.valueOf(1));

        return deviceMisc;
    }
}
