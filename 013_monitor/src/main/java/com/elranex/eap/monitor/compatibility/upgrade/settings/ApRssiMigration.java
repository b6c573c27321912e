/*
 * Replaces both RSSI thresholds of every adopted AP with new RssiThreshold(false, 0) values and
 * saves each AP. init takes the AP repository from the web application context, and execute
 * handles the APs one at a time by MAC.
 */
package com.elranex.eap.monitor.compatibility.upgrade.settings;

import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.bean.RssiThreshold;
import com.elranex.eap.monitor.compatibility.CompatContext;
import com.elranex.eap.monitor.compatibility.UpgradeTask;
import com.elranex.eap.monitor.monitor.repo.ApRepository;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.WebApplicationContext;

public class ApRssiMigration extends UpgradeTask {

    @Override
    protected void init() {
        WebApplicationContext ctx = WebApplicationContextHolder.getWebApplicationContext();
        if (null != ctx) {
            apRepository = (ApRepository) ctx.getBean("apRepository");
        } else {
            logger.info("web application context is null");
        }
    }

    public ApRssiMigration(CompatContext context) {
        super(context);
    }

    @Override
    public void execute() {
        List<Ap> apots = apRepository.findByAdopted(true);
        if (!CollectionUtils.isEmpty(apots)) {
            for (Ap apot : apots) {
                // Each AP is read again by MAC while the LockRegistry lock for that MAC is held,
                // so the update starts from the current stored copy rather than the listed one; an
                // AP no longer found is skipped.
                synchronized (LockRegistry.getApLock(apot.getMac())) {
                    Ap ap = apRepository.findByMac(apot.getMac());
                    if (ap != null) {
                        ap.setRssi(new RssiThreshold(false, 0));
                        ap.setRssi5g(new RssiThreshold(false, 0));
                        apRepository.save(ap);
                    }
                }
            }
        }
    }

    private ApRepository apRepository;
    private static final Logger logger = LoggerFactory.getLogger(ApRssiMigration.class);
}
