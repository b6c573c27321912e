/*
 * Handles /globalsetting requests for portal authentication settings, free-authentication policies
 * and portal image uploads. Most handlers bind form fields into PortalSetting or
 * AuthenticationPolicyInfo, check the thread's site from SiteHolder and the bean-validation
 * result, copy fields onto a stored or new entity and pass it to a service. Results go back as
 * @ResponseBody JSON; the upload handler writes through a Writer instead. Policy IP ranges are
 * stored as "ip/prefix" strings and split back for display, with createIpMask clearing the host
 * bits. Grid listings number their rows so the numbering carries on across pages.
 */
package com.elranex.eap.web.monitor.globalsetting;

import com.elranex.eap.builder.SettingObjectCoverter;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.FreeAuthenticationPolicy;
import com.elranex.eap.domain.globalsetting.PortalSetting;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.monitor.globalsetting.service.FreeAuthenticationServiceI;
import com.elranex.eap.monitor.globalsetting.service.GlobalSettingServiceI;
import com.elranex.eap.monitor.globalsetting.service.PortalSettingServiceI;
import com.elranex.eap.monitor.util.WriteUtil;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.validator.Validator;
import com.elranex.eap.web.monitor.globalsetting.pageinfo.AuthenticationPolicyInfo;
import com.elranex.eap.web.monitor.util.FileUtil;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/globalsetting")
public class PortalSettingController {
    @Autowired
    private GlobalSettingServiceI                    globalSettingService;

    @Autowired
    private FreeAuthenticationServiceI               freeAuthenticationService;

    @Autowired
    private PortalSettingServiceI                    portalSettingService;

    private final Logger                             logger = LoggerFactory.getLogger(getClass());

    @RequestMapping(value = "getPortalSetting", method = RequestMethod.GET)
    @ResponseBody
    public PortalSetting getPortalSetting() {
        // With no site bound to the current thread this returns null before any service call. The
        // site value is only tested and logged; it is not passed to the service.
        String site = SiteHolder.getThreadSite();
        logger.debug("site:" + site);
        if (site == null) {
            return null;
        }
        PortalSetting setting = globalSettingService.getPortalSetting();
        if (setting == null) {
            return null;
        }
        return setting;
    }

    @RequestMapping(value = "getPortalSetting", method = RequestMethod.POST)
    @ResponseBody
    public PortalSetting getPortalSetting(String portalSettingID) {
        return portalSettingService.getPortalSetting(portalSettingID);
    }

