/*
 * Write-completion listener used by DeviceMessageSender. Once the write future completes, whether
 * it succeeded or not, it logs through the owner's logger and force-disconnects the connection for
 * the stored MAC.
 */
package com.elranex.eap.adopt;

import com.elranex.eap.net.session.ConnectionCloser;

import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

class ForgetDestroyListener implements GenericFutureListener<Future<? super Void>> {
    final String mac;
    final DeviceMessageSender owner;

    ForgetDestroyListener(DeviceMessageSender owner, String mac) {
        this.owner = owner;
        this.mac = mac;
    }

    @Override
    public void operationComplete(Future<? super Void> future) throws Exception {
        owner.log.debug("Destroy ap after forget event for mac :" + mac);
        ConnectionCloser.forceDisconnect(mac);
    }
}
