/*
 * Maps short page keys from the request to view names so one handler can serve every
 * global-setting page. The constructor fills a fixed lookup table once. getPage resolves the key
 * against it and passes the optional val and wlanId parameters to the view through the model.
 */
package com.elranex.eap.web.monitor.globalsetting;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/globalsetting")
public class Page {

    /**
     * Key is the page name the client sends; value is the view name returned as written, so
     * entries with a leading slash keep it. The map is only written in the constructor.
     */
    private Map<String, String> pageMap = new HashMap<String, String>();

    public Page() {
        pageMap.put("wirelessSetting", "globalsetting/wirelessSetting");
        pageMap.put("wirelessControl", "globalsetting/wirelessControl");
        pageMap.put("bandSteering", "globalsetting/bandSteering");
        pageMap.put("accessControl", "globalsetting/accessControlNew");
        pageMap.put("editAccessControl", "globalsetting/editAccessControl");
        pageMap.put("system", "globalsetting/system");
        pageMap.put("basicWirelessSetting", "globalsetting/basicWirelessSetting");
        pageMap.put("advanceWirelessSetting", "globalsetting/advanceWirelessSetting");
        pageMap.put("portal", "globalsetting/portalTable");
        pageMap.put("editPortal", "globalsetting/editPortal");
        pageMap.put("scheduler", "globalsetting/scheduler");
        pageMap.put("schedulerAssociation", "/globalsetting/schedulerAssociation");
        pageMap.put("macFilter", "globalsetting/macFilter");
        pageMap.put("macFilterAssociation", "/globalsetting/macFilterAssociation");
        pageMap.put("qos", "globalsetting/qos");
        pageMap.put("logSetting", "globalsetting/logSetting");
        pageMap.put("userAccount", "globalsetting/userAccount");
        pageMap.put("timeSetting", "globalsetting/timeSetting");
        pageMap.put("rebootReset", "globalsetting/rebootReset");
        pageMap.put("backupRestore", "globalsetting/backupRestore");
        pageMap.put("firewireUpgrade", "globalsetting/firewireUpgrade");
        pageMap.put("authenticationPolicy", "globalsetting/authenticationPolicy");
        pageMap.put("led", "globalsetting/led");
        pageMap.put("ssh", "globalsetting/ssh");
        pageMap.put("managementVlan", "globalsetting/managementVlan");
        pageMap.put("editSsid", "globalsetting/editSsid");
        pageMap.put("editWlanGroup", "globalsetting/editWlanGroup");
        pageMap.put("editPolicy", "globalsetting/editPolicy");
        pageMap.put("editProfileTime", "globalsetting/editProfileTime");
        pageMap.put("batchupgrade", "/globalsetting/batchUpgrade");
        pageMap.put("region", "/globalsetting/region");
        pageMap.put("about", "/globalsetting/about");
        pageMap.put("reboot", "/globalsetting/reboot");
    }

    /**
     * The page argument has no annotation, so Spring binds it from the request parameter of the
     * same name. A missing or unknown key makes get return null as the view name. val and wlanId
     * are added to the model even when absent, as null attributes.
     */
    @RequestMapping("/getpage")
    public String getPage(String page, @RequestParam(value = "val", required = false) String val, 
        @RequestParam(value = "wlanId", required = false) String wlanId, ModelMap mm) {
        mm.addAttribute("val", val);
        mm.addAttribute("wlanId", wlanId);
        return pageMap.get(page);
    }
}
