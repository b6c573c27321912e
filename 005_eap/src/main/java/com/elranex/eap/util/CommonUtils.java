/*
 * Static helpers shared across the controller code, grouped around a few jobs: parsing firmware
 * and channel strings into comparable integers, rewriting MAC addresses and HTML text, reading
 * device capability flags from DeviceMisc and DevCap with fixed fallbacks, timeout and expiry
 * checks against the system clock, and reading switches from eap.properties. All state is static:
 * the DEVICE_KEYWORDS table filled once at class load, and ID_COUNTER, which nextId advances for
 * the life of the process. Several helpers, such as isSoftwareController, getOsName and the
 * boolean switches, load eap.properties through ConfigurationLoader on every call.
 */
package com.elranex.eap.util;

import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eapstats.DevCap;
import com.elranex.eap.domain.eapstats.DeviceMisc;
import com.elranex.eap.domain.global.SupportModel;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.omadac.OmadacType;
import org.apache.commons.lang.StringUtils;
import com.elranex.eap.util.system.SystemUtil;
import com.elranex.eap.util.model.ModelCache;

import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonUtils {
    /**
     * Firmware and hardware version strings that isVersionAllowed compares against; the DEFAULT_*
     * constants are aliases of these values.
     */
    public static final String EAP110_FW_VERSION = "1.0.0";
    public static final String VERSION_1_0 = "1.0";
    public static final String VERSION_1_0_OR_2_0 = "1.0/2.0";
    public static final String FW_VERSION_2_0_0 = "2.0.0";
    public static final String DEFAULT_MODEL_VERSION = VERSION_1_0;
    public static final String DEFAULT_FW_VERSION = FW_VERSION_2_0_0;
    public static final String DEFAULT_HW_VERSION = VERSION_1_0;
    private static final Logger LOG = LoggerFactory.getLogger(CommonUtils.class);
    /**
     * Maps a device type name to lowercase keywords; detectDeviceType returns the key when any
     * keyword appears anywhere in a lowercased client name.
     */
    public static final Map<String, String[]> DEVICE_KEYWORDS = new HashMap<String, String[]>();

    static {
        // Filled once while the class loads; the map is public and mutable, so any later put
        // changes what detectDeviceType reports.
        DEVICE_KEYWORDS.put("iphone", new String[]{"iphone"});
        DEVICE_KEYWORDS.put("ipod", new String[]{"ipod"});
        DEVICE_KEYWORDS.put("ipad", new String[]{"ipad"});
        DEVICE_KEYWORDS.put("android", new String[]{"android", "galaxy", "huawei", "lg", "pixle", "honor", "minote", "mix", "vivo", "oppo"});
        DEVICE_KEYWORDS.put("pc", new String[]{"imac", "pc", "desktop"});
        DEVICE_KEYWORDS.put("printer", new String[]{"printer"});
        DEVICE_KEYWORDS.put("tv", new String[]{"tv", "box", "streaming", "chromecast"});
        DEVICE_KEYWORDS.put("notebook", new String[]{"mbp", "macbook", "xps", "thinkpad"});
        DEVICE_KEYWORDS.put("usb", new String[]{"usb", "hub"});
        DEVICE_KEYWORDS.put("harddisk", new String[]{"driver", "nas", "wester digital", "seagate"});
        DEVICE_KEYWORDS.put("router", new String[]{"router", "netgear", "dlink", "tplink"});
    }

    /**
     * Splits on a space or a dot into at most four parts and folds the first three into one
     * comparable integer, e.g. "2.0.0 Build 5" gives "2","0","0","Build 5" and then 2000000;
     * "1.0.0" alone has three parts and yields -1, and a non-numeric part throws
     * NumberFormatException.
     */
    public static int versionCode(String version) throws Exception {
        if (org.springframework.util.StringUtils.isEmpty(version)) return -1;

        String parts[] = version.split(" |\\.", 4);
        if (parts.length != 4) return -1;

        //omit hide version info
        return Integer.parseInt(parts[0]) * 1000 * 1000
                + Integer.parseInt(parts[1]) * 1000
                + Integer.parseInt(parts[2]);
    }

    /**
     * Returns false only for known firmware/hardware pairs that are refused; null inputs, or a
     * model version that cannot be resolved, are let through with a warning.
     */
    public static boolean isVersionAllowed(String model, String originFwVersion, String modelVersion) {
        if (null == model || null == originFwVersion) {
            LOG.warn("Invalid null input");
            return true;
        }
        if (null == modelVersion) {
            // A null model version is filled in from ModelCache using the model and firmware
            // string.
            modelVersion = ModelCache.checkAndGetModelVersion(model, originFwVersion);
            if (null == modelVersion) {
                LOG.warn("modelVersion of {} {} is null", model, originFwVersion);
                // TODO do we need to return false here
                return true;
            }
        }
        // Firmware is matched with contains, so the version may appear anywhere inside a longer
        // firmware string.
        if (model.equals(SupportModel.EAP110.name()) && originFwVersion.contains(EAP110_FW_VERSION)) {
            if (modelVersion.equals(VERSION_1_0) || modelVersion.equals(VERSION_1_0_OR_2_0)) {
                return false;
            }
        }
        if (model.equals(SupportModel.EAP120.name()) && originFwVersion.contains(FW_VERSION_2_0_0) && modelVersion.equals(VERSION_1_0)) {
            return false;
        }
        if (model.equals(SupportModel.EAP220.name()) && originFwVersion.contains(FW_VERSION_2_0_0) && modelVersion.equals(VERSION_1_0)) {
            return false;
        }
        return true;
    }

    public static int parseThreePartVersion(String versionStr) throws Exception {
        if (org.springframework.util.StringUtils.isEmpty(versionStr)) return -1;
        String parts[] = versionStr.split("\\.");
        if (parts.length < 3) return -1;
        return Integer.parseInt(parts[0]) * 1000 * 1000
                + Integer.parseInt(parts[1]) * 1000
                + Integer.parseInt(parts[2]);
    }

    /**
     * Null or empty input is returned unchanged; otherwise "aa:bb:cc" becomes "AA-BB-CC".
     * Locale.ROOT keeps the case change independent of the server language.
     */
    public static String toDashMac(String macEth) {
        if (!StringUtils.isEmpty(macEth)) {
            macEth = macEth.replace(":", "-").toUpperCase(Locale.ROOT);
        }
        return macEth;
    }

    /**
     * Inverse of toDashMac: "AA-BB-CC" becomes "aa:bb:cc".
     */
    public static String toColonMac(String macDash) {
        if (!StringUtils.isEmpty(macDash)) {
            macDash = macDash.replace("-", ":").toLowerCase(Locale.ROOT);
        }
        return macDash;
    }

    /**
     * Keeps upper case while switching to colons: "aa-bb-cc" becomes "AA:BB:CC".
     */
    public static String toUpperColonMac(String mac) {
        if (!StringUtils.isEmpty(mac)) {
            mac = mac.replace("-", ":").toUpperCase(Locale.ROOT);
        }
        return mac;
    }

    public static boolean isEmptyOrAnyIp(String ip) {
        return StringUtils.isEmpty(ip) || ip.equals("0.0.0.0");
    }

    public static boolean hasLanVlanPorts(DeviceMisc deviceMisc) {
        return deviceMisc != null && deviceMisc.getLanVlanPorts() != null && deviceMisc.getLanVlanPorts().size() > 0;
    }

    /**
     * ap must be non-null; a device that reports any LAN VLAN port is never treated as the first
     * hardware version.
     */
    public static boolean isEap115WallV1(Ap ap) {
        if (hasLanVlanPorts(ap.getDeviceMisc())) {
            return false;
        }
        return ap.getModel().equalsIgnoreCase("EAP115-Wall") && ap.getModelVersion().equalsIgnoreCase("1.0");
    }

    public static boolean hasLanPoePorts(DeviceMisc deviceMisc) {
        return deviceMisc != null && deviceMisc.getLanPoePorts() != null && deviceMisc.getLanPoePorts().size() > 0;
    }

    /**
     * Expired unless the elapsed time lies in [0, timeoutMs); a past time later than now (negative
     * elapsed) counts as expired, and a timeout of 0 is always expired. E.g. pastTimeMs = now -
     * 500, timeoutMs = 1000 gives 500, not expired.
     */
    public static boolean isTimeoutExpired(long pastTimeMs, long timeoutMs) {
        long timeTemp = System.currentTimeMillis() - pastTimeMs;
        LOG.debug("compare timeout: pastTimeMs is {}, timeoutMs is {}, timeTemp is {}", pastTimeMs, timeoutMs, timeTemp);
        if (timeTemp >= 0 && timeTemp < timeoutMs) return false;
        return true;
    }

    /**
     * Same rule as isTimeoutExpired, but both arguments are in seconds and the clock is truncated
     * to whole seconds.
     */
    public static boolean isTimeoutExpiredSeconds(long pastTimeSec, long timeoutSec) {
        long timeTemp = System.currentTimeMillis() / 1000 - pastTimeSec;
        LOG.trace("compare timeout: pastTimeMs is {}, timeoutMs is {}, timeTemp is {}", pastTimeSec, timeoutSec, timeTemp);
        if (timeTemp >= 0 && timeTemp < timeoutSec) return false;
        return true;
    }

    /**
     * Each replacement runs over the whole string in turn; spaces also become &nbsp;.
     */
    public static String escapeHtml(String original) {
        if (original == null) return null;
        return original
                .replaceAll("<", "&lt;")
                .replaceAll(">", "&gt;")
                .replaceAll("\"", "&quot;")
                .replaceAll(" ", "&nbsp;")
                ;
    }

    /**
     * Reverses escapeHtml's four replacements in the same order.
     */
    public static String unescapeHtml(String escaped) {
        if (escaped == null) return null;
        return escaped
                .replaceAll("&lt;", "<")
                .replaceAll("&gt;", ">")
                .replaceAll("&quot;", "\"")
                .replaceAll("&nbsp;", " ")
                ;
    }

    /**
     * Random UUID with its dashes removed, leaving 32 hex characters.
     */
    public static String generateUuid() {
        String uuid = UUID.randomUUID().toString();
        return uuid.replace("-", "");
    }

    /**
     * The request must be an HttpServletRequest or the cast throws. The listed page URIs pass
     * without a token; any other request passes only when its "token" parameter equals the "token"
     * attribute stored in the session.
     */
    public static boolean checkCsrfToken(ServletRequest request) {
        HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        if (httpServletRequest != null) {
            String queryString = httpServletRequest.getRequestURI();
            if (queryString.equals("/index.jsp") || queryString.equals("/home.html") || queryString.equals("/hotspot/index.html") || queryString.equals("/hotspot/voucher/print.html")) {
                return true;
            }

            if (httpServletRequest.getSession() == null || httpServletRequest.getSession().getAttribute("token") == null) {
                LOG.warn("sessionCSRFToken is null for request {}", queryString);
                return false;
            }
            String sessionCSRFToken = (String)httpServletRequest.getSession().getAttribute("token");

            String requstCSRFToken = request.getParameter("token");
            if (StringUtils.isEmpty(requstCSRFToken)) {
                LOG.warn("sessionCSRFToken is null for request {}", queryString);

                return false;
            }

            if (!requstCSRFToken.equals(sessionCSRFToken)) {
                LOG.warn("requstCSRFToken is not correct for request {}", queryString);
                return false;
            }
        }

        return true;
    }

    /**
     * map must be non-null; an empty map is rejected before the key lookup.
     */
    public static boolean isKeyInMap(String key, Map<String, String> map) {
        return !map.isEmpty() && map.containsKey(key);
    }

    public static boolean supportsMesh(DeviceMisc deviceMisc) {
        return deviceMisc != null && deviceMisc.getSupportMesh() != null && deviceMisc.getSupportMesh() > 0;
    }

    public static boolean supportsRoaming(DeviceMisc deviceMisc) {
        return null != deviceMisc && null != deviceMisc.getSupportRoaming() && 0 != deviceMisc.getSupportRoaming();
    }

    /**
     * Reads the leading number of the 5 GHz actual channel, e.g. "100/80" gives 100, and returns
     * 120 only for channels 52 to 144; a missing, empty or "N/A" channel gives -1, and a
     * non-numeric one throws NumberFormatException.
     */
    public static int get5gBandwidth(Ap ap) {
        if (ap == null) {
            return -1;
        }
        if (ap.getWp5g() == null || StringUtils.isEmpty(ap.getWp5g().getActualChannel()) ||
                ap.getWp5g().getActualChannel().trim().equalsIgnoreCase("N/A")) {
            return -1;
        }
        int channel = Integer.parseInt(ap.getWp5g().getActualChannel().trim().split("/")[0].toString().trim());
        if (channel >= 52 && channel <= 144) {
            return 120;
        } else {
            return -1;
        }
    }

    /**
     * Falls back to 2 when no capability data exists or it reports zero or a negative count.
     */
    public static int getMeshChainNum(DevCap devCap) {
        int chainNum = 2;
        if (devCap != null && devCap.getMeshChainNum() > 0) {
            chainNum = devCap.getMeshChainNum();
        }
        return chainNum;
    }

    /**
     * An unreported (null) flag is treated as unsupported.
     */
    public static boolean supportsChannelLimit(DeviceMisc deviceMisc) {
        if (deviceMisc != null) {
            return deviceMisc.getSupportChannelLimit() == null ? false : deviceMisc.getSupportChannelLimit();
        }
        return false;
    }

    /**
     * Same parsing as get5gBandwidth, e.g. " 36/40 " gives 36; "N/A" or empty gives -1.
     */
    public static int parseChannel(String channel) {
        if (StringUtils.isEmpty(channel) || channel.trim().equalsIgnoreCase("N/A")) {
            return -1;
        }
        return Integer.parseInt(channel.trim().split("/")[0].toString().trim());
    }

    public static boolean isSoftwareController() {
        return OmadacType.SOFTWARE_CONTRL.equals(getOmadacType());
    }

    /**
     * Any omadac.type other than "hardwareController", including a missing key, yields
     * SOFTWARE_CONTRL; only a file that fails to load raises the NullPointerException.
     */
    public static OmadacType getOmadacType() throws NullPointerException {
        Configuration configuration = ConfigurationLoader.load("eap.properties");
        if (configuration == null) {
            LOG.error("Failed to load eap.properties");
            throw new NullPointerException();
        }
        String type = configuration.getProperty("omadac.type");
        LOG.debug("omadacType is {}", type);
        if ("hardwareController".equals(type))
            return OmadacType.HARDWARE_CONTRL;
        else
            return OmadacType.SOFTWARE_CONTRL;
    }

    /**
     * Maps a strength value onto six levels with upper bounds 5, 14, 22, 30 and 42, e.g. 30 gives
     * 3, 31 gives 4 and 43 gives 5; zero and negative values give 0.
     */
    public static int toLevelIndex(int strength) {
        if (strength <= 5) return 0;
        if (strength <= 14) return 1;
        if (strength <= 22) return 2;
        if (strength <= 30) return 3;
        if (strength <= 42) return 4;
        return 5;
    }

    /**
     * Linear search over all enum values; null when no code matches.
     */
    public static ResErrorCode fromCode(int code) {
        for (ResErrorCode resErrorCode : ResErrorCode.values()) {
            if (resErrorCode.getCode() == code) {
                return resErrorCode;
            }
        }
        return null;
    }

    /**
     * HashMap iteration order is unspecified, so a name matching keywords of two types, e.g.
     * "android tv box", gets whichever type is visited first.
     */
    public static String detectDeviceType(String clientName) {
        if (StringUtils.isEmpty(clientName)) return "unknown";
        clientName = clientName.toLowerCase(Locale.ROOT);
        for (Map.Entry<String, String[]> typeKeywords : DEVICE_KEYWORDS.entrySet()) {
            for (String keyword : typeKeywords.getValue()) {
                if (clientName.contains(keyword)) return typeKeywords.getKey();
            }
        }
        return "unknown";
    }

    /**
     * Starts at 0, so the first id is "1"; ids are unique within one process only and restart
     * after a restart.
     */
    private static AtomicLong ID_COUNTER = new AtomicLong(0);

    public static String nextId() {
        return String.valueOf(ID_COUNTER.incrementAndGet());
    }

    public static long currentSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Accepts 1 to 32 UTF-8 bytes rather than characters, e.g. eleven 3-byte characters make 33
     * bytes and are rejected.
     */
    public static boolean isValidSsid(String ssid) {
        if (null == ssid || ssid.length() < 1) {
            LOG.warn("SSID name {} is too short.", ssid);
            return false;
        }

        if (32 < ssid.getBytes(Charset.forName("UTF-8")).length) {
            LOG.warn("SSID name {} is too long.", ssid);
            return false;
        }

        return true;
    }

    /**
     * Negative input is clamped to 0 ("0s"); minutes and hours are truncated, e.g. 125 gives "2m"
     * and 3725 gives "1h2m".
     */
    public static String formatDuration(long secondsDuration) {
        if (secondsDuration < 0) secondsDuration = 0;
        if (secondsDuration < 60) return String.format("%ds", secondsDuration);
        if (secondsDuration < 60 * 60) return String.format("%dm", secondsDuration / 60);
        return String.format("%dh%dm", secondsDuration / 3600, (secondsDuration % 3600) / 60);
    }

    /**
     * Negative input is clamped to 0; e.g. 1536 gives "1.50KB". String.format without a locale
     * uses the default locale for the decimal separator.
     */
    public static String formatBytes(long bytesTraffic) {
        if (bytesTraffic < 0) bytesTraffic = 0;
        if (bytesTraffic < 1024) {
            return String.format("%dBytes", bytesTraffic);
        } else if (bytesTraffic < 1024 * 1024) {
            return String.format("%.2fKB", bytesTraffic / 1024.0f);
        } else {
            return String.format("%.2fMB", bytesTraffic / (1024.0f * 1024.0f));
        }

    }

    /**
     * A hardware controller always reports "oc200"; on software, any OS that is neither Linux nor
     * macOS is reported as "windows".
     */
    public static String getOsName() {
        if (!isSoftwareController()) {
            return "oc200";
        }
        if (SystemUtil.isLinuxOS()) {
            return "linux";
        } else if (SystemUtil.isMacOS()) {
            return "mac";
        }
        return "windows";
    }

    /**
     * An expireDays of 0 means the item never expires.
     */
    public static boolean isExpiredDays(long createTime, int expireDays) {


        if (expireDays == 0) {
            return false;
        }

        Date d1 = new Date();
        Date d2 = new Date(createTime);


        long diff = d1.getTime() - d2.getTime();


        // Whole days elapsed minus one, so expiry needs at least expireDays + 2 whole days: with
        // expireDays 7, 9 days elapsed gives 8 > 7 and expires, while 8.9 days gives 7 and does
        // not.
        long diffDays = diff / (24 * 60 * 60 * 1000) - 1;

        if (diffDays > expireDays) {
            return true;

        } else {
            return false;
        }


    }

    /**
     * Falls back to the fixed region 841 when no customised region is reported.
     */
    public static Integer getRegion(DeviceMisc  deviceMisc) {
        if (deviceMisc!= null && deviceMisc.getCustomizeRegion() != null){
            return deviceMisc.getCustomizeRegion();
        }
        return 841;
    }

    /**
     * True when the trimming of stored alerts and client history is turned off
     * (eap.cleanup.disable=true in eap.properties); false when the key is missing.
     */
    public static boolean isCleanupDisabled() {
        return ConfigurationLoader.load("eap.properties").getBoolProperty("eap.cleanup.disable");
    }

    /**
     * True when the cap on stored device logs is turned off (eap.log.limit.disable=true in
     * eap.properties); false when the key is missing.
     */
    public static boolean isLogLimitDisabled() {
        return ConfigurationLoader.load("eap.properties").getBoolProperty("eap.log.limit.disable");
    }

    /**
     * True when links sent out, such as the password reset mail, may name this controller by a
     * loopback host (127.0.0.1, localhost) (eap.localhost.allowed=true in eap.properties); false
     * when the key is missing.
     */
    public static boolean isLocalhostAllowed() {
        return ConfigurationLoader.load("eap.properties").getBoolProperty("eap.localhost.allowed");
    }

    /**
     * True when the device has reported its misc data (capabilities) at all.
     */
    public static boolean isMiscValid(DeviceMisc deviceMisc) {
        return deviceMisc != null;
    }
}
