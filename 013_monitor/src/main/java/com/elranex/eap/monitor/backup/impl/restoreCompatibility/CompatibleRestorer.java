/*
 * Picks the command that restores each backup file type, based on the software version the backup
 * was made with. The constructor asks RestoreTypeResolver for every compatibility type that
 * version reaches, oldest first. Each type then puts its commands into one shared key-to-command
 * map, so a newer type's command replaces an older one under the same key. The restore methods
 * look up a command by file-type key and hand it the data and any extra arguments. The map is
 * filled only in the constructor and is only read afterwards.
 */
package com.elranex.eap.monitor.backup.impl.restoreCompatibility;

import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v0.ApRestore;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v0.BlockClientRestore;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v0.RateLimitClientRestore;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v0.SsidRestore;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v0.WlanGroupRestore;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v300.AccessSubnetGroupsRestoreV302;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v300.ApAssociationRestoreV302;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v300.ApRestoreV302;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v300.AuthInfoRestoreV302;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v300.BandSteeringRestoreV302;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v300.BlockClientsRestoreV302;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v300.CloudKeyRestoreV302;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v300.ClientHistoryRestoreV302;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v300.ControllerInfoRestoreV302;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v300.FapRestoreV302;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v300.GlobalEnableRestoreV302;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v300.HistoryRetentionRestoreV302;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v300.HotspotRestoreV302;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v300.LocalUserRestoreV302;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v300.LogRestoreV302;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v300.MailServerRestoreV302;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v300.ManagementVlanRestoreV302;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v300.MapRestoreV302;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v300.MeshRestoreV302;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v300.ModelFirmwareRestoreV302;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v300.PictureFileRestoreV302;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v300.PortalImgRestoreV302;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v300.PortalListRestoreV302;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v300.PrivilegeRestore;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v300.ProfileRestore;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v300.QosRestore;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v300.RAHourlyRestore;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v300.RogueApRestoreV302;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v300.RoamingSettingRestoreV302;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v300.ScheduleRestoreV302;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v300.SiteRestoreV302;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v300.SshRestoreV302;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v300.SsidRestoreV302;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v300.StatClientRestoreV302;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v300.StationRestoreV302;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v300.UserAccountRestoreV302;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v300.UserRestoreV302;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v300.VoucherRestoreV302;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v300.WirelessRestoreV302;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v300.WlanGroupRestoreV302;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v310.ApChannelRestoreV310;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v310.ApComponentRestoreV310;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v310.ApRestoreV310;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v310.AuthInfoRestoreV310;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v310.ClientHistoryRestoreV310;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v310.ClientSettingRestoreV310;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v310.LogRestoreV310;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v310.MeshRestoreV310;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v310.OmadaLogsRestoreV310;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v310.RaHourlyRestoreV310;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v310.RoamingRestoreV310;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v310.SsidRestoreV310;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v310.StatClientRestoreV310;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v310.StatMeshInfoRestoreV310;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * Each instance creates fresh command objects in its constructor, so restorers built for different
 * versions hold separate command instances.
 */
public class CompatibleRestorer {

    private static final Logger restore = LoggerFactory.getLogger(CompatibleRestorer.class);

    /**
     * Maps a backup file-type key such as "ssid" or "raHourly" to the command that restores it; a
     * key not put here by the constructor is never added later.
     */
    private Map<String, RestoreCommand> restoreCommands = null;

    /**
     * For version "3.0.2", types V0 and V302 are resolved, so the commands of both are registered,
     * V302 last.
     */
    public CompatibleRestorer(String siteID, String softwareVersion) throws Exception {
        // The list follows the order of RestoreTypeResolver.versionEntries, oldest type first,
        // which is the order the overwriting loop below relies on.
        List<RestoreCompatibleType> cList = RestoreTypeResolver.resolveRestoreTypes(softwareVersion);
        // CollectionUtils.isEmpty is true both for the null returned for an empty version and for
        // an empty list; this branch only writes a log entry.
        if (CollectionUtils.isEmpty(cList)) {
            restore.error("Failed to get RestoreCompatibleType list for {}", softwareVersion);
        }
        restoreCommands = new HashMap<>();
        // later types overwrite the commands registered by earlier ones
        for (RestoreCompatibleType t : cList) {
            restore.debug("compatibleType is {}", t);
            // Example for version "3.1.0": V0 puts SsidRestore under "ssid", V302 replaces it with
            // SsidRestoreV302, then V310 with SsidRestoreV310, so the newest registered class is
            // the one used.
            registerCompatibleType(t, restoreCommands);
        }
    }

    /**
     * Passes null as the argument array; fileType must be a key registered for the resolved types,
     * for example "statMeshInfo" exists only when V310 was registered and "controllerInfo" only
     * from V302 on.
     */
    public void restore(String fileType, Object toRestore) throws IOException {
        this.restoreCommands.get(fileType).restore(toRestore, null);
    }

    /**
     * Same lookup as the two-argument form, but hands arg to the command unchanged; what its
     * elements mean is up to the command behind that key.
     */
    public void restore(String fileType, Object toRestore, Object[] arg) throws IOException {
        this.restoreCommands.get(fileType).restore(toRestore, arg);
    }

