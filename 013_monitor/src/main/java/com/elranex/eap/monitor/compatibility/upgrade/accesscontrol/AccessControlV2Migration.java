/*
 * Converts stored old-style subnet entries into one default access subnet group and links SSIDs to
 * it. execute reuses the group flagged as system default, or builds a new one named "Default", and
 * fills its blocked and excepted lists from the old entries. It then saves the group and deletes
 * all old entries. Finally, it sets each SSID's access control rule to the saved group's id or to
 * "None". init fills the repository fields only when a web application context exists.
 */
package com.elranex.eap.monitor.compatibility.upgrade.accesscontrol;

import com.elranex.eap.builder.SettingObjectCoverter;
import com.elranex.eap.builder.SettingObjectBuilder;
import com.elranex.eap.domain.globalsetting.AccessSubnetGroup;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.monitor.compatibility.CompatContext;
import com.elranex.eap.monitor.compatibility.UpgradeTask;
import com.elranex.eap.monitor.globalsetting.repo.OldSubnetRepository;
import com.elranex.eap.monitor.globalsetting.repo.SsidRepository;
import com.elranex.eap.monitor.globalsetting.repo.SubnetRepository;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.WebApplicationContext;

public class AccessControlV2Migration extends UpgradeTask {
    @Override
    protected void init() {
        WebApplicationContext ctx = WebApplicationContextHolder.getWebApplicationContext();
        // Without a context the fields stay null and only a log line is written.
        if (null != ctx) {
            subnetRepository =
                (SubnetRepository) ctx.getBean("subnetRepository");
            ssidRepository =
                (SsidRepository) ctx.getBean("ssidRepository");
            oldSubnetRepository =
                (OldSubnetRepository) ctx.getBean("oldSubnetRepository");
        } else {
            logger.info("web application context is null");
        }
    }

    public AccessControlV2Migration(CompatContext context) {
        super(context);
    }

    @Override
    public void execute() {
        logger.debug("access control v2 compatible...");
        boolean isRestore = getCompatContext().equals(CompatContext.Restore);

        // save access control subnet group
        AccessSubnetGroup subnetGroup = subnetRepository.findBySystemDefault(true);
        // Reusing the stored default group means the SSID rule id set below refers to that same
        // group.
        if (subnetGroup == null) {
            subnetGroup = new AccessSubnetGroup(
                "Default", "block", true);
        }

        // Old entries with deny true become the group's subnets, and those with deny false its
        // except subnets; both lists are replaced, not merged with what a reused group already
        // held.
        subnetGroup.setSubnets(
            SettingObjectBuilder.newSubnetList(
                oldSubnetRepository.findByDeny(true)));
        subnetGroup.setExceptSubnets(
            SettingObjectBuilder.newSubnetList(
                oldSubnetRepository.findByDeny(false)));

        // When neither list got any entries, the subnets list is filled from
        // SettingObjectCoverter.createDefaultSubnets so the group does not end up empty.
        if (CollectionUtils.isEmpty(subnetGroup.getSubnets())
            && CollectionUtils.isEmpty(subnetGroup.getExceptSubnets())) {

            subnetGroup.setSubnets(SettingObjectCoverter.createDefaultSubnets());
        }

        // The group is saved before the old entries are deleted just below, since they are its
        // only source; ruleId is null if the save returns nothing.
        String ruleId = saveDefaultGroup(subnetGroup);

        // clear old subnets
        oldSubnetRepository.deleteAll();

        List<Ssid> ssids = ssidRepository.findAll();
        if (!CollectionUtils.isEmpty(ssids)) {
            for (Ssid ssid : ssids) {
                // SSIDs with access control on point at the group by its id and the name
                // "Default"; all others get "None" for both fields.
                if (ssid.getAccessControl()) {
                    ssid.setAccessControlRule(ruleId);
                    ssid.setAccessControlRuleName("Default");
                } else {
                    ssid.setAccessControlRule("None");
                    ssid.setAccessControlRuleName("None");
                }
            }

            ssidRepository.save(ssids);
        }
    }

    /**
     * Returns the saved copy's id, or null for a null group or a null save result.
     */
    private String saveDefaultGroup(AccessSubnetGroup group) {
        if (group == null) {
            return null;
        }

        AccessSubnetGroup savedGroup = subnetRepository.save(group);
        if (savedGroup == null) {
            return null;
        }

        return savedGroup.getId();
    }


    private SubnetRepository subnetRepository;
    private SsidRepository ssidRepository;
    private OldSubnetRepository oldSubnetRepository;
    private static final Logger logger = LoggerFactory.getLogger(AccessControlV2Migration.class);
}
