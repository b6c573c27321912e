/*
 * Process-wide registry of open upgrade connections, keyed by a string index. The handler uses the
 * device MAC as that index. It is held as a single private instance behind static methods, backed
 * by a concurrent map, so connection threads and callers can register, look up and close entries
 * without extra locking.
 */
package com.elranex.eap.net.upgrade.context;

import io.netty.channel.ChannelHandlerContext;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UpgradeContextHolder {

    private UpgradeContextHolder() {
    }

    private static final UpgradeContextHolder instance = new UpgradeContextHolder();

    private static UpgradeContextHolder getInstance() {
        return instance;
    }

    /**
     * Holds one context per key. Saving under an existing key replaces the earlier context.
     */
    private Map<String, ChannelHandlerContext> ctxMap = new ConcurrentHashMap<String, ChannelHandlerContext>();

    public static ChannelHandlerContext getContext(String index) {
        return getInstance().ctxMap.get(index);
    }

    public static void saveContext(String index, ChannelHandlerContext ctx) {
        getInstance().ctxMap.put(index, ctx);
    }

    public static void destroyContext(String index) {
        getInstance().ctxMap.remove(index);
    }

    public static void destroyAllContext() {
        getInstance().ctxMap.clear();
    }

    public static void destroyAllChannel() {
        // Each stored context is closed first, and then the map is emptied, because closing a
        // context does not remove its entry here.
        Iterator<ChannelHandlerContext> iterator = getInstance().ctxMap.values().iterator();
        while (iterator.hasNext()) {
            ChannelHandlerContext context = iterator.next();
            context.close();
        }
        destroyAllContext();
    }

    /**
     * Closes the connection but leaves its entry in the map. After this, getContext still returns
     * the closed context and isChannelActive returns false.
     */
    public static void destroyChannel(String mac) {
        ChannelHandlerContext context = getInstance().ctxMap.get(mac);
        if (context != null) {
            context.close();
        }
    }

    /**
     * False both when nothing is stored under the index and when the stored channel is no longer
     * active.
     */
    public static boolean isChannelActive(String index) {
        ChannelHandlerContext ctx = getInstance().ctxMap.get(index);
        return ctx != null && ctx.channel().isActive();
    }

}
