/*
 * Streams a full controller backup into a single JSON document and hands it to the caller as a
 * download. backup prepares the servlet response and then delegates to writeBackup. writeBackup
 * builds a chain in which JSON is written to a GZIP stream, the GZIP stream writes to an RC4
 * cipher stream, and the cipher stream writes to the caller's stream. It then calls the private
 * write* helpers in a fixed order, each adding one or more top-level fields. History sections are
 * filtered by a retention window in days computed from the single timestamp taken at the start.
 * Large collections are read from MongoDB in pages of PAGE_SIZE with the same count-then-page
 * loop.
 */
package com.elranex.eap.monitor.backup.impl;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.account.User;
import com.elranex.eap.domain.cloud.ModelFw;
import com.elranex.eap.domain.eap.AlertInfo;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.Client;
import com.elranex.eap.domain.eap.ClientHistory;
import com.elranex.eap.domain.eap.LogInfo;
import com.elranex.eap.domain.eap.Map;
import com.elranex.eap.domain.eap.RogueAp;
import com.elranex.eap.domain.eap.StatLifeClient;
import com.elranex.eap.domain.eap.StatRADaily;
import com.elranex.eap.domain.eap.StatRAHourly;
import com.elranex.eap.domain.eap.bean.LoadBalance;
import com.elranex.eap.domain.eap.bean.Radio;
import com.elranex.eap.domain.eap.bean.SsidOverride;
import com.elranex.eap.domain.email.MailServer;
import com.elranex.eap.domain.globalsetting.AccessSubnetGroup;
import com.elranex.eap.domain.globalsetting.BandSteering;
import com.elranex.eap.domain.globalsetting.GlobalEnable;
import com.elranex.eap.domain.globalsetting.HistoryRetentionSetting;
import com.elranex.eap.domain.globalsetting.LogSetting;
import com.elranex.eap.domain.globalsetting.ManagementVlanSetting;
import com.elranex.eap.domain.globalsetting.Profile;
import com.elranex.eap.domain.globalsetting.QosSetting;
import com.elranex.eap.domain.globalsetting.SshSetting;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.globalsetting.StationMacList;
import com.elranex.eap.domain.globalsetting.UserAccountSetting;
import com.elranex.eap.domain.globalsetting.Wireless;
import com.elranex.eap.domain.globalsetting.WlanGroup;
import com.elranex.eap.domain.hotspot.LocalUser;
import com.elranex.eap.domain.hotspot.Operator;
import com.elranex.eap.domain.hotspot.Voucher;
import com.elranex.eap.domain.portal.Guest;
import com.elranex.eap.domain.portal.PortalWebUIPicture;
import com.elranex.eap.domain.scheduler.Schedule;
import com.elranex.eap.domain.site.Privilege;
import com.elranex.eap.domain.site.Site;
import com.elranex.eap.domain.system.CSSetting;
import com.elranex.eap.monitor.backup.BackupWriter;
import com.elranex.eap.monitor.cloudkey.model.CloudKeyEntry;
import com.elranex.eap.monitor.cloudkey.service.CloudKeyService;
import com.elranex.eap.monitor.globalsetting.service.FreeAuthPolicyService;
import com.elranex.eap.monitor.globalsetting.service.GlobalSettingService;
import com.elranex.eap.monitor.globalsetting.service.PortalPictureService;
import com.elranex.eap.monitor.globalsetting.service.ProfileService;
import com.elranex.eap.monitor.globalsetting.service.SsidService;
import com.elranex.eap.monitor.globalsetting.service.StationMacListService;
import com.elranex.eap.monitor.globalsetting.service.WlanGroupService;
import com.elranex.eap.monitor.monitor.service.ApService2;
import com.elranex.eap.monitor.monitor.service.ClientService;
import com.elranex.eap.monitor.monitor.service.ModelFwService;
import com.elranex.eap.monitor.monitor.service.RogueApService;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.user.service.CSSettingService;
import com.elranex.eap.user.service.MailServerService;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.time.TimeUtils;
import com.elranex.eap.util.crypto.Rc4Streams;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.bouncycastle.crypto.io.CipherOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Spring bean registered as "backupService"; it holds no per-request state apart from the static
 * in-progress flag, so each request's data lives only in method locals.
 */
@Component("backupService")
public class BackupServiceImpl implements BackupWriter {
    private static final Logger logger = LoggerFactory.getLogger(BackupServiceImpl.class);
    /**
     * Start of the download file name; backup appends the formatted timestamp in parentheses and
     * the ".cfg" extension.
     */
    private static final String BACKUP_NAME_PREFIX = "eapc_backup";
    /**
     * Page size for every paged export loop: a collection of N matching documents is read in
     * ceil(N / 1000) queries of at most 1000 documents each.
     */
    private static final int PAGE_SIZE = 1000;
    /**
     * Static, so it is shared by every instance; backup sets it before writing and clears it on
     * every exit path, and a second call made while it is set returns BACKUP_IN_PROGRESS without
     * touching the response.
     */
    private static boolean backupInProgress = false;

    /**
     * Used for direct collection reads (findAll, count, paged find) where no service method is
     * used.
     */
    @Autowired
    protected MongoTemplate mongoTemplate;
    @Autowired
    private ModelFwService modelFirmwareService;
    @Autowired
    private WlanGroupService wlanGroupService;
    @Autowired
    private FreeAuthPolicyService fapService;
    @Autowired
    private GlobalSettingService globalSettingService;
    @Autowired
    private StationMacListService stationMacListService;
    @Autowired
    private SsidService ssidService;
    @Autowired
    private ProfileService profileService;
    @Autowired
    private CSSettingService controllerSettingService;
    @Autowired
    private MailServerService mailServerService;
    @Autowired
    private ApService2 apService;
    @Autowired
    private RogueApService monitorService;
    /**
     * Despite the field name, this is the ClientService; it is only used here to fetch
     * rate-limited clients per site.
     */
    @Autowired
    private ClientService rateLimitService;
    @Autowired
    private PortalPictureService portalPictureService;
    @Autowired
    private CloudKeyService cloudKeyService;

