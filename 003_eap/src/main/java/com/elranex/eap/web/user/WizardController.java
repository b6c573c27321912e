/*
 * Runs first-time setup. The GET shows the setup view until the stored system stat is marked
 * configured, then redirects to login. The POST binds the thread to the default site, saves a
 * 2.4GHz and a 5GHz SSID with the same name and password, replaces the user account setting whose
 * old name and password are admin with the new credentials, adds the new user as an administrator,
 * adopts pending access points as chosen, and finally marks the system configured. Each failing
 * write step undoes the steps before it; adoption and the stat save have no undo.
 */
package com.elranex.eap.web.user;

import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.account.Role;
import com.elranex.eap.domain.account.User;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.globalsetting.UserAccountSetting;
import com.elranex.eap.domain.globalsetting.WlanGroup;
import com.elranex.eap.domain.globalsetting.bean.RateLimit;
import com.elranex.eap.domain.system.Stat;
import com.elranex.eap.monitor.globalsetting.service.GlobalSettingServiceI;
import com.elranex.eap.monitor.globalsetting.service.WlanGroupServiceI;
import com.elranex.eap.monitor.globalsetting.service.impl.SsidSettingService;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.repo.site.SiteRepository;
import com.elranex.eap.monitor.system.service.ISystemService;
import com.elranex.eap.user.service.RoleService;
import com.elranex.eap.user.service.UserService;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.web.monitor.globalsetting.RegionController;
import com.elranex.eap.web.user.pageinfo.WizardEntry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/wizard")
public class WizardController {

    @Autowired
    private UserService userService;
    @Autowired
    private RoleService roleService;
    @Autowired
    private ISystemService systemService;
    @Autowired
    private RegionController regionController;
    @Autowired
    private SsidSettingService ssidSettingService;
    @Autowired
    private GlobalSettingServiceI globalSettingService;
    @Autowired
    private WlanGroupServiceI wlanGroupService;
    @Autowired
    private SiteRepository siteRepo;
    @Autowired
    private ApServiceI apService;
    private Logger logger = LoggerFactory.getLogger(getClass());

    @RequestMapping(value = "/c", method = RequestMethod.GET)
    public String configure() {
        Stat systemStat = systemService.getSystemStat();
        // The setup view is reachable while no stat exists or its configured flag is false.
        if (null != systemStat && true == systemStat.isConfigured()) {
            return "redirect:/login";
        }
        return "/wizard/configure";
    }

