/*
 * Every 15 minutes, timed from the end of the previous run, triggers the web UI element service to
 * readjust portal picture files. It does so only when the controller is started, is not stopping
 * and is not restoring its database. Any exception is logged and swallowed, so the schedule
 * carries on.
 */
package com.elranex.eap.monitor.portal.task;

import com.elranex.eap.monitor.globalsetting.service.PortalWebUIElementServiceI;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.omadac.ControllerStateUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;

@KeepClass
public class PortalPictureReadjustTask {
    /**
     * Package-private, unlike the other tasks' services, and set through the setter below.
     */
    PortalWebUIElementServiceI portalWebUIElementService;
    private static final Logger logger =  LoggerFactory.getLogger(PortalPictureReadjustTask.class);

    public void setPortalWebUIElementService(PortalWebUIElementServiceI portalWebUIElementService) {
        this.portalWebUIElementService = portalWebUIElementService;
    }

    /**
     * 15 * 60 * 1000 = 900000 ms, counted from the end of one run to the start of the next.
     */
    @Scheduled(fixedDelay=15*60*1000)
    public void doTask() {
        try {
            this.readjustPortalPictures();
        } catch (Exception e) {
            logger.error(e.toString(),e);
        }
    }

    private void readjustPortalPictures() {
        if (!ControllerStateUtil.isStarted() || ControllerStateUtil.isStopping() || ControllerStateUtil.isRestoringDb()) {
            logger.debug("reAdjustPictureFile isn't prepared to handle as controller is not ok or is restoring db");
            return;
        }
        this.portalWebUIElementService.reAdjustPictureFile();
    }
}