    /**
     * Entry point for an HTTP backup request: it rejects overlapping runs, sets download headers,
     * reads the retention day count from reqObj.params.retention and streams the backup into the
     * response body. It returns the writeBackup result, or IO_ERROR when opening or writing the
     * servlet stream throws IOException.
     */
    @Override
    public OperationResponse backup(HttpServletResponse response, ControlType ct, JSONObject reqObj) {
        // Fast rejection while another backup is still writing; in that case the response is left
        // untouched and the flag is not changed.
        if (backupInProgress) {
            return new OperationResponse(ResErrorCode.BACKUP_IN_PROGRESS);
        }
        backupInProgress = true;

        // One timestamp is captured and reused for the file name and for every retention cutoff,
        // so all history sections share the same reference time.
        long current = System.currentTimeMillis();
        // Pattern such as yyyy-MM-dd_HH-mm-ss uses only dashes and underscores, so the value can
        // appear in a file name without characters that file systems reject.
        String time = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(current);
        String backupFileName = BACKUP_NAME_PREFIX + "(" + time + ").cfg";
        OperationResponse res;

        // try-with-resources closes the servlet stream after writeBackup returns, which ends the
        // response body.
        try (ServletOutputStream out = response.getOutputStream()) {
            // reset clears any status and headers already set on the response, so the headers
            // below are the only ones sent with the file.
            response.reset();
            response.setCharacterEncoding("UTF-8");
            response.setHeader("Cache-Control", "max-age:3");
            // attachment tells the browser to save the body as a file named backupFileName instead
            // of rendering it.
            response.setHeader("Content-Disposition", "attachment;fileName=" + backupFileName);
            JSONObject renewParams = reqObj.optJSONObject("params");
            // JSON-lib's optInt gives 0 when the key is absent; a negative value skips all history
            // sections in writeBackup, 0 may mean unlimited (see isUnlimitedRetention), and a
            // positive value N keeps the last N days.
            int historyRetentionDays = renewParams.optInt("retention");
            // The same timestamp used in the file name is passed on as the reference time for
            // retention filtering.
            res = writeBackup(out, historyRetentionDays, current);
        } catch (IOException ex) {
            // Only IOException is handled here; other exceptions propagate to the caller after the
            // finally block clears the flag.
            logger.warn(ex.toString(), ex);
            // The flag is cleared on both the IO-failure path and the normal path; the finally
            // block also clears it when any other exception is thrown here.
            backupInProgress = false;
            return new OperationResponse(ResErrorCode.IO_ERROR);
        } finally {
            // Runs on every exit, including the early return in the catch block and unchecked
            // exceptions, so the flag cannot stay set after a failed run.
            backupInProgress = false;
        }
        backupInProgress = false;
        return res;
    }

    /**
     * Writes the whole backup as one JSON object to out and returns SUCCESS, or IO_ERROR if any
     * step throws IOException. The field order below is the order in which sections appear in the
     * output. Most sections are omitted when their data is empty, so a reader must treat each key
     * as optional. It can be called directly with any OutputStream, for example a file, without
     * going through backup and its in-progress flag.
     */
    @Override
    public OperationResponse writeBackup(OutputStream out, int historyRetentionDays, long current) {

        OperationResponse res;
        // Resources close in reverse order: the generator flushes its buffered JSON into GZIP,
        // then GZIP writes its trailer into the cipher stream, then the cipher stream closes.
        // Declaring them in a different order would close GZIP before the final JSON bytes arrived
        // and leave a truncated archive.
        try (CipherOutputStream cos = Rc4Streams.wrapOutput(out);
             GZIPOutputStream gos = new GZIPOutputStream(cos);
             JsonGenerator jsonGenerator = new JsonFactory().createGenerator(gos, JsonEncoding.UTF8)) {
            // An ObjectMapper codec is required for writeObject and writeObjectField; without it
            // Jackson throws when asked to serialize the domain beans and lists.
            jsonGenerator.setCodec(new ObjectMapper());
            // Opens the single root object; every write* helper below adds fields to it, so they
            // must be called between this and writeEndObject.
            jsonGenerator.writeStartObject();
            // 1) Version info
            writeVersion(jsonGenerator);
            // 2) Sites
            writeSites(jsonGenerator);
            // 3) Users
            writeUsers(jsonGenerator);
            // 4) Privileges
            writePrivileges(jsonGenerator);
            // 5) Supported Models
            writeModelFirmware(jsonGenerator);
            // 6) Global Settings
            writeGlobalSettings(jsonGenerator);
            // 7) History Retention
            writeHistoryRetention(jsonGenerator);
            // 8) Schedules
            writeSchedules(jsonGenerator);
            // 9) APs
            writeAps(jsonGenerator);
            // 10) AP Association
            writeApAssociations(jsonGenerator);
            // 11) Rogue list
            writeRogueAps(jsonGenerator);
            // 12) block clients
            writeBlockClients(jsonGenerator);
            // 13) rate limit clients
            writeRateLimitClients(jsonGenerator);
            // 14) Access Subnet Groups
            writeAccessSubnetGroups(jsonGenerator);
            // 15) hotspot operators
            writeHotspotOperators(jsonGenerator);
            // 16) local users
            writeLocalUsers(jsonGenerator);
            // 17) vouchers
            writeVouchers(jsonGenerator);
            // 18) portal images
            writePortalImages(jsonGenerator);
            // 19) maps
            writeMaps(jsonGenerator);
            // With a negative day count the seven history sections are left out entirely; with 0
            // or a positive value each helper applies its own retention filter.
            if (historyRetentionDays >= 0) {
                // 20) guest authentication
                writeGuestAuth(jsonGenerator, historyRetentionDays, current);
                // 21) client history
                writeClientHistory(jsonGenerator, historyRetentionDays, current);
                // 22) log
                writeLogs(jsonGenerator, historyRetentionDays);
                // 23) alarm
                writeAlerts(jsonGenerator, historyRetentionDays);
                // 24) stat_ra_hourly
                writeRaHourly(jsonGenerator, historyRetentionDays, current);
                // 25) stat_ra_daily
                writeRaDaily(jsonGenerator, historyRetentionDays, current);
                // 26) stat_client
                writeStatClients(jsonGenerator, historyRetentionDays, current);
            }
            // The cloud key section is added only when CommonUtils reports that this is not the
            // software controller.
            if (!CommonUtils.isSoftwareController()) {
                writeCloudKey(jsonGenerator);
            }
            // Closes the root object before the resources close; if an IOException is thrown
            // earlier, the catch below returns IO_ERROR and the streams still close, possibly
            // leaving incomplete JSON.
            jsonGenerator.writeEndObject();
            res = CommonResponses.SUCCESS;
        } catch (IOException e) {
            logger.warn(e.toString(), e);
            res = new OperationResponse(ResErrorCode.IO_ERROR);
        }

        return res;
    }

    /**
     * Reads eap.version from eap.properties and writes it as "ver", the first field, so a reader
     * can check the version before parsing the rest.
     */
    private void writeVersion(JsonGenerator jsonGenerator) throws IOException {
        String eapVersion = ConfigurationLoader.load("eap.properties").getProperty("eap.version");
        jsonGenerator.writeStringField("ver", eapVersion);
    }

