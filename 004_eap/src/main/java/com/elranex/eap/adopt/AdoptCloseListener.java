/*
 * Netty write-completion listener that logs through its PreAdopter's logger and then closes the
 * adopt channel it was given. It closes the channel whether or not the write succeeded, because
 * the future's outcome is never checked.
 */
package com.elranex.eap.adopt;

import io.netty.channel.ChannelHandlerContext;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

class AdoptCloseListener implements GenericFutureListener<Future<? super Void>> {
    final String mac;
    final ChannelHandlerContext ctx;
    final PreAdopter owner;
    AdoptCloseListener(PreAdopter owner, String mac, ChannelHandlerContext ctx) {
        this.owner = owner;
        this.mac = mac;
        this.ctx = ctx;
    }

    @Override
    public void operationComplete(Future<? super Void> future) throws Exception {
        owner.log.debug("Close adopt channel after setting init for mac :" + mac);
        ctx.close();
    }
}
