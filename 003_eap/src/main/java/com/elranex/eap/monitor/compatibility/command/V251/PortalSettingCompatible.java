/*
 * Removes every portal setting stored under key "portal", then switches off and zeroes the up
 * limit, down limit and byte quota on every voucher and sets its byte-quota-left flag to true.
 * Each voucher is saved on its own. Both repositories are fetched by bean name from the web
 * application context in init, and dbCompatible dereferences them, so init must run before
 * dbCompatible.
 */
package com.elranex.eap.monitor.compatibility.command.V251;

import com.elranex.eap.domain.globalsetting.PortalSetting;
import com.elranex.eap.domain.hotspot.Voucher;
import com.elranex.eap.monitor.compatibility.AbstractDbCompatible;
import com.elranex.eap.monitor.compatibility.OperationType;
import com.elranex.eap.monitor.globalsetting.repo.PortalSettingRepository;
import com.elranex.eap.monitor.hotspot.repo.VoucherRepository;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

public class PortalSettingCompatible extends AbstractDbCompatible {
    private static final Logger logger = LoggerFactory.getLogger(PortalSettingCompatible.class);

    /**
     * Null until init assigns it from the application context; both repositories are looked up by
     * bean name.
     */
    PortalSettingRepository portalSettingRepository;
    VoucherRepository voucherRepository;

    public PortalSettingCompatible(OperationType operationType) {
        super(operationType);
    }

    @Override
    public void dbCompatible() {
        logger.info("Upgrade db from 2.4.8 to 2.5.1");
        // Only settings whose key is "portal" are deleted; settings under any other key are left
        // alone.
        List<PortalSetting> portalSettingList = portalSettingRepository.findByKey("portal");
        for (PortalSetting portalSetting : portalSettingList) {
            portalSettingRepository.delete(portalSetting);
        }

        // The whole voucher collection is loaded into memory, and each voucher is then written
        // back with its own save call.
        List<Voucher> voucherList = (ArrayList<Voucher>) voucherRepository.findAll();
        for (Voucher voucher : voucherList) {
            // The three enable flags go to false and the matching limits to zero, so after this
            // step every voucher has no up limit, down limit or byte quota.
            voucher.setUpLimitEnable(false);
            voucher.setDownLimitEnable(false);
            voucher.setByteQuotaEnable(false);
            voucher.setUpLimit(0L);
            voucher.setDownLimit(0L);
            voucher.setByteQuota(0);
            voucher.setByteQuotaleft(true);
            voucherRepository.save(voucher);
        }
    }

    @Override
    protected void init() {
        WebApplicationContext applicationContext = WebApplicationContextHolder.getWebApplicationContext();
        portalSettingRepository = (PortalSettingRepository) applicationContext.getBean("portalSettingRepository");
        voucherRepository = (VoucherRepository) applicationContext.getBean("voucherRepository");
    }
}
