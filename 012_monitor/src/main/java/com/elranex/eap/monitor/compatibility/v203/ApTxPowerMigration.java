/*
 * Sets TxPowerLevel.CUSTOM's level on both radio settings of each adopted AP, reloading and saving
 * each AP under a per-MAC lock. init, run from the BaseMigration constructor, fetches the
 * apService bean that execute uses.
 */
package com.elranex.eap.monitor.compatibility.v203;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.bean.TxPowerLevel;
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

public class ApTxPowerMigration extends BaseMigration{

    /**
     * Set in init, before field initializers run; declared without an initializer so the bean is
     * not overwritten.
     */
    private ApService2 apService;
    private Logger logger = LoggerFactory.getLogger(getClass());

    public ApTxPowerMigration(RunMode mode) {
        super(mode);
    }

    @Override
    public void execute() {
        // Only each entry's MAC is used; a null or empty list ends the method.
        List<Ap> aps = apService.getAdoptAps();
        if(!CollectionUtils.isEmpty(aps)) {
            for (Ap ap : aps) {
                // Read, change and refresh all happen inside one synchronized block on the MAC's
                // lock object.
                synchronized (LockRegistry.getLock(ap.getMac())) {
                    Ap apDetail = apService.getApDetail(ap.getMac());
                    if (null != apDetail) {
                        // A missing radio object is left as is, and the other radio may still be
                        // changed.
                        if(null != apDetail.getRadio()) {
                            apDetail.getRadio().setTxPowerLevel(TxPowerLevel.CUSTOM.getLevel());
                        }
                        if(null != apDetail.getRadio5g()) {
                            apDetail.getRadio5g().setTxPowerLevel(TxPowerLevel.CUSTOM.getLevel());
                        }
                        // Saved even when neither radio exists.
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
