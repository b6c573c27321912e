/*
 * Clears the RSSI thresholds of every adopted access point by setting both the rssi and rssi5g
 * thresholds to new RssiThreshold(false, 0). Each AP is handled under its per-MAC write lock: the
 * detail is reloaded, changed and written back through refreshAp while the lock is held. init must
 * have set apService before dbCompatible runs.
 */
package com.elranex.eap.monitor.compatibility.command.V1;

import com.elranex.eap.concurrent.mongo.MongodbWriteLockHolder;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.bean.RssiThreshold;
import com.elranex.eap.monitor.compatibility.AbstractDbCompatible;
import com.elranex.eap.monitor.compatibility.OperationType;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.WebApplicationContext;

public class RssiV1ToV2 extends AbstractDbCompatible {

    private ApServiceI apService;

    private Logger logger = LoggerFactory.getLogger(getClass());

    public RssiV1ToV2(OperationType operationType) {
        super(operationType);
    }

    @Override
    public void dbCompatible() {

        boolean restore = !(getOperationType().equals(OperationType.Install));

        List<Ap> adoptAps = apService.getAdoptAps();
        if (!CollectionUtils.isEmpty(adoptAps)) {
            for (Ap ap : adoptAps) {
                // Locks come from a holder keyed by MAC, so other code synchronizing on the same
                // MAC's lock cannot write this AP at the same time.
                final Object lock = MongodbWriteLockHolder.getLock(ap.getMac());
                synchronized (lock) {
                    // Re-read inside the lock so the update starts from the stored state rather
                    // than the listed copy; a null detail is skipped.
                    Ap apdetail = apService.getApDetail(ap.getMac());
                    if (apdetail != null) {
                        apdetail.setRssi(new RssiThreshold(false, 0));
                        apdetail.setRssi5g(new RssiThreshold(false, 0));
                        apService.refreshAp(apdetail);
                    }
                }
            }
        }
    }

    @Override
    protected void init() {
        WebApplicationContext webApplicationContext = WebApplicationContextHolder.getWebApplicationContext();
        if (null != webApplicationContext) {
            apService = webApplicationContext.getBean(ApServiceI.class);
        } else {
            logger.info("web application context is null");
        }
    }
}
