/*
 * Assigns the site "Default" to vouchers and guests saved without a site, then renames the stored
 * portal background and logo images to Default_-prefixed names. Guests moved to that site also
 * take the WLAN id and name of that site's default WLAN group for their radio id. Only records
 * that changed are saved, and an existing site is never overwritten, so a second run finds nothing
 * to update. init must run before execute, since execute uses the three repositories that init
 * looks up by bean name.
 */
package com.elranex.eap.monitor.compatibility.defaults;

import com.elranex.eap.domain.globalsetting.WlanGroup;
import com.elranex.eap.domain.hotspot.Voucher;
import com.elranex.eap.domain.portal.Guest;
import com.elranex.eap.monitor.compatibility.BaseMigration;
import com.elranex.eap.monitor.compatibility.RunMode;
import com.elranex.eap.monitor.globalsetting.repo.WlanGroupRepository;
import com.elranex.eap.monitor.hotspot.repo.VoucherRepository;
import com.elranex.eap.monitor.portal.repo.GuestRepository;
import com.elranex.eap.util.spring.WebApplicationContextHolder;
import com.elranex.eap.util.common.CollectionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.springframework.util.CollectionUtils;
import org.springframework.web.context.WebApplicationContext;

public class VoucherGuestSiteFixer extends BaseMigration {

    private VoucherRepository voucherRepository;
    private GuestRepository guestRepository;
    private WlanGroupRepository wlanGroupRepository;
    /**
     * Site name written into records that have none; it is also the site whose default WLAN groups
     * are looked up.
     */
    private String defaultSite = "Default";


    public VoucherGuestSiteFixer(RunMode runMode) {
        super(runMode);
    }

    @Override
    protected void init() {
        WebApplicationContext context = WebApplicationContextHolder.getWebApplicationContext();
        voucherRepository = (VoucherRepository) context.getBean("voucherRepository");
        guestRepository = (GuestRepository) context.getBean("guestRepository");
        wlanGroupRepository = (WlanGroupRepository) context.getBean("wlanGroupRepository");
    }

    @Override
    public void execute() {
        List<Voucher> vouchers = CollectionUtil.toList(voucherRepository.findAll());
        if (!CollectionUtils.isEmpty(vouchers)) {
            List<Voucher> result = new ArrayList<>();
            for (Voucher voucher : vouchers) {
                if (voucher.getSite() == null) {
                    voucher.setSite(defaultSite);
                    result.add(voucher);
                }
            }
            if (!CollectionUtils.isEmpty(result)) {
                voucherRepository.save(result);
            }
        }

        List<Guest> guests = CollectionUtil.toList(guestRepository.findAll());
        // Both default groups for the Default site are fetched once, before the loop and even when
        // there are no guests, and reused for every guest.
        WlanGroup wlanGroup2g = wlanGroupRepository.findBySiteAndRadioIdAndIsDefault(defaultSite, 0, true);
        WlanGroup wlanGroup5g = wlanGroupRepository.findBySiteAndRadioIdAndIsDefault(defaultSite, 1, true);
        if (!CollectionUtils.isEmpty(guests)) {
            List<Guest> result = new ArrayList<>();
            for (Guest guest : guests) {
                if (guest.getSite() == null) {
                    guest.setSite(defaultSite);
                    // A guest whose radio id is neither 0 nor 1 still gets the Default site but
                    // keeps its WLAN id and name.
                    if (guest.getRadioId() == 0) {
                        guest.setWlanId(wlanGroup2g.getWlanId());
                        guest.setWlanName(wlanGroup2g.getName());
                    } else if (guest.getRadioId() == 1) {
                        guest.setWlanId(wlanGroup5g.getWlanId());
                        guest.setWlanName(wlanGroup5g.getName());
                    }
                    result.add(guest);
                }
            }
            if (!result.isEmpty()) {
                guestRepository.save(result);
            }
        }

        // Runs after the database updates and independently of them, whether or not any voucher or
        // guest changed.
        migratePortalImages();
    }

    /**
     * For each of the background and portal-logo images: if neither a Default_ .png nor a Default_
     * .jpg file exists, the unprefixed .png is renamed to the Default_ .png name, and only when
     * that .png is missing is the .jpg renamed instead. Once any Default_ file exists the image is
     * left alone, so repeated runs do nothing.
     */
    private void migratePortalImages() {
        String home = System.getProperty("eap.home");
        String pngSuffix = ".png";
        String jpgSuffix = ".jpg";
        String background = "background";
        String portalLogo = "portal-logo";
        String defaultBackground = "Default_" + background;
        String defaultPortalLogo = "Default_" + portalLogo;
        // With eap.home set to /opt/eap on a system using / as the separator, this is
        // /opt/eap/data/portal/, so the background target becomes
        // /opt/eap/data/portal/Default_background.png.
        String basePath = home + File.separator + "data" + File.separator + "portal" + File.separator;
        File defaultBackgroundPng = new File(basePath + defaultBackground + pngSuffix);
        File defaultBackgroundJpg = new File(basePath + defaultBackground + jpgSuffix);
        if (!defaultBackgroundPng.exists() && !defaultBackgroundJpg.exists()) {
            File existBackgroundPng = new File(basePath + background + pngSuffix);
            if (existBackgroundPng.exists()) {
                existBackgroundPng.renameTo(defaultBackgroundPng);
            } else {
                File existBackgroundJpg = new File(basePath + background + jpgSuffix);
                if (existBackgroundJpg.exists()) {
                    existBackgroundJpg.renameTo(defaultBackgroundJpg);
                }
            }
        }

        File defaultPortalLogoPng = new File(basePath + defaultPortalLogo + pngSuffix);
        File defaultPortalLogoJpg = new File(basePath + defaultPortalLogo + jpgSuffix);
        if (!defaultPortalLogoPng.exists() && !defaultPortalLogoJpg.exists()) {
            File existPortalLogoPng = new File(basePath + portalLogo + pngSuffix);
            if (existPortalLogoPng.exists()) {
                existPortalLogoPng.renameTo(defaultPortalLogoPng);
            } else {
                File existPortalLogoJpg = new File(basePath + portalLogo + jpgSuffix);
                if (existPortalLogoJpg.exists()) {
                    existPortalLogoJpg.renameTo(defaultPortalLogoJpg);
                }
            }
        }

    }
}
