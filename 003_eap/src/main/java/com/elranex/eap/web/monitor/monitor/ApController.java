/*
 * Serves the web console's access point monitor under the "/monitor" path and returns JSON bodies
 * for most endpoints. Dashboard and list endpoints build QueryFilter lists or a Grid and hand them
 * to the AP, client and alert services for counts and pages. Configuration endpoints check the
 * submitted bean first, rejecting bad fields with an OperationResult that carries a message, and
 * only then call the matching ApServiceI setter. Firmware upgrade endpoints read the uploaded
 * bytes and write their outcome straight to the response writer. The progress endpoints read the
 * static upgrade and adopt status stores that those upgrades and adoptions report to.
 */
package com.elranex.eap.web.monitor.monitor;

import com.elranex.eap.concurrent.mongo.MongodbWriteLockHolder;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.device.AbstractDevice;
import com.elranex.eap.device.DeviceContext;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.bean.BindVlan;
import com.elranex.eap.domain.eap.bean.GlobalStatInfo;
import com.elranex.eap.domain.eap.bean.IpSetting;
import com.elranex.eap.domain.eap.bean.LoadBalance;
import com.elranex.eap.domain.eap.bean.Location;
import com.elranex.eap.domain.eap.bean.Radio;
import com.elranex.eap.domain.eap.bean.RssiThreshold;
import com.elranex.eap.domain.eap.bean.SsidOverride;
import com.elranex.eap.domain.eap.bean.TrunkSetting;
import com.elranex.eap.domain.eapsetting.BindVlansEntry;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.system.UpgradeWarning;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.monitor.compatibility.service.UpgradeWarningServiceI;
import com.elranex.eap.monitor.globalsetting.service.SsidSettingServiceI;
import com.elranex.eap.monitor.monitor.realtime.AdoptStatusStore;
import com.elranex.eap.monitor.monitor.realtime.ApStatusStore;
import com.elranex.eap.monitor.monitor.realtime.ModelStatusStore;
import com.elranex.eap.monitor.monitor.realtime.RealtimeStatus;
import com.elranex.eap.monitor.monitor.service.AlertServiceI;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.monitor.service.ClientServiceI;
import com.elranex.eap.monitor.monitor.upgrade.SingleUpgradeResult;
import com.elranex.eap.monitor.monitor.upgrade.UpgradeProgress;
import com.elranex.eap.monitor.monitor.upgrade.validation.UpgradeFileValidator;
import com.elranex.eap.monitor.util.WriteUtil;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.validator.Validator;
import com.elranex.eap.web.monitor.monitor.bean.LoadBalanceWithRssi;
import com.elranex.eap.web.monitor.util.FileUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/monitor")
public class ApController {
    Logger logger = LoggerFactory.getLogger(ApController.class);

    @Autowired
    private ApServiceI apService;

    @Autowired
    private ClientServiceI clientService;

    @Autowired
    private SsidSettingServiceI ssidService;

    @Autowired
    private AlertServiceI alertService;

    @Autowired
    private UpgradeWarningServiceI upgradeWarningService;

    @RequestMapping(value = "getGlobalStat", method = RequestMethod.POST)
    @ResponseBody
    public GlobalStatInfo getGlobalStatInfo() {
        // One filter list is reused for all six counts, and it is cleared before each new set of
        // conditions so that no count inherits the filters of the previous one.
        List<QueryFilter> filters = new ArrayList<>();
        // Status 1 is counted as connected, 0 as disconnected and 2 as pending, as the variable
        // names show; the three counts split the APs by this field alone.
        filters.add(new QueryFilter("status", Integer.valueOf(1), QueryFilter.FilterType.eq));
        long connectedAp = apService.count(filters, null);
        filters.clear();
        filters.add(new QueryFilter("status", Integer.valueOf(0), QueryFilter.FilterType.eq));
        long disconnectedAp = apService.count(filters, null);
        filters.clear();
        filters.add(new QueryFilter("status", Integer.valueOf(2), QueryFilter.FilterType.eq));
        long pendingAp = apService.count(filters, null);
        filters.clear();
        // Clients are split into guests and users by the isGuest flag, and only active clients are
        // counted in either group.
        filters.add(new QueryFilter("isActive", true, QueryFilter.FilterType.eq));
        filters.add(new QueryFilter("isGuest", true, QueryFilter.FilterType.eq));
        long activeGuest = clientService.count(filters, null);
        filters.clear();
        filters.add(new QueryFilter("isActive", true, QueryFilter.FilterType.eq));
        filters.add(new QueryFilter("isGuest", false, QueryFilter.FilterType.eq));
        long activeUser = clientService.count(filters, null);
        filters.clear();
        // Only alerts that are not archived count toward the dashboard total.
        filters.add(new QueryFilter("archived", false, QueryFilter.FilterType.eq));
        long alerts = alertService.count(filters, null);
        return new GlobalStatInfo(connectedAp, disconnectedAp, pendingAp, activeGuest, activeUser, alerts);
    }