    @RequestMapping(value = "/c", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult configure(@Valid WizardEntry entry) {
        if (entry == null) {
            // A null entry returns the shared parameter-error result before anything is read or
            // written.
            return ConstVar.PARAM_ERROR_OR;
        }

        Stat systemStat = systemService.getSystemStat();
        // A repeat submission after setup reports success and changes nothing.
        if (null != systemStat && true == systemStat.isConfigured()) {
            return new OperationResult(true, "already configured");
        }

        // Set Current Site to default site for wizard
        String defaultSite = siteRepo.findBySystemDefault(true).getSiteName();
        logger.debug("default site : " + defaultSite);
        // Stores the default site name for the current thread so the calls below that read it work
        // on that site; findBySystemDefault must find a site or getSiteName throws.
        SiteHolder.setThreadSite(defaultSite);

        // This calendar only sets the new user's created time.
        Calendar calendar = Calendar.getInstance();

        // Create new user
        User user = new User();
        user.setDefault(true); // This shows it is default user
        user.setName(entry.getUserName());
        user.setPassword(entry.getPassword());
        user.setEmail(entry.getEmail());
        user.setCreatedTime(calendar.getTime());

        // The wizard user always gets the role named administrator, whatever the form sends.
        Role role = roleService.getRoleByName("administrator");
        user.setRole(role);

        // Default 2.4GHz SSID settings
        Ssid ssid2g = new Ssid();
        // Both SSIDs share name, password, security, PSK and rate-limit values and differ only in
        // band, radio id and WLAN group: radio 0 goes with 2.4GHz and radio 1 with 5GHz.
        ssid2g.setBand("2.4GHz");
        ssid2g.setBroadcast(true);
        ssid2g.setIsolation(false);
        ssid2g.setPortalId(null);
        ssid2g.setName(entry.getSsidName());
        ssid2g.setRadioId(0);
        ssid2g.setSecurityMode(3);
        ssid2g.setVlanId(0);

        ssid2g.setEncryptionPsk(3);
        ssid2g.setUpdatePeriodPsk(0);
        ssid2g.setVersionPsk(2);
        ssid2g.setWirelessPasswordPsk(entry.getSsidPassword());

        // Rate limiting is off, with both limits zero.
        ssid2g.setRateLimit(new RateLimit(false, 0L, 0L));

        ssid2g.setAccessControl(false);
        ssid2g.setAccessControlRule("None");
        ssid2g.setAccessControlRuleName("None");

        // With no default WLAN group for radio 0 the wlan id stays unset; the 5GHz block below
        // does the same for radio 1.
        WlanGroup wg2 = wlanGroupService.getDefWlanByRadioId(0);
        if (wg2 != null) {
            ssid2g.setWlanId(wg2.getWlanId());
        }

        // Default 5GHz SSID settings
        Ssid ssid5g = new Ssid();
        ssid5g.setBand("5GHz");
        ssid5g.setBroadcast(true);
        ssid5g.setIsolation(false);
        ssid5g.setPortalId(null);
        ssid5g.setName(entry.getSsidName());
        ssid5g.setRadioId(1);
        ssid5g.setSecurityMode(3);
        ssid5g.setVlanId(0);

        ssid5g.setEncryptionPsk(3);
        ssid5g.setUpdatePeriodPsk(0);
        ssid5g.setVersionPsk(2);
        ssid5g.setWirelessPasswordPsk(entry.getSsidPassword());

        ssid5g.setRateLimit(new RateLimit(false, 0L, 0L));

        ssid5g.setAccessControl(false);
        ssid5g.setAccessControlRule("None");
        ssid5g.setAccessControlRuleName("None");

        WlanGroup wg5 = wlanGroupService.getDefWlanByRadioId(1);
        if (wg5 != null) {
            ssid5g.setWlanId(wg5.getWlanId());
        }

        // The settings of the two ssids must be configured together;
        // if a later step fails, the earlier ones are rolled back.
        OperationResult ssid2gResult = ssidSettingService.saveSsid(ssid2g, 1, true, null);
        // Nothing has been written yet, so a failed first SSID just returns.
        if (!ssid2gResult.isSuccess()) {
            return ssid2gResult;
        }

        OperationResult ssid5gResult = ssidSettingService.saveSsid(ssid5g, 1, true, null);
        if (!ssid5gResult.isSuccess()) {
            // Deletes the first SSID by the id on ssid2g; the delete's own result is ignored and
            // the 5GHz failure is returned.
            ssidSettingService.delSsid(ssid2g.getId(), false);
            return ssid5gResult;
        }

        // Add username and password
        UserAccountSetting userAccount = new UserAccountSetting();
        // The old name and password are the literal admin pair; the new values are the wizard
        // user's name and password.
        userAccount.setOldName("admin");
        userAccount.setOldPassword("admin");
        userAccount.setUserName(user.getName());
        userAccount.setPassword(user.getPassword());
        OperationResult alterUserAccountResult = globalSettingService.saveUserAccountSetting(userAccount, false);
        if (!alterUserAccountResult.isSuccess()) {
            ssidSettingService.delSsid(ssid2g.getId(), false);
            ssidSettingService.delSsid(ssid5g.getId(), false);
            return alterUserAccountResult;
        }

        // Add Operator
        OperationResult addUserResult = new OperationResult(userService.addUser(user));
        // Undo for a failed user add: both SSIDs are deleted, then the account setting is swapped
        // back, with the new credentials as the old values and admin as the new ones.
        if (!addUserResult.isSuccess()) {
            ssidSettingService.delSsid(ssid2g.getId(), false);
            ssidSettingService.delSsid(ssid5g.getId(), false);
            userAccount.setOldName(user.getName());
            userAccount.setOldPassword(user.getPassword());
            userAccount.setPassword("admin");
            userAccount.setUserName("admin");
            globalSettingService.saveUserAccountSetting(userAccount, false);
            return addUserResult;
        }

        // Do Adoption
        String adoptUsername = "admin";
        String adoptPassword = "admin";
        if (entry.getType().equals("all")) // batch adopt
            apService.batchAdopt(adoptUsername, adoptPassword);
        else if (entry.getType().equals("include")) {
            String includeList = entry.getAplist();
            List<Ap> apList = new ArrayList<Ap>();
            List<Ap> pendApList = apService.getPendingAps();
            // An empty aplist splits into one empty id, not zero, so it reaches the loop, matches
            // nothing and adopts an empty list; only a string of bare commas such as "," gives
            // length 0.
            String[] strApIds = includeList.split(",");
            if (strApIds.length == 0) { //no selected Ap
            } else {
                // apList follows the order of the ids: with ids "b,a" and both pending, b is added
                // before a.
                for (int apIndex = 0; apIndex < strApIds.length; apIndex ++) { // adopt all selected aps
                    for (Ap ap: pendApList) {
                        if (ap.getId().equals(strApIds[apIndex])) {
                            apList.add(ap);
                        }
                    }
                }
                apService.batchAdopt(apList, adoptUsername, adoptPassword);
            }
        } else if (entry.getType().equals("exclude")) {
            boolean bFound = false;
            String excludeList = entry.getAplist();
            // With ids "a" and pending a and c, only c is adopted. An empty aplist splits into one
            // empty id, excludes nothing and adopts every pending AP through the list call; only
            // bare commas reach the adopt-all branch.
            String[] strApIds = excludeList.split(",");
            List<Ap> apList = null;
            List<Ap> pendApList = apService.getPendingAps();
            if (strApIds.length == 0) { //adopt all aps
                apService.batchAdopt(adoptUsername, adoptPassword);
            } else {
                apList = new ArrayList<Ap>();
                for (Ap ap: pendApList) {
                    // Reset for each AP so one match does not exclude the APs after it.
                    bFound = false;
                    for (int apIndex = 0; apIndex < strApIds.length; apIndex ++) {
                        if (ap.getId().equals(strApIds[apIndex])) {
                            bFound = true;
                            break;
                        }
                    }
                    if (false == bFound) {
                        apList.add(ap);
                    }
                }
                apService.batchAdopt(apList, adoptUsername, adoptPassword);
            }
        }

        // mark successful configuration in the system stat
        if (systemStat == null) {
            systemStat = new Stat();
        }
        systemStat.setConfigured(true);
        systemService.saveSystemStat(systemStat);

        return new OperationResult(true, "succeed.");
    }
}
