/*
 * A process-wide table from device MAC to the Netty context of that device's connection, held in
 * one private singleton behind static methods. A ConcurrentHashMap lets handler threads register
 * contexts while other threads look up, close or test channels.
 */
package com.elranex.eap.server.cache;

import io.netty.channel.ChannelHandlerContext;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChannelRegistry {

    private ChannelRegistry() {}

    private static final ChannelRegistry instance = new ChannelRegistry();

    private static ChannelRegistry getInstance() {
        return instance;
    }

    // mac -> context pair
    private Map<String, ChannelHandlerContext> contexts = new ConcurrentHashMap<>();

    public static ChannelHandlerContext getContext(String mac) {
        return getInstance().contexts.get(mac);
    }

    public static void register(String mac, ChannelHandlerContext context) {
        // A later registration for the same MAC replaces the earlier context without closing it.
        getInstance().contexts.put(mac, context);
    }

    public static void unregister(String mac) {
        getInstance().contexts.remove(mac);
    }

    public static void clear(){
        getInstance().contexts.clear();
    }

    public static void closeAll(){
        Iterator<ChannelHandlerContext> iterator = getInstance().contexts.values().iterator();
        while (iterator.hasNext()){
            ChannelHandlerContext context = iterator.next();
            context.close();
        }
        clear();
    }

    public static void close(String deviceId) {
        // Closes the channel but keeps the entry, so isActive then reports false for it.
        ChannelHandlerContext context = getInstance().contexts.get(deviceId);
        if (context != null) {
            context.close();
        }
    }

    /**
     * 判断 deviceId 对应的 Channel 是否仍处于活动状态
     */
    public static boolean isActive(String deviceId) {
        ChannelHandlerContext context = getInstance().contexts.get(deviceId);
        // A missing entry and a closed channel both count as inactive.
        return context != null && context.channel().isActive();
    }
}
