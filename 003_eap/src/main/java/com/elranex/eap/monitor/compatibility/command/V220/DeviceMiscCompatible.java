/*
 * For every adopted AP whose deviceMisc is missing, sets the default misc for that AP's model and
 * then saves the adopted list. init fetches the ApRepository bean from the web application
 * context, and dbCompatible depends on that field having been set first.
 */
package com.elranex.eap.monitor.compatibility.command.V220;

import com.elranex.eap.builder.SettingObjectCoverter;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.monitor.compatibility.AbstractDbCompatible;
import com.elranex.eap.monitor.compatibility.OperationType;
import com.elranex.eap.monitor.monitor.repo.ApRepository;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.List;

import org.springframework.util.CollectionUtils;
import org.springframework.web.context.WebApplicationContext;

/**   
*
* @description: 已接管设备缺失deviceMisc时补充默认值
*/
public class DeviceMiscCompatible extends AbstractDbCompatible {

    private ApRepository apRepository;

    public DeviceMiscCompatible(OperationType operationType) {
        super(operationType);
    }

    @Override
    protected void init() {
        WebApplicationContext webApplicationContext = WebApplicationContextHolder.getWebApplicationContext();
        apRepository = (ApRepository) webApplicationContext.getBean("apRepository");
    }

    @Override
    public void dbCompatible() {

        List<Ap> adoptAps = apRepository.findByAdopted(true);
        if (!CollectionUtils.isEmpty(adoptAps)) {
            for (Ap adoptAp : adoptAps) {
                // Only a null deviceMisc is replaced, so an AP that already has one keeps its
                // values and a rerun leaves it unchanged.
                if (adoptAp.getDeviceMisc() == null) {
                    adoptAp.setDeviceMisc(SettingObjectCoverter.getDefaultMisc(adoptAp.getModel()) );
                }
            }
            // The whole adopted list is saved, including unchanged APs, whenever at least one
            // adopted AP exists.
            apRepository.save(adoptAps);
        }
    }

}
