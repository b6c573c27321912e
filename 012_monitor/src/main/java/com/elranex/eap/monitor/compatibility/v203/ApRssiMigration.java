/*
 * For each adopted AP, reloads its full record under a per-MAC lock, sets both RSSI thresholds to
 * the same (false, 0) value and saves it through the AP service. init, run from the BaseMigration
 * constructor, fetches the apService bean that execute then uses.
 */
package com.elranex.eap.monitor.compatibility.v203;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.bean.RssiThreshold;
import com.elranex.eap.monitor.compatibility.BaseMigration;
import com.elranex.eap.monitor.compatibility.RunMode;
import com.elranex.eap.monitor.monitor.service.ApService2;
import com.elranex.eap.util.spring.WebApplicationContextHolder;
import com.elranex.eap.common.lock.LockRegistry;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.WebApplicationContext;

public class ApRssiMigration extends BaseMigration{

    /**
     * Assigned in init, before this class's field initializers run; it has no initializer, so the
     * value survives construction.
     */
    private ApService2 apService;
    private Logger logger = LoggerFactory.getLogger(getClass());

    public ApRssiMigration(RunMode mode) {
        super(mode);
    }

    @Override
    public void execute() {
        boolean isFreshInstall = getMode().equals(RunMode.Install);
        // A null or empty list means there is no work; only each entry's MAC is used.
        List<Ap> list = apService.getAdoptAps();
        if(!CollectionUtils.isEmpty(list)) {
            for (Ap ap : list) {
                // Code that synchronizes on the same LockRegistry object cannot change this AP
                // between getApDetail and refreshAp.
                synchronized (LockRegistry.getLock(ap.getMac())){
                    Ap apDetail = apService.getApDetail(ap.getMac());
                    // A null detail is skipped, not saved.
                    if(null != apDetail) {
                        apDetail.setRssi(new RssiThreshold(false,0));
                        apDetail.setRssi5g(new RssiThreshold(false,0));
                        apService.refreshAp(apDetail);
                    }

                }
            }
        }
    }

    @Override
    protected void init() {
        WebApplicationContext context = WebApplicationContextHolder.getWebApplicationContext();
        if(null != context) {
            apService = (ApService2)context.getBean("apService");
        }else {
            logger.info("web application context is null");
        }
    }
}
