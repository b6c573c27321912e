/*
 * Spring-scheduled bean that hands periodic portal picture file readjustment to the injected
 * PortalWebUIElementServiceI, waiting the fixed delay after each run completes before starting
 * again.
 */
package com.elranex.eap.monitor.portal.task;

import com.elranex.eap.monitor.globalsetting.service.PortalWebUIElementServiceI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class PortalPictureReadjustTask {

    private Logger log = LoggerFactory.getLogger(getClass());

    @Autowired
    PortalWebUIElementServiceI pictureService;

    @Scheduled(fixedDelay = 900000) // 15min
    public void readjustPortalPictures() {
        pictureService.readjustPictureFile();
    }

}