    /**
     * Writes every Site document as the "site" array, or nothing if there are none.
     */
    private void writeSites(JsonGenerator jsonGenerator) throws IOException {
        List<Site> sites = mongoTemplate.findAll(Site.class);
        if (!CollectionUtils.isEmpty(sites)) {
            jsonGenerator.writeObjectField("site", sites);
        }
    }

    /**
     * Writes every Privilege document as the "privilege" array, or nothing when the collection is
     * empty.
     */
    private void writePrivileges(JsonGenerator jsonGenerator) throws IOException {
        List<Privilege> privileges = mongoTemplate.findAll(Privilege.class);
        if (!CollectionUtils.isEmpty(privileges)) {
            jsonGenerator.writeObjectField("privilege", privileges);
        }
    }

    /**
     * Writes only the model/firmware records of the EAP device category as "modelFirmware".
     */
    private void writeModelFirmware(JsonGenerator jsonGenerator) throws IOException {
        List<ModelFw> modelFws = modelFirmwareService.getByCategory(ModelFw.DeviceCategory.EAP.getCategory());
        if (!CollectionUtils.isEmpty(modelFws)) {
            jsonGenerator.writeObjectField("modelFirmware", modelFws);
        }
    }

    /**
     * Writes one settings object per site into the "globalSetting" array, then the mesh and roaming lists.
     */
    private void writeGlobalSettings(JsonGenerator jsonGenerator) throws IOException {
        // The site list is loaded again rather than shared with writeSites, so a site added
        // between the two calls would appear only here.
        List<Site> sites = mongoTemplate.findAll(Site.class);
        if (CollectionUtils.isEmpty(sites)) {
            return;
        }

        // One object per site is written into the array, in findAll order; the per-site object
        // does not contain a site name, so a reader can only match entries to sites by position.
        jsonGenerator.writeArrayFieldStart("globalSetting");

        for (Site site : sites) {
            jsonGenerator.writeStartObject();
            // Sets the thread's current site before the service calls in this loop, several of
            // which take no site argument. Nothing in this method restores the previous value, so
            // after the loop the thread keeps the last site's name.
            SiteHolder.setThreadSite(site.getSiteName());
            // WlanGroup
            List<WlanGroup> gws = wlanGroupService.getAllBySite();
            if (!CollectionUtils.isEmpty(gws)) {
                jsonGenerator.writeObjectField("wlanGroup", gws);
            }
            // FreeAuthPolicy
            List<?> fapList = fapService.getAllBySite(site.getSiteName());
            if (!CollectionUtils.isEmpty(fapList)) {
                jsonGenerator.writeObjectField("fap", fapList);
            }
            // UserAccountSetting
            UserAccountSetting userAccountSetting = globalSettingService.getUserAccountSetting();
            // Each single-object setting below is written only when the service returns non-null,
            // so a site without that setting simply lacks the key.
            if (null != userAccountSetting) {
                jsonGenerator.writeObjectField("userAccount", userAccountSetting);
            }
            // SshSetting
            SshSetting sshSetting = globalSettingService.getSshSetting();
            if (null != sshSetting) {
                jsonGenerator.writeObjectField("ssh", sshSetting);
            }
            // ManagementVlanSetting
            ManagementVlanSetting managementVlanSetting = globalSettingService.getManagementVlanSetting();
            if (null != managementVlanSetting) {
                jsonGenerator.writeObjectField("managementVlan", managementVlanSetting);
            }
            // StationMacList
            List<StationMacList> stationMacLists = stationMacListService.getAllBySite(site.getSiteName());
            if (!CollectionUtils.isEmpty(stationMacLists)) {
                jsonGenerator.writeObjectField("station", stationMacLists);
            }
            // Profile
            List<Profile> profiles = profileService.getAllBySite(site.getSiteName());
            if (!CollectionUtils.isEmpty(profiles)) {
                jsonGenerator.writeObjectField("profile", profiles);
            }
            // Ssids
            writeSsids(jsonGenerator, site);
            // QosSetting
            QosSetting qosSetting = globalSettingService.getQosSetting();
            if (null != qosSetting) {
                jsonGenerator.writeObjectField("qos", qosSetting);
            }
            // PortalSettings
            List<?> portalSettings = globalSettingService.getPortalSettingList();
            if (!CollectionUtils.isEmpty(portalSettings)) {
                jsonGenerator.writeObjectField("portalList", portalSettings);
            }
            // GlobalEnable
            GlobalEnable globalEnable = globalSettingService.getGlobalEnbale();
            if (null != globalEnable) {
                jsonGenerator.writeObjectField("globalEnable", globalEnable);
            }
            // Wireless
            Wireless wireless = globalSettingService.getWirelessSetting();
            if (null != wireless) {
                jsonGenerator.writeObjectField("wireless", wireless);
            }
            // LogSetting
            LogSetting log = globalSettingService.getLogSetting();
            if (null != log) {
                jsonGenerator.writeObjectField("log", log);
            }
            // BandSteering
            BandSteering bandSteering = globalSettingService.getBandSteering();
            if (null != bandSteering) {
                jsonGenerator.writeObjectField("bandSteering", bandSteering);
            }

            jsonGenerator.writeEndObject();
        }

        // The mesh and roaming lists are written once after the loop, outside the per-site
        // objects; they are fetched while the thread site still holds the last site's name.
        jsonGenerator.writeEndArray();

        // meshes
        List<?> meshSettings = globalSettingService.getMeshSettingList();
        if (!CollectionUtils.isEmpty(meshSettings)) {
            jsonGenerator.writeObjectField("mesh", meshSettings);
        }

        List<?> roamingSettings = globalSettingService.getRoamingSettingList();
        if (!CollectionUtils.isEmpty(roamingSettings)) {
            jsonGenerator.writeObjectField("roaming", roamingSettings);
        }
    }

