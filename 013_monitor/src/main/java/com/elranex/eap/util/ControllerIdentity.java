package com.elranex.eap.util;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eapstats.DeviceMisc;

/**
 * What kind of controller this is, and the time, version, name and device checks that depend on
 * it. Every check is answered by {@link CommonUtils}: a software controller has no cloud key, no
 * record or storage limits and keeps localhost; a hardware controller (cloud key) has them.
 */
public class ControllerIdentity {

    private ControllerIdentity() {
    }

    // ---- kind of controller ----

    /**
     * True on a software controller, read from the controller type in eap.properties.
     */
    public static boolean isSoftwareController() {
        return CommonUtils.isSoftwareController();
    }

    /**
     * True on a hardware controller (cloud key).
     */
    public static boolean isHardwareController() {
        return !CommonUtils.isSoftwareController();
    }

    /**
     * True on a software controller: the controller runs on the local host, not on a cloud key.
     */
    public static boolean isLocalController() {
        return CommonUtils.isSoftwareController();
    }

    /**
     * True on a software controller, which runs without a cloud key.
     */
    public static boolean isStandalone() {
        return CommonUtils.isSoftwareController();
    }

    /**
     * True on a software controller, which has no AP count limit.
     */
    public static boolean isCloud() {
        return CommonUtils.isSoftwareController();
    }

    /**
     * True on a software controller, which keeps its record limits off and allows localhost.
     */
    public static boolean isCloudController() {
        return CommonUtils.isSoftwareController();
    }

    /**
     * True on a software controller, which has no cloud key firmware to upgrade.
     */
    public static boolean isSlaveMode() {
        return CommonUtils.isSoftwareController();
    }

    /**
     * True on a software controller, which cannot download cloud key firmware.
     */
    public static boolean isRestricted() {
        return CommonUtils.isSoftwareController();
    }

    /**
     * True on a software controller, which has no storage or AP limit.
     */
    public static boolean isUnlimited() {
        return CommonUtils.isSoftwareController();
    }

    /**
     * True on a software controller, where restored records are not capped.
     */
    public static boolean hasNoRecordLimit() {
        return CommonUtils.isSoftwareController();
    }

    /**
     * True on a software controller, where stored records are not trimmed.
     */
    public static boolean isRecordLimitDisabled() {
        return CommonUtils.isSoftwareController();
    }

    /**
     * "oc200" on a hardware controller, else the host OS: "linux", "mac" or "windows".
     */
    public static String getPlatform() {
        return CommonUtils.getOsName();
    }

    // ---- ids ----

    /**
     * A new random identity, 32 hex characters.
     */
    public static String getIdentity() {
        return CommonUtils.generateUuid();
    }

    /**
     * A new random id, 32 hex characters.
     */
    public static String getId() {
        return CommonUtils.generateUuid();
    }

    /**
     * A new random request id, 32 hex characters.
     */
    public static String generateRequestId() {
        return CommonUtils.generateUuid();
    }

    // ---- time, in seconds unless named otherwise ----

    public static long currentTime() {
        return CommonUtils.currentSeconds();
    }

    public static long now() {
        return CommonUtils.currentSeconds();
    }

    public static long getCurrentTime() {
        return CommonUtils.currentSeconds();
    }

    public static long getLastUpTime() {
        return CommonUtils.currentSeconds();
    }

    /**
     * True when timeoutMs or more has passed since pastTimeMs, or when pastTimeMs is in the future.
     */
    public static boolean isExpired(long pastTimeMs, long timeoutMs) {
        return CommonUtils.isTimeoutExpired(pastTimeMs, timeoutMs);
    }

    /**
     * Same as {@link #isExpired}.
     */
    public static boolean isTimeout(long pastTimeMs, long timeoutMs) {
        return CommonUtils.isTimeoutExpired(pastTimeMs, timeoutMs);
    }

    /**
     * Same as {@link #isExpired}.
     */
    public static boolean isTimeoutMillis(long pastTimeMs, long timeoutMs) {
        return CommonUtils.isTimeoutExpired(pastTimeMs, timeoutMs);
    }

