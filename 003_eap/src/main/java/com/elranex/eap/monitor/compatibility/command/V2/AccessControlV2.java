/*
 * Moves the old subnet records into one access-control group named Default and points every SSID's
 * rule at it or at None. Denied old subnets become the group's subnets and allowed ones its
 * exception subnets. The group is saved through the access control service, the old subnet
 * collection is emptied, and the returned id is then stored on each SSID with access control
 * enabled. init must have set all three beans first.
 */
package com.elranex.eap.monitor.compatibility.command.V2;

import com.elranex.eap.builder.SettingObjectBuilder;
import com.elranex.eap.builder.SettingObjectCoverter;
import com.elranex.eap.domain.globalsetting.AccessSubnet;
import com.elranex.eap.domain.globalsetting.AccessSubnetGroup;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.monitor.compatibility.AbstractDbCompatible;
import com.elranex.eap.monitor.compatibility.OperationType;
import com.elranex.eap.monitor.globalsetting.repo.OldSubnetRepository;
import com.elranex.eap.monitor.globalsetting.repo.SsidRepository;
import com.elranex.eap.monitor.globalsetting.repo.SsidRepositoryCustom;
import com.elranex.eap.monitor.globalsetting.service.AccessControlServiceI;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.WebApplicationContext;

public class AccessControlV2 extends AbstractDbCompatible {

    private AccessControlServiceI accessControlService;
    private SsidRepository ssidRepository;

    private OldSubnetRepository oldSubnetRepo;

    private Logger logger = LoggerFactory.getLogger(getClass());

    public AccessControlV2(OperationType operationType) {
        super(operationType);
    }

    @Override
    public void dbCompatible() {
        logger.debug("access control v2 compatible...");
        // Handed to addSubnetGroup; true only when this command runs as a Restore.
        boolean restore = this.getOperationType().equals(OperationType.Restore);

        //将原来的deny子网放到拒绝列表,aclGroup名称为Default
        AccessSubnetGroup defaultGroup = this.accessControlService.getDefaultSubnetGroup();
        // An existing default group from the service is reused and its lists are set from the old
        // records below; only a null result builds a new one.
        if (defaultGroup == null) {
            defaultGroup = new AccessSubnetGroup("Default", "block", true);
        }

        List<AccessSubnet> denySubnets = oldSubnetRepo.findByDeny(true);
        defaultGroup.setSubnets(SettingObjectBuilder.newSubnetList(denySubnets));
        //将原来的allow子网放到例外列表
        List<AccessSubnet> allowSubnets = oldSubnetRepo.findByDeny(false);
        defaultGroup.setExceptSubnets(SettingObjectBuilder.newSubnetList(allowSubnets));

        // Example: no deny and no allow records give two empty lists, so the group gets the
        // converter's default subnets instead of none.
        if (CollectionUtils.isEmpty(defaultGroup.getSubnets()) && CollectionUtils.isEmpty(defaultGroup.getExceptSubnets())) {
            defaultGroup.setSubnets(SettingObjectCoverter.createDefaultSubnets());
        }

        // Saving comes before the delete and the SSID loop: the returned id is what linked SSIDs
        // store, and a failure here leaves the old subnets in place.
        String groupId = accessControlService.addSubnetGroup(defaultGroup, restore);
        oldSubnetRepo.deleteAll();

        //将原有的subnet,通过访问控制,关联到ssid
        List<Ssid> ssids = ((SsidRepositoryCustom) ssidRepository).findAll();
        if (!CollectionUtils.isEmpty(ssids)) {
            for (Ssid ssid : ssids) {
                //启用了访问控制的ssid关联到Default组
                if (ssid.getAccessControl()) {
                    ssid.setAccessControlRule(groupId);
                    ssid.setAccessControlRuleName("Default");
                } else {
                    // The literal None is stored as both rule and name, in place of a group id.
                    ssid.setAccessControlRule("None");
                    ssid.setAccessControlRuleName("None");
                }
            }
            ssidRepository.save(ssids);
        }
    }

    @Override
    protected void init() {
        WebApplicationContext webApplicationContext = WebApplicationContextHolder.getWebApplicationContext();
        if (null != webApplicationContext) {
            accessControlService = (AccessControlServiceI) webApplicationContext.getBean("accessService");
            ssidRepository = (SsidRepository) webApplicationContext.getBean("ssidRepository");
            oldSubnetRepo = (OldSubnetRepository) webApplicationContext.getBean("oldSubnetRepository");
        } else {
            logger.info("web application context is null");
        }
    }
}
