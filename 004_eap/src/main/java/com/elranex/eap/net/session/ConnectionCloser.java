/*
 * Tears down a device's connection state while holding the per-device lock from
 * DeviceLockRegistry. SessionRegistry.updateInChannel and updateOutChannel hold the same lock, so
 * a teardown and a channel update for one MAC do not interleave. AdoptTimeoutChecker uses
 * disconnect, and the handlers and the connected-timeout checker use forceDisconnect.
 */
package com.elranex.eap.net.session;

import com.elranex.eap.device.DeviceLockRegistry;
import com.elranex.eap.record.DeviceRecords;

import io.netty.channel.ChannelHandlerContext;

public class ConnectionCloser {
    private ConnectionCloser() {
    }

    /**
     * Closes only the inbound channel, then drops the adopt entry and the session. The outbound
     * channel, manage entry and device record are left in place.
     */
    public static void disconnect(String mac) {
        synchronized (DeviceLockRegistry.getLock(mac)) {
            closeInChannel(mac);
            removeAdoptConnection(mac);
            removeSession(mac);
        }
    }

    /**
     * Closes both channels and removes the manage entry, the DeviceRecords entry and the session.
     * The session is removed last because closeInChannel and closeOutChannel find the channels
     * through it.
     */
    public static void forceDisconnect(String mac) {
        synchronized (DeviceLockRegistry.getLock(mac)) {
            closeInChannel(mac);
            closeOutChannel(mac);
            removeManageConnection(mac);
            clearDeviceRecord(mac);
            removeSession(mac);
        }
    }

    /**
     * With no session or no channel the lookup yields null and nothing is closed, so a repeated
     * teardown just finds nothing left.
     */
    private static void closeInChannel(String mac) {
        ChannelHandlerContext channelHandlerContext = SessionRegistry.getInChannel(mac);
        if (channelHandlerContext != null) {
            channelHandlerContext.close();
        }
    }

    private static void closeOutChannel(String mac) {
        ChannelHandlerContext channelHandlerContext = SessionRegistry.getOutChannel(mac);
        if (channelHandlerContext != null) {
            channelHandlerContext.close();
        }
    }

    private static void removeManageConnection(String mac) {
        ConnectionRegistry.removeManageConnection(mac);
    }

    private static void clearDeviceRecord(String mac) {
        DeviceRecords.remove(mac);
    }

    private static void removeAdoptConnection(String mac) {
        ConnectionRegistry.removeAdoptConnection(mac);
    }

    private static void removeSession(String mac) {
        SessionRegistry.removeSession(mac);
    }
}
