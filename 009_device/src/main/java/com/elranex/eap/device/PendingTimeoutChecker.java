/*
 * Periodic task run by DeviceContext's scheduler. It snapshots the pending devices and, for each
 * whose last refresh is older than the pending timeout, sends a PENDING_TIMEOUT event through
 * DeviceContext.knock. There the state machine accepts it only if the device is still pending, and
 * cleanup then removes the device.
 */
package com.elranex.eap.device;

import com.elranex.eap.domain.message.Message;
import com.elranex.eap.domain.message.TimeoutType;

import java.util.List;

class PendingTimeoutChecker implements Runnable {

    final DeviceContext context;

    PendingTimeoutChecker(DeviceContext context) {
        this.context = context;
    }


    @Override
    public void run() {
            
        List<AbstractDevice> devices = this.context.deviceStore.getPendingDevices();
        if(null == devices || devices.size() <= 0) {
            return;
        }
        
        for (AbstractDevice device : devices) {
            if (device.isTimeout()) {
                DeviceContext.log.debug("Pending device time out for mac : " + device.getDeviceId());                
                // Catching per device lets the remaining devices still be checked; an exception
                // escaping run would also stop all later fixed-rate runs.
                try {
                    DeviceContext.knock(new Event(EventType.EVENT_TIMEOUT, device.getDeviceId(), new Message(TimeoutType.class, TimeoutType.PENDING_TIMEOUT)));
                } catch (RuntimeException ex) {
                    DeviceContext.log.error("Failed to handle pending timeout for mac : " + device.getDeviceId(), ex);
                }
            }
        }
    }

}
