/*
 * Turns the message bodies an AP sends, discovery and inform, into the controller's domain
 * objects: monitor info, clients, per-SSID and per-AP current statistics, rogue APs and log
 * entries, plus a few default settings objects. Every method is static; apart from the logger
 * nothing is shared, and the only outside inputs are the system clock and the site lookup in
 * SiteHolder. Both AP converters call updateDeviceInfo first, because it fills version fields in
 * place that they then copy. The per-AP statistics step takes the list built by
 * covertInformBodyToStatCurrentSsid, since the AP's download and upload totals are summed from it,
 * and generateApStats later copies those totals onto an Ap.
 */
package com.elranex.eap.builder;

import com.elranex.eap.context.SiteHolder;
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
import com.elranex.eap.domain.modeldb.ModelMapDbFactory;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.date.DayTime;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * Holds only static conversion helpers, so it is used without an instance and keeps no per-call
 * state.
 */
public class SettingObjectCoverter {
    static private Logger logger = LoggerFactory
        .getLogger(SettingObjectCoverter.class);

    /**
     * Normalizes version fields in place, so callers read the filled values from the same object
     * afterwards. A null argument is only logged, and the method returns without changes.
     */
    public static void updateDeviceInfo(DeviceInfo deviceInfo) {
        if (null == deviceInfo) {
            logger.error("Null deviceInfo!");
            return;
        }

        // pickupVersions writes parts of the firmware version into the three-slot array. Only the
        // first two are joined, so parts "1" and "2" give hardware version "1.2". If it returns
        // false the field stays null.
        if (null == deviceInfo.getHardwareVersion()) {
            String[] strHwVer = new String[3];

            if (ModelMapDbFactory.pickupVersions(
                deviceInfo.getFirmwareVersion(), strHwVer)) {
                deviceInfo.setHardwareVersion(strHwVer[0] + "." + strHwVer[1]);
            }
        }

        // Derive the model version when the device doesn't report one
        if (null == deviceInfo.getModelVersion()) {

            logger.debug("No ModelVersion!");
            // Looks up a model version compatible with this model and firmware pair; null means no
            // match was found.
            String strModelVersion = ModelMapDbFactory
                .checkAndGetModelVersion(deviceInfo.getModel(),
                    deviceInfo.getFirmwareVersion());
            logger.debug("get compatible modelVersion = " + strModelVersion);

            if (null == strModelVersion) {
                logger.debug("I can't handle such ap! model = "
                    + deviceInfo.getModel() + ", fw = "
                    + deviceInfo.getFirmwareVersion());

                logger.debug("So use hw-version as model-version");
                // Falls back to the hardware version, which may be the one just derived above or
                // still null if neither step produced one. Whatever is chosen here is then also
                // written back as the hardware version.
                strModelVersion = deviceInfo.getHardwareVersion();
                deviceInfo.setModelVersion(strModelVersion);
            } else {
                deviceInfo.setModelVersion(strModelVersion);
            }

            // Model-preferred Hw-Version
            deviceInfo.setHardwareVersion(strModelVersion);
        } else {
            logger.debug("Yes , It Supported ModelVersion!");
        }
    }

    /**
     * Builds monitor info from a discovery message, stamping lastSeen with the current time. The
     * combined model string is model, a space, then model version, so model "M" with version "2.0"
     * gives "M 2.0".
     */
    public static ApMonitorInfo covertDiscoveryBodyToAp(String deviceId,
        DiscoveryBody discoveryBody) {
        ApMonitorInfo ami = new ApMonitorInfo();
        logger.debug("#pxc1 - Discover Message Adjustment, raw content =  "
            + discoveryBody.toString());
        DeviceInfo deviceInfo = discoveryBody.getDeviceInfo();
        // Must run before the version getters below, or missing versions would be copied as null.
        updateDeviceInfo(deviceInfo);

        ami.setVersion(deviceInfo.getFirmwareVersion());
        ami.setUptime(deviceInfo.getUpTime());
        ami.setModel(deviceInfo.getModel());
        ami.setIp(deviceInfo.getIp());
        ami.setLastSeen(System.currentTimeMillis());

        ami.setModelVersion(deviceInfo.getModelVersion());
        ami.setModelModelVersion(
            deviceInfo.getModel() + " " + deviceInfo.getModelVersion());
        ami.setHwVersion(deviceInfo.getHardwareVersion());
        logger.debug("#pxc1 - ami content =  " + ami.toString());
        // A discovery body may omit the capability block, in which case capabilities are inferred
        // from the model name alone.
        if (discoveryBody.getDeviceMisc() == null) {
            // Fall back to defaults derived from the model
            ami.setDeviceMisc(getDefaultMisc(ami.getModel()));
        } else {
            ami.setDeviceMisc(discoveryBody.getDeviceMisc());
        }

        return ami;

    }

