package com.elranex.eap.monitor.portal.service.impl;

import com.elranex.eap.device.EventType;
import com.elranex.eap.domain.message.body.AuthorizationBody;
import com.elranex.eap.monitor.event.PublishEvent;

/**
 * Sends one portal-auth event to the given AP. Send failures are logged here, so run() does not
 * throw them.
 */
class GuestAuthTask
implements Runnable {
    final AuthorizationBody body;
    final String apMac;
    final GuestService owner;

    GuestAuthTask(GuestService guestService, AuthorizationBody authorizationBody, String apMac) {
        this.owner = guestService;
        this.body = authorizationBody;
        this.apMac = apMac;
    }

    @Override
    public void run() {
        try {
            // Failures are caught so they end only this task; only the log shows them.
            PublishEvent.publishEvent(EventType.EVENT_PORTAL_AUTH, AuthorizationBody.class, this.body, this.apMac);
        }
        catch (Exception e) {
            this.owner.logger.error(e.toString(), e);
        }
    }
}
