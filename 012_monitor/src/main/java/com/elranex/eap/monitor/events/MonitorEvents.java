package com.elranex.eap.monitor.events;

import com.elranex.eap.device.DeviceContext;
import com.elranex.eap.device.Event;
import com.elranex.eap.device.EventType;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.message.Message;
import com.elranex.eap.monitor.monitor.service.ApService2;
import com.elranex.eap.context.SiteHolder;

import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static entry point for sending monitor events to devices through DeviceContext.
 */
public class MonitorEvents {

	private static final Logger log = LoggerFactory.getLogger(MonitorEvents.class);
	private static ApService2 service;

	public static ApService2 getService() {
		return service;
	}

	public static void setService(ApService2 service) {
		MonitorEvents.service = service;
	}

	/**
	 * Sends the event to the adopted Aps. If the <code>mac</code> is null, it
	 * is sent to every adopted Ap of the current site whose status is 1; if the
	 * <code>mac</code> is not null, it is only sent to the Ap which has the mac.
	 */
	@SuppressWarnings("rawtypes")
	public static void broadcastEvent(EventType eventType, Class<?> msgType, Object msg, String mac) {
		
		// A null mac means a site-wide send; any non-null mac, even one not adopted, is knocked
		// directly without a status check.
		if (mac == null) {

			// Depends on the current site from SiteContext, so a call outside a site-scoped
			// context may pick no or the wrong site.
			List<Ap> aps = service.getSiteAdoptedAps(SiteHolder.getThreadSite());
			if(aps != null){
				Iterator<Ap> iterator = aps.iterator();
				while (iterator.hasNext()) {
					Ap ac = iterator.next();
					// monitor only connected Aps.
					if (ac.getStatus() == 1) {
						// A new Event and Message are built per Ap, so each device gets its own
						// event object.
						Event event = new Event(eventType, ac.getMac(), new Message((Class) msgType, msg));
						log.debug("Monitor event knock: event type: "+eventType+", for mac: "+ac.getMac());
						DeviceContext.knock(event);
					}
				}
			}

		} else {
			Event event = new Event(eventType, mac, new Message((Class) msgType, msg));
			log.debug("Monitor event knock: event type: "+eventType+", for mac: "+mac);
			DeviceContext.knock(event);
		}
	}
}