    /**
     * Inform counterpart of the discovery converter; it also converts the 2.4G and 5G wireless
     * settings, and a band with no settings gets a null parameter object.
     */
    public static ApMonitorInfo covertInformBodyToAp(String deviceId,
        EapInformBody eapInformBody) {
        DeviceInfo deviceInfo = eapInformBody.getDeviceInfo();
        updateDeviceInfo(deviceInfo);

        ApMonitorInfo ami = new ApMonitorInfo(deviceInfo.getUpTime(),
            deviceInfo.getFirmwareVersion(), deviceInfo.getModel(),
            deviceInfo.getModelVersion(),
            deviceInfo.getModel() + " " + deviceInfo.getModelVersion(),
            deviceInfo.getHardwareVersion(),
            generateWirelessParam(eapInformBody.getWSettings2G()),
            generateWirelessParam(eapInformBody.getWSettings5G()));

        ami.setLastSeen(System.currentTimeMillis());
        ami.setIp(deviceInfo.getIp());
        return ami;
    }

    /**
     * Returns regular clients first, then portal-authenticated guests, each marked by its guest
     * flag.
     */
    public static List<Client> covertInformBodyToApClients(String deviceId,
        EapInformBody eapInformBody) {
        List<ClientStats> userStats = eapInformBody.getClients();
        List<ClientStats> guestStats = eapInformBody.getPortalAuthClients();
        return generateClients(deviceId, userStats, guestStats);
    }

    /**
     * The SSID list should be the one built from the same inform body, because the AP's download
     * and upload are its sums; a null or empty list yields zero for both.
     */
    public static StatCurrentAp covertInformBodyToStatCurrentAp(String deviceId,
        EapInformBody eapInformBody, int clientNum, List<StatCurrentSsid> scss) {
        return generateSCA(deviceId, eapInformBody, clientNum, scss);
    }

    public static List<StatCurrentSsid> covertInformBodyToStatCurrentSsid(
        String deviceId, EapInformBody eapInformBody) {
        List<SsidStats> ssid2gStats = eapInformBody.getSsidStats2G();
        List<SsidStats> ssid5gStats = eapInformBody.getSsidStats5G();
        return generateSsidStats(deviceId, ssid2gStats, ssid5gStats);
    }

    /**
     * Untrusted entries come first, then trusted ones.
     */
    public static List<RogueAp> covertInformBodyToRogueAp(String deviceId,
        EapInformBody eapInformBody) {
        List<RogueApStats> rogueApStats = eapInformBody.getRogueApList();
        List<RogueApStats> trustApStats = eapInformBody.getTrustApList();

        return generateRogueAps(deviceId, rogueApStats, trustApStats);
    }

    public static List<LogInfo> covertInformBodyToLogInfo(String deviceId,
        EapInformBody eapInformBody) {
        return generateLogs(deviceId, eapInformBody.getSystemLog(),
            eapInformBody.getDeviceInfo());
    }