    /**
     * SSIDs reference the station mac list, scheduler profile and WLAN group by id,
     * so their names are filled in before export.
     *
     * @param jsonGenerator jsonGenerator
     * @param site site
     */
    private void writeSsids(JsonGenerator jsonGenerator, Site site) throws IOException {
        // Fills in display names on each Ssid from its referenced ids before serialization; each
        // lookup that returns null leaves that name unset. These setters change the Ssid objects
        // the service returned.
        List<Ssid> ssids = ssidService.getAllBySite(site.getSiteName());
        if (!CollectionUtils.isEmpty(ssids)) {
            for (Ssid ssid : ssids) {
                // Each of the three lookups is skipped when its id is null, so an SSID with no MAC
                // filter, scheduler or WLAN reference is exported without that name.
                if (null != ssid.getMacFilterId()) {
                    StationMacList stationMacList = stationMacListService.getById(ssid.getMacFilterId());
                    if (null != stationMacList) {
                        ssid.setFilterName(stationMacList.getName());
                    }
                }
                if (null != ssid.getSchedulerId()) {
                    Profile schedule = profileService.getById(ssid.getSchedulerId());
                    if (null != schedule) {
                        ssid.setSchedulerName(schedule.getName());
                    }
                }
                if (null != ssid.getWlanId()) {
                    WlanGroup wlanGroup = wlanGroupService.getByWlanId(ssid.getWlanId());
                    if (null != wlanGroup) {
                        ssid.setWlanName(wlanGroup.getName());
                    }
                }
            }
            // Written inside the current site's object in the globalSetting array, between
            // "profile" and "qos".
            jsonGenerator.writeObjectField("ssid", ssids);
        }
    }

    /**
     * Writes the stored history retention setting as "historyRetention", separate from the
     * retention day count given for this export.
     */
    private void writeHistoryRetention(JsonGenerator jsonGenerator) throws IOException {
        HistoryRetentionSetting historyRetentionSetting = globalSettingService.getHistoryRetentionSetting();
        if (null != historyRetentionSetting) {
            jsonGenerator.writeObjectField("historyRetention", historyRetentionSetting);
        }
    }

    /**
     * Writes the "user" array without default users, then the controller settings and mail server.
     * The array is opened as soon as findAll returns any user, so if every user is the default
     * one, an empty "user" array is still written.
     */
    private void writeUsers(JsonGenerator jsonGenerator) throws IOException {
        // Skip default user
        List<User> users = mongoTemplate.findAll(User.class);
        if (!CollectionUtils.isEmpty(users)) {
            jsonGenerator.writeArrayFieldStart("user");
            for (User user : users) {
                // Default users are skipped one by one, leaving the others in findAll order.
                if (user.isDefault()) {
                    continue;
                }
                jsonGenerator.writeObject(user);
            }
            jsonGenerator.writeEndArray();
        }

        // controller settings
        CSSetting csSetting = controllerSettingService.getCSSetting();
        if (null != csSetting) {
            jsonGenerator.writeObjectField("controllerSetting", csSetting);
        }
        // mail server
        MailServer mailServer = mailServerService.getMailServer();
        if (null != mailServer) {
            jsonGenerator.writeObjectField("mailServer", mailServer);
        }
    }

    /**
     * Writes every Schedule document as "schedule", or nothing if there are none.
     */
    private void writeSchedules(JsonGenerator jsonGenerator) throws IOException {
        List<Schedule> scheduleList = mongoTemplate.findAll(Schedule.class);
        if (!CollectionUtils.isEmpty(scheduleList)) {
            jsonGenerator.writeObjectField("schedule", scheduleList);
        }
    }

    /**
     * Writes one hand-built object per adopted AP, copying listed fields only when they are
     * non-null, rather than serializing the whole Ap. A field added to Ap therefore is not
     * exported unless a line is added here.
     */
    private void writeAps(JsonGenerator jsonGenerator) throws IOException {
        List<Ap> apList = apService.getAdoptAps();
        if (CollectionUtils.isEmpty(apList)) {
            return;
        }
        jsonGenerator.writeArrayFieldStart("ap");
        for (Ap ap : apList) {
            jsonGenerator.writeStartObject();
            if (null != ap.getMac()) {
                jsonGenerator.writeStringField("mac", ap.getMac());
            }
            if (null != ap.getName()) {
                jsonGenerator.writeStringField("name", ap.getName());
            }
            if (null != ap.getSite()) {
                jsonGenerator.writeStringField("site", ap.getSite());
            }
            // WLAN group id and WLAN are written as a pair only when both are present, so the
            // output never carries one without the other; the 5G pair below follows the same rule.
            if (null != ap.getWlanGroupId2G() && null != ap.getWlan2g()) {
                jsonGenerator.writeStringField("wlanGroupId2G", ap.getWlanGroupId2G());
                jsonGenerator.writeStringField("wlan2g", ap.getWlan2g());
            }
            if (null != ap.getWlanGroupId5G() && null != ap.getWlan5g()) {
                jsonGenerator.writeStringField("wlanGroupId5G", ap.getWlanGroupId5G());
                jsonGenerator.writeStringField("wlan5g", ap.getWlan5g());
            }
            if (null != ap.getIp()) {
                jsonGenerator.writeStringField("ip", ap.getIp());
            }
            if (null != ap.getModel()) {
                jsonGenerator.writeStringField("model", ap.getModel());
            }
            if (null != ap.getVersion()) {
                jsonGenerator.writeStringField("version", ap.getVersion());
            }
            if (null != ap.getModelVersion()) {
                jsonGenerator.writeStringField("modelVersion", ap.getModelVersion());
            }
            if (null != ap.getModelModelVersion()) {
                jsonGenerator.writeStringField("modelModelVersion", ap.getModelModelVersion());
            }
            if (null != ap.getHwVersion()) {
                jsonGenerator.writeStringField("hwVersion", ap.getHwVersion());
            }
            // AdoptInfo
            if (null != ap.getAdoptInfo()) {
                jsonGenerator.writeObjectField("adoptInfo", ap.getAdoptInfo());
            }
            // DeviceMisc
            if (null != ap.getDeviceMisc()) {
                jsonGenerator.writeObjectField("deviceMisc", ap.getDeviceMisc());
            }
            // IpSetting
            if (null != ap.getIpSetting()) {
                jsonGenerator.writeObjectField("ipSetting", ap.getIpSetting());
            }
            // Lan_Port settings
            if (null != ap.getLanPortSettings()) {
                jsonGenerator.writeObjectField("lanPortSettings", ap.getLanPortSettings());
            }
            // Radio
            Radio radio = ap.getRadio();
            // Radio ids are set on the objects before they are written: 0 for the plain
            // (2.4G-named) field and 1 for the 5G field. Load balance and SSID overrides below use
            // the same numbering, so each exported block states its radio even if the stored value
            // differs.
            if (null != radio) {
                radio.setRadioId(0);
                jsonGenerator.writeObjectField("radio", radio);
            }
            Radio radio5g = ap.getRadio5g();
            if (null != radio5g) {
                radio5g.setRadioId(1);
                jsonGenerator.writeObjectField("radio5g", radio5g);
            }
            // Load Balance
            LoadBalance lb = ap.getLoadBalance();
            // Same radio id rule: 0 for "loadBalance", 1 for "loadBalance5g".
            if (null != lb) {
                lb.setRadioId(0);
                jsonGenerator.writeObjectField("loadBalance", lb);
            }
            LoadBalance lb5g = ap.getLoadBalance5g();
            if (null != lb5g) {
                lb5g.setRadioId(1);
                jsonGenerator.writeObjectField("loadBalance5g", lb5g);
            }
            // Ssid Overrides
            List<SsidOverride> ssidOverrides = ap.getSsidOverrides();
            // Every override in the list gets radio id 0; the 5G list below gets 1.
            if (!CollectionUtils.isEmpty(ssidOverrides)) {
                for (SsidOverride ssidOverride : ssidOverrides) {
                    ssidOverride.setRadioId(0);
                }
                jsonGenerator.writeObjectField("ssidOverrides", ssidOverrides);
            }
            List<SsidOverride> ssidOverrides5g = ap.getSsidOverrides5g();
            if (!CollectionUtils.isEmpty(ssidOverrides5g)) {
                for (SsidOverride ssidOverride : ssidOverrides5g) {
                    ssidOverride.setRadioId(1);
                }
                jsonGenerator.writeObjectField("ssidOverrides5g", ssidOverrides5g);
            }
            // Rogue Status
            jsonGenerator.writeBooleanField("rogueStatus", ap.isRogueStatus());
            // Rssi
            if (null != ap.getRssi()) {
                jsonGenerator.writeObjectField("rssi", ap.getRssi());
            }
            if (null != ap.getRssi5g()) {
                jsonGenerator.writeObjectField("rssi5g", ap.getRssi5g());
            }
            // Trunk Settings
            if (null != ap.getTrunkSetting()) {
                jsonGenerator.writeObjectField("trunkSetting", ap.getTrunkSetting());
            }
            // Wireless Linked
            if (null != ap.getWirelessLinked()) {
                // Boxed Boolean, so it is written only when it was set; rogueStatus above uses a
                // primitive getter and is always written.
                jsonGenerator.writeBooleanField("wirelessLinked", ap.getWirelessLinked());
            }
            // Controller Setting
            if (null != ap.getControllerSetting()) {
                jsonGenerator.writeObjectField("controllerSetting", ap.getControllerSetting());
            }
            // location
            if (null != ap.getLocation()) {
                jsonGenerator.writeObjectField("location", ap.getLocation());
            }
            // Closes this AP's object; the array closes after the last AP.
            jsonGenerator.writeEndObject();
        }
        jsonGenerator.writeEndArray();
    }

