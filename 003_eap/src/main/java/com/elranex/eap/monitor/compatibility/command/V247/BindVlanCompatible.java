/*
 * Gives every adopted AP that has no bind VLAN the default from
 * SettingObjectCoverter.getDefaultBindVlan. The repository comes from init, and the whole adopted
 * list is written back in one save.
 */
package com.elranex.eap.monitor.compatibility.command.V247;

import com.elranex.eap.builder.SettingObjectCoverter;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.monitor.compatibility.AbstractDbCompatible;
import com.elranex.eap.monitor.compatibility.OperationType;
import com.elranex.eap.monitor.monitor.repo.ApRepository;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.List;

import org.springframework.util.CollectionUtils;
import org.springframework.web.context.WebApplicationContext;

public class BindVlanCompatible extends AbstractDbCompatible{
    private ApRepository apRepository;

    public BindVlanCompatible(OperationType operationType) {
        super(operationType);
    }

    @Override
    public void init() {
        WebApplicationContext wac = WebApplicationContextHolder.getWebApplicationContext();
        this.apRepository = (ApRepository) wac.getBean("apRepository");
    }

    @Override
    public void dbCompatible() {
        List<Ap> adoptAps = this.apRepository.findByAdopted(true);
        if (!CollectionUtils.isEmpty(adoptAps)){
            for (Ap adoptAp: adoptAps){
                // Only a null bind VLAN is replaced, so a value an AP already has is kept.
                if (adoptAp.getBindVlan() == null){
                    adoptAp.setBindVlan(SettingObjectCoverter.getDefaultBindVlan());
                }
            }
            // The full adopted list is saved once after the loop, including APs that were not
            // changed.
            this.apRepository.save(adoptAps);
        }
    }
}
