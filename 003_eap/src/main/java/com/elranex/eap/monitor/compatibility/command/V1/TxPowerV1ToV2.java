/*
 * Sets the transmit power level of each adopted access point's radio and radio5g to the number
 * from TxPowerLevel.CUSTOM.getLevel(). As in RssiV1ToV2, each AP is reloaded, changed and written
 * back with refreshAp while its per-MAC write lock is held, and init must have set apService
 * first.
 */
package com.elranex.eap.monitor.compatibility.command.V1;

import com.elranex.eap.concurrent.mongo.MongodbWriteLockHolder;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.bean.TxPowerLevel;
import com.elranex.eap.monitor.compatibility.AbstractDbCompatible;
import com.elranex.eap.monitor.compatibility.OperationType;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.WebApplicationContext;

public class TxPowerV1ToV2 extends AbstractDbCompatible {

    private ApServiceI apService;

    private Logger logger = LoggerFactory.getLogger(getClass());

    public TxPowerV1ToV2(OperationType operationType) {
        super(operationType);
    }

    @Override
    public void dbCompatible() {
        List<Ap> adoptAps = apService.getAdoptAps();
        if (!CollectionUtils.isEmpty(adoptAps)) {
            for (Ap ap : adoptAps) {
                // The lock is shared by MAC through MongodbWriteLockHolder, so writers locking the
                // same MAC are kept out during the read-modify-write.
                Object lock = MongodbWriteLockHolder.getLock(ap.getMac());
                synchronized (lock) {
                    Ap apdetail = apService.getApDetail(ap.getMac());
                    if (apdetail != null) {
                        // Either radio may be null; only those present are changed.
                        if (apdetail.getRadio() != null) {
                            apdetail.getRadio().setTxPowerLevel(TxPowerLevel.CUSTOM.getLevel());
                        }
                        if (apdetail.getRadio5g() != null) {
                            apdetail.getRadio5g().setTxPowerLevel(TxPowerLevel.CUSTOM.getLevel());
                        }
                        // Runs for every non-null detail, so an AP with neither radio is still
                        // written back, unchanged.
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