    /**
     * Maps a portal authentication label to its numeric code. Codes 0 to 3 and 5 to 7 are named;
     * any other label falls through to 4. The argument must not be null, since equals is called on
     * it.
     */
    public static int getAuthType(String authType) {
        if (authType.equals("No Authentication")) {
            return 0;
        }
        if (authType.equals("Simple Password")) {
            return 1;
        }
        if (authType.equals("External RADIUS Server")) {
            return 2;
        }
        if (authType.equals("Voucher")) {
            return 3;
        }
        if (authType.equals("Local User")) {
            return 5;
        }
        if (authType.equals("SMS")) {
            return 6;
        }
        if (authType.equals("Facebook")) {
            return 7;
        }
        return 4;
    }

    /**
     * Returns a duration in seconds. Options 0 to 3 give one hour, 28800 (eight hours), 86400 (one
     * day) and 604800 (seven days). Option 4 adds the custom parts, so 1 day, 2 hours, 30 minutes
     * gives 86400 + 7200 + 1800 = 95400. Any other value gives 0.
     */
    public static long getAuthDuration(PortalSetting entry) {
        switch (entry.getAuthTimeout()) {
        case 0:
            return 3600;
        case 1:
            return 2880 * 10;
        case 2:
            return 28800 * 3;
        case 3:
            return 86400 * 7;
        case 4: {
            // The long literals make the products long before adding, so large day counts do not
            // overflow int.
            return entry.getPortalDay() * 86400L + entry.getPortalHour() * 3600L
                + entry.getPortalMin() * 60L;
        }
        default:
            return 0;
        }

    }

    /**
     * Returns null, not an empty list, when the AP MAC or the log list is null. The uptime is
     * multiplied by 1000 below, so it is treated as seconds.
     */
    private static List<LogInfo> generateLogs(String apMac,
        List<SyslogStats> logStats, DeviceInfo deviceInfo) {
        if (apMac == null || logStats == null) {
            return null;
        }
        Long upTime = 0L;
        if (deviceInfo != null) {
            upTime = DayTime.transferUpTime(deviceInfo.getUpTime());
        }
        List<LogInfo> logs = new ArrayList<LogInfo>();
        for (SyslogStats ss : logStats) {
            LogInfo log = new LogInfo();
            log.setApMac(apMac);
            log.setSite(SiteHolder.getApSite(apMac));
            log.setLogContent(ss.getLogContent());
            // Entries whose time text cannot be parsed are skipped, so the result can be shorter
            // than the input.
            Date logDate = DayTime.transferDate(ss.getTime());
            if (logDate == null) {
                continue;
            }
            long nowTime = System.currentTimeMillis();
            // Logs dated before the AP booted are clamped to the boot time
            if (logDate.getTime() < (nowTime - upTime * 1000)) {
                logger.debug("resume the log date, " + logDate + ", time:"
                    + logDate.getTime());
                log.setTime(new Date(nowTime - upTime * 1000));
            } else {
                log.setTime(logDate);
            }
            // Level and type must be non-null because both are trimmed; the level is stored as the
            // trimmed text.
            String level = ss.getLevel().trim();
            if (level.equals("INFO")) {
                level = "INFO";
            } else if (level.equals("WARNING")) {
                level = "WARNING";
            }
            log.setLevel(level);
            log.setType(ss.getType().trim());
            // The message key is a fixed prefix plus the trimmed type, so type "System" gives
            // "LOG_AP_System".
            log.setKey("LOG_AP_" + ss.getType().trim());
            logs.add(log);
        }
        return logs;
    }

    /**
     * Never returns null; null or empty input lists just add nothing. Only untrusted entries get
     * the site set here.
     */
    private static List<RogueAp> generateRogueAps(String apMac,
        List<RogueApStats> rogue, List<RogueApStats> trust) {

        List<RogueAp> raList = new ArrayList<RogueAp>();
        if (!CollectionUtils.isEmpty(rogue)) {
            for (RogueApStats ras : rogue) {
                RogueAp ra = rogueApStats2RogueAp(ras, false);
                if (ra != null) {
                    ra.setSite(SiteHolder.getApSite(apMac));
                    raList.add(ra);
                }
            }
        }

        if (!CollectionUtils.isEmpty(trust)) {
            for (RogueApStats ras : trust) {
                RogueAp ra = rogueApStats2RogueAp(ras, true);
                if (ra != null) {
                    raList.add(ra);
                }
            }
        }

        return raList;
    }

