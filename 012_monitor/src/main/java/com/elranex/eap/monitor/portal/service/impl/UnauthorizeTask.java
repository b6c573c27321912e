/*
 * Runnable that binds the captured site to whichever thread runs it, then asks the guest service's
 * client service to unauthorize the guest id, logging an error on failure.
 */
package com.elranex.eap.monitor.portal.service.impl;

import com.elranex.eap.context.SiteHolder;

class UnauthorizeTask implements Runnable {
    final String site;
    final String guestId;
    final GuestService guestService;

    UnauthorizeTask(GuestService guestService, String site, String guestId) {
        this.guestService = guestService;
        this.site = site;
        this.guestId = guestId;
    }

    @Override
    public void run() {
        SiteHolder.setThreadSite(this.site);
        if (!this.guestService.clientService.unauthorize(this.guestId).success()) {
            this.guestService.logger.error("Failed to unauthorized: " + this.guestId);
        }
    }
}
