/*
 * Moves data stored without a site onto the Default site. Vouchers with no site get Default and
 * only those are saved. Guests with no site also get Default, plus the wlan id and name of the
 * Default site's default WLAN group for their radio; both groups are looked up once, before the
 * guest loop. renameHotspotFiles then renames the old background and portal-logo images under
 * eap.home/data/portal to Default_ names, unless a Default_ version already exists. init loads the
 * three repositories from the web application context.
 */
package com.elranex.eap.monitor.compatibility.command.V244;

import com.elranex.eap.domain.globalsetting.WlanGroup;
import com.elranex.eap.domain.hotspot.Voucher;
import com.elranex.eap.domain.portal.Guest;
import com.elranex.eap.monitor.compatibility.AbstractDbCompatible;
import com.elranex.eap.monitor.compatibility.OperationType;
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
*
* @description: 2.4.4门户相关兼容
*/
public class HotspotCompatible extends AbstractDbCompatible{
    
    private VoucherRepository voucherRepository;
    
    private GuestRepository guestRepository;
    
    private WlanGroupRepository wlanGroupRepository;
    
    /**
     * Site name given to vouchers and guests that have none, and the site whose default WLAN
     * groups are looked up.
     */
    private String DEFAULT_SITE = "Default";

    public HotspotCompatible(OperationType operationType) {
        super(operationType);
    }

    @Override
    protected void init() {
        WebApplicationContext webApplicationContext = WebApplicationContextHolder.getWebApplicationContext();
        voucherRepository = (VoucherRepository) webApplicationContext.getBean("voucherRepository");
        guestRepository = (GuestRepository) webApplicationContext.getBean("guestRepository");
        wlanGroupRepository = (WlanGroupRepository) webApplicationContext.getBean("wlanGroupRepository");
    }

    @Override
    public void dbCompatible() {
       
        List<Voucher> voucherList = CollectionUtil.toList(voucherRepository.findAll());       
        
        if (!CollectionUtils.isEmpty(voucherList)) {
            
            List<Voucher> noSiteList = new ArrayList<>(); 
            
            // Only vouchers with a null site are collected, so vouchers that already have a site
            // are not written again.
            for (Voucher voucher : voucherList) {
                if(voucher.getSite() == null){
                    voucher.setSite(DEFAULT_SITE);
                    noSiteList.add(voucher);
                }
            }
            
            if (!CollectionUtils.isEmpty(noSiteList)) {
                voucherRepository.save(noSiteList);
            }
        }     
        
        List<Guest> guests = CollectionUtil.toList(guestRepository.findAll());   
        
        // radioId 0: 2.4G, 1: 5G
        WlanGroup default2gGroup=wlanGroupRepository.findBySiteAndRadioIdAndIsDefault(DEFAULT_SITE, 0, true);
        // Both groups are looked up even when no guest needs them; if a lookup returns null, a
        // siteless guest on that radio throws NullPointerException at getWlanId.
        WlanGroup default5gGroup=wlanGroupRepository.findBySiteAndRadioIdAndIsDefault(DEFAULT_SITE, 1, true);
        
        if (!CollectionUtils.isEmpty(guests)) {
            
            List<Guest> noSiteList = new ArrayList<>(); 
            
            for (Guest guest : guests) {
                if(guest.getSite() == null){
                    guest.setSite(DEFAULT_SITE);
                    
                    // Radio 0 takes the 2.4G group and radio 1 the 5G group. Any other radioId
                    // gets the site but keeps its wlan fields, and a null radioId throws on
                    // intValue().
                    if(guest.getRadioId().intValue() == 0){
                        guest.setWlanId(default2gGroup.getWlanId());
                        guest.setWlanName(default2gGroup.getName());
                    }else if(guest.getRadioId().intValue() == 1){
                        guest.setWlanId(default5gGroup.getWlanId());
                        guest.setWlanName(default5gGroup.getName());
                    }
                    // Added whatever its radio is, so every guest that had no site is saved.
                    noSiteList.add(guest);
                }
            }
            
            if (!noSiteList.isEmpty()) {
                guestRepository.save(noSiteList);
            }
        }     
        
        renameHotspotFiles();
    }
    
    private void renameHotspotFiles(){
        
        // If eap.home is unset, getProperty returns null and the path starts with the text "null".
        String eapHome = System.getProperty("eap.home");
        
        String png = ".png";
        String jpg = ".jpg";
        String oldBg = "background";
        String oldLogo = "portal-logo";
        
        String defaultSiteBg = "Default_background";
        String defaultSiteLogo = "Default_portal-logo";
        
        // For example, with eap.home set to /opt/eap on Unix this gives /opt/eap/data/portal/.
        String dir = eapHome + File.separator + "data"  + File.separator +  "portal" + File.separator;
        
        File defaultSiteBgPngFile = new File(dir + defaultSiteBg + png);
        File defaultSiteBgJpgFile = new File(dir + defaultSiteBg + jpg);
        
        // A Default_background file in either format blocks the rename, so a rerun never
        // overwrites an earlier result. PNG is tried first: background.png becomes
        // Default_background.png, and only if it is absent does background.jpg become
        // Default_background.jpg.
        if(!defaultSiteBgPngFile.exists() && !defaultSiteBgJpgFile.exists()){
            File oldBgFile = new File(dir + oldBg + png);
            
            if(oldBgFile.exists()){
                // The boolean result of renameTo is ignored, so a failed rename leaves the old
                // file where it was and reports nothing.
                oldBgFile.renameTo(defaultSiteBgPngFile);
            }else{
                oldBgFile = new File(dir + oldBg + jpg);
                
                if(oldBgFile.exists()){
                    oldBgFile.renameTo(defaultSiteBgJpgFile);
                }
            }
        }
        
        File defaultSiteLogoPngFile = new File(dir + defaultSiteLogo + png);
        File defaultSiteLogoJpgFile = new File(dir + defaultSiteLogo + jpg);
        
        // The logo follows the same rule: portal-logo.png, or else portal-logo.jpg, is moved only
        // when neither Default_portal-logo file exists, and it keeps its extension.
        if(!defaultSiteLogoPngFile.exists() && !defaultSiteLogoJpgFile.exists()){
            File oldLogoFile = new File(dir + oldLogo + png);
            
            if(oldLogoFile.exists()){
                oldLogoFile.renameTo(defaultSiteLogoPngFile);
            }else{
                oldLogoFile = new File(dir + oldLogo + jpg);
                
                if(oldLogoFile.exists()){
                    oldLogoFile.renameTo(defaultSiteLogoJpgFile);
                }
            }
        }
    }
}