    /**
     * The band is derived from the channel, and the security mode text is mapped through ConstVar.
     */
    private static RogueAp rogueApStats2RogueAp(RogueApStats ras,
        boolean trust) {
        if (ras == null) {
            return null;
        }
        RogueAp ra = new RogueAp();
        ra.setTrusted(trust);
        ra.setBand(generateBand(ras.getChannel()));
        ra.setChannel(ras.getChannel());
        ra.setMac(ras.getMac());
        ra.setSecurity(ConstVar.transferSecurityLevel(ras.getSecurityMode()));
        ra.setSsid(ras.getSsid());
        ra.setTrusted(trust);
        ra.setLastSeen(System.currentTimeMillis());
        // Trusted entries carry no beacon interval or signal; both are cleared to null.
        if (trust) {
            ra.setBeacon(null);
            ra.setSignal(null);
        } else {
            ra.setBeacon(ras.getBeaconInterval());
            ra.setSignal(ras.getSignal());
        }
        return ra;
    }

    /**
     * Never returns null. 2.4G entries precede 5G ones, and each gets the site of the reporting
     * AP.
     */
    private static List<StatCurrentSsid> generateSsidStats(String apMac,
        List<SsidStats> stats2g, List<SsidStats> stats5g) {
        List<StatCurrentSsid> scss = new ArrayList<StatCurrentSsid>();
        if (stats2g != null) {
            for (SsidStats ss : stats2g) {
                StatCurrentSsid scs = ssidStats2Scs(apMac, ss, "2.4G");
                if (scs != null) {
                    scs.setSite(SiteHolder.getApSite(apMac));
                    scss.add(scs);
                }
            }
        }
        if (stats5g != null) {
            for (SsidStats ss : stats5g) {
                StatCurrentSsid scs = ssidStats2Scs(apMac, ss, "5G");
                if (scs != null) {
                    scs.setSite(SiteHolder.getApSite(apMac));
                    scss.add(scs);
                }
            }
        }
        return scss;
    }

    private static StatCurrentSsid ssidStats2Scs(String apMac, SsidStats ss,
        String band) {
        // Rejects null entries and any band label other than the two used by the caller.
        if (ss == null
            || (!band.equals("2.4G") && !band.equals("5G")))

        {

            return null;
        }

        StatCurrentSsid scs = new StatCurrentSsid();
        scs.setApMac(apMac);
        scs.setBand(band);
        scs.setClientNum(ss.getClientNum());
        scs.setDownload(ss.getDownBytes());
        scs.setUpload(ss.getUpBytes());
        scs.setSsid(ss.getSsidName());
        return scs;
    }

    /**
     * CPU and memory fall back to 0 without device info, and the per-core CPU rates are then left
     * unset. Download and upload are the sums over the SSID list.
     */
    private static StatCurrentAp generateSCA(String apMac, EapInformBody eib,
        int clientNum, List<StatCurrentSsid> scss) {
        StatCurrentAp sca = new StatCurrentAp();
        sca.setApMac(apMac);
        sca.setSite(SiteHolder.getApSite(apMac));
        sca.setClientNum(clientNum);
        DeviceInfo di = eib.getDeviceInfo();
        sca.setCpuRate(di == null ? 0 : di.getCpuUti());
        sca.setMemoryRate(di == null ? 0 : di.getMemUti());
        ApTraffic at = caclApTraffic(scss);
        sca.setDownload(at == null ? 0 : at.getDownload());
        sca.setUpload(at == null ? 0 : at.getUpload());
        sca.setLanTraffic(
            SettingObjectBuilder.newEapTrafficStats(eib.getLanTraffic()));
        sca.setRadioTraffic(
            SettingObjectBuilder.newEapTrafficStats(eib.getRadioTraffic2G()));
        sca.setRadioTraffic5g(
            SettingObjectBuilder.newEapTrafficStats(eib.getRadioTraffic5G()));
        if (di != null) {
            sca.setCpuRate0(di.getCpuUti0());
            sca.setCpuRate1(di.getCpuUti1());
        }
        return sca;
    }

