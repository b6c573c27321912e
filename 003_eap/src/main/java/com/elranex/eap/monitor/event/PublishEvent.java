/*
 * Sends a setting change to devices as an Event passed to DeviceContext.knock, with the setting
 * type and content wrapped in a Message. When no MAC is given, the event goes to each adopted AP
 * of the current thread's site that has status 1. When a MAC is given, it goes to that device
 * alone. The static apService must be set through the setter before any call with a null MAC.
 */
package com.elranex.eap.monitor.event;

import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.device.DeviceContext;
import com.elranex.eap.device.Event;
import com.elranex.eap.device.EventType;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.message.Message;
import com.elranex.eap.monitor.monitor.service.ApServiceI;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublishEvent {
    private static final Logger logger = LoggerFactory.getLogger(PublishEvent.class);

    /**
     * Shared by all callers and set only through setApService; it is read only on the broadcast
     * path.
     */
    private static ApServiceI apService;

    public static ApServiceI getApService() {
        return apService;
    }

    public static void setApService(ApServiceI apService) {
        PublishEvent.apService = apService;
    }

    public static void publishEvent(EventType eventType, Class<? extends Object> settingType, Object settingContent, String apMac) {
        Event settingEvent;
        List<Ap> adoptedAps;
        if (apMac == null) {
            adoptedAps = apService.getSiteAdoptedAps(SiteHolder.getThreadSite());
            if (adoptedAps != null) {
                for (Ap ap : adoptedAps) {
                    // Only APs whose status equals 1 get an event; all others are skipped without
                    // logging.
                    if (ap.getStatus() == 1) {
                        settingEvent = new Event(eventType, ap.getMac(), new Message(settingType, settingContent));
                        logger.debug("Monitor event knock: event type: " + eventType + ", for mac: " + ap.getMac());
                        DeviceContext.knock(settingEvent);
                    }
                }
            }
        } else {
            // A given MAC is sent the event directly, with no adoption or status check.
            settingEvent = new Event(eventType, apMac, new Message(settingType, settingContent));
            logger.debug("Monitor event knock: event type: " + eventType + ", for mac: " + apMac);
            DeviceContext.knock(settingEvent);
        }
    }

}
