/*
 * Builds one adopt request for a fixed device and checks that its signature verifies, reporting
 * only failures on standard error.
 */
package com.elranex.eap.messaging;

import com.elranex.eap.device.AbstractDevice;
import com.elranex.eap.device.ActiveDevice;
import com.elranex.eap.domain.message.EapMessage;

import java.io.IOException;

final class AdoptRequestTask implements Runnable {
    @Override
    public void run() {
        AbstractDevice device = new ActiveDevice();
        device.setDeviceId("mac");
        device.setUsername("admin");
        device.setPassword("aaaaaa");
        EapMessage message = MessageFactory.buildAdoptRequest(device);
        boolean verifySignature = false;
        try {
            verifySignature = MessageFactory.verifySignature(message);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!verifySignature) {
            // Prints just "false". A DiscoveryException from building the request is unchecked, so
            // it leaves run instead of being caught here.
            System.err.println(verifySignature);
        }
    }
}
