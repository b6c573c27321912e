/*
 * Makes sure every stored site has an SSH setting under key "ssh" and a management VLAN setting
 * under key "managementVlan" that carry the site's name. init pulls the site, SSH setting and VLAN
 * setting repositories from the web application context. dbCompatible then walks the sites and,
 * for each setting, either saves a default built for the site or fills in a missing site field.
 * The repository fields are only set in init, so init has to run before dbCompatible.
 */
package com.elranex.eap.monitor.compatibility.command.V245;

import com.elranex.eap.builder.SettingObjectBuilder;
import com.elranex.eap.domain.globalsetting.ManagementVlanSetting;
import com.elranex.eap.domain.globalsetting.SshSetting;
import com.elranex.eap.domain.site.Site;
import com.elranex.eap.monitor.compatibility.AbstractDbCompatible;
import com.elranex.eap.monitor.compatibility.OperationType;
import com.elranex.eap.monitor.globalsetting.repo.ManagementVlanSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.SshSettingRepository;
import com.elranex.eap.repo.site.SiteRepository;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.WebApplicationContext;

/**
 * description: for the compatible of ssh_vlan
 */
public class SshAndMVLANCompatible extends AbstractDbCompatible {
    private SiteRepository siteRepository;
    private SshSettingRepository sshSettingRepository;
    private ManagementVlanSettingRepository managementVlanSettingRepository;
    private Logger logger = LoggerFactory.getLogger(getClass());

    public SshAndMVLANCompatible(OperationType operationType) {
        super(operationType);
    }

    @Override
    protected void init() {
        WebApplicationContext webApplicationContext = WebApplicationContextHolder.getWebApplicationContext();
        siteRepository = (SiteRepository) webApplicationContext.getBean("siteRepository");
        sshSettingRepository = (SshSettingRepository) webApplicationContext.getBean("sshSettingRepository");
        managementVlanSettingRepository = (ManagementVlanSettingRepository) webApplicationContext.getBean("managementVlanSettingRepository");
    }

    @Override
    public void dbCompatible() {
        // findAll returns an Iterable, which is cast to List so it can be logged and checked with
        // CollectionUtils.isEmpty.
        List<Site> sites = (List<Site>) siteRepository.findAll();
        logger.debug("ssh and vlan sites: " + sites.toString());
        String compatibleSite;
        if (!CollectionUtils.isEmpty(sites)) {
            for (Site site : sites) {
                compatibleSite = site.getSiteName();
                // The lookup uses both the key and this site's name, so each site is handled on
                // its own.
                SshSetting sshSetting = sshSettingRepository.findByKeyAndSite("ssh", compatibleSite);
                // A null result means the site has no SSH record yet, so a default built for the
                // site is created and saved.
                if (sshSetting == null) {
                    sshSetting = SettingObjectBuilder.newDefaultSsh(compatibleSite);
                    sshSettingRepository.save(sshSetting);
                } else if (StringUtil.isNull(sshSetting.getSite())) {
                    sshSetting.setSite(compatibleSite);
                    sshSettingRepository.save(sshSetting);
                }
                // Same create-or-fill pattern as for SSH, using the "managementVlan" key and the
                // VLAN default.
                ManagementVlanSetting vlanSetting = managementVlanSettingRepository.findByKeyAndSite("managementVlan", compatibleSite);
                if (vlanSetting == null) {
                    vlanSetting = SettingObjectBuilder.newDefaultVlan(compatibleSite);
                    managementVlanSettingRepository.save(vlanSetting);
                } else if (StringUtil.isNull(vlanSetting.getSite())) {
                    vlanSetting.setSite(compatibleSite);
                    managementVlanSettingRepository.save(vlanSetting);
                }
            }
        }
    }
}
