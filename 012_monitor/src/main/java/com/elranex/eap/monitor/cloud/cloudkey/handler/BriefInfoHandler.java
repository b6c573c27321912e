/*
 * Answers the getBriefInfo request with a summary for one cloud account. handle reads
 * params.accountId from the request, and buildBriefInfo assembles the summary through services
 * reached via the shared ResponseCache. The summary holds site, device, client and alert counts,
 * local IPv4 and IPv6 addresses, a firmware upgrade flag, the HTTP port and the configured flag.
 * It is written to resData under result with SUCCESS; when the account id cannot be read, only
 * INVALID_PARAMS is written.
 */
package com.elranex.eap.monitor.cloud.cloudkey.handler;

import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.domain.site.Site;
import com.elranex.eap.domain.system.Stat;
import com.elranex.eap.monitor.cloud.network.CloudHelper;
import com.elranex.eap.monitor.cloud.network.IpVersion;
import com.elranex.eap.monitor.cloud.network.LocalAddressLister;
import com.elranex.eap.monitor.cloudkey.model.CloudKeyEntry;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.util.CommonUtils;

import java.util.List;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

class BriefInfoHandler implements RequestHandler {

    public static final String ACTION_GET_BRIEF_INFO = "getBriefInfo";
    public static final String SITE_NUM = "siteNum";
    public static final String DEVICE_NUM = "deviceNum";
    public static final String CLIENT_NUM = "clientNum";
    public static final String ALERT_NUM = "alertNum";
    public static final String IPV4_LIST = "ipv4List";
    public static final String IPV6_LIST = "ipv6List";
    public static final String CAN_UPGRADE = "canUpgrade";
    public static final String HTTP_PORT = "httpPort";
    public static final String CONFIGURED = "configured";
    /**
     * Gives access to the services and the binding check used while building the summary.
     */
    final ResponseCache monitor;

    BriefInfoHandler(ResponseCache monitor)
    {
        this.monitor = monitor;
    }

    @Override
    public boolean isAsync() {
        return true;
    }

    @Override
    public void handle(JSONObject reqJsonObj, JSONObject resData) {
        ResponseCache.LOGGER.info("Start to handle 'getBriefInfo'.");
        String accountId;
        try {
            // A missing params object or accountId raises JSONException, which becomes
            // INVALID_PARAMS with no result.
            accountId = reqJsonObj.getJSONObject("params").getString("accountId");
        } catch (JSONException e) {
            ResponseCache.LOGGER.error(e.toString(), e);
            resData.put("errorCode", ResErrorCode.INVALID_PARAMS.getCode());
            return;
        }

        net.sf.json.JSONObject result = buildBriefInfo(accountId);
        resData.put("result", result);
        resData.put("errorCode", ResErrorCode.SUCCESS.getCode());
        ResponseCache.LOGGER.debug("resData of '{}' is {}.", ACTION_GET_BRIEF_INFO, resData.toString());
    }

    private net.sf.json.JSONObject buildBriefInfo(String account)
    {
        net.sf.json.JSONObject jo = new net.sf.json.JSONObject();

        List<Site> sites = null;
        // Sites are looked up by the encoded account, not the raw one; a blank encoding leaves
        // sites null and every count at zero.
        String hashCloudAccount = CloudHelper.encodeSecret(account);
        if (!StringUtils.isBlank(hashCloudAccount))
        {
            sites = this.monitor.siteService.getUserSites(hashCloudAccount);
        }

        int siteNum = 0, deviceNum = 0, clientNum = 0, alertNum = 0;
        if (null != sites)
        {
            siteNum = sites.size();

            List<?> aps;
            List<?> clients;
            List<?> alerts;
            // Counts are summed across sites, so two sites with 3 and 2 connected APs give
            // deviceNum 5; a null list from any service adds nothing.
            for (Site site:sites)
            {
                aps = this.monitor.apService.getSiteConnectedAps(site.getSiteName());
                if (aps != null) {
                    deviceNum += aps.size();
                }

                clients = this.monitor.clientService.findByIsActiveAndSite(true, site.getSiteName());
                if (null != clients)
                {
                    clientNum += clients.size();
                }

                alerts = this.monitor.alertService.findByArchivedAndSite(false, site.getSiteName());
                if (null != alerts)
                {
                    alertNum += alerts.size();
                }
            }
        }

        boolean canUpgrade =false;
        //检查是否有可升级的 cloud key 固件
        if (!CommonUtils.isSoftwareController() && monitor.isBound(account))
        {
            OperationResponse res = this.monitor.cloudKeyService.getCloudKeyFirmware(null, null);
            CloudKeyEntry result = (CloudKeyEntry)res.getResult();

            if (null != result && !StringUtils.isBlank(result.getLastFirmwareVersion()))
            {
                canUpgrade =true;
            }
        }

        //httpPort
        Configuration jettyConfig = ConfigurationLoader.load("jetty.properties");
        // jetty.properties must load and hold an integer http.connector.port; otherwise this line
        // throws and no summary is built.
        int port = Integer.parseInt(jettyConfig.getProperty("http.connector.port"));

        //self configured flag
        boolean configured =false;
        Stat sysStat = this.monitor.systemStatService.getSystemStat();
        // configured is true only when a system stat exists and reports itself configured.
        if (null != sysStat && sysStat.isConfigured())
        {
            configured =true;
        }

        jo.put(SITE_NUM, siteNum);
        jo.put(DEVICE_NUM, deviceNum);
        jo.put(CLIENT_NUM, clientNum);
        jo.put(ALERT_NUM, alertNum);
        jo.put(IPV4_LIST, LocalAddressLister.listLocalAddresses(IpVersion.V4, null));
        jo.put(IPV6_LIST, LocalAddressLister.listLocalAddresses(IpVersion.V6, null));
        jo.put(CAN_UPGRADE, canUpgrade);
        jo.put(HTTP_PORT, port);
        jo.put(CONFIGURED, configured);
        return jo;
    }
}
