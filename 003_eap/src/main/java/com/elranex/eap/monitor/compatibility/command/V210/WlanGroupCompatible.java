/*
 * Creates the two default wlan groups, one for radio 0 and one for radio 1, in the system default
 * site, after setting that site on the thread. Both groups are built from one WlanGroup object, so
 * they share the name Default, the default flag and the limit of 8 SSIDs. Only the radio id and
 * the cleared ids differ between the two saves.
 */
package com.elranex.eap.monitor.compatibility.command.V210;

import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.globalsetting.WlanGroup;
import com.elranex.eap.monitor.compatibility.AbstractDbCompatible;
import com.elranex.eap.monitor.compatibility.OperationType;
import com.elranex.eap.monitor.globalsetting.service.WlanGroupServiceI;
import com.elranex.eap.repo.site.SiteRepository;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

/**
 * wlan group兼容性
 */
public class WlanGroupCompatible extends AbstractDbCompatible {


    private SiteRepository siteRepository;

    private WlanGroupServiceI wlanGroupService;

    private Logger logger = LoggerFactory.getLogger(getClass());

    public WlanGroupCompatible(OperationType operationType) {
        super(operationType);
    }

    @Override
    protected void init() {
        WebApplicationContext webApplicationContext = WebApplicationContextHolder.getWebApplicationContext();
        this.siteRepository = (SiteRepository) webApplicationContext.getBean("siteRepository");
        this.wlanGroupService = (WlanGroupServiceI) webApplicationContext.getBean("wlanGroupService");
    }

    @Override
    public void dbCompatible() {
        logger.debug("wlan group comaptible...");
        // A default site must already be stored, because getSiteName is called straight on the
        // lookup result before either group is saved.
        String defaultSite = siteRepository.findBySystemDefault(true).getSiteName();
        SiteHolder.setThreadSite(defaultSite);

        //创建默认2.4g wlan
        WlanGroup defaultWg = new WlanGroup();
        // The fields set here carry over to the radio 1 group as well, so changing the name or the
        // SSID limit changes both groups.
        defaultWg.setIsDefault(true);
        defaultWg.setMaxSsids(8);
        defaultWg.setName("Default");
        defaultWg.setRadioId(0);
        wlanGroupService.saveWlanGroup(defaultWg);
        //创建默认5g wlan
        defaultWg.setRadioId(1);
        //置空id，作为新的wlan保存
        defaultWg.setWlanId(null);
        defaultWg.setId(null);
        // This second save uses the same object with radio id 1, so both default groups come from
        // one set of field values.
        wlanGroupService.saveWlanGroup(defaultWg);
    }
}