    /**
     * Writes AP-to-scheduler links as objects with the AP MAC, the profile name and the scheduler
     * action. The "apAssociation" array is always written, even when no AP has a schedule, so the
     * key is present in every backup.
     */
    private void writeApAssociations(JsonGenerator jsonGenerator) throws IOException {
        List<Ap> apWithSchedules = apService.getAdoptAps();
        // Opened before the loop, so the output contains an empty array when nothing qualifies.
        jsonGenerator.writeArrayFieldStart("apAssociation");
        for (Ap apWithSchedule : apWithSchedules) {
            // A null or non-positive scheduler id means the AP has no schedule; such APs are
            // skipped.
            if (null == apWithSchedule.getSchedulerId() || apWithSchedule.getSchedulerId() <= 0) {
                continue;
            }
            // The profile name, not its id, is exported; APs whose profile lookup returns null are
            // left out.
            Profile schedule = profileService.getById(apWithSchedule.getSchedulerId());
            if (null != schedule) {
                jsonGenerator.writeStartObject();
                jsonGenerator.writeStringField("apMac", apWithSchedule.getMac());
                jsonGenerator.writeStringField("profileName", schedule.getName());
                jsonGenerator.writeBooleanField("schedulerAction", apWithSchedule.getSchedulerAction());
                jsonGenerator.writeEndObject();
            }
        }
        jsonGenerator.writeEndArray();
    }

    /**
     * Exports only RogueAp documents with isTrusted set, in pages of PAGE_SIZE, as the "rogue"
     * array; nothing is written when none match.
     */
    private void writeRogueAps(JsonGenerator jsonGenerator) throws IOException {
        Query trustedListQuery = new Query().addCriteria(Criteria.where("isTrusted").is(true));
        long totalTrustedListCount = mongoTemplate.count(trustedListQuery, RogueAp.class);
        if (0 == totalTrustedListCount) {
            return;
        }

        // Paging pattern used by every paged export: pageCount is count / PAGE_SIZE + 1. For 2500
        // documents that is 3 pages, with 2500, 1500 and 500 left at pages 0, 1 and 2; for exactly
        // 2000 it is also 3, and the check below stops before page 2.
        long pageCount = totalTrustedListCount / PAGE_SIZE + 1;
        jsonGenerator.writeArrayFieldStart("rogue");
        for (int page = 0; page < pageCount; ++page) {
            // diff is the number of documents not yet covered at the start of this page; it
            // reaches 0 only when count is an exact multiple of PAGE_SIZE, and the break then
            // avoids a query that would return nothing.
            int diff = (int) (totalTrustedListCount - page * PAGE_SIZE);
            if (0 == diff) {
                break;
            }
            // Spring's Query.with(Pageable) sets skip and limit on the same query object, so each
            // iteration moves the window to page * PAGE_SIZE while keeping the filter.
            trustedListQuery.with(new PageRequest(page, PAGE_SIZE));
            List<RogueAp> trustedList = mongoTemplate.find(trustedListQuery, RogueAp.class);
            for (RogueAp trustedRogueAp : trustedList) {
                jsonGenerator.writeObject(trustedRogueAp);
            }
        }
        jsonGenerator.writeEndArray();
    }

    /**
     * Exports clients with isBlock set as the "blockClients" array, keeping only mac, site and
     * lastSeen; paging works as in writeRogueAps.
     */
    private void writeBlockClients(JsonGenerator jsonGenerator) throws IOException {
        Query blockClientQuery = new Query().addCriteria(Criteria.where("isBlock").is(true));
        long totalBlockClientCount = mongoTemplate.count(blockClientQuery, Client.class);
        if (0 == totalBlockClientCount) {
            return;
        }

        long pageCount = totalBlockClientCount / PAGE_SIZE + 1;
        jsonGenerator.writeArrayFieldStart("blockClients");
        for (int page = 0; page < pageCount; ++page) {
            int diff = (int) (totalBlockClientCount - page * PAGE_SIZE);
            if (0 == diff) {
                break;
            }
            blockClientQuery.with(new PageRequest(page, PAGE_SIZE));
            List<Client> blockClients = mongoTemplate.find(blockClientQuery, Client.class);
            for (Client blockClient : blockClients) {
                // Only three fields are written, so any other client data is not part of the
                // backup.
                jsonGenerator.writeStartObject();
                jsonGenerator.writeStringField("mac", blockClient.getMac());
                jsonGenerator.writeStringField("site", blockClient.getSite());
                jsonGenerator.writeNumberField("lastSeen", blockClient.getLastSeen());
                jsonGenerator.writeEndObject();
            }
        }
        jsonGenerator.writeEndArray();
    }