    @RequestMapping(value = "getApDetail", method = RequestMethod.POST)
    @ResponseBody
    public Ap getApDetail(String apMac) {
        // A missing MAC gives an empty body instead of a service lookup.
        if (apMac == null) {
            return null;
        }
        return apService.getApDetail(apMac);
    }

    @RequestMapping(value = "allAps", method = RequestMethod.POST)
    @ResponseBody
    public Grid<Ap> getApList(QueryData queryData) {
        // 未指定排序字段时默认按id升序
        boolean sortByStatus = false;
        // With no sort field, the grid falls back to ascending id order so that paging stays
        // stable between requests.
        if (StringUtil.isNull(queryData.getSortName())) {
            queryData.setSortName("id");
            queryData.setSortOrder("asc");
        } else if (queryData.getSortName().equals("status")) {
            // 工作状态和扩展工作状态一起进行排序
            queryData.setSortName("status,realtimeStatus");
            sortByStatus = true;
        }
        Grid<Ap> grid = new Grid<>(queryData);
        // The search key is matched against the name and ip fields.
        grid.initSearch(queryData.getSearchKey(), new String[] { "name", "ip" });
        String status = (String) queryData.getFilters().get("status");
        // The value "all", in any letter case, or a missing status leaves the list unfiltered; any
        // other text is turned into the stored integer code by ConstVar.statusTrans.
        if (status != null && !status.equalsIgnoreCase("all")) {
            int intStatus = ConstVar.statusTrans(status);
            grid.initFilters("status", intStatus, QueryFilter.FilterType.eq);
        }
        // The total comes from the same grid filters as the page, so the row count matches the
        // data the client pages through.
        long total = apService.count(grid);
        grid.setTotalRows(total);
        List<Ap> apList = apService.getList(grid);
        grid.setData(apList);
        //api结果集之前需要恢复排序字段
        if (sortByStatus) {
            // The sort name is set back to the value the client sent, so the grid it receives does
            // not show the expanded two-field sort.
            grid.getQueryData().setSortName("status");
        }
        logger.debug("web allaps = " + grid.toString());
        return grid;
    }

