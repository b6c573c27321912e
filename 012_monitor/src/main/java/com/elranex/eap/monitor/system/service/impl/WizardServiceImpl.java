/*
 * Runs the controller's one-time setup wizard from a JSON request, while holding a lock, and
 * refuses if the stored system stat already says it is configured. It validates the params and may
 * save a 2.4GHz and 5GHz SSID pair with the same name and key. It then renames the default
 * admin/admin account to the new user and adds that user as administrator. Next it applies the
 * timezone, adopts pending APs by selectType and sets the controller name. If any step up to the
 * timezone fails, the steps saved before it are undone in reverse. The configured flag is saved
 * last, so a failed run can be retried.
 */
package com.elranex.eap.monitor.system.service.impl;

import com.elranex.eap.domain.account.User;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.globalsetting.UserAccountSetting;
import com.elranex.eap.domain.globalsetting.WlanGroup;
import com.elranex.eap.domain.globalsetting.bean.RateLimit;
import com.elranex.eap.domain.system.Stat;
import com.elranex.eap.monitor.init.Initializer;
import com.elranex.eap.monitor.cloud.device.service.ICloudDeviceService;
import com.elranex.eap.monitor.cloudkey.service.CloudKeyService;
import com.elranex.eap.monitor.globalsetting.service.GlobalSettingService;
import com.elranex.eap.monitor.globalsetting.service.impl.SsidSettingService;
import com.elranex.eap.monitor.globalsetting.service.WlanGroupService;
import com.elranex.eap.monitor.monitor.service.ApService2;
import com.elranex.eap.monitor.system.service.WizardService;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.repo.site.SiteRepository;
import com.elranex.eap.user.service.CSSettingService;
import com.elranex.eap.user.service.RoleService;
import com.elranex.eap.user.service.UserService;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.timezone.TimezoneUtils;
import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.monitor.system.service.SystemService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("wizardService")
public class WizardServiceImpl
  implements WizardService
{
  private static final Logger logger = LoggerFactory.getLogger(WizardServiceImpl.class);
  @Autowired
  private SystemService systemStatService;
  @Autowired
  private RoleService roleService;
  @Autowired
  private WlanGroupService wlanService;
  @Autowired
  private SsidSettingService ssidSettingService;
  @Autowired
  private GlobalSettingService userAccountSettingService;
  @Autowired
  private UserService userService;
  @Autowired
  private ApService2 apService;
  @Autowired
  private CSSettingService cssettingService;
  @Autowired
  private SiteRepository siteRepository;
  @Autowired
  private CloudKeyService cloudKeyService;
  @Autowired
  private ICloudDeviceService cloudDeviceService;

  @Override
  public OperationResponse wizardConfigure(ControlType controlType, JSONObject reqObj)
  {
    // Initializer.initialize runs only on a non-software controller, and it runs before the lock
    // is taken.
    if (!CommonUtils.isSoftwareController()) {
      Initializer.initialize();
    }
    // Holding LockRegistry.ApLockRegistry for the whole run keeps two concurrent wizard calls from both
    // passing the configured check below.
    synchronized (LockRegistry.ApLockRegistry) {
      // A null stat counts as not configured; a new Stat is created for it at the end.
      Stat systemStat = this.systemStatService.getSystemStat();
      if ((null != systemStat) && (
        systemStat.isConfigured())) {
        logger.warn("Controller already configured.");
        return new OperationResponse(ResErrorCode.ALREADY_CONFIGURED);
      }

      JSONObject params = reqObj.optJSONObject("params");
      if (params == null) {
        logger.warn("Invalid request, params is null");
        return CommonResponses.INVALID_PARAMS;
      }

      String userName = params.optString("userName");

      // The email stays null unless the key is present, is not JSON null and holds a non-empty
      // string.
      String email = null;
      if ((params.containsKey("email")) && (!(params.get("email") instanceof JSONNull)) && (
        !StringUtil.isEmpty(params.optString("email"))))
      {
        email = params.optString("email");
      }

      String password = params.optString("password");
      String selectType = params.optString("selectType");
      String controllerName = params.optString("controllerName");
      // The name must be 1 to 32 characters, so a 33-character name is rejected before anything is
      // saved.
      if ((StringUtil.isEmpty(controllerName)) || (controllerName.length() > 32)) {
        return new OperationResponse(ResErrorCode.INVALID_CONTROLLER_NAME);
      }

      // optInt gives 0 when the key is missing; applyTimezone maps the index to a zone name.
      int timezone = params.optInt("timezone");

      // The repository must return a default site, because a null result here throws before any
      // change is made.
      String defaultSiteName = this.siteRepository.findBySystemDefault(true).getSiteName();
      logger.debug("default site: {}", defaultSiteName);
      // The default site's name is bound to the current thread through SiteHolder before any
      // setting is saved.
      SiteHolder.setThreadSite(defaultSiteName);

      Calendar today = Calendar.getInstance();

      User user = new User();
      user.setDefault(true);
      user.setName(userName);
      user.setPassword(password);
      user.setEmail(email);
      user.setCreatedTime(today.getTime());

      user.setRole(this.roleService.getRoleByName("administrator"));

      Ssid ssid = null;
      Ssid ssid5G = null;
      // SSIDs are built only when ssidName and ssidPassword are both present and neither is JSON
      // null; otherwise ssid and ssid5G stay null and every rollback below skips them.
      if ((params.containsKey("ssidName")) && (params.containsKey("ssidPassword")) && (!(params.get("ssidName") instanceof JSONNull)) && (!(params.get("ssidPassword") instanceof JSONNull)))
      {
        String ssidName = params.getString("ssidName");
        String ssidPassword = params.getString("ssidPassword");
        // This is the 2.4GHz SSID on radio 0. Its wlanId comes from radio 0's default WLAN group
        // and is left unset when there is no such group.
        ssid = new Ssid();
        ssid.setBand("2.4GHz");
        ssid.setBroadcast(true);
        ssid.setIsolation(false);
        ssid.setPortalId(null);
        ssid.setName(ssidName);
        ssid.setRadioId(0);
        ssid.setSecurityMode(3);
        ssid.setVlanId(0);

        ssid.setEncryptionPsk(3);
        ssid.setUpdatePeriodPsk(0);
        ssid.setVersionPsk(2);
        ssid.setWirelessPasswordPsk(ssidPassword);
        ssid.setRateLimit(new RateLimit(false, 0L, 0L));
        ssid.setAccessControl(false);
        ssid.setAccessControlRule("None");
        ssid.setAccessControlRuleName("None");
        WlanGroup defWlan2G = this.wlanService.getDefWlanByRadioId(0);
        if (defWlan2G != null) {
          ssid.setWlanId(defWlan2G.getWlanId());
        }

        // The 5GHz twin matches the 2.4GHz SSID except for the band, radio 1 and the default group
        // of radio 1.
        ssid5G = new Ssid();
        ssid5G.setBand("5GHz");
        ssid5G.setBroadcast(true);
        ssid5G.setIsolation(false);
        ssid5G.setPortalId(null);
        ssid5G.setName(ssidName);
        ssid5G.setRadioId(1);
        ssid5G.setSecurityMode(3);
        ssid5G.setVlanId(0);

        ssid5G.setEncryptionPsk(3);
        ssid5G.setUpdatePeriodPsk(0);
        ssid5G.setVersionPsk(2);
        ssid5G.setWirelessPasswordPsk(ssidPassword);
        ssid5G.setRateLimit(new RateLimit(false, 0L, 0L));
        ssid5G.setAccessControl(false);
        ssid5G.setAccessControlRule("None");
        ssid5G.setAccessControlRuleName("None");
        WlanGroup defWlan5G = this.wlanService.getDefWlanByRadioId(1);
        if (defWlan5G != null) {
          ssid5G.setWlanId(defWlan5G.getWlanId());
        }
        // The 2.4GHz SSID is saved first, so if it fails there is nothing to undo yet.
        OperationResponse res = new OperationResponse(this.ssidSettingService.saveSsid(ssid, 1, true, null));

        if (!res.success()) {
          return res;
        }
        res = new OperationResponse(this.ssidSettingService.saveSsid(ssid5G, 1, true, null));

        if (!res.success()) {
          // The 2.4GHz SSID saved just before is removed, so a failed 5GHz save leaves neither
          // SSID in place.
          this.ssidSettingService.delSsid(ssid.getId(), false);
          return res;
        }
      }

      // The default admin/admin account is renamed to the wizard's user name and password.
      UserAccountSetting setting = new UserAccountSetting();
      setting.setOldName("admin");
      setting.setOldPassword("admin");
      setting.setUserName(user.getName());
      setting.setPassword(user.getPassword());

      OperationResponse res = this.userAccountSettingService.saveUserAccountSetting(setting, false);
      // If the account change fails, any SSIDs saved above are deleted before the error is
      // returned.
      if (!res.success()) {
        if (ssid != null) {
          this.ssidSettingService.delSsid(ssid.getId(), false);
        }
        if (ssid5G != null) {
          this.ssidSettingService.delSsid(ssid5G.getId(), false);
        }
        return res;
      }

      OperationResponse res2 = this.userService.addUser(user);

      // The timezone is applied even when addUser failed, because both results are checked
      // together below.
      final OperationResponse res3 = applyTimezone(timezone);

      if ((!res2.success()) || (!res3.success())) {
        if (ssid != null) {
          this.ssidSettingService.delSsid(ssid.getId(), false);
        }
        if (ssid5G != null) {
          this.ssidSettingService.delSsid(ssid5G.getId(), false);
        }
        // restore the default account
        setting.setOldName(user.getName());
        // Old and new values are swapped so the account goes back to admin/admin. The result of
        // this save is not checked.
        setting.setOldPassword(user.getPassword());
        setting.setPassword("admin");
        setting.setUserName("admin");
        this.userAccountSettingService.saveUserAccountSetting(setting, false);
        // The addUser error is reported first; the timezone error is returned only when addUser
        // succeeded.
        return res2.success() ? res3 : res2;
      }

      // These credentials are passed to every batchAdopt call below.
      String apName = "admin";
      String apPassword = "admin";
      // With "all", every pending AP is adopted. With "include", only pending APs whose id is in
      // apList are adopted, and with "exclude", only those whose id is not. Any other selectType,
      // including the empty string optString gives for a missing key, adopts nothing. For example,
      // with apList "a,b" and pending APs a and c, include adopts a and exclude adopts c.
      if (selectType.equals("all")) {
        this.apService.batchAdopt(apName, apPassword);
      }
      else {
        if (selectType.equals("include")) {
          String apList = params.getString("apList");
          List realSet = new ArrayList();
          List pendingAps = this.apService.getPendingAps();
          String[] ids = apList.split(",");
          if (ids.length != 0) {
            for (int i = 0; i < ids.length; i++) {
              // Each listed id scans the whole pending list, so an id repeated in apList adds the
              // same AP twice.
              for (Iterator pendingIterator = pendingAps.iterator(); pendingIterator.hasNext(); ) { Ap pendingAp = (Ap)pendingIterator.next();
                if (pendingAp.getId().equals(ids[i])) {
                  realSet.add(pendingAp);
                }
              }
            }

            this.apService.batchAdopt(realSet, apName, apPassword);
          }
        }
        else {
          if (selectType.equals("exclude")) { String apList = params.getString("apList");
            String[] ids = apList.split(",");
            List realSet = null;
            List pendingAps = this.apService.getPendingAps();
            // split drops trailing empty strings, so an apList made only of commas such as ","
            // gives zero ids, and then every pending AP is adopted.
            if (ids.length == 0) { this.apService.batchAdopt(apName, apPassword);
            } else {
              List set = new ArrayList();
              for (Ap p : (List<Ap>) pendingAps) {
                // This flag is set to 1 when the AP's id appears anywhere in apList; only APs left
                // at 0 are adopted.
                int listed = 0;
                for (int i = 0; i < ids.length; i++) {
                  if (p.getId().equals(ids[i])) {
                    listed = 1;
                    break;
                  }
                }
                if (0 == listed) {
                  set.add(p);
                }
              }
              this.apService.batchAdopt(set, apName, apPassword);
            }
          }
        }
      }
      // The controller name is set only after the user, the timezone and the adoption steps are
      // done.
      this.cloudDeviceService.setControllerName(controllerName);

      if (systemStat == null) {
        systemStat = new Stat();
      }
      // Configured is saved last, so any early return above leaves the wizard able to run again.
      systemStat.setConfigured(true);
      this.systemStatService.saveSystemStat(systemStat);
    }
    return CommonResponses.SUCCESS;
  }

  /**
   * The index is turned into a zone name. On a software controller it returns success and changes
   * nothing. On other controllers, an unknown index sets the cloud key to UTC, restarts the NTP
   * client and returns INVALID_PARAMETER, which makes the wizard roll back. A valid index sets
   * that zone and restarts NTP.
   */
  private OperationResponse applyTimezone(int timezoneIndex)
  {
    String timezone = TimezoneUtils.getTimezoneName(Integer.valueOf(timezoneIndex));
    if (CommonUtils.isSoftwareController()) {
      return CommonResponses.SUCCESS;
    }
    if (StringUtils.isEmpty(timezone)) {
      logger.debug("Invalid timezone index {}", Integer.valueOf(timezoneIndex));
      this.cloudKeyService.setCloudKeySetting("timezone", "UTC");
      this.cloudKeyService.restartNtpClient();
      return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
    }

    this.cloudKeyService.setCloudKeySetting("timezone", timezone);
    this.cloudKeyService.restartNtpClient();

    return CommonResponses.SUCCESS;
  }
}
