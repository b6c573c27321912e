/*
 * Rewrites every AP record during the 2.6.0 to 2.6.1 upgrade by passing each AP's model version
 * back through its setter and saving it. The repository comes from the web application context in
 * init, and init has to run before execute because execute uses that field.
 */
package com.elranex.eap.monitor.compatibility.upgrade261;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.monitor.compatibility.UpgradeTask;
import com.elranex.eap.monitor.compatibility.CompatContext;
import com.elranex.eap.monitor.monitor.repo.ApRepository;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.List;

import org.apache.shiro.util.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

public class ApModelVersionUpgrade extends UpgradeTask {

  	private static final Logger logger = LoggerFactory.getLogger(ApModelVersionUpgrade.class);

  	private ApRepository apRepository;

    public ApModelVersionUpgrade(CompatContext compatContext) {
        super(compatContext);
    }

    @Override
    protected void init() {
        WebApplicationContext context = WebApplicationContextHolder.getWebApplicationContext();
        apRepository = context.getBean(ApRepository.class);
    }

    @Override
    public void execute() {
        logger.info("Upgrade AP modelModelVersion from 2.6.0 to 2.6.1");
        List<Ap> apList = CollectionUtil.toList(apRepository.findAll());
        // Shiro's isEmpty treats a null list and an empty list the same, so with no APs nothing is
        // saved.
        if (!CollectionUtils.isEmpty(apList)) {
        	for (Ap ap : apList) {
        		// The same property is read and written back. Whatever the setter does with the
        		// value is what the save below persists.
        		ap.setModelModelVersion(ap.getModelModelVersion());
        		apRepository.save(ap);
        	}
        }
        
    }
}