    /**
     * Same shape as the SSID builder: null lists are skipped, users are added before guests, and
     * each client gets the AP's site.
     */
    private static List<Client> generateClients(String apMac,
        List<ClientStats> userStats, List<ClientStats> guestStats) {
        List<Client> clientList = new ArrayList<Client>();
        if (userStats != null) {
            for (ClientStats clientStats : userStats) {
                Client c = clientStat2Client(clientStats, false);
                if (c != null) {
                    c.setSite(SiteHolder.getApSite(apMac));
                    clientList.add(c);
                }
            }
        }
        if (guestStats != null) {
            for (ClientStats clientStats : guestStats) {
                Client c = clientStat2Client(clientStats, true);
                if (c != null) {
                    c.setSite(SiteHolder.getApSite(apMac));
                    clientList.add(c);
                }
            }
        }
        return clientList;
    }

    /**
     * The AP MAC is left null here. Every converted client starts active and unblocked, with
     * lastSeen set to now.
     */
    private static Client clientStat2Client(ClientStats cs, boolean isGuest) {
        if (cs == null) {
            return null;
        }
        Client c = new Client();
        c.setApMac(null);
        c.setActive(true);
        c.setBlock(false);
        c.setCcq(cs.getCcq());
        c.setDownload(cs.getDown());
        c.setUpload(cs.getUp());
        c.setDuration(ConstVar.transferDuration(cs.getActiveTime()));
        c.setGuest(isGuest);
        c.setMac(cs.getMac());
        c.setRate(Double.valueOf(cs.getRate()));
        c.setSnr(cs.getSnr());
        c.setSsid(cs.getSsid());
        c.setLastSeen(System.currentTimeMillis());
        c.setRadioId(cs.getRadioId());
        c.setName(cs.getDeviceName());
        c.setIp(cs.getIp());
        // The numeric IP is filled only when the IP text is non-empty according to
        // StringUtil.isNull.
        if (!StringUtil.isNull(cs.getIp())) {
            c.setLongIp(StringUtil.ipToLong(cs.getIp()));
        }
        // For guests the duration from active time becomes the authentication duration, and the
        // duration field is replaced by the guest's own reported duration.
        if (isGuest) {
            c.setAuthDuration(c.getDuration());
            c.setDuration(ConstVar.transferDuration(cs.getDuration()));
        }
        return c;
    }

    /**
     * Copies the SSID-summed download and upload, then builds transmit totals per band and
     * overall. With 2.4G tx 100 and 5G tx 50, tx is 150. Receive is kept only as a total, and a
     * missing band counts as 0.
     */
    public static void generateApStats(Ap ap, StatCurrentAp sca) {
        ap.setDownload(sca.getDownload());
        ap.setUpload(sca.getUpload());

        long tx = 0;
        long rx = 0;
        long tx2g = 0;
        long tx5g = 0;

        if (sca.getRadioTraffic() != null) {
            tx2g = sca.getRadioTraffic().getTxBytes();
            rx += sca.getRadioTraffic().getRxBytes();
        }
        if (sca.getRadioTraffic5g() != null) {
            tx5g = sca.getRadioTraffic5g().getTxBytes();
            rx += sca.getRadioTraffic5g().getRxBytes();
        }
        tx = tx2g + tx5g;
        ap.setTx(tx);
        ap.setRx(rx);
        ap.setTx2g(tx2g);
        ap.setTx5g(tx5g);
    }

    /**
     * Returns a fresh list of the three private IPv4 ranges each call, so callers can change it
     * without side effects.
     */
    public static List<Subnet> createDefaultSubnets() {
        List<Subnet> defaultSubnets = new ArrayList<Subnet>();
        defaultSubnets.add(new Subnet("192.168.0.0", 16));
        defaultSubnets.add(new Subnet("172.16.0.0", 12));
        defaultSubnets.add(new Subnet("10.0.0.0", 8));
        return defaultSubnets;
    }

