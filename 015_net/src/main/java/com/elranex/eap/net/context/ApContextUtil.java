/*
 * Tears down a device's network state while holding its per-index lock, so the locked update
 * methods cannot interleave with it. destroyAdoptingAp closes the adopt channel and drops the
 * adopt stamp. destroyConnectedAp closes both channels and drops the manage stamp and the
 * per-device timeout. Both finish by removing the context.
 */
package com.elranex.eap.net.context;

import com.elranex.eap.context.ApTimeoutHolder;
import com.elranex.eap.device.DeviceLockRegistry;

import io.netty.channel.ChannelHandlerContext;

public class ApContextUtil {
    private ApContextUtil() {

    }

    /**
     * 移除正在纳管的设备的上下文数据
     *
     * @param index 关闭连接的端口所连接的AP设备
     */
    public static void destroyAdoptingAp(String index) {
        //锁定设备，防止其他线程同时操作
        synchronized (DeviceLockRegistry.getLock(index)) {
            // Channels must be closed before destroyContext, because they are found only through
            // the saved context.
            closeAdoptChannel(index);
            destroyAdoptConnection(index);
            destroyContext(index);
        }
    }

    public static void destroyConnectedAp(String index) {
        //锁定设备，防止其他线程同时操作
        synchronized (DeviceLockRegistry.getLock(index)) {
            // Both channels are closed, since a connected device may still hold its adopt channel
            // alongside the manage channel.
            closeAdoptChannel(index);
            closeManageChannel(index);
            destroyManageConnection(index);
            destroyManageTimeout(index);
            destroyContext(index);
        }
    }

    private static void closeAdoptChannel(String index) {
        // If there is no context, or no adopt channel was recorded, there is nothing to close.
        ChannelHandlerContext ctx = ApContextHolder.getAdoptContext(index);
        if (ctx != null) {
            ctx.close();
        }
    }

    private static void closeManageChannel(String index) {
        ChannelHandlerContext ctx = ApContextHolder.getManageContext(index);
        if (ctx != null) {
            ctx.close();
        }
    }

    private static void destroyManageConnection(String index) {
        ApConnectionHolder.destroyManageConnection(index);
    }

    private static void destroyManageTimeout(String index) {
        ApTimeoutHolder.destroyTimeout(index);
    }

    private static void destroyAdoptConnection(String index) {
        ApConnectionHolder.destroyAdoptConnection(index);
    }

    private static void destroyContext(String index) {
        //移除上下文Map中的上下文信息
        ApContextHolder.destroyContext(index);
    }
}