    /**
     * Writes the "rateLimitClients" array, always present even when empty, with each rate-limited
     * client's mac, site, lastSeen and rate limit setting, grouped by site in findAll order.
     */
    private void writeRateLimitClients(JsonGenerator jsonGenerator) throws IOException {
        jsonGenerator.writeArrayFieldStart("rateLimitClients");
        List<Site> sites = mongoTemplate.findAll(Site.class);
        // Sites with no rate-limited clients add nothing to the array.
        for (Site site : sites) {
            List<Client> rateLimitClients = rateLimitService.getRateLimitClientsBySite(site.getSiteName());
            if (CollectionUtils.isEmpty(rateLimitClients)) {
                continue;
            }
            for (Client rateLimitClient : rateLimitClients) {
                jsonGenerator.writeStartObject();
                jsonGenerator.writeStringField("mac", rateLimitClient.getMac());
                jsonGenerator.writeStringField("site", rateLimitClient.getSite());
                jsonGenerator.writeNumberField("lastSeen", rateLimitClient.getLastSeen());
                // writeObjectField serializes the setting object as it is, and a null setting
                // becomes a JSON null.
                jsonGenerator.writeObjectField("clientRateLimitSetting", rateLimitClient.getClientRateLimitSetting());
                jsonGenerator.writeEndObject();
            }
        }
        jsonGenerator.writeEndArray();
    }

    /**
     * Writes every AccessSubnetGroup document as "accessSubnetGroups", or nothing if there are
     * none.
     */
    private void writeAccessSubnetGroups(JsonGenerator jsonGenerator) throws IOException {
        List<AccessSubnetGroup> subnetGroups = mongoTemplate.findAll(AccessSubnetGroup.class);
        if (!CollectionUtils.isEmpty(subnetGroups)) {
            jsonGenerator.writeObjectField("accessSubnetGroups", subnetGroups);
        }
    }

    /**
     * Exports every hotspot Operator, paged as in writeRogueAps. Unlike the other paged sections,
     * the array is nested: the output shape is "hotspot": {"operator": [...]}.
     */
    private void writeHotspotOperators(JsonGenerator jsonGenerator) throws IOException {
        Query operatorQuery = new Query();
        long totalOperatorCount = mongoTemplate.count(operatorQuery, Operator.class);
        if (0 == totalOperatorCount) {
            return;
        }

        long pageCount = totalOperatorCount / PAGE_SIZE + 1;
        // The field name and the wrapping object are written only after a non-zero count, so no
        // empty "hotspot" object appears.
        jsonGenerator.writeFieldName("hotspot");
        jsonGenerator.writeStartObject();
        jsonGenerator.writeArrayFieldStart("operator");
        for (int page = 0; page < pageCount; ++page) {
            int diff = (int) (totalOperatorCount - page * PAGE_SIZE);
            if (0 == diff) {
                break;
            }
            operatorQuery.with(new PageRequest(page, PAGE_SIZE));
            List<Operator> operators = mongoTemplate.find(operatorQuery, Operator.class);
            for (Operator operator : operators) {
                jsonGenerator.writeObject(operator);
            }
        }
        jsonGenerator.writeEndArray();
        jsonGenerator.writeEndObject();
    }

    /**
     * Exports every LocalUser in pages of PAGE_SIZE as "localUser"; no filter is applied, and
     * nothing is written when the count is 0.
     */
    private void writeLocalUsers(JsonGenerator jsonGenerator) throws IOException {
        Query localUserQuery = new Query();
        long totalLocalUserCount = mongoTemplate.count(localUserQuery, LocalUser.class);
        if (0 == totalLocalUserCount) {
            return;
        }

        long pageCount = totalLocalUserCount / PAGE_SIZE + 1;
        jsonGenerator.writeArrayFieldStart("localUser");
        for (int page = 0; page < pageCount; ++page) {
            int diff = (int) (totalLocalUserCount - page * PAGE_SIZE);
            if (0 == diff) {
                break;
            }
            localUserQuery.with(new PageRequest(page, PAGE_SIZE));
            List<LocalUser> localUsers = mongoTemplate.find(localUserQuery, LocalUser.class);
            for (LocalUser localUser : localUsers) {
                jsonGenerator.writeObject(localUser);
            }
        }
        jsonGenerator.writeEndArray();
    }

    /**
     * Exports every Voucher in pages of PAGE_SIZE as "voucher", with the same paging and empty
     * rules as writeLocalUsers.
     */
    private void writeVouchers(JsonGenerator jsonGenerator) throws IOException {
        Query voucherQuery = new Query();
        long totalVoucherCount = mongoTemplate.count(voucherQuery, Voucher.class);
        if (0 == totalVoucherCount) {
            return;
        }

        long pageCount = totalVoucherCount / PAGE_SIZE + 1;
        jsonGenerator.writeArrayFieldStart("voucher");
        for (int page = 0; page < pageCount; ++page) {
            int diff = (int) (totalVoucherCount - page * PAGE_SIZE);
            if (0 == diff) {
                break;
            }
            voucherQuery.with(new PageRequest(page, PAGE_SIZE));
            List<Voucher> vouchers = mongoTemplate.find(voucherQuery, Voucher.class);
            for (Voucher voucher : vouchers) {
                jsonGenerator.writeObject(voucher);
            }
        }
        jsonGenerator.writeEndArray();
    }

    /**
     * Writes the picture records as "portalImg", then a matching "portalImgFile" array pairing
     * each record's fileId with its Base64 file data from GridFS, in the same order.
     */
    private void writePortalImages(JsonGenerator jsonGenerator) throws IOException {
        List<PortalWebUIPicture> pictures = portalPictureService.getFormalPictureRecords();
        if (!CollectionUtils.isEmpty(pictures)) {
            jsonGenerator.writeObjectField("portalImg", pictures);
            // One entry is written per record, even when the lookup returns null; Jackson writes a
            // null string value as JSON null.
            jsonGenerator.writeArrayFieldStart("portalImgFile");
            for (PortalWebUIPicture picture : pictures) {
                jsonGenerator.writeStartObject();
                String fileId = picture.getFileId();
                jsonGenerator.writeStringField("fileId", fileId);
                // Each picture is loaded and encoded in full before it is written, so memory use
                // grows with the largest single image.
                String fileData = portalPictureService.getPictureBase64FileFromGridfs(fileId);
                jsonGenerator.writeStringField("fileData", fileData);
                jsonGenerator.writeEndObject();
            }
            jsonGenerator.writeEndArray();
        }
    }

