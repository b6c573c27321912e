/*
 * Builds an adopt event carrying a device id and hands it to DeviceContext.knock; the no-argument
 * form uses a fixed id.
 */
package com.elranex.eap.device.command;

import com.elranex.eap.device.DeviceContext;
import com.elranex.eap.device.Event;
import com.elranex.eap.device.EventType;

public class EventInovke {

	
	public void eventAdopt(){
		eventAdopt("11-22-33-44-55-66");
	}
	
	public void eventAdopt(String deviceId) {
		Event event=new Event(EventType.EVENT_ADOPT);
		event.setDeviceId(deviceId);
		
		eventInvoke(event);
	}
	
	
	
	private void eventInvoke(Event event){
		DeviceContext.knock(event);
	}
}