    /**
     * Dispatches one compatibility type to its registration method; each of the three enum
     * constants has a case, and the default branch only logs and registers nothing.
     */
    private static void registerCompatibleType(RestoreCompatibleType type, Map<String, RestoreCommand> restoreCommands) {
        switch (type) {
            case V0:
                registerV0Commands(restoreCommands);
                break;
            case V302:
                registerV302Commands(restoreCommands);
                break;
            case V310:
                registerV310Commands(restoreCommands);
                break;
            default:
                restore.error("Invalid RestoreCompatibleType {}", type);
                break;
        }
    }

    /**
     * Registers the five keys of the oldest backup format; each of them (ssid, wlanGroup, ap,
     * blockClients, rateLimitClients) is also registered by V302, so these commands remain in the
     * map only when the version is below the V302 threshold.
     */
    private static void registerV0Commands(Map<String, RestoreCommand> map) {
        map.put("ssid", new SsidRestore());
        map.put("wlanGroup", new WlanGroupRestore());
        map.put("ap", new ApRestore());
        map.put("blockClients", new BlockClientRestore());
        map.put("rateLimitClients", new RateLimitClientRestore());
    }

    /**
     * Registers 41 keys, among them all five V0 keys, which it replaces; keys such as
     * controllerInfo, site and cloudKey first appear here.
     */
    private static void registerV302Commands(Map<String, RestoreCommand> map) {
        map.put("controllerInfo", new ControllerInfoRestoreV302());
        map.put("historyRetention", new HistoryRetentionRestoreV302());
        map.put("mailServer", new MailServerRestoreV302());
        map.put("site", new SiteRestoreV302());
        map.put("user", new UserRestoreV302());
        map.put("privilege", new PrivilegeRestore());
        map.put("userAccount", new UserAccountRestoreV302());
        map.put("ssh", new SshRestoreV302());
        map.put("managementVlan", new ManagementVlanRestoreV302());
        map.put("qos", new QosRestore());
        map.put("portalList", new PortalListRestoreV302());
        map.put("globalEnable", new GlobalEnableRestoreV302());
        map.put("wireless", new WirelessRestoreV302());
        map.put("log", new LogRestoreV302());
        map.put("bandSteering", new BandSteeringRestoreV302());
        map.put("accessSubnetGroups", new AccessSubnetGroupsRestoreV302());
        map.put("wlanGroup", new WlanGroupRestoreV302());
        map.put("fap", new FapRestoreV302());
        map.put("station", new StationRestoreV302());
        map.put("profile", new ProfileRestore());
        map.put("ssid", new SsidRestoreV302());
        map.put("mesh", new MeshRestoreV302());
        map.put("roaming", new RoamingSettingRestoreV302());
        map.put("ap", new ApRestoreV302());
        map.put("apAssociation", new ApAssociationRestoreV302());
        map.put("modelFirmware", new ModelFirmwareRestoreV302());
        map.put("rogue", new RogueApRestoreV302());
        map.put("blockClients", new BlockClientsRestoreV302());
        // Fully qualified because the simple name RateLimitClientRestore is already imported for
        // the v0 command registered under the same key.
        map.put("rateLimitClients", new com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v300.RateLimitClientRestore());
        map.put("hotspot", new HotspotRestoreV302());
        map.put("localUser", new LocalUserRestoreV302());
        map.put("voucher", new VoucherRestoreV302());
        map.put("portalImg", new PortalImgRestoreV302());
        map.put("map", new MapRestoreV302());
        map.put("pictureFile", new PictureFileRestoreV302());
        map.put("raHourly", new RAHourlyRestore());
        map.put("statClient", new StatClientRestoreV302());
        map.put("authInfo", new AuthInfoRestoreV302());
        map.put("clientHistory", new ClientHistoryRestoreV302());
        map.put("schedule", new ScheduleRestoreV302());
        map.put("cloudKey", new CloudKeyRestoreV302());
    }

    /**
     * Registers 14 keys; nine of them (mesh, roaming, ssid, ap, raHourly, statClient, authInfo,
     * clientHistory, log) replace V302 commands, while statMeshInfo, apComponent, apChannel,
     * clientSetting and omadaLogs are new in this type.
     */
    private static void registerV310Commands(Map<String, RestoreCommand> map) {
        map.put("mesh", new MeshRestoreV310());
        map.put("roaming", new RoamingRestoreV310());
        map.put("ssid", new SsidRestoreV310());
        map.put("ap", new ApRestoreV310());
        map.put("statMeshInfo", new StatMeshInfoRestoreV310());
        map.put("apComponent", new ApComponentRestoreV310());
        map.put("apChannel", new ApChannelRestoreV310());
        map.put("clientSetting", new ClientSettingRestoreV310());
        map.put("raHourly", new RaHourlyRestoreV310());
        map.put("statClient", new StatClientRestoreV310());
        map.put("authInfo", new AuthInfoRestoreV310());
        map.put("clientHistory", new ClientHistoryRestoreV310());
        map.put("omadaLogs", new OmadaLogsRestoreV310());
        map.put("log", new LogRestoreV310());
    }
}
