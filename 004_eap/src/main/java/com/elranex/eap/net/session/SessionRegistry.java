/*
 * Holds each device's live session, a DeviceConnection keyed by MAC, in a concurrent map owned by
 * the one instance that SessionRegistryHolder creates. Every public method is static and goes
 * through that instance. Besides lookups by MAC, it offers reverse lookups by remote IP and port
 * that scan all sessions. It also keeps a separate map of per-MAC pending flags and one shared
 * broadcast channel context. The channel-update methods take the per-device lock that
 * ConnectionCloser also holds, so updates and teardown for one MAC run one at a time.
 */
package com.elranex.eap.net.session;

import com.elranex.eap.device.DeviceLockRegistry;
import com.elranex.eap.net.config.NettyConfig;
import com.elranex.eap.messaging.AddressUtil;

import io.netty.channel.ChannelHandlerContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionRegistry {

    private final Map<String, DeviceConnection> sessions =
            new ConcurrentHashMap<String, DeviceConnection>();

    /**
     * Per-MAC booleans kept apart from the sessions, so removing a session does not clear its
     * flag; a MAC that was never flagged reads as false.
     */
    private final Map<String, Boolean> pendingFlags =
            new ConcurrentHashMap<String, Boolean>();

    /**
     * Volatile so that readers see the writes made inside setBroadcastContext's locked sections
     * without taking the lock.
     */
    private static volatile ChannelHandlerContext broadcastContext;

    SessionRegistry() {
    }

    public static ChannelHandlerContext getBroadcastContext() {
        return broadcastContext;
    }

    /**
     * A non-null context is stored only while none is set, so the first one wins and later ones
     * are ignored until null is passed, which clears it. Each branch rechecks the field under the
     * class lock, so of two concurrent first calls only one context is kept.
     */
    public static void setBroadcastContext(ChannelHandlerContext broadcastContext) {
        if (broadcastContext == null && SessionRegistry.broadcastContext != null) {
            synchronized (SessionRegistry.class) {
                if (SessionRegistry.broadcastContext != null) {
                    SessionRegistry.broadcastContext = broadcastContext;
                }
            }
        } else if (SessionRegistry.broadcastContext == null) {
            synchronized (SessionRegistry.class) {
                if (SessionRegistry.broadcastContext == null) {
                    SessionRegistry.broadcastContext = broadcastContext;
                }
            }
        }
    }

    /**
     * The instance is reached through the holder class, so it is created when the holder is first
     * initialized.
     */
    private static SessionRegistry getInstance() {
        return SessionRegistryHolder.instance;
    }

    private Map<String, DeviceConnection> getSessions() {
        return sessions;
    }

    public static void putSession(String macId, DeviceConnection connection) {
        getInstance().getSessions().put(macId, connection);
    }

    public static DeviceConnection getSession(String macId) {
        return getInstance().getSessions().get(macId);
    }

    public static void removeSession(String macId) {
        getInstance().getSessions().remove(macId);
    }

    /**
     * Returns null when the MAC has no session.
     */
    public static byte[] getSymmetricKey(String macId) {
        DeviceConnection connection = getInstance().getSessions().get(macId);
        return connection != null ? connection.getSymmetricKey() : null;
    }

    /**
     * Returns -1 when the MAC has no session, and 0 when the last updateInChannel call passed
     * savePort as false.
     */
    public static int getPort(String macId) {
        DeviceConnection connection = getInstance().getSessions().get(macId);
        return connection != null ? connection.getPort() : -1;
    }

    /**
     * Out-of-range ports and a null IP return null before any scan. Otherwise it does a linear
     * scan and returns the key of the first session whose IP and port both match, in the map's
     * unspecified iteration order.
     */
    public static byte[] findSymmetricKey(String ip, int port) {
        if (ip == null || port < NettyConfig.minTcpPort || port > NettyConfig.maxTcpPort) {
            return null;
        }


        for (Map.Entry<String, DeviceConnection> entry : getInstance().getSessions().entrySet()) {
            DeviceConnection connection = entry.getValue();
            if (ip.equals(connection.getIp()) && port == connection.getPort()) {
                return connection.getSymmetricKey();
            }
        }

        return null;
    }

    /**
     * Same bounds and scan as findSymmetricKey, but returns the matching session's MAC.
     */
    public static String findMacByIpPort(String ip, int port) {
        if (ip == null || port < NettyConfig.minTcpPort || port > NettyConfig.maxTcpPort) {
            return null;
        }

        for (Map.Entry<String, DeviceConnection> entry : getInstance().getSessions().entrySet()) {
            DeviceConnection connection = entry.getValue();
            if (ip.equals(connection.getIp()) && port == connection.getPort()) {
                return entry.getKey();
            }
        }

        return null;
    }

    public static boolean hasSession(String macId) {
        return getInstance().getSessions().containsKey(macId);
    }

    public static ChannelHandlerContext getInChannel(String macId) {
        DeviceConnection connection = getInstance().getSessions().get(macId);
        return connection != null ? connection.getInChannel() : null;
    }

    public static ChannelHandlerContext getOutChannel(String macId) {
        DeviceConnection connection = getInstance().getSessions().get(macId);
        return connection != null ? connection.getOutChannel() : null;
    }

    /**
     * Unlike the other per-MAC getters, this one throws NullPointerException when the MAC has no
     * session.
     */
    public static String getIp(String macId) {
        return getSession(macId).getIp();
    }

    /**
     * Returns false and stores nothing when the MAC has no session. The object put back is the one
     * already mapped, so the put changes nothing.
     */
    public static boolean updateOutChannel(String mac, ChannelHandlerContext outCtx) {
        synchronized (DeviceLockRegistry.getLock(mac)) {
            if (!hasSession(mac)) {
                return false;
            }

            DeviceConnection connection = getSession(mac);
            connection.setOutChannel(outCtx);
            SessionRegistry.putSession(mac, connection);
            return true;
        }
    }

    /**
     * Under the device lock, records the new inbound context and either the remote port from
     * AddressUtil or 0. A port of 0 can be matched by findSymmetricKey and findMacByIpPort only if
     * 0 lies within the configured port range.
     */
    public static boolean updateInChannel(
            String mac, ChannelHandlerContext inCtx, boolean savePort) {

        synchronized (DeviceLockRegistry.getLock(mac)) {
            if (!hasSession(mac)) {
                return false;
            }

            DeviceConnection connection = getSession(mac);

            int port = AddressUtil.remotePort(inCtx);
            if (savePort) {
                connection.setPort(port);
            } else {
                connection.setPort(0);
            }

            connection.setInChannel(inCtx);
            SessionRegistry.putSession(mac, connection);
            return true;
        }
    }

    public static void setPendingFlag(String mac, boolean checking) {
        getInstance().pendingFlags.put(mac, checking);
    }

    public static boolean isPendingFlag(String mac) {
        Map<String, Boolean> flags = getInstance().pendingFlags;
        return flags.containsKey(mac) && flags.get(mac);
    }

    public static void removePendingFlag(String mac) {
        getInstance().pendingFlags.remove(mac);
    }
}
