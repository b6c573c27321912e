package com.elranex.eap.monitor.event;

import com.elranex.eap.device.EventType;
import com.elranex.eap.monitor.monitor.service.ApServiceI;

/**
 * Sends device events from the monitor layer. The work is done by {@link PublishEvent}, so both
 * names share one ApService.
 */
public class EventSender {

    private EventSender() {
    }

    /**
     * Sets the AP service used to find the adopted APs when send is given a null mac.
     */
    public static void setApService(ApServiceI apService) {
        PublishEvent.setApService(apService);
    }

    /**
     * Sends the event to the AP with this mac, or with a null mac to every connected AP adopted in
     * the current thread's site.
     */
    public static void send(EventType eventType, Class<? extends Object> settingType, Object settingContent, String apMac) {
        PublishEvent.publishEvent(eventType, settingType, settingContent, apMac);
    }

}
