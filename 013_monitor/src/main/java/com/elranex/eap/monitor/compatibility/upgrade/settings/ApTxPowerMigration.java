/*
 * Sets the transmit power level of both radios on every adopted AP to TxPowerLevel.CUSTOM's level
 * and saves each AP. init takes the AP repository from the web application context, and execute
 * works through the adopted APs one at a time by MAC.
 */
package com.elranex.eap.monitor.compatibility.upgrade.settings;

import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.bean.TxPowerLevel;
import com.elranex.eap.monitor.compatibility.CompatContext;
import com.elranex.eap.monitor.compatibility.UpgradeTask;
import com.elranex.eap.monitor.monitor.repo.ApRepository;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.WebApplicationContext;

public class ApTxPowerMigration extends UpgradeTask {
    @Override
    protected void init() {
        WebApplicationContext ctx = WebApplicationContextHolder.getWebApplicationContext();
        if (null != ctx) {
            apRepository = (ApRepository) ctx.getBean("apRepository");
        } else {
            logger.info("web application context is null");
        }
    }

    public ApTxPowerMigration(CompatContext context) {
        super(context);
    }

    @Override
    public void execute() {
        List<Ap> apots = apRepository.findByAdopted(true);
        if (!CollectionUtils.isEmpty(apots)) {
            for (Ap apot : apots) {
                // Re-reading the AP by MAC under the LockRegistry lock for that MAC keeps the
                // update from being based on the listed copy, which may be stale; an AP no longer
                // found is skipped.
                synchronized (LockRegistry.getApLock(apot.getMac())) {
                    Ap ap = apRepository.findByMac(apot.getMac());
                    if (ap != null) {
                        // A missing radio is left alone, and the AP is still saved with whichever
                        // radio was present.
                        if (ap.getRadio() != null) {
                            ap.getRadio().setTxPowerLevel(TxPowerLevel.CUSTOM.getLevel());
                        }
                        if (ap.getRadio5g() != null) {
                            ap.getRadio5g().setTxPowerLevel(TxPowerLevel.CUSTOM.getLevel());
                        }

                        apRepository.save(ap);
                    }
                }
            }
        }
    }

    private ApRepository apRepository;
    private static final Logger logger = LoggerFactory.getLogger(ApTxPowerMigration.class);
}
