/*
 * Folds the old allow/deny subnet records into the default access subnet group, then rewrites
 * every SSID's access control rule. init pulls the subnet-group service and the two repositories
 * from the Spring web application context, and execute depends on those fields being set. execute
 * reuses the stored default group or builds a new one, fills it from the old records, saves it
 * through the service, deletes the old records and finally updates the SSIDs.
 */
package com.elranex.eap.monitor.compatibility.upgrade.access;

import com.elranex.eap.builder.SettingObjectCoverter;
import com.elranex.eap.core.SubnetConverter;
import com.elranex.eap.domain.globalsetting.AccessSubnetGroup;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.monitor.compatibility.BaseMigration;
import com.elranex.eap.monitor.compatibility.RunMode;
import com.elranex.eap.monitor.globalsetting.repo.OldSubnetRepository;
import com.elranex.eap.monitor.globalsetting.repo.SsidRepository;
import com.elranex.eap.monitor.globalsetting.service.SubnetGroupService;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.WebApplicationContext;

/**
 * 将旧的访问控制子网迁移到默认访问规则组
 */
public class AccessControlCompatibility extends BaseMigration {

    private SubnetGroupService accessService;

    private SsidRepository ssidRepository;

    private OldSubnetRepository oldSubnetRepository;

    private Logger logger = LoggerFactory.getLogger(getClass());

    public AccessControlCompatibility(RunMode mode) {
        super(mode);
    }

    @Override
    public void execute() {
        logger.debug("access control v2 compatible...");

        // Restore mode is only passed on to addSubnetGroup; every other step runs the same in both
        // modes.
        boolean restore = this.getMode().equals(RunMode.Restore);

        //初始化访问控制组
        AccessSubnetGroup defGroup = accessService.getDefaultSubnetGroup();
        if (defGroup == null){
            defGroup = new AccessSubnetGroup("Default", "block", true);
        }

        //添加部分网络
        defGroup.setSubnets(SubnetConverter.toSubnets(oldSubnetRepository.findByDeny(true)));
        defGroup.setExceptSubnets(SubnetConverter.toSubnets(oldSubnetRepository.findByDeny(false)));

        // With no old records at all, the group gets the default subnets, so it is never saved
        // with both lists empty.
        if (CollectionUtils.isEmpty(defGroup.getSubnets())
                && CollectionUtils.isEmpty(defGroup.getExceptSubnets())) {
            defGroup.setSubnets(SettingObjectCoverter.createDefaultSubnets());
        }

        //保存网络组
        String groupName = accessService.addSubnetGroup(defGroup, restore);
        // The old records are deleted only after addSubnetGroup returns, so an exception while
        // saving the group leaves them in place.
        oldSubnetRepository.deleteAll();
        List<Ssid> ssids = ssidRepository.findAll();
        //为Ssid赋值访问规则组
        if (!CollectionUtils.isEmpty(ssids)){
            for (Ssid ssid : ssids){
                // SSIDs with access control on get the name returned by addSubnetGroup as their
                // rule and Default as its display name; the rest get None for both, and all are
                // saved in one batch.
                if (ssid.getAccessControl()){
                    ssid.setAccessControlRule(groupName);
                    ssid.setAccessControlRuleName("Default");
                }else {
                    ssid.setAccessControlRule("None");
                    ssid.setAccessControlRuleName("None");
                }
            }
            ssidRepository.save(ssids);
        }
    }

    @Override
    protected void init() {
        WebApplicationContext context = WebApplicationContextHolder.getWebApplicationContext();

        if (null != context) {
            accessService = (SubnetGroupService) context.getBean("accessService");
            ssidRepository = (SsidRepository) context.getBean("ssidRepository");
            oldSubnetRepository = (OldSubnetRepository) context.getBean("oldSubnetRepository");
        } else {
            logger.info("web application context is null");
        }
    }
}