    /**
     * Writes all Map records as "map", then a "mapFile" array with the Base64 image for each map
     * that has one.
     */
    private void writeMaps(JsonGenerator jsonGenerator) throws IOException {
        List<Map> maps = mongoTemplate.findAll(Map.class);
        if (CollectionUtils.isEmpty(maps)) {
            return;
        }

        // The record list is written first and in full; the file array after it may have fewer
        // entries, so entries must be matched by fileId, not by position.
        jsonGenerator.writeObjectField("map", maps);
        jsonGenerator.writeArrayFieldStart("mapFile");
        for (Map map : maps) {
            String fileId = map.getFileId();
            // Maps without a file id have no stored image and are skipped.
            if (null == fileId) {
                continue;
            }
            String fileData = portalPictureService.getPictureBase64FileFromGridfs(fileId);
            // When GridFS returns no data the entry is left out, unlike writePortalImages, which
            // writes it with a null value.
            if (null == fileData) {
                continue;
            }
            jsonGenerator.writeStartObject();
            jsonGenerator.writeStringField("fileId", fileId);
            jsonGenerator.writeStringField("fileData", fileData);
            jsonGenerator.writeEndObject();
        }
        jsonGenerator.writeEndArray();
    }

    /**
     * Fetches the cloud key configuration and writes it as "cloudKey" only when the response
     * result is a CloudKeyEntry; any other result adds nothing.
     */
    private void writeCloudKey(JsonGenerator jsonGenerator) throws IOException {
        OperationResponse response = cloudKeyService.getCloudKeyConfig(null, null);
        Object resultData = response.getResult();
        // instanceof also rejects null, so a failed lookup with no result writes nothing.
        if (null != resultData && resultData instanceof CloudKeyEntry) {
            jsonGenerator.writeObjectField("cloudKey", (CloudKeyEntry) resultData);
        }
    }

    /**
     * Exports guest authentication records as "authInfo", paged like the other sections and
     * limited by the retention window unless isUnlimitedRetention is true.
     */
    private void writeGuestAuth(JsonGenerator jsonGenerator, int historyRetentionDays, long current) throws IOException {
        Query guestAuthQuery = new Query();
        // retention filter
        if (!isUnlimitedRetention(historyRetentionDays)) {
            // Cutoff in milliseconds from the shared start time; for 7 days it is current minus
            // 604,800,000.
            long expireTime = retentionCutoff(historyRetentionDays, current);
            // The guest "end" field is compared in seconds: the millisecond cutoff is divided by
            // 1000, while the other history sections compare milliseconds directly.
            guestAuthQuery.addCriteria(Criteria.where("end").gte(expireTime/1000));
        }
        // The count uses the same filter as the paged finds, so pageCount matches the documents
        // the loop will read.
        long totalGuestCount = mongoTemplate.count(guestAuthQuery, Guest.class);
        if (0 == totalGuestCount) {
            return;
        }
        // Same paging arithmetic as writeRogueAps, applied to the filtered count.
        long pageCount = totalGuestCount / PAGE_SIZE + 1;
        jsonGenerator.writeArrayFieldStart("authInfo");
        for (int page = 0; page < pageCount; ++page) {
            int diff = (int) (totalGuestCount - page * PAGE_SIZE);
            if (0 == diff) {
                break;
            }
            guestAuthQuery.with(new PageRequest(page, PAGE_SIZE));
            List<Guest> guestAuths = mongoTemplate.find(guestAuthQuery, Guest.class);
            for (Guest guestAuth : guestAuths) {
                jsonGenerator.writeObject(guestAuth);
            }
        }
        jsonGenerator.writeEndArray();
    }

    /**
     * Exports ClientHistory records as "clientHistory", keeping those whose lastSeen is at or
     * after the cutoff unless retention is unlimited.
     */
    private void writeClientHistory(JsonGenerator jsonGenerator, int historyRetentionDays, long current) throws IOException {
        Query clientHistoryQuery = new Query();
        if (!isUnlimitedRetention(historyRetentionDays)) {
            // With 0 days on a controller that is not the software controller,
            // isUnlimitedRetention is false and the cutoff equals current, so only records with
            // lastSeen at or after the backup start match.
            long expireTime = retentionCutoff(historyRetentionDays, current);
            // lastSeen is compared in milliseconds against the cutoff directly.
            clientHistoryQuery.addCriteria(Criteria.where("lastSeen").gte(expireTime));
        }
        long count = mongoTemplate.count(clientHistoryQuery, ClientHistory.class);
        if (0 == count) {
            return;
        }
        long pageCount = count / PAGE_SIZE + 1;
        jsonGenerator.writeArrayFieldStart("clientHistory");
        for (int page = 0; page < pageCount; ++page) {
            int diff = (int) (count - page * PAGE_SIZE);
            if (0 == diff) {
                break;
            }
            clientHistoryQuery.with(new PageRequest(page, PAGE_SIZE));
            List<ClientHistory> clientHistories = mongoTemplate.find(clientHistoryQuery, ClientHistory.class);
            for (ClientHistory clientHistory : clientHistories) {
                jsonGenerator.writeObject(clientHistory);
            }
        }
        jsonGenerator.writeEndArray();
    }

    /**
     * Exports LogInfo records as "logs"; the filter uses TimeUtils.getDateBeforeDays rather than
     * the shared start time, so its reference time is taken when this section runs.
     */
    private void writeLogs(JsonGenerator jsonGenerator, int historyRetentionDays) throws IOException {
        Query logInfoQuery = new Query();
        // retention filter
        if (!isUnlimitedRetention(historyRetentionDays)) {
            // The "time" field is compared with the value that TimeUtils returns for the day
            // count, not with a millisecond number from retentionCutoff.
            logInfoQuery.addCriteria(Criteria.where("time").gte(TimeUtils.getDateBeforeDays(historyRetentionDays)));
        }
        long count = mongoTemplate.count(logInfoQuery, LogInfo.class);
        if (0 == count) {
            return;
        }
        long pageCount = count / PAGE_SIZE + 1;
        jsonGenerator.writeArrayFieldStart("logs");
        for (int page = 0; page < pageCount; ++page) {
            int diff = (int) (count - page * PAGE_SIZE);
            if (0 == diff) {
                break;
            }
            logInfoQuery.with(new PageRequest(page, PAGE_SIZE));
            List<LogInfo> logInfos = mongoTemplate.find(logInfoQuery, LogInfo.class);
            for (LogInfo logInfo : logInfos) {
                jsonGenerator.writeObject(logInfo);
            }
        }
        jsonGenerator.writeEndArray();
    }

