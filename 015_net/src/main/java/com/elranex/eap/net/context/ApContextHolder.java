/*
 * Keeps per-device ApContext records keyed by index, a MAC-to-flag map of pre-adoption progress,
 * and one shared discovery channel context. Lookups by index return null or -1 when no context
 * exists. Lookups by IP and port scan every context and return the first match. The update methods
 * take the per-device lock, check that a context was saved, then mutate it and save it again, so
 * they succeed only after saveContext has run for that index.
 */
package com.elranex.eap.net.context;

import com.elranex.eap.device.DeviceLockRegistry;
import com.elranex.eap.net.constants.TransportConfig;
import com.elranex.eap.net.util.ChannelUtil;

import io.netty.channel.ChannelHandlerContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ApContextHolder {
    private final Map<String, ApContext> contextMap = new ConcurrentHashMap<String, ApContext>();


    //mac地址 -> 预纳管状态
    private final Map<String, Boolean> preAdoptStatusMap = new ConcurrentHashMap<String, Boolean>();

    /**
     * Volatile so that reads outside the synchronized blocks see the latest channel set by another
     * thread.
     */
    private static volatile ChannelHandlerContext discoverCtx;

    private ApContextHolder() {
    }

    public static ChannelHandlerContext getDiscoverCtx() {
        return discoverCtx;
    }

    public static void setDiscoverCtx(ChannelHandlerContext discoverCtx) {


        // A null argument while a context is held clears that context under the class lock and
        // returns early.
        if (discoverCtx == null && ApContextHolder.discoverCtx != null) {
            synchronized (ApContextHolder.class) {
                if (ApContextHolder.discoverCtx != null) {
                    ApContextHolder.discoverCtx = discoverCtx;
                }
            }
            return;
        }


        // A non-null argument is stored only when no context is held yet; a second non-null call
        // leaves the first one in place until it is cleared with null.
        if (ApContextHolder.discoverCtx == null) {
            synchronized (ApContextHolder.class) {
                if (ApContextHolder.discoverCtx == null) {
                    ApContextHolder.discoverCtx = discoverCtx;
                }
            }
        }
    }

    //静态内部类方式单例模式
    private static class ApContextHolderFactory {
        /**
         * Created on first access of the nested class, which the JVM initialises once and
         * thread-safely.
         */
        private static ApContextHolder instance = new ApContextHolder();
    }

    private static ApContextHolder getInstance() {
        return ApContextHolderFactory.instance;
    }

    private Map<String, ApContext> getContextMap() {
        return contextMap;
    }

    public static void saveContext(String index, ApContext context) {
        getInstance().getContextMap().put(index, context);
    }

    public static ApContext getContext(String index) {
        return getInstance().getContextMap().get(index);
    }

    public static void destroyContext(String index) {
        getInstance().getContextMap().remove(index);
    }

    public static byte[] getKey(String index) {
        ApContext ac = getInstance().getContextMap().get(index);
        if (ac != null) {
            return ac.getKey();
        }
        return null;
    }

    /**
     * Returns -1 for an unknown index; updateApAdoptContext may also have stored 0 here when the
     * port was not to be saved.
     */
    public static int getPort(String index) {
        ApContext ac = getInstance().getContextMap().get(index);
        if (ac != null) {
            return ac.getPort();
        }
        return -1;
    }

    public static byte[] getKeyByIpAndPort(String ip, int port) {
        // A null ip or a port outside the configured TCP range returns null before the scan;
        // otherwise the first context with an equal ip and port wins, in map iteration order.
        if (ip == null || port < TransportConfig.MIN_TCP_PORT || port > TransportConfig.MAX_TCP_PORT) {
            return null;
        }

        Map<String, ApContext> map = getInstance().getContextMap();
        for (Map.Entry<String, ApContext> entry : map.entrySet()) {
            ApContext apContext = entry.getValue();

            if (ip.equals(apContext.getIp()) && port == apContext.getPort()) {
                return apContext.getKey();
            }
        }
        return null;
    }

    /**
     * Matches exactly as getKeyByIpAndPort does, but returns the index key instead of the key
     * bytes.
     */
    public static String getIndexByIpAndPort(String ip, int port) {
        if (ip == null || port < TransportConfig.MIN_TCP_PORT || port > TransportConfig.MAX_TCP_PORT) {
            return null;
        }

        Map<String, ApContext> map = getInstance().getContextMap();
        for (Map.Entry<String, ApContext> entry : map.entrySet()) {
            ApContext apContext = entry.getValue();

            if (ip.equals(apContext.getIp()) && port == apContext.getPort()) {
                return entry.getKey();
            }
        }
        return null;
    }

    public static boolean isInit(String index) {
        return getInstance().getContextMap().containsKey(index);
    }


    public static ChannelHandlerContext getAdoptContext(String index) {
        ApContext ac = getInstance().getContextMap().get(index);
        if (ac != null) {
            return ac.getAdoptCtx();
        }
        return null;

    }

    public static ChannelHandlerContext getManageContext(String index) {
        ApContext ac = getInstance().getContextMap().get(index);
        if (ac != null) {
            return ac.getManageCtx();
        }
        return null;
    }

    public static String getDeviceIp(String index) {
        return getContext(index).getIp();
    }

    public static boolean updateApManageContext(String index, ChannelHandlerContext ctx) {
        // Synchronising on DeviceLockRegistry.getLock(index), as ApContextUtil's destroy methods
        // also do, keeps a teardown from running between the isInit check and saving the context
        // again.
        synchronized (DeviceLockRegistry.getLock(index)) {
            if (!isInit(index)) {
                return false;
            }
            ApContext apContext = getContext(index);
            apContext.setManageCtx(ctx);
            saveContext(index, apContext);
            return true;
        }
    }

    public static boolean updateApAdoptContext(String index, ChannelHandlerContext ctx, boolean isPortNeedSaved) {
        synchronized (DeviceLockRegistry.getLock(index)) {
            if (!isInit(index)) {
                return false;
            }
            ApContext apContext = getContext(index);

            //get allocated port of connected device
            int port = ChannelUtil.getPortByContext(ctx);
            // When isPortNeedSaved is false, the saved port becomes 0 instead of the adopt
            // channel's port, and lookups by IP and port then compare against 0.
            if (isPortNeedSaved) {
                apContext.setPort(port);
            } else {
                //clear the saved port
                apContext.setPort(0);
            }
            apContext.setAdoptCtx(ctx);
            saveContext(index, apContext);
            return true;
        }
    }


    public static void savePreAdoptStatus(String mac, boolean status) {
        getInstance().preAdoptStatusMap.put(mac, status);
    }

    public static boolean isPreAdoptionFinished(String mac) {
        Map<String, Boolean> statusMap = getInstance().preAdoptStatusMap;
        // An unknown MAC counts as not finished; the containsKey check guards the unboxing of get.
        return statusMap.containsKey(mac) && statusMap.get(mac);
    }

    /**
     * Removing the entry returns the MAC to the unknown state, which isPreAdoptionFinished treats
     * as false.
     */
    public static void resetPreAdoptStatus(String mac) {
        getInstance().preAdoptStatusMap.remove(mac);
    }

}