    @RequestMapping(value = "allowBatchAdopt", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult allowBatchAdopt() {
        List<Ap> apList = apService.getAps();
        for (Ap ap : apList) {
            // Batch adopt is refused as soon as any AP has both status 2 and adopt status 2; with
            // no APs, or none in that state, the result is success.
            if (ap.getStatus().intValue() == 2 && ap.getAdoptStatus() == 2) {
                return ConstVar.DEFAULT_FAIL_OR;
            }
        }
        return ConstVar.SUCCESS_OR;
    }

    @RequestMapping(value = "getApLocation", method = RequestMethod.POST)
    @ResponseBody
    public Location getApLocation(String apId) {
        if (apId == null) {
            return null;
        }
        // The location is read from the full AP detail, which is looked up by this id through the
        // same service call as getApDetail.
        return apService.getApDetail(apId).getLocation();
    }

    @RequestMapping(value = "rebootAp", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult reboot(String apId) {
        if (apId == null) {
            return ConstVar.PARAM_ERROR_OR;
        }
        return apService.reboot(apId);
    }

    @RequestMapping(value = "upgradeAp", method = RequestMethod.POST)
    @ResponseBody
    public void upgrade(String apId, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // The method returns nothing, so every result, including errors, is written as text to the
        // response writer under the key "upgradeResult".
        response.setCharacterEncoding("UTF-8");
        PrintWriter writer = response.getWriter();
        if (apId == null) {
            writer.write(WriteUtil.writeResult(ConstVar.SUCCESS_OR, "upgradeResult"));
            return;
        }
        // get upload file bytes
        byte[] file = FileUtil.upload(request);
        OperationResult or = new OperationResult(UpgradeFileValidator.checkFirmwareSize(file));
        if (!or.isSuccess()) {
            writer.write(WriteUtil.writeResult(or, "upgradeResult"));
            return;
        }
        List<String> upgradeList = new ArrayList<String>();
        // The service takes a list of MACs, so the single AP id is turned into a one-element list
        // holding that AP's MAC.
        upgradeList.add(apService.getAp(apId).getMac());
        // The service writes the upgrade outcome to the same writer, so the response is finished
        // there and not here.
        apService.upgrade(upgradeList, file, null, writer);
    }

    @RequestMapping(value = "setApName", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult setApName(String apId, @RequestParam("name") String apName) {
        // The length limit of 1 to 64 is checked on the text as it arrives, before unescape runs,
        // so it applies to the escaped form.
        if (!Validator.validatorStr(apName, 1, 64)) {
            return new OperationResult(false, "Length of ap name should be from 1 to 64");
        }
        Ap ap = apService.getAp(apId);
        // An unknown id gives the standard "AP does not exist" result and no name is set.
        if (ap == null) {
            return ConstVar.AP_NOTEXIST_OR;
        }
        apName = StringUtil.unescape(apName);
        return apService.setName(ap.getId(), apName);
    }

    @RequestMapping(value = "setApWlanGroup", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult setApWlanGroup(String apId, Integer radioId, String wlanId) {
        // All three parameters are required; if any is missing the WLAN group is left unchanged.
        if (apId == null || wlanId == null || radioId == null) {
            return ConstVar.PARAM_ERROR_OR;
        }
        return apService.setWlanGroup(apId, radioId, wlanId, true);
    }

    @RequestMapping(value = "setApRadio", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult setApRadio(Radio radio) {
        if (radio == null) {
            return ConstVar.PARAM_ERROR_OR;
        }
        // The radio mode is checked against the WLAN group only when the radio is being enabled; a
        // disabled radio is saved without this check.
        if (radio.isRadioEnable()) {
            // 校验无线网络模式
            int radioId = radio.getRadioId();
            // The mode arrives as text and is parsed here, so non-numeric text throws
            // NumberFormatException before any lookup.
            int radioMode = Integer.valueOf(radio.getRadioMode());
            Ap ap = apService.getAp(radio.getApId());
            if (ap == null) {
                return new OperationResult(false, "AP not existed.");
            }
            String wlan2g = ap.getWlanGroupId2G();
            String wlan5g = ap.getWlanGroupId5G();
            // Radio id 0 is checked against the AP's 2.4G WLAN group and any other id against its
            // 5G group; if the check fails, its result is returned as is and the radio is not set.
            OperationResult or = ssidService.checkApRadioMode(radioMode, radioId, radioId == 0 ? wlan2g : wlan5g);
            if (!or.isSuccess()) {
                return or;
            }
        }
        return apService.setRadio(radio, false);
    }

    @RequestMapping(value = "setApIpSetting", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult setApIpSetting(IpSetting ipSetting) {
        if (ipSetting == null) {
            return ConstVar.PARAM_ERROR_OR;
        }
        // Only the exact mode text "dhcp" gets the DHCP checks; every other mode is validated as a
        // static address.
        if (ipSetting.getMode().equals("dhcp")) {
            // dhcp模式下的only fall back验证
            if (ipSetting.isFallback()) {
                if (!Validator.validatorIp(ipSetting.getFallbackIp())) {
                    return new OperationResult(false, "Fallback Ip is illegal.");
                }
                if (!Validator.validatorMask(ipSetting.getFallbackMask())) {
                    return new OperationResult(false, "Fallback Mask is illegal.");
                }
                // The fallback gateway is optional: an empty value passes and only a non-empty one
                // must be a valid IP.
                if (!StringUtil.isNull(ipSetting.getFallbackGate()) && !Validator.validatorIp(ipSetting.getFallbackGate())) {
                    return new OperationResult(false, "Fallback gateway is illegal.");
                }
                // fallback 模式下没有dns address
                ipSetting.setPreferredDNS("");
                ipSetting.setAlternateDNS("");
            }
        } else {
            if (!Validator.validatorIp(ipSetting.getConfigIp())) {
                return new OperationResult(false, "Ip Address is illegal.");
            }
            if (!Validator.validatorMask(ipSetting.getConfigMask())) {
                return new OperationResult(false, "Ip Mask is illegal.");
            }
            // The gateway is optional here too; only a non-empty value must be a valid IP.
            if (!StringUtil.isNull(ipSetting.getConfigGate()) && !Validator.validatorIp(ipSetting.getConfigGate())) {
                return new OperationResult(false, "Fallback gateway is illegal.");
            }
            // dns address校验
            if (StringUtil.isNull(ipSetting.getPreferredDNS())) {
                ipSetting.setPreferredDNS("");
            } else {
                if (!Validator.validatorIp(ipSetting.getPreferredDNS())) {
                    return new OperationResult(false, "DNS address is illegal.");
                }
            }
            if (StringUtil.isNull(ipSetting.getAlternateDNS())) {
                ipSetting.setAlternateDNS("");
            } else {
                if (!Validator.validatorIp(ipSetting.getAlternateDNS())) {
                    return new OperationResult(false, "DNS address is illegal.");
                }
            }
            // 只要有一个ip地址有效，就把这个ip地址通过preferredDNS传给ap
            if (StringUtil.isNull(ipSetting.getPreferredDNS()) && StringUtil.isNull(ipSetting.getAlternateDNS())) {
                return new OperationResult(false, "DNS address is empty.");
            } else if (StringUtil.isNull(ipSetting.getPreferredDNS()) && !StringUtil.isNull(ipSetting.getAlternateDNS())) {
                ipSetting.setPreferredDNS(ipSetting.getAlternateDNS());
                ipSetting.setAlternateDNS("");
            }
        }
        return apService.setIpSetting(ipSetting, false);
    }

    @RequestMapping(value = "setLocalVlanId", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult setBandVlanId(String apId,
                                         @RequestParam(value = "lanPort[]", required = false)
                                         List<String> lanPorts,
                                         @RequestParam(value = "localVlanEnable[]", required = false)
                                         List<Boolean> localVlanEnables,
                                         @RequestParam(value = "localVlanId[]", required = false)
                                         List<Integer> localVlanIds) {
        // The three arrays come from form fields with "[]" names, and all three must be present.
        if (lanPorts == null || localVlanEnables == null || localVlanIds == null) {
            return ConstVar.PARAM_ERROR_OR;
        }
        // 校验vlanID
        for (Integer localVlanId : localVlanIds) {
            if (!Validator.validatorNumber(localVlanId, 1, 4094)) {
                return new OperationResult(false, "Vlan Id should be from 1 to 4094.");
            }
        }
        BindVlan bindVlan = new BindVlan();
        List<BindVlansEntry> bindVlansEntries = new ArrayList<>();
        // The lists are matched by index, so entry i pairs lanPorts[i] with the enable flag and
        // VLAN id at the same position; the length of lanPorts sets how many entries are built.
        for (int i = 0; i < lanPorts.size(); ++i) {
            BindVlansEntry bindVlansEntry = new BindVlansEntry();
            bindVlansEntry.setLanPort(lanPorts.get(i));
            bindVlansEntry.setLocalVlanEnable(localVlanEnables.get(i));
            bindVlansEntry.setLocalVlanId(localVlanIds.get(i));
            bindVlansEntries.add(bindVlansEntry);
        }
        bindVlan.setApId(apId);
        bindVlan.setBindVlansEntries(bindVlansEntries);
        return apService.setBindVlan(bindVlan, false);
    }

    @RequestMapping(value = "setApRssi", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult setApRssi(RssiThreshold rssi) {
        if (rssi == null) {
            return null;
        }
        // rssi开启时，校验阈值
        if (rssi.isEnable() && !Validator.validatorNumber(rssi.getThreshold(), -95, 0)) {
            return new OperationResult(false, "RSSI Threshold should be from -95 to 0.");
        }
        return apService.setRssi(rssi, false);
    }

    @RequestMapping(value = "setApLoadBalance", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult setApLoadBalance(LoadBalanceWithRssi lbRssi) {
        if (lbRssi == null) {
            return ConstVar.PARAM_ERROR_OR;
        }
        // 负载均衡开启时，校验均衡用户数
        if (lbRssi.isLbEnable() && !Validator.validatorNumber(lbRssi.getMaxClients(), 1, 99)) {
            return new OperationResult(false, "Max Associated Clients should be from 1 to 99.");
        }
        // rssi开启时，校验阈值
        if (lbRssi.isRssiEnable() && !Validator.validatorNumber(lbRssi.getThreshold(), -95, 0)) {
            return new OperationResult(false, "RSSI Threshold should be from -95 to 0.");
        }
        // 先设置负载均衡，再设置信号阈值
        LoadBalance loadBalance = new LoadBalance();
        loadBalance.setApId(lbRssi.getApId());
        loadBalance.setEnable(lbRssi.isLbEnable());
        loadBalance.setMaxClients(lbRssi.getMaxClients());
        loadBalance.setRadioId(lbRssi.getRadioId());
        // If load balance fails, RSSI is not applied. If RSSI fails after this, the load balance
        // change has already been saved and is not undone.
        OperationResult or = apService.setLoadBalance(loadBalance, false);
        if (!or.isSuccess()) {
            return or;
        }
        // The RSSI bean is built from the same request and takes the same AP id and radio id as
        // the load balance bean, so both settings target the same radio.
        RssiThreshold rssi = new RssiThreshold(lbRssi.isRssiEnable(), lbRssi.getThreshold());
        rssi.setApId(lbRssi.getApId());
        rssi.setRadioId(lbRssi.getRadioId());
        return apService.setRssi(rssi, false);
    }

    @RequestMapping(value = "setApSsidOverride", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult setApSsidOverride(SsidOverride ssidOverride) {
        if (ssidOverride == null) {
            return ConstVar.PARAM_ERROR_OR;
        }
        // A disabled override skips every field check and is passed to the service as submitted.
        if (ssidOverride.isEnable()) {
            // The VLAN id is checked, from 0 to 4094, only when the override's VLAN is enabled.
            if (ssidOverride.isVlanEnable() && !Validator.validatorNumber(ssidOverride.getVlanId(), 0, 4094)) {
                return new OperationResult(false, "Vlan id should be from 0 to 4094");
            }
            if (!Validator.validatorStr(ssidOverride.getSsid(), 1, 32)) {
                return new OperationResult(false, "Length of SSID should be from 1 to 32.");
            }
            // psk校验
            if (!StringUtil.isNull(ssidOverride.getPsk()) && !Validator.validatorStr(ssidOverride.getPsk(), 8, 64)) {
                return new OperationResult(false, "PSK should be 8-63 ASCII characters or 8-64 Hexadecimal characters");
            }
        }
        return apService.setSsidOverride(ssidOverride, false);
    }

    @RequestMapping(value = "forgetAp", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult forgetAp(String apId) {
        if (apId == null) {
            return ConstVar.PARAM_ERROR_OR;
        }
        return apService.forgetAp(apId);
    }

    @RequestMapping(value = "forgetAll", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult forgetAll(@RequestParam Integer status) {
        // Only status codes 0, 1 and 2 are accepted; any other value, or none, gives a parameter
        // error.
        if (status == null || (status < 0 || status > 2)) {
            return ConstVar.PARAM_ERROR_OR;
        }
        List<Ap> forgetAps = new ArrayList<>();
        // get all target aps of the selected status
        switch (status) {
            case 1:
                forgetAps = apService.getSiteConnectedAps(SiteHolder.getThreadSite());
                break;
            case 2:
                forgetAps = apService.getSiteDisconnectedAps(SiteHolder.getThreadSite());
                break;
            default:
                forgetAps = apService.getSiteAdoptedAps(SiteHolder.getThreadSite());
                break;
        }
        // 如果没有ap需要进行forget遗忘操作，则直接返回
        if (CollectionUtils.isEmpty(forgetAps)) {
            // An empty selection is reported as a failure and not as success.
            return new OperationResult(false, "No APs need to be forgot.");
        }
        // delete aps not in upgrading status
        boolean existUpgradingAps = false;
        // APs that are not upgrading, looked up by MAC, are forgotten one by one as the loop
        // reaches them; upgrading ones are skipped and only flagged.
        for (Ap ap : forgetAps) {
            if (!ApStatusStore.isUpgrading(ap.getMac())) {
                apService.forgetAp(ap.getId());
            } else {
                existUpgradingAps = true;
            }
        }
        // The failure result does not roll back anything: APs that were not upgrading have already
        // been forgotten when this message is returned.
        if (existUpgradingAps) {
            return new OperationResult(false, "Upgrading APs can not be forgot.");
        }
        return ConstVar.SUCCESS_OR;
    }

    @RequestMapping(value = "adoptAp", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult adoptAp(String apId, String username, String password) {
        if (apId == null || username == null || password == null) {
            return ConstVar.PARAM_ERROR_OR;
        }
        return apService.adoptAp(apId, username, password);
    }

    @RequestMapping(value = "adoptFactoryAp", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult adoptAp(String apId) {
        if (apId == null) {
            return ConstVar.PARAM_ERROR_OR;
        }
        // default username and password
        String username = "admin";
        String password = "admin";
        return apService.adoptAp(apId, username, password);
    }

    @RequestMapping(value = "batchAdoptAps", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult batchAdoptAps(String username, String password) {
        if (username == null || password == null) {
            return ConstVar.PARAM_ERROR_OR;
        }
        // The service adopts in batch with one shared set of credentials; isBatchAdoptFinished
        // reports when AdoptStatusStore no longer shows a batch adopting.
        return apService.batchAdopt(username, password);
    }

    @RequestMapping(value = "setRogue", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult setApRogueStatus(String apId, boolean rogueStatus) {
        if (apId == null) {
            return ConstVar.PARAM_ERROR_OR;
        }
        return apService.setApRogueStatus(apId, rogueStatus, false);
    }


    // 获取对应型号中可升级的在线EAP数
    @RequestMapping(value = "countModelEaps", method = RequestMethod.POST)
    @ResponseBody
    public int countModelEaps(String eapModel) {
        logger.debug("web countModelEaps - eapModel = " + eapModel);
        String eapModelModelVersion = eapModel;
        // A missing or empty model string gives a count of zero without a query.
        if (eapModelModelVersion == null || eapModelModelVersion.equals("")) {
            return 0;
        }
        logger.debug("db getConnectedApsByModelModelVersion eapModelModelVersion = " + eapModelModelVersion);
        List<Ap> modelAps = apService.getConnectedApsByModelModelVersion(eapModelModelVersion);
        logger.debug("db modelAps.size = " + modelAps.size());
        List<String> macList = new ArrayList<>();
        for (Ap ap : modelAps) {
            // Only connected APs of this model whose realtime status is init are counted; this is
            // the same test batchUpgrade uses to pick its targets, so the count matches the number
            // that would be upgraded.
            if (ap.getRealtimeStatus() == RealtimeStatus.init.getValue()) {
                macList.add(ap.getMac());
            }
        }
        return macList.size();
    }

    @RequestMapping(value = "batchUpgrade", method = RequestMethod.POST)
    @ResponseBody
    public void batchUpgrade(String eapModel, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // As in the single upgrade, results go to the response writer, here under the key
        // "batchUpgradeResult".
        response.setCharacterEncoding("UTF-8");
        PrintWriter writer = response.getWriter();

        String eapModelModelVersion = eapModel;
        logger.debug("fw eapModel=" + eapModel);
        if (eapModelModelVersion == null || eapModelModelVersion.equals("")) {
            writer.write(WriteUtil.writeResult(ConstVar.PARAM_ERROR_OR, "batchUpgradeResult"));
            return;
        }

        List<Ap> modelAps = apService.getConnectedApsByModelModelVersion(eapModelModelVersion);
        List<String> macList = new ArrayList<>();
        for (Ap ap : modelAps) {
            if (ap.getRealtimeStatus() == RealtimeStatus.init.getValue()) {
                macList.add(ap.getMac());
            }
        }

        // The upload is read only after at least one ready AP is found, so a request for a model
        // with no ready APs fails before the file is read.
        if (macList.isEmpty()) {
            writer.write(WriteUtil.writeResult(new OperationResult(false, "No AP is ready to be upgraded, can not upgrade."), "batchUpgradeResult"));
            return;
        }
        // get upload file bytes
        byte[] file = FileUtil.upload(request);
        OperationResult or = new OperationResult(UpgradeFileValidator.checkFirmwareSize(file));
        if (!or.isSuccess()) {
            writer.write(WriteUtil.writeResult(or, "batchUpgradeResult"));
            return;
        }
        // The model string is passed with the MAC list, and the service writes its outcome to the
        // same writer.
        apService.upgradeByModelModelVersion(macList, file, eapModelModelVersion, writer);
    }

    // 获取网络中所有支持型号
    @RequestMapping(value = "/getSupportModel", method = RequestMethod.POST)
    @ResponseBody
    public List<String> getSupportModel() {
        // The map is used only as a set of its keys, so each model string appears once no matter
        // how many adopted APs share it.
        Map<String, Boolean> supportModeMap = new HashMap<>();
        List<Ap> adoptAps = apService.getAdoptAps();
        if (!CollectionUtils.isEmpty(adoptAps)) {
            for (Ap adoptAp : adoptAps) {
                if (supportModeMap.get(adoptAp.getModelModelVersion()) == null) {
                    supportModeMap.put(adoptAp.getModelModelVersion(), true);
                }
            }
        }
        List<String> supportModels = new ArrayList<>(supportModeMap.keySet());
        // Models are sorted in natural string order; with no adopted APs the result is an empty
        // list.
        Collections.sort(supportModels);
        return supportModels;
    }

    @RequestMapping(value = "/getUpgradeResult", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult getUpgradeResult() {
        return UpgradeProgress.getUpgradeOr();
    }

    @RequestMapping(value = "/getSingleUpgradeResult", method = RequestMethod.POST)
    @ResponseBody
    public SingleUpgradeResult.UpgradeResult getSingleUpgradeResult() {
        return SingleUpgradeResult.pollUpgradeResult();
    }

    @RequestMapping(value = "/getUpgradingModel", method = RequestMethod.POST)
    @ResponseBody
    public String getUpgradingModel() {
        // The candidate models come from getSupportModel, so only models of adopted APs are
        // checked.
        List<String> models = getSupportModel();
        if (!CollectionUtils.isEmpty(models)) {
            for (String model : models) {
                // The first model in sorted order that ModelStatusStore reports as upgrading is
                // returned; an empty string means no model is upgrading or there are no models.
                if (ModelStatusStore.isUpgrading(model)) {
                    return model;
                }
            }
            return "";
        } else {
            return "";
        }
    }

    @RequestMapping(value = "/getUpgradingInfo", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult getUpgradingInfo() {
        // Returns the file-stage result from the static UpgradeProgress store, while
        // getUpgradeResult returns its upgrade result.
        return UpgradeProgress.getFileOr();
    }

    @RequestMapping(value = "/getBatchAdopt", method = RequestMethod.POST)
    @ResponseBody
    public boolean isBatchAdoptFinished() {
        // Reports true once AdoptStatusStore no longer shows a batch adopt running, so the client
        // can poll this after batchAdoptAps.
        return !AdoptStatusStore.isBatchAdopting();
    }

    @RequestMapping(value = "/getPendingAps", method = RequestMethod.POST)
    @ResponseBody
    public List<Ap> getPendingAps() {
        return apService.getPendingAps();
    }

    @RequestMapping(value = "/getDeviceInfos", method = RequestMethod.POST)
    @ResponseBody
    public List<AbstractDevice> getDeviceInfos(String mac) {
        // A blank MAC returns every device from DeviceContext; otherwise the result is a
        // one-element list holding whatever DeviceContext returns for that MAC.
        if (StringUtil.isNull(mac)) {
            return DeviceContext.getDevices();
        } else {
            List<AbstractDevice> devices = new ArrayList<>();
            AbstractDevice device = DeviceContext.getDevice(mac);
            devices.add(device);
            return devices;
        }
    }

    @RequestMapping(value = "/setLinkAggregation", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult setLinkAggregation(TrunkSetting trunkSetting) {
        // The trunk setting is passed to the service without any checks in this controller.
        return apService.setTrunkSetting(trunkSetting, false);
    }


    @RequestMapping("/existApNeedToUpgrade")
    @ResponseBody
    public UpgradeWarning existApNeedToUpgrade() {
        boolean existUncompatibleAp = false;
        boolean warningNotExist = false;
        // The read, check and write of the stored warning run under a shared lock, so two calls
        // holding this lock cannot interleave their updates and overwrite each other's flags.
        synchronized (MongodbWriteLockHolder.getUpgradeWarningLock()) {
            UpgradeWarning currentWarning = upgradeWarningService.getUpgradeWarning();
            if (currentWarning == null) {
                warningNotExist = true;
                currentWarning = new UpgradeWarning();
            }
            List<Ap> upgradeAps = apService.getApNeedToUpgrade();
            if (!CollectionUtils.isEmpty(upgradeAps)) {
                for (Ap ap : upgradeAps) {
                    // 正在升级的设备不计入不兼容设备（升级后，网络中如果还存在不兼容的设备才会变）
                    if (ap.getRealtimeStatus() == RealtimeStatus.upgrading.getValue()) {
                        continue;
                    }
                    existUncompatibleAp = true;
                    break;
                }
            }
            logger.debug("exist uncompatilbe ap : " + existUncompatibleAp);
            // A warning that did not exist before is always saved, with both flags set to whether
            // an incompatible AP was found.
            if (warningNotExist) {
                logger.debug("warning not exist, create new one.");
                currentWarning.setShowUpgradeIcon(existUncompatibleAp);
                currentWarning.setShowUpgradeWarning(existUncompatibleAp);
                upgradeWarningService.refreshUpgradeWarning(currentWarning);
            } else {
                // 如果之前就显示了Icon,就不再去写数据库
                if (existUncompatibleAp) {
                    // 设置前判断是否需要设置，如果和之前一样则不需要设置
                    if (!currentWarning.isShowUpgradeIcon() || !currentWarning.isShowUpgradeWarning()) {
                        currentWarning.setShowUpgradeIcon(true);
                        currentWarning.setShowUpgradeWarning(true);
                        upgradeWarningService.refreshUpgradeWarning(currentWarning);
                    }
                } else {
                    logger.debug("not exist uncompatible ap, " + currentWarning);
                    // 当前没有不兼容的，则此次调用也应该不显示Icon
                    if (currentWarning.isShowUpgradeWarning() || currentWarning.isShowUpgradeIcon()) {
                        currentWarning.setShowUpgradeIcon(false);
                        currentWarning.setShowUpgradeWarning(false);
                        upgradeWarningService.refreshUpgradeWarning(currentWarning);
                    }
                }
            }
            return currentWarning;
        }
    }


    @RequestMapping("/ignoreUpgradeWarning")
    @ResponseBody
    public OperationResult ignoreUpgradeWarning() {
        // The service's return value is wrapped in an OperationResult so the client gets the same
        // result shape as the other endpoints.
        return new OperationResult(upgradeWarningService.ignoreUpgradeWarning());
    }
}