    /**
     * Zeroes the overall and per-band client counts together so they stay consistent.
     */
    public static void resetApClients(Ap ap) {
        ap.setClientNum(0);
        ap.setClientNum2g(0);
        ap.setClientNum5g(0);
    }

    /**
     * Keeps only the channel, maximum rate and transmit power, parsed from their text forms.
     */
    private static WirelessParam generateWirelessParam(WirelessInfo wc) {
        if (wc == null)
            return null;
        WirelessParam wp = new WirelessParam();
        wp.setActualChannel(wc.getChannel());
        wp.setMaxTxRate(txRate2Int(wc.getTxRate()));
        wp.setTxPower(txPower2Int(wc.getTxPower()));
        return wp;
    }

    /**
     * Keeps the integer part before the last dot, so "300.0" gives 300. Empty input gives 0; text
     * without a dot throws StringIndexOutOfBoundsException, and a non-numeric prefix throws
     * NumberFormatException.
     */
    private static int txRate2Int(String txRate) {
        if (StringUtil.isNull(txRate))
            return 0;

        return Integer.valueOf(txRate.substring(0, txRate.lastIndexOf(".")));
    }

    /**
     * With the unit removed, "20dBm" gives 20. Empty input gives 0; text shorter than three
     * characters throws.
     */
    private static int txPower2Int(String txPower) {
        if (StringUtil.isNull(txPower))
            return 0;

        // Strip the three-character unit suffix
        return Integer.valueOf(txPower.substring(0, txPower.length() - 3));
    }

    /**
     * Channels up to 13 map to band 0 and higher ones to band 1, so channel 6 gives 0 and channel
     * 36 gives 1.
     */
    private static int generateBand(int channel) {
        return channel <= 13 ? 0 : 1;
    }

    /**
     * Returns null for a null or empty list, which the caller turns into zero traffic.
     */
    private static ApTraffic caclApTraffic(List<StatCurrentSsid> scss) {
        if (CollectionUtils.isEmpty(scss))
            return null;

        long totalDown = 0;
        long totalUp = 0;

        for (StatCurrentSsid scs : scss) {
            totalDown += scs.getDownload();
            totalUp += scs.getUpload();
        }

        return new ApTraffic(totalDown, totalUp);
    }

    /**
     * Simple holder for the two sums, so one pass over the SSID list can return both.
     */
    static class ApTraffic {
        private long download;
        private long upload;

        public long getDownload() {
            return download;
        }

        public void setDownload(long download) {
            this.download = download;
        }

        public long getUpload() {
            return upload;
        }

        public void setUpload(long upload) {
            this.upload = upload;
        }

        public ApTraffic(long download, long upload) {
            this.download = download;
            this.upload = upload;
        }
    }

    /**
     * Capability flags come from the model name alone; no custom region is set.
     */
    public static DeviceMisc getDefaultMisc(String model) {
        DeviceMisc deviceMisc = new DeviceMisc();
        deviceMisc.setSupport11ac(ConstVar.supportAC(model));
        deviceMisc.setSupport5g(ConstVar.support5g(model));
        deviceMisc.setSupportLag(ConstVar.supportLag(model));
        deviceMisc.setCustomizeRegion(null);
        return deviceMisc;
    }

    /**
     * Returns a newly built BindVlan with nothing set on it.
     */
    public static BindVlan getDefaultBindVlan() {
        BindVlan bindVlan = new BindVlan();

        return bindVlan;
    }

    /**
     * Maximum powers come from the two radios and minimums are fixed at 1. Both radios must be
     * non-null.
     */
    public static DeviceMisc getDefaultMiscWithNewRadioExpress(Radio radio2G,
        Radio radio5G) {
        DeviceMisc deviceMisc = new DeviceMisc();
        deviceMisc.setMaxPower2G(radio2G.getTxPower());
        deviceMisc.setMaxPower5G(radio5G.getTxPower());
        deviceMisc.setMinPower2G(1);
        deviceMisc.setMinPower5G(1);
        return deviceMisc;
    }
}
