/*
 * Builds an adopt event carrying a device ID and hands it to DeviceContext.knock; adoptDefault
 * does the same with a fixed ID.
 */
package com.elranex.eap.device.adopt;

import com.elranex.eap.device.DeviceContext;
import com.elranex.eap.device.Event;
import com.elranex.eap.device.EventType;

public class DeviceAdopter {

    public void adoptDefault(){
        String deviceId = "11-22-33-44-55-66";
        adopt(deviceId);
    }

    public void adopt(String deviceId){
        Event event = new Event(EventType.EVENT_ADOPT);
        event.setDeviceId(deviceId);
        dispatch(event);
    }

    /**
     * Every event this class creates leaves through this one call.
     */
    private void dispatch(Event event){
        DeviceContext.knock(event);
    }
}
