/*
 * Upgrade task that runs three steps in order: vouchers, then guests, then portal image files.
 * Only records that had no site are changed, and each kind is saved in one batch. Guests also get
 * the WLAN id and name of the Default site's default WLAN group for their radio. init must run
 * first to fetch the three repositories from the web application context.
 */
package com.elranex.eap.monitor.compatibility.migration.portal;

import com.elranex.eap.domain.globalsetting.WlanGroup;
import com.elranex.eap.domain.hotspot.Voucher;
import com.elranex.eap.domain.portal.Guest;
import com.elranex.eap.monitor.compatibility.CompatContext;
import com.elranex.eap.monitor.compatibility.UpgradeTask;
import com.elranex.eap.monitor.globalsetting.repo.WlanGroupRepository;
import com.elranex.eap.monitor.hotspot.repo.VoucherRepository;
import com.elranex.eap.monitor.portal.repo.GuestRepository;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.springframework.util.CollectionUtils;
import org.springframework.web.context.WebApplicationContext;

/**
 * Assigns vouchers and guests without a site to the default site and renames the portal images to their
 * default-site names.
 */
public class PortalDefaultsMigration extends UpgradeTask {

    private VoucherRepository voucherRepository;

    private GuestRepository guestRepository;

    private WlanGroupRepository wlanGroupRepository;

    /**
     * Used both as the site assigned to records and as the site whose default WLAN groups are
     * looked up.
     */
    private String defaultSite = "Default";

    public PortalDefaultsMigration(CompatContext context) {
        super(context);
    }

    @Override
    protected void init() {
        WebApplicationContext ctx = WebApplicationContextHolder.getWebApplicationContext();
        this.voucherRepository = (VoucherRepository) ctx.getBean("voucherRepository");
        this.guestRepository = (GuestRepository) ctx.getBean("guestRepository");
        this.wlanGroupRepository = (WlanGroupRepository) ctx.getBean("wlanGroupRepository");
    }

    @Override
    public void execute() {
        List<Voucher> vouchers = CollectionUtil.toList(voucherRepository.findAll());
        if (!CollectionUtils.isEmpty(vouchers)) {
            List<Voucher> willUpdate = new ArrayList<Voucher>();
            for (Voucher voucher : vouchers) {
                if (voucher.getSite() == null) {
                    voucher.setSite(defaultSite);
                    willUpdate.add(voucher);
                }
            }
            if (!CollectionUtils.isEmpty(willUpdate)) {
                voucherRepository.save(willUpdate);
            }
        }

        List<Guest> guests = CollectionUtil.toList(guestRepository.findAll());
        // Looked up even when there are no guests. Radio id 0 and 1 select the two default groups.
        WlanGroup guest2g = wlanGroupRepository.findBySiteAndRadioIdAndIsDefault(defaultSite, 0, true);
        WlanGroup guest5g = wlanGroupRepository.findBySiteAndRadioIdAndIsDefault(defaultSite, 1, true);
        if (!CollectionUtils.isEmpty(guests)) {
            List<Guest> willUpdate = new ArrayList<Guest>();
            for (Guest guest : guests) {
                if (guest.getSite() == null) {
                    guest.setSite(defaultSite);
                    // A guest with a radio id other than 0 or 1 gets the site but no WLAN.
                    if (guest.getRadioId() == 0) {
                        guest.setWlanId(guest2g.getWlanId());
                        guest.setWlanName(guest2g.getName());
                    } else if (guest.getRadioId() == 1) {
                        guest.setWlanId(guest5g.getWlanId());
                        guest.setWlanName(guest5g.getName());
                    }
                    willUpdate.add(guest);
                }
            }
            if (!willUpdate.isEmpty()) {
                guestRepository.save(willUpdate);
            }
        }
        // Runs whether or not any record changed.
        renamePortalFiles();
    }

    private void renamePortalFiles() {
        // If the eap.home property is unset, string concatenation makes the path start with
        // "null".
        String eapHome = System.getProperty("eap.home");
        String pngExt = ".png";
        String jpgExt = ".jpg";
        String extProvision = "background";
        String extProvision2 = "portal-logo";
        String defaultExtProvision = "Default_background";
        String defaultExtProvision2 = "Default_portal-logo";
        String location = eapHome + File.separator + "data" + File.separator + "portal" + File.separator;
        File bacgroundPngFile = new File(location + defaultExtProvision + pngExt);
        File bacgroundJpgFile = new File(location + defaultExtProvision + jpgExt);
        // Nothing is renamed when a Default_background file already exists in either format, so
        // repeated runs are harmless. PNG is preferred over JPG, and renameTo's boolean result is
        // ignored.
        if (!(bacgroundPngFile.exists() || bacgroundJpgFile.exists())) {
            File orgBgPng = new File(location + extProvision + pngExt);
            if (orgBgPng.exists()) {
                orgBgPng.renameTo(bacgroundPngFile);
            } else {
                File orgBgJpg = new File(location + extProvision + jpgExt);
                if (orgBgJpg.exists()) {
                    orgBgJpg.renameTo(bacgroundJpgFile);
                }
            }
        }

        // The portal logo follows the same rules as the background: skip if a renamed copy exists,
        // prefer PNG, ignore a failed rename.
        File logoPngFile = new File(location + defaultExtProvision2 + pngExt);
        File logoJpgFile = new File(location + defaultExtProvision2 + jpgExt);
        if (!(logoPngFile.exists() || logoJpgFile.exists())) {
            File orgLogoPng = new File(location + extProvision2 + pngExt);
            if (orgLogoPng.exists()) {
                orgLogoPng.renameTo(logoPngFile);
            } else {
                File orgLogoJpg = new File(location + extProvision2 + jpgExt);
                if (orgLogoJpg.exists()) {
                    orgLogoJpg.renameTo(logoJpgFile);
                }
            }
        }
    }
}
