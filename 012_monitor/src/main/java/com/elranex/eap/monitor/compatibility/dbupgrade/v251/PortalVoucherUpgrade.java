/*
 * Deletes every portal setting stored under the key "portal". It then resets every voucher so that
 * its upload, download and byte quota limits are disabled and zeroed, and saves each voucher. It
 * runs in any run mode. Both repositories are looked up by bean name in init, which has to run
 * before execute.
 */
package com.elranex.eap.monitor.compatibility.dbupgrade.v251;

import com.elranex.eap.domain.globalsetting.PortalSetting;
import com.elranex.eap.domain.hotspot.Voucher;
import com.elranex.eap.monitor.compatibility.BaseMigration;
import com.elranex.eap.monitor.compatibility.RunMode;
import com.elranex.eap.monitor.globalsetting.repo.PortalSettingRepository;
import com.elranex.eap.monitor.hotspot.repo.VoucherRepository;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

/**
 * Compatible for Voucher-Portal model change from 2.4.8 to 2.5.1
 */
public class PortalVoucherUpgrade extends BaseMigration {

    private final static Logger log = LoggerFactory.getLogger(PortalVoucherUpgrade.class);
    PortalSettingRepository portalSettingRepository;
    VoucherRepository voucherRepository;

    public PortalVoucherUpgrade(RunMode mode) {
        super(mode);
    }

    @Override
    public void execute() {
        log.info("Upgrade db from 2.4.8 to 2.5.1");
        // Delete all portal settings in each site
        List<PortalSetting> ps = portalSettingRepository.findByKey("portal");
        // Settings are deleted one at a time, and none are recreated here.
        for (PortalSetting p : ps) {
            portalSettingRepository.delete(p);
        }

        // Reset voucher limits
        List<Voucher> vouchers = (ArrayList<Voucher>) voucherRepository.findAll();
        // Each voucher's three enable flags are switched off and their matching values set to zero
        // before it is saved.
        for (Voucher vou : vouchers) {
            vou.setUpLimitEnable(false);
            vou.setDownLimitEnable(false);
            vou.setByteQuotaEnable(false);
            vou.setUpLimit(0L);
            vou.setDownLimit(0L);
            vou.setByteQuota(0);
            // Unlike the other flags, this one is set to true, alongside a byte quota of 0.
            vou.setByteQuotaleft(true);

            voucherRepository.save(vou);
        }
    }

    @Override
    protected void init() {
        WebApplicationContext ac = WebApplicationContextHolder.getWebApplicationContext();
        portalSettingRepository =  (PortalSettingRepository)ac.getBean("portalSettingRepository");
        voucherRepository = (VoucherRepository)ac.getBean("voucherRepository");
    }
}
