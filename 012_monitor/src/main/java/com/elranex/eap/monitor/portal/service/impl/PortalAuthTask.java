/*
 * Runnable that, when run, broadcasts a portal authorization event through MonitorEvents carrying
 * the AuthorizationBody and key captured at construction, so each task instance publishes one
 * fixed payload.
 */
package com.elranex.eap.monitor.portal.service.impl;

import com.elranex.eap.device.EventType;
import com.elranex.eap.domain.message.body.AuthorizationBody;
import com.elranex.eap.monitor.events.MonitorEvents;

class PortalAuthTask implements Runnable{

    final AuthorizationBody body;
    final String key;
    final GuestService guestService;
    
    PortalAuthTask(GuestService gService, AuthorizationBody body, String sk){
        this.guestService = gService;
        this.body = body;
        this.key = sk;
    }
    
    @Override
    public void run() {
        // 触发事件
        MonitorEvents.broadcastEvent(EventType.EVENT_PORTAL_AUTH, AuthorizationBody.class, body, key);
    }
    
}