    /**
     * Like {@link #isExpired} with both values in seconds.
     */
    public static boolean isTimeoutSeconds(long pastTimeSec, long timeoutSec) {
        return CommonUtils.isTimeoutExpiredSeconds(pastTimeSec, timeoutSec);
    }

    /**
     * True when intervalSec or more has passed since lastTimeSec (both in seconds).
     */
    public static boolean isIntervalElapsed(long lastTimeSec, long intervalSec) {
        return CommonUtils.isTimeoutExpiredSeconds(lastTimeSec, intervalSec);
    }

    /**
     * True when the time in milliseconds is more than the retention in days (plus one) ago; a
     * retention of 0 never expires.
     */
    public static boolean isExpiredDays(long timeMs, int retentionDays) {
        return CommonUtils.isExpiredDays(timeMs, retentionDays);
    }

    /**
     * True when a restored record with this time in milliseconds is past the retention in days.
     */
    public static boolean shouldSkipRecord(long timeMs, int retentionDays) {
        return CommonUtils.isExpiredDays(timeMs, retentionDays);
    }

    // ---- versions ----

    /**
     * "3.2.1" gives 3002001; fewer than three parts gives -1.
     */
    public static int parseVersion(String version) throws Exception {
        return CommonUtils.parseThreePartVersion(version);
    }

    /**
     * Same as {@link #parseVersion}.
     */
    public static int versionToInt(String version) throws Exception {
        return CommonUtils.parseThreePartVersion(version);
    }

    // ---- formats and names ----

    /**
     * The standard MAC form, upper case with dashes; empty or null comes back unchanged.
     */
    public static String formatMac(String mac) {
        return CommonUtils.toDashMac(mac);
    }

    public static String formatDuration(long seconds) {
        return CommonUtils.formatDuration(seconds);
    }

    public static String formatTraffic(long bytes) {
        return CommonUtils.formatBytes(bytes);
    }

    /**
     * A name stored HTML-escaped by older versions, turned back into plain text.
     */
    public static String normalizeName(String name) {
        return CommonUtils.unescapeHtml(name);
    }

    /**
     * Same as {@link #normalizeName}.
     */
    public static String sanitizeName(String name) {
        return CommonUtils.unescapeHtml(name);
    }

    /**
     * An SSID of 1 to 32 UTF-8 bytes.
     */
    public static boolean isValidName(String ssid) {
        return CommonUtils.isValidSsid(ssid);
    }

    /**
     * Same as {@link #isValidName}.
     */
    public static boolean isValidSsidName(String ssid) {
        return CommonUtils.isValidSsid(ssid);
    }

    /**
     * True for a null or empty address or 0.0.0.0.
     */
    public static boolean isInvalidIp(String ip) {
        return CommonUtils.isEmptyOrAnyIp(ip);
    }

    /**
     * The number before the first slash of a channel such as "36/80"; -1 for empty or "N/A".
     */
    public static int toInt(String channel) {
        return CommonUtils.parseChannel(channel);
    }

    // ---- device capabilities ----

    public static Integer getRegionId(DeviceMisc deviceMisc) {
        return CommonUtils.getRegion(deviceMisc);
    }

    public static boolean supportsMesh(DeviceMisc deviceMisc) {
        return CommonUtils.supportsMesh(deviceMisc);
    }

    public static boolean supportsRoaming(DeviceMisc deviceMisc) {
        return CommonUtils.supportsRoaming(deviceMisc);
    }

    public static boolean supportsChannelLimit(DeviceMisc deviceMisc) {
        return CommonUtils.supportsChannelLimit(deviceMisc);
    }

    /**
     * The single bound VLAN: an EAP115-Wall 1.0 without LAN VLAN ports.
     */
    public static boolean supportsBindVlan(Ap ap) {
        return CommonUtils.isEap115WallV1(ap);
    }

    /**
     * A VLAN per LAN port: the device reports LAN VLAN ports.
     */
    public static boolean supportsBindVlans(DeviceMisc deviceMisc) {
        return CommonUtils.hasLanVlanPorts(deviceMisc);
    }

    /**
     * LAN port settings: the device reports LAN PoE ports.
     */
    public static boolean supportsLanPortSettings(DeviceMisc deviceMisc) {
        return CommonUtils.hasLanPoePorts(deviceMisc);
    }

}
