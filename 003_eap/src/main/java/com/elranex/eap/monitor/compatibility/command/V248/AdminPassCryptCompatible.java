/*
 * On an install operation, rewrites the user name and password of each site's "userAccount"
 * setting. The new values come from the setting's own compUserName and compPassword, and each
 * setting is saved. init fetches the repositories from the web application context. For any other
 * operation type, dbCompatible does nothing.
 */
package com.elranex.eap.monitor.compatibility.command.V248;

import com.elranex.eap.domain.globalsetting.UserAccountSetting;
import com.elranex.eap.domain.site.Site;
import com.elranex.eap.monitor.compatibility.AbstractDbCompatible;
import com.elranex.eap.monitor.compatibility.OperationType;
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

public class AdminPassCryptCompatible extends AbstractDbCompatible {
    private SiteRepository siteRepository;
    private UserAccountSettingRepository userAccountSettingRepository;
    private ApRepository apRepo;
    private static Logger logger = LoggerFactory.getLogger(AdminPassCryptCompatible.class);

    public AdminPassCryptCompatible(OperationType operationType) {
        super(operationType);
    }

    @Override
    protected void init() {
        WebApplicationContext wac = WebApplicationContextHolder.getWebApplicationContext();
        this.siteRepository = (SiteRepository) wac.getBean("siteRepository");
        this.userAccountSettingRepository = (UserAccountSettingRepository) wac.getBean("userAccountSettingRepository");
        this.apRepo = (ApRepository) wac.getBean("apRepository");
    }

    @Override
    public void dbCompatible() {
        // The whole conversion is gated on OperationType.Install; any other operation leaves the
        // stored accounts unchanged.
        if (getOperationType().equals(OperationType.Install)) {
            // CollectionUtil.toList turns the repository's Iterable into a List so it can be
            // logged and checked for emptiness.
            List<Site> sites = CollectionUtil.toList(this.siteRepository.findAll());
            logger.debug("userAccountSetting sites: " + sites.toString());
            String compatibleSite;
            if (!CollectionUtils.isEmpty(sites)) {
                for (Site site : sites) {
                    compatibleSite = site.getSiteName();
                    UserAccountSetting userAccountSetting = this.userAccountSettingRepository.findByKeyAndSite("userAccount", compatibleSite);
                    // A site with no "userAccount" record is skipped.
                    if (null != userAccountSetting) {
                        // compPassword is called after the user name has already been replaced on
                        // the same object.
                        userAccountSetting.setUserName(userAccountSetting.compUserName());
                        userAccountSetting.setPassword(userAccountSetting.compPassword());
                        // Each setting is saved on its own inside the loop, so settings saved
                        // before a failure stay written.
                        this.userAccountSettingRepository.save(userAccountSetting);
                    }
                }
            }
        }
    }
}