    @RequestMapping(value = "refreshPortalSetting", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult refreshPortalSetting(@Valid PortalSetting portalSetting, BindingResult br,
            @RequestParam("ssid[]") List<String> ssid, @RequestParam(value="setAdPictureIdList[]", required = false) List<String> setAdPictureIdList) {

        // The checks run in a fixed order and the first to fail returns early: site, then bound
        // object, then validation errors. The validation messages are formatted into a failed
        // OperationResult.
        String site = SiteHolder.getThreadSite();
        if (site == null) {
            return ConstVar.PARAM_ERROR_OR;
        }
        if (portalSetting == null) {
            return ConstVar.PARAM_ERROR_OR;
        }
        if ((br.getAllErrors() != null) && (!br.getAllErrors().isEmpty())) {
            return new OperationResult(false, Validator.formatValidateErrorMessage(br.getAllErrors()));
        }

        // The auth duration is recomputed from the submitted fields, replacing any value bound
        // directly. The "ssid[]" list is a required parameter, so Spring rejects a request that
        // lacks it. The ad-picture list may be null.
        portalSetting.setAuthDuration(SettingObjectCoverter.getAuthDuration(portalSetting));
        portalSetting.setSelectedSsid(ssid);
        portalSetting.setAdPictureIdList(setAdPictureIdList);
        return portalSettingService.refreshPortalSetting(portalSetting);
    }

    @RequestMapping(value = "delPortalSetting", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult delPortalSetting(String portalID) {
        if (portalID == null) {
            return ConstVar.PARAM_ERROR_OR;
        }
        return portalSettingService.delPortalSetting(portalID);
    }

    @RequestMapping(value = "getPortalSettingList", method = RequestMethod.POST)
    @ResponseBody
    public Grid<PortalSetting> getPortalSettingList(QueryData queryData) {
        Grid<PortalSetting> grid = new Grid<PortalSetting>(queryData);
        // The default sort is applied only when no sort column was given. In that case it is id
        // ascending.
        if (StringUtil.isNull(queryData.getSortName())) {
            queryData.setSortName("id");
            queryData.setSortOrder("asc");
        }
        grid.initFilters(queryData.getFilters());
        // The total row count is the size of the full list from the no-argument call, while the
        // page data comes from the grid-aware call.
        long total = globalSettingService.getPortalSettingList().size();
        grid.setTotalRows(total);
        List<PortalSetting> portalSettingList = globalSettingService.getPortalSettingList(grid);
        int pageNum = queryData.getCurrentPage();
        int pageSize = queryData.getCurrentPageSize();
        // Gives each row a 1-based number across pages. For example, page 3 with page size 10
        // gives offset 20, so the rows are numbered 21, 22 and so on.
        int idoffset = (pageNum - 1) * pageSize;
        int index = 1;
        for (PortalSetting portalSetting : portalSettingList) {
            portalSetting.setIndex(idoffset + (index++));
        }
        grid.setData(portalSettingList);
        return grid;
    }

    @RequestMapping(value = "savePortalSetting", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult savePortalSetting(@Valid PortalSetting entry, BindingResult br) {
        String site = SiteHolder.getThreadSite();
        if (site == null) {
            return ConstVar.PARAM_ERROR_OR;
        }
        if (entry == null) {
            return ConstVar.PARAM_ERROR_OR;
        }

        if ((br.getAllErrors() != null) && (!br.getAllErrors().isEmpty())) {
            return new OperationResult(false, Validator.formatValidateErrorMessage(br.getAllErrors()));
        }
        // Edits the single stored portal setting, or a fresh one if none exists. Fields that are
        // not copied below keep their stored values.
        PortalSetting setting = globalSettingService.getPortalSetting();
        if (setting == null) {
            setting = new PortalSetting();
        }
        
        String authType = entry.getAuthType();
        
        setting.setAuthType(authType);
        
        // The auth type string is turned into an int code, and each case copies only the fields
        // that code uses. A code outside 0 to 4 copies no type-specific fields, but authType
        // itself has already been set.
        switch (SettingObjectCoverter.getAuthType(authType)) {
        case 0:
            logger.debug("Portal Auth Type 0");
            setting.setPortalTitle(entry.getPortalTitle());
            setting.setPortalUseTerm(entry.getPortalUseTerm());
            break;
        case 1:
            logger.debug("Portal Auth Type 1");
            setting.setPortalTitle(entry.getPortalTitle());
            setting.setPortalUseTerm(entry.getPortalUseTerm());
            setting.setPassword(entry.getPassword());
            break;
        case 2:
            logger.debug("Portal Auth Type 2");           
            // customization must be non-null here, because equals is called on it. When it is "1",
            // only the external URL is copied. Otherwise the title and terms are copied, unless
            // the auth type string is exactly "External Portal Server". The RADIUS fields are
            // copied in both cases.
            String customization = entry.getCustomizatoion();
            setting.setCustomizatoion(customization);
            if(customization.equals("1")) {
                setting.setExternalPortalUrl(entry.getExternalPortalUrl());
            }else if(!authType.equals("External Portal Server")) {
                setting.setPortalTitle(entry.getPortalTitle());
                setting.setPortalUseTerm(entry.getPortalUseTerm());
            }
            setting.setRadiusServerIp(entry.getRadiusServerIp());
            setting.setRadiusPassword(entry.getRadiusPassword());
            setting.setPort(entry.getPort());
            break;
        case 3:
            setting.setPortalTitle(entry.getPortalTitle());
            setting.setPortalUseTerm(entry.getPortalUseTerm());
            logger.debug("Portal Auth Type 3");
            break;
        case 4:
            logger.debug("Portal Auth Type 4");
            setting.setExternalPortalServer(entry.getExternalPortalServer());
            break;
        }
        
        setting.setAuthTimeout(entry.getAuthTimeout()); 
        setting.setAuthDuration(SettingObjectCoverter.getAuthDuration(entry));
       
        // The day, hour and minute fields are copied only for timeout value 4. For any other value
        // the stored ones are left as they are.
        if(entry.getAuthTimeout() == 4) {
            setting.setPortalDay(entry.getPortalDay());
            setting.setPortalHour(entry.getPortalHour());
            setting.setPortalMin(entry.getPortalMin());
        }
        
        setting.setRedirectEnable(entry.getRedirectEnable());
        // When the redirect is disabled, the stored redirect URL is kept rather than cleared.
        if(entry.getRedirectEnable()) {
            setting.setRedirectUrl(entry.getRedirectUrl());
        }
               
        // The site is set from the thread context just before saving, overriding any value bound
        // from the form.
        setting.setSite(site);
        logger.debug("Portal Setting : " + setting.toString());
        return globalSettingService.savePortalSetting(setting, true);
    }

    @RequestMapping(value = "policyList", method = RequestMethod.POST)
    @ResponseBody
    public Grid<AuthenticationPolicyInfo> getPolicyList(QueryData data) {
        Grid<AuthenticationPolicyInfo> grid = new Grid<AuthenticationPolicyInfo>(data);
        // A null query still returns a Grid built from null, with no rows loaded.
        if (data == null) {
            return grid;
        }
        if (data.getSortName() == null || data.getSortName().equals("")) {
            data.setSortName("id");
        }
        // A search key is matched against the name and sourceMac columns. The count and the page
        // both use these search filters.
        grid.initSearch(data.getSearchKey(), new String[] { "name", "sourceMac" });

        long counts = freeAuthenticationService.count(null, grid.getSearchFilters());
        grid.setTotalRows(counts);
        List<FreeAuthenticationPolicy> policyList = freeAuthenticationService.getList(grid);

        if (policyList == null || policyList.isEmpty()) {
            return grid;
        }
        List<AuthenticationPolicyInfo> infos = new ArrayList<AuthenticationPolicyInfo>();
        int pageNum = data.getCurrentPage();
        int pageSize = data.getCurrentPageSize();
        int idoffset = (pageNum - 1) * pageSize;
        int index = 1;
        String[] params = null;
        for (FreeAuthenticationPolicy policy : policyList) {
            AuthenticationPolicyInfo info = new AuthenticationPolicyInfo();
            info.setIndex(idoffset + (index++));
            info.setId(policy.getId());
            if (policy.getDestinationIpRange() != null && !policy.getDestinationIpRange().isEmpty()) {
                params = policy.getDestinationIpRange().split("/");
                String dIp = createIpMask(params[0], Integer.parseInt(params[1]));
                if(Integer.parseInt(params[1]) == 0) {
                    info.setDestinationIpRange("");
                }else {
                    info.setDestinationIpRange(dIp + "/" + Integer.parseInt(params[1]));
                }
                
            }
            if (policy.getSourceIpRange() != null && !policy.getSourceIpRange().isEmpty()) {
                params = policy.getSourceIpRange().split("/");
                String sIp = createIpMask(params[0], Integer.parseInt(params[1]));
                if(Integer.parseInt(params[1]) == 0) {
                    info.setSourceIpRange("");
                }else {
                    info.setSourceIpRange(sIp + "/" + Integer.parseInt(params[1]));
                }
                
            }
            info.setName(policy.getName());
            info.setPort(policy.getPort());
            info.setSourceMac(policy.getSourceMac());
            info.setEnable(policy.getEnable());
            infos.add(info);
        }
        grid.setData(infos);
        return grid;
    }

    @RequestMapping(value = "savePolicy", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult savePolicy(@Valid AuthenticationPolicyInfo entry, BindingResult br) {
        // Order of checks: null entry, then validation errors, then the id lookup. The lookup
        // fails with a parameter error when a non-empty id names no existing policy.
        if (entry == null) {
            return ConstVar.PARAM_ERROR_OR;
        }

        if ((br.getAllErrors() != null) && (!br.getAllErrors().isEmpty())) {
            return new OperationResult(false, Validator.formatValidateErrorMessage(br.getAllErrors()));
        }
        String id = entry.getId();
        FreeAuthenticationPolicy policy = null;
        if (id != null && !id.isEmpty()) {
            policy = freeAuthenticationService.getPolicy(id);
            if (policy == null) {
                return ConstVar.PARAM_ERROR_OR;
            }
        } else {
            policy = new FreeAuthenticationPolicy();
        }

        policy.setName(entry.getName());
        // Enable is overwritten only when supplied, while a missing port explicitly clears the
        // stored port.
        if (entry.getEnable() != null) {
            policy.setEnable(entry.getEnable());
        }
        if (entry.getPort() != null) {
            policy.setPort(entry.getPort());
        } else {
            policy.setPort(null);
        }
        // A null MAC or the all-zero MAC "00-00-00-00-00-00" is stored as an empty string. Any
        // other MAC is stored upper-cased.
        if (entry.getSourceMac() != null && !entry.getSourceMac().equals("00-00-00-00-00-00")) {  
            policy.setSourceMac(entry.getSourceMac().toUpperCase());
        } else {
            policy.setSourceMac("");
        }

        String dIp = entry.getDestinationIp();
        Integer dRange = entry.getDestinationRange();
        // The address and prefix are joined as "ip/prefix" only when both are present. Otherwise
        // the empty string is stored, which the list and get handlers treat as no range. The
        // address is stored as entered; host bits are cleared only when it is read back.
        if (dIp != null && !dIp.isEmpty() && dRange != null) {
            policy.setDestinationIpRange(dIp + "/" + dRange);
        } else {
            policy.setDestinationIpRange("");
        }
        
        String sIp = entry.getSourceIp();
        Integer sRange = entry.getSourceRange();
        if (sIp != null && !sIp.isEmpty() && sRange != null) {
            policy.setSourceIpRange(sIp + "/" + sRange);
        } else {
            policy.setSourceIpRange("");
        }

        return freeAuthenticationService.saveFreeAuthenticationPolicy(policy, true);
    }

    @RequestMapping(value = "getPolicy", method = RequestMethod.GET)
    @ResponseBody
    public AuthenticationPolicyInfo getPolicy(String val) {
        // An empty or null id, or an unknown one, yields null.
        if (StringUtil.isNull(val)) {
            return null;
        }
        FreeAuthenticationPolicy policy = freeAuthenticationService.getPolicy(val);
        if (policy == null) {
            return null;
        }
        AuthenticationPolicyInfo info = new AuthenticationPolicyInfo();
        info.setEnable(policy.getEnable());
        info.setName(policy.getName());
        info.setPort(policy.getPort());
        info.setSourceMac(policy.getSourceMac());
        String[] params = null;
        if (policy.getDestinationIpRange() != null && !policy.getDestinationIpRange().isEmpty()) {
            params = policy.getDestinationIpRange().split("/");
            String dIp = createIpMask(params[0], Integer.parseInt(params[1]));
            // A prefix of 0 is returned as a blank address and a null range, matching the empty
            // form that savePolicy writes when either part is missing. For other prefixes the
            // masked network address and the prefix go into separate fields.
            if(Integer.parseInt(params[1]) == 0) {
                info.setDestinationIp("");
                info.setDestinationRange(null);
            }else {
                info.setDestinationIp(dIp);
                info.setDestinationRange(Integer.parseInt(params[1]));
            }
        }
        if (policy.getSourceIpRange() != null && !policy.getSourceIpRange().isEmpty()) {
            params = policy.getSourceIpRange().split("/");
            String sIp = createIpMask(params[0], Integer.parseInt(params[1]));
            if(Integer.parseInt(params[1]) == 0) {
                info.setSourceIp("");
                info.setSourceRange(null);
            }else {
                info.setSourceIp(sIp);
                info.setSourceRange(Integer.parseInt(params[1]));
            }
        }
        
        return info;
    }

    @RequestMapping(value = "delPolicy", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult delPolicy(String id) {
        if (id == null) {
            return ConstVar.PARAM_ERROR_OR;
        }
        // Success is judged by reading the policy back after the delete. If it is still found, a
        // failure result is returned.
        freeAuthenticationService.delPolicy(id);
        FreeAuthenticationPolicy tmp = freeAuthenticationService.getPolicy(id);
        if (tmp != null) {
            return new OperationResult(false, "Delete Free Policy Fail");
        }
        return ConstVar.SUCCESS_OR;
    }

    @RequestMapping(value = "addAdvertiseImg", method = RequestMethod.POST)
    public void addAdvertiseImg(HttpServletRequest request, Writer writer, Integer type) throws Exception {
        String site = SiteHolder.getThreadSite();
        // Every outcome is written to the Writer through WriteUtil with the callback name
        // "handleUploadImageResult", not returned as a response body.
        if (site == null) {
            writer.write(WriteUtil.writeResult(ConstVar.PARAM_ERROR_OR, "handleUploadImageResult"));
            return;
        }
        // type must not be null, since switching on a null Integer throws. 1 handles a background
        // image and 2 a logo. Any other value writes nothing.
        switch (type) {
        case 1: {
            // The size check runs before anything is saved. When it fails, its own result is
            // written back as is.
            OperationResult checkres = FileUtil.checkBackGroundImg(request);
            if (!checkres.isSuccess()) {
                logger.debug("Background file is too big.");
                writer.write(WriteUtil.writeResult(checkres, "handleUploadImageResult"));
                return;
            }
            String backgroundImg = FileUtil.saveAdvertiseImage(request, 1);
            logger.debug("BackgroundImg:" + backgroundImg);
            if (backgroundImg == null) {
                OperationResult or = new OperationResult(false, "UploadImage Fail");
                writer.write(WriteUtil.writeResult(or, "handleUploadImageResult"));
            } else {
                // The image path is attached only to an existing portal setting; none is created
                // here, unlike savePortalSetting. The save passes false, where savePortalSetting
                // passes true.
                PortalSetting setting = globalSettingService.getPortalSetting();
                if (setting == null) {
                    writer.write(WriteUtil.writeResult(new OperationResult(false, "Portal setting not found"),
                            "handleUploadImageResult"));
                    return;
                }
                // The stored path is the saved file name under "/css/images/".
                setting.setBackgroundPath("/css/images/" + backgroundImg);
                globalSettingService.savePortalSetting(setting, false);
                writer.write(WriteUtil.writeResult(ConstVar.SUCCESS_OR, "handleUploadImageResult"));
            }
            return;
        }
        case 2: {
            OperationResult checklogo = FileUtil.checkLogoImg(request);
            if (!checklogo.isSuccess()) {
                logger.debug("logo file is too big.");
                writer.write(WriteUtil.writeResult(checklogo, "handleUploadImageResult"));
                return;
            }
            String logoImg = FileUtil.saveAdvertiseImage(request, 2);
            if (logoImg == null) {
                OperationResult or = new OperationResult(false, "UploadImage Fail");
                writer.write(WriteUtil.writeResult(or, "handleUploadImageResult"));
            } else {
                PortalSetting setting = globalSettingService.getPortalSetting();
                if (setting == null) {
                    writer.write(WriteUtil.writeResult(new OperationResult(false, "Portal setting not found"),
                            "handleUploadImageResult"));
                    return;
                }
                setting.setLogoPath("/css/images/" + logoImg);
                globalSettingService.savePortalSetting(setting, false);
                writer.write(WriteUtil.writeResult(ConstVar.SUCCESS_OR, "handleUploadImageResult"));
            }
            return;
        }
        }
    }
    
    // Masks a dotted IPv4 address with the given prefix length, giving its network address.
    private String createIpMask(String ip,Integer mask) {
        if(mask == 0) {
            return "0.0.0.0";
        }
        String[] ips = ip.split("\\.");
        String ipMask = "";
        Integer maskbackup = mask;
        for(int i=0;i<ips.length;i++) {
            int tmp =8;
            int ipNum = 0;
            if(mask > 8) {
                tmp = 255;
            }else {
                tmp = 256 - (int)Math.pow(2, 8-mask);
            }
            // The prefix bits used by this octet are removed, with the remainder floored at 0.
            // After that, later octets get the mask 256 - 2^8 = 0.
            mask = mask - 8;
            if(mask<0) {
                mask = 0;
            }
            ipNum = (Integer.parseInt(ips[i])) & tmp;
            // The dot is left off after index 3, so four octets are expected.
            if (i==3) {
                ipMask = ipMask + ipNum;
            }else {
                ipMask = ipMask  + ipNum;
                ipMask += ".";
            }
        }
        return ipMask;
    }
}
