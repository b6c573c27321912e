/*
 * Walks every site and looks up that site's user account setting by the key "userAccount" and the
 * site name. It replaces the setting's user name and password with what compUserName and
 * compPassword return, then saves it. Nothing happens outside Install mode. The repositories are
 * fetched by bean name in init, which must run before execute.
 */
package com.elranex.eap.monitor.compatibility.dbupgrade.common;

import com.elranex.eap.domain.globalsetting.UserAccountSetting;
import com.elranex.eap.domain.site.Site;
import com.elranex.eap.monitor.compatibility.BaseMigration;
import com.elranex.eap.monitor.compatibility.RunMode;
import com.elranex.eap.monitor.globalsetting.repo.UserAccountSettingRepository;
import com.elranex.eap.monitor.monitor.repo.ApRepository;
import com.elranex.eap.repo.site.SiteRepository;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.WebApplicationContext;

/**
 * On install, re-saves each site's user account with its converted user name and password.
 */
public class UserAccountSettingUpgrade extends BaseMigration {

    private SiteRepository siteRepository;
    private UserAccountSettingRepository userAccountSettingRepository;
    private ApRepository apRepository;
    private static Logger log = LoggerFactory.getLogger(UserAccountSettingUpgrade.class);

    public UserAccountSettingUpgrade(RunMode mode) {
        super(mode);
    }

    @Override
    protected void init() {
        WebApplicationContext applicationContext = WebApplicationContextHolder.getWebApplicationContext();
        siteRepository = (SiteRepository) applicationContext.getBean("siteRepository");
        userAccountSettingRepository = (UserAccountSettingRepository) applicationContext.getBean("userAccountSettingRepository");
        apRepository = (ApRepository) applicationContext.getBean("apRepository");
    }

    @Override
    public void execute() {
        if (getMode().equals(RunMode.Install)) {
            // The cast lets CollectionUtil turn the repository's iterable result into a list. An
            // empty result leads to no updates.
            List<Site> sites = CollectionUtil.toList((Iterable<Site>) siteRepository.findAll());
            log.debug("userAccountSetting sites: " + sites.toString());
            if (!CollectionUtils.isEmpty(sites)) {
                for (Site site : sites) {
                    String siteName = site.getSiteName();
                    // The finder returns a single setting, so at most one setting is read per
                    // site, and a site without one is skipped.
                    UserAccountSetting userAccountSetting = userAccountSettingRepository.findByKeyAndSite("userAccount", siteName);
                    if (null != userAccountSetting) {
                        // Both comp values are computed from the setting itself, and the setting
                        // is saved only after both fields are set.
                        userAccountSetting.setUserName(userAccountSetting.compUserName());
                        userAccountSetting.setPassword(userAccountSetting.compPassword());
                        userAccountSettingRepository.save(userAccountSetting);
                    }
                }
            }
        }
    }
}
