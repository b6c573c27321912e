/*
 * Singleton EapForgetService that sends a forget message over a device's manage channel. When that
 * write completes, it tears down the device's connected context through ApContextUtil. A null
 * device, a null message or a missing context returns without doing anything.
 */
package com.elranex.eap.net.service;

import com.elranex.eap.device.AbstractDevice;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.net.api.EapForgetService;
import com.elranex.eap.net.context.ApContext;
import com.elranex.eap.net.context.ApContextHolder;
import com.elranex.eap.net.context.ApContextUtil;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EapForgetServiceImpl implements EapForgetService {
    private final Logger logger = LoggerFactory.getLogger(EapForgetServiceImpl.class);
    
    /**
     * Single instance of {@link EapForgetServiceImpl}.
     */
    private static final EapForgetServiceImpl instance = new EapForgetServiceImpl();
    
    private EapForgetServiceImpl() {
        
    }
    
    public static EapForgetServiceImpl getInstance() {
        return instance;
    }
    
    @Override
    public void forget(AbstractDevice device, EapMessage message) {
        if (device == null) {
            return;
        }
        if (message == null) {
            return;
        }
        final String mac = device.getDeviceId();
        ApContext apContext = ApContextHolder.getContext(mac);
        if (apContext == null) {
            return;
        }
        // Without a manage context nothing is sent and the context is not destroyed either.
        final ChannelHandlerContext ctx = apContext.getManageCtx();
        if (ctx != null) {
            ChannelFuture future = ctx.writeAndFlush(message);
            // Runs after the write finishes, whether it succeeded or failed, so the teardown
            // happens in both cases.
            future.addListener(new GenericFutureListener<Future<? super Void>>() {
                @Override
                public void operationComplete(Future<? super Void> arg0) throws Exception {
                    logger.debug("Destroy ap after forget event for mac :" + mac);
                    ApContextUtil.destroyConnectedAp(mac);
                }
            });
        }
    }
    
    
}
