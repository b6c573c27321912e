/*
 * Makes sure each site has an ssh setting and a managementVlan setting. For each site it looks up
 * each setting by key and site name. A missing setting is created for that site by
 * DefaultSettingFactory and saved, and a found one with an empty site field gets the site name and
 * is saved. Settings that exist with a site are left untouched, so a rerun saves nothing. init
 * must run first so the three repositories fetched by bean name are set.
 */
package com.elranex.eap.monitor.compatibility.sitesettings;

import com.elranex.eap.domain.globalsetting.ManagementVlanSetting;
import com.elranex.eap.domain.globalsetting.SshSetting;
import com.elranex.eap.domain.site.Site;
import com.elranex.eap.factory.DefaultSettingFactory;
import com.elranex.eap.monitor.compatibility.BaseMigration;
import com.elranex.eap.monitor.compatibility.RunMode;
import com.elranex.eap.monitor.globalsetting.repo.ManagementVlanSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.SshSettingRepository;
import com.elranex.eap.repo.site.SiteRepository;
import com.elranex.eap.util.spring.WebApplicationContextHolder;
import com.elranex.eap.util.common.StringUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.WebApplicationContext;

public class SshVlanSettingFixer extends BaseMigration {
    private SiteRepository siteRepository;
    private SshSettingRepository sshSettingRepository;
    private ManagementVlanSettingRepository managementVlanSettingRepository;
    private Logger logger = LoggerFactory.getLogger(getClass());

    public SshVlanSettingFixer(RunMode runMode) {
        super(runMode);
    }

    @Override
    protected void init() {
        WebApplicationContext context = WebApplicationContextHolder.getWebApplicationContext();
        siteRepository = (SiteRepository) context.getBean("siteRepository");
        sshSettingRepository = (SshSettingRepository) context.getBean("sshSettingRepository");
        managementVlanSettingRepository = (ManagementVlanSettingRepository) context.getBean("managementVlanSettingRepository");
    }

    @Override
    public void execute() {
        List<Site> sites = siteRepository.findAll();
        logger.debug("ssh and vlan sites: " + sites.toString());
        if (!CollectionUtils.isEmpty(sites)) {
            for (Site site : sites) {
                String siteName = site.getSiteName();
                SshSetting sshSetting = sshSettingRepository.findByKeyAndSite("ssh", siteName);
                // The ssh setting and the management VLAN setting are checked and saved
                // independently, so for one site one can be created while the other only gets its
                // site filled.
                if (sshSetting == null) {
                    SshSetting defaultSettings = DefaultSettingFactory.createSshSetting(siteName);
                    sshSettingRepository.save(defaultSettings);
                } else if (StringUtil.isEmpty(sshSetting.getSite())) {
                    sshSetting.setSite(siteName);
                    sshSettingRepository.save(sshSetting);
                }

                ManagementVlanSetting managementVlanSetting = managementVlanSettingRepository.findByKeyAndSite("managementVlan", siteName);
                if (managementVlanSetting == null) {
                    ManagementVlanSetting defaultVlanSettings = DefaultSettingFactory.createManagementVlanSetting(siteName);
                    managementVlanSettingRepository.save(defaultVlanSettings);
                } else if (StringUtil.isEmpty(managementVlanSetting.getSite())) {
                    managementVlanSetting.setSite(siteName);
                    managementVlanSettingRepository.save(managementVlanSetting);
                }
            }
        }
    }
}
