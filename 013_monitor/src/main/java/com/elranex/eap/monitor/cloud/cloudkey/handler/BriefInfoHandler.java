/*
 * Answers the getBriefInfo action with a JSON summary for one account. The summary holds counts of
 * its sites, online devices, active clients and alerts, the local IPv4 and IPv6 addresses,
 * firmware upgrade flags, the HTTP port and whether the system is configured. handle reads
 * params.accountId and passes it to buildBriefInfo, which gathers the data from the services and
 * repositories held by the owning ScmpServer.
 */
package com.elranex.eap.monitor.cloud.cloudkey.handler;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.domain.site.Site;
import com.elranex.eap.domain.system.Stat;
import com.elranex.eap.monitor.cloud.network.CloudHelper;
import com.elranex.eap.monitor.cloud.network.IpVersion;
import com.elranex.eap.monitor.cloud.network.LocalAddressLister;
import com.elranex.eap.monitor.cloudkey.model.CloudKeyEntry;
import com.elranex.eap.monitor.kickout.FirmwareVersionUtil;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.util.CommonUtils;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

class BriefInfoHandler implements CloudKeyHandler {
    /**
     * The action name, followed by the keys of the result object built by buildBriefInfo.
     */
    public static final String ACTION_GET_BRIEF_INFO = "getBriefInfo";
    public static final String KEY_SITE_NUM = "siteNum";
    public static final String KEY_DEVICE_NUM = "deviceNum";
    public static final String KEY_CLIENT_NUM = "clientNum";
    public static final String KEY_ALERT_NUM = "alertNum";
    public static final String KEY_IPV4_LIST = "ipv4List";
    public static final String KEY_IPV6_LIST = "ipv6List";
    public static final String KEY_CAN_UPGRADE = "canUpgrade";

    public static final String KEY_LARGE_VERSION = "largeVersion";
    public static final String KEY_HTTP_PORT = "httpPort";
    public static final String KEY_CONFIGURED = "configured";

    final ScmpServer owner;
    BriefInfoHandler(ScmpServer s) {owner = s;}

    @Override
    public boolean isAsync() {
        return true;
    }

    @Override
    public void handle(JSONObject req, JSONObject res) {
        ScmpServer.log.debug("Start to handle 'getBriefInfo'.");

        // A missing params object or accountId makes getString throw JSONException, which is
        // answered with INVALID_PARAMS and no result.
        String accountId;
        try {
            accountId = req.getJSONObject("params").getString("accountId");
        } catch (JSONException e) {
            ScmpServer.log.error(e.toString(), e);
            res.put("errorCode", ResErrorCode.INVALID_PARAMS.getCode());
            return;
        }

        JSONObject infoResult = buildBriefInfo(accountId);
        res.put("result", infoResult);
        res.put("errorCode", ResErrorCode.SUCCESS.getCode());
    }

    private JSONObject buildBriefInfo(String accountId) {
        JSONObject infoResult = new JSONObject();
        List<Site> sites = null;

        // The account id is passed through CloudHelper.encodeSecret before the site lookup; a
        // blank name leaves sites null and every count at 0.
        String accountName = CloudHelper.encodeSecret(accountId);
        if (!StringUtils.isBlank(accountName)) {
            sites = owner.siteService.getUserSites(accountName);
        }

        long siteNum = 0, deviceNum = 0, clientNum = 0, alertNum = 0;
        if (sites != null) {
            siteNum = sites.size();
            // Devices count only with status 1, clients only when active, and logs only at level
            // Alert. For example, sites with 3 and 2 such devices give deviceNum 5.
            for (Site site : sites) {
                deviceNum += owner.apRepository.countBySiteAndStatus(site.getSiteName(), 1);
                clientNum += owner.clientRepository.countBySiteAndIsActive(site.getSiteName(), true);
                alertNum += owner.omadaLogRepository.countBySiteAndLevel(site.getSiteName(), "Alert");
            }
            // Administrators also get the Alert logs that belong to no site, added on top of the
            // per-site total.
            if (owner.isAdministrator(accountId)) {
                alertNum += owner.omadaLogRepository.countByLevelAndSiteExists("Alert", false);
            }
        }

        boolean canUpgrade = false;
        boolean largeVersion = false;
        // The upgrade flags are computed only on a non-software controller for an administrator.
        // canUpgrade becomes true when the firmware check returns a CloudKeyEntry with a non-blank
        // latest version. getResult must be such an entry or null for the cast to succeed.
        if (!CommonUtils.isSoftwareController() && owner.isAdministrator(accountId)) {
            OperationResponse checkResponse = owner.cloudKeyService.getCloudKeyFirmware(null, null);
            CloudKeyEntry entry = (CloudKeyEntry) checkResponse.getResult();
            if (entry != null && !StringUtils.isBlank(entry.getLastFirmwareVersion())) {
                canUpgrade = true;
                largeVersion = FirmwareVersionUtil.isLargeVersion(entry.getLastFirmwareVersion());
            }
        }

        Configuration jettyConfig = ConfigurationLoader.load("jetty.properties");
        // http.connector.port must hold an integer, or parseInt throws out of handle.
        int httpPort = Integer.parseInt(jettyConfig.getProperty("http.connector.port"));

        boolean configured = false;
        Stat stat = owner.systemService.getSystemStat();
        if (null != stat && stat.isConfigured()) {
            configured = true;
        }

        infoResult.put(KEY_SITE_NUM, siteNum);
        infoResult.put(KEY_DEVICE_NUM, deviceNum);
        infoResult.put(KEY_CLIENT_NUM, clientNum);
        infoResult.put(KEY_ALERT_NUM, alertNum);

        infoResult.put(KEY_IPV4_LIST, LocalAddressLister.listLocalAddresses(IpVersion.V4, null));
        infoResult.put(KEY_IPV6_LIST, LocalAddressLister.listLocalAddresses(IpVersion.V6, null));

        infoResult.put(KEY_CAN_UPGRADE, canUpgrade);

        infoResult.put(KEY_LARGE_VERSION, largeVersion);
        infoResult.put(KEY_HTTP_PORT, httpPort);
        infoResult.put(KEY_CONFIGURED, configured);

        return infoResult;
    }
}