    /**
     * Exports AlertInfo records as "alerts", filtered on "time" in the same way as writeLogs.
     */
    private void writeAlerts(JsonGenerator jsonGenerator, int historyRetentionDays) throws IOException {
        Query alertQuery = new Query();
        // retention filter
        if (!isUnlimitedRetention(historyRetentionDays)) {
            // Same TimeUtils-based filter as the logs, so both sections keep the same window.
            alertQuery.addCriteria(Criteria.where("time").gte(TimeUtils.getDateBeforeDays(historyRetentionDays)));
        }
        long count = mongoTemplate.count(alertQuery, AlertInfo.class);
        if (0 == count) {
            return;
        }
        long pageCount = count / PAGE_SIZE + 1;
        jsonGenerator.writeArrayFieldStart("alerts");
        for (int page = 0; page < pageCount; ++page) {
            int diff = (int) (count - page * PAGE_SIZE);
            if (0 == diff) {
                break;
            }
            alertQuery.with(new PageRequest(page, PAGE_SIZE));
            List<AlertInfo> logInfos = mongoTemplate.find(alertQuery, AlertInfo.class);
            for (AlertInfo logInfo : logInfos) {
                jsonGenerator.writeObject(logInfo);
            }
        }
        jsonGenerator.writeEndArray();
    }

    /**
     * Exports StatRAHourly records as "raHourly", keeping those whose daytime is at or after the
     * millisecond cutoff unless retention is unlimited.
     */
    private void writeRaHourly(JsonGenerator jsonGenerator, int historyRetentionDays, long current) throws IOException {
        Query raHourlyQuery = new Query();
        if (!isUnlimitedRetention(historyRetentionDays)) {
            long expireTime = retentionCutoff(historyRetentionDays, current);
            // daytime is compared with the cutoff in milliseconds, using the same reference time
            // as client history.
            raHourlyQuery.addCriteria(Criteria.where("daytime").gte(expireTime));
        }
        long count = mongoTemplate.count(raHourlyQuery, StatRAHourly.class);
        if (0 == count) {
            return;
        }
        long pageCount = count / PAGE_SIZE + 1;
        jsonGenerator.writeArrayFieldStart("raHourly");
        for (int page = 0; page < pageCount; ++page) {
            int diff = (int) (count - page * PAGE_SIZE);
            if (0 == diff) {
                break;
            }
            raHourlyQuery.with(new PageRequest(page, PAGE_SIZE));
            List<StatRAHourly> raHourlies = mongoTemplate.find(raHourlyQuery, StatRAHourly.class);
            for (StatRAHourly raHourly : raHourlies) {
                jsonGenerator.writeObject(raHourly);
            }
        }
        jsonGenerator.writeEndArray();
    }

    /**
     * Exports StatRADaily records as "raDaily", with the same daytime filter and paging as
     * writeRaHourly.
     */
    private void writeRaDaily(JsonGenerator jsonGenerator, int historyRetentionDays, long current) throws IOException {
        Query raDailyQuery = new Query();
        if (!isUnlimitedRetention(historyRetentionDays)) {
            long expireTime = retentionCutoff(historyRetentionDays, current);
            // Same millisecond cutoff on daytime as the hourly statistics.
            raDailyQuery.addCriteria(Criteria.where("daytime").gte(expireTime));
        }
        long count = mongoTemplate.count(raDailyQuery, StatRADaily.class);
        if (0 == count) {
            return;
        }
        long pageCount = count / PAGE_SIZE + 1;
        jsonGenerator.writeArrayFieldStart("raDaily");
        for (int page = 0; page < pageCount; ++page) {
            int diff = (int) (count - page * PAGE_SIZE);
            if (0 == diff) {
                break;
            }
            raDailyQuery.with(new PageRequest(page, PAGE_SIZE));
            List<StatRADaily> raDailies = mongoTemplate.find(raDailyQuery, StatRADaily.class);
            for (StatRADaily raDaily : raDailies) {
                jsonGenerator.writeObject(raDaily);
            }
        }
        jsonGenerator.writeEndArray();
    }

    /**
     * Exports StatLifeClient records as "statClient", keeping those whose lastSeen is at or after
     * the cutoff unless retention is unlimited.
     */
    private void writeStatClients(JsonGenerator jsonGenerator, int historyRetentionDays, long current) throws IOException {
        Query statClientQuery = new Query();
        if (!isUnlimitedRetention(historyRetentionDays)) {
            long expireTime = retentionCutoff(historyRetentionDays, current);
            // Filters on lastSeen in milliseconds, like client history.
            statClientQuery.addCriteria(Criteria.where("lastSeen").gte(expireTime));
        }
        long count = mongoTemplate.count(statClientQuery, StatLifeClient.class);
        if (0 == count) {
            return;
        }
        long pageCount = count / PAGE_SIZE + 1;
        jsonGenerator.writeArrayFieldStart("statClient");
        for (int page = 0; page < pageCount; ++page) {
            int diff = (int) (count - page * PAGE_SIZE);
            if (0 == diff) {
                break;
            }
            statClientQuery.with(new PageRequest(page, PAGE_SIZE));
            List<StatLifeClient> statClients = mongoTemplate.find(statClientQuery, StatLifeClient.class);
            for (StatLifeClient statClient : statClients) {
                jsonGenerator.writeObject(statClient);
            }
        }
        jsonGenerator.writeEndArray();
    }

    /** Cut-off timestamp (ms) for a retention window of N days. */
    private long retentionCutoff(int historyRetentionDays, long current) {
        // 24L makes the product long; with int arithmetic 25 days would give 2,160,000,000 ms,
        // above Integer.MAX_VALUE (2,147,483,647), and wrap to a negative number.
        return current - historyRetentionDays * 24L * 60 * 60 * 1000;
    }

    /** A retention value of 0 exports all history when running standalone. */
    private boolean isUnlimitedRetention(int historyRetentionDays) {
        // Both conditions must hold: 0 days on a controller that is not the software controller is
        // not unlimited and produces a cutoff equal to the start time.
        return 0 == historyRetentionDays && CommonUtils.isSoftwareController();
    }
}
