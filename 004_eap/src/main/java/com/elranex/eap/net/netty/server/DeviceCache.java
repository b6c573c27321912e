/*
 * Holds process-wide lookup tables keyed by device MAC or remote IP: the UDP port and remote
 * socket address stored for each device, and the local IPv4 address that sits in the same subnet
 * as a device. cacheLocalIp drives the subnet path. It takes a device's IP from a discovery
 * message and matches it against this host's interfaces through findLocalIp, netmaskFromPrefix,
 * isInSameSubnet and parseIpOctets, then stores the match and registers it in ApStateRegistry. All
 * state lives in static concurrent maps, so every caller shares one copy and a later write for a
 * key replaces the earlier one.
 */
package com.elranex.eap.net.netty.server;

import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.body.DiscoveryBody;
import com.elranex.eap.adopt.ApStateRegistry;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.network.NetworkUtil;

import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * This is a simple cache using java collection
 *
 */
public class DeviceCache {
    /**
     * 存储客户端的端口号
     */
    private static Map<String, Integer> ports = new ConcurrentHashMap<>();
    /**
     * 本机在远程机器网段中的IP地址
     */
    private static Map<String, String> localIps = new ConcurrentHashMap<>();

    /**
     * 缓存客户端远程地址
     */
    private static Map<String, InetSocketAddress> remoteAddresses = new ConcurrentHashMap<>();
    
    private static final Logger logger = LoggerFactory.getLogger(DeviceCache.class);
    
    /**
     * ConcurrentHashMap rejects null keys and values, so unlike cachePort this throws for a null
     * mac or port.
     */
    public static void putPort(String mac, Integer port) {
        ports.put(mac, port);
    }

    public static Integer getPort(String mac) {
        return ports.get(mac);
    }

    private static void storeLocalIp(String ip, String localIP) {
        localIps.put(ip, localIP);
    }
    
    /**
     * @param remoteIp 对端IP地址
     */
    public static String getLocalIp(String remoteIp) {
        return localIps.get(remoteIp);
    }
    
    /**
     * 缓存客户端的端口号，mac为空或port为null时忽略
     */
    public static void cachePort(String mac, Integer port) {
        if(StringUtil.isEmpty(mac) || null == port) {
            return;
        } else {
            putPort(mac, port);
            logger.debug("store mac :" + mac + "; port : " + port);
        }
    }
    
    public static void cacheLocalIp(EapMessage message) {
    	logger.debug("cache local ip for mac: " + message.getHeader().getMac());
        // Other message bodies are ignored; only a discovery body carries the device IP needed to
        // pick a local address.
        if(message.getBody() instanceof DiscoveryBody) {
            
            DiscoveryBody discoveryBody = (DiscoveryBody) message.getBody();
            String remoteIp = discoveryBody.getDeviceInfo().getIp();
            String localIP = findLocalIp(remoteIp, NetworkUtil.getInterfaceAddresses());
            logger.debug("local ip is: " + localIP + "; remoteIp is: " + remoteIp);
            if(!StringUtil.isEmpty(localIP)) {
                storeLocalIp(remoteIp, localIP);
                // Registration is skipped when the local IP is already registered, so devices on
                // one subnet share a single entry.
                if(!ApStateRegistry.isRegistered(localIP)){
                	ApStateRegistry.create(localIP);
                }
            }
        }
    }

    /**
     * 获取本机在远程ip网段的ip
     */
    public static String findLocalIp(String remoteIP, List<InterfaceAddress> networkInterfaces) {
        if(CollectionUtils.isEmpty(networkInterfaces)) {
            logger.warn("network interfaces is null or empty");
            return null;
        }
        // Non-IPv4 addresses are skipped, and the first interface whose subnet contains remoteIP
        // wins; null means no interface matched.
        for(InterfaceAddress n : networkInterfaces) {
            if(!(n.getAddress() instanceof Inet4Address)) {
                continue;
            }
        	int prefix = n.getNetworkPrefixLength();
            String netmask = netmaskFromPrefix(prefix);
            String curIP = n.getAddress().getHostAddress();
            if(DeviceCache.isInSameSubnet(remoteIP, curIP, netmask)) {
                String localIP = curIP;
                return localIP;
            }
        }
        return null;
    }

    public static String netmaskFromPrefix(int prefix) {
        StringBuilder sb = new StringBuilder();
        for(int i=0; i<4; i++) {
            if(i > 0) {
                sb.append(".");
            }
            StringBuilder s = new StringBuilder();
            for(int j=i*8; j<(i+1)*8; j++) {
                if(j<prefix) {
                    s.append("1");
                } else {
                    s.append("0");
                }
            }
            sb.append(String.valueOf(Integer.valueOf(s.toString(), 2)));
        }
        return sb.toString();
    }

    /**
     * 判断ip1和ip2是否在同一网段
     */
    public static boolean isInSameSubnet(String ip1, String ip2, String netmask) {
        int[] mask = parseIpOctets(netmask);
        int[] sub1 = parseIpOctets(ip1);
        if(mask.length != sub1.length) {
            return false;
        }
        for(int i=0; i<sub1.length; i++) {
            sub1[i] = sub1[i] & mask[i];
        }
        boolean result = false;
        int[] sub2 = parseIpOctets(ip2);
        // result starts false and only becomes true after an octet matches, so the first differing
        // masked octet ends the loop with false.
        for(int i=0; i<sub2.length; i++) {
            sub2[i] = sub2[i] & mask[i];
            
            if(sub2[i] != sub1[i]) {
                result = false;
                break;
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * 解析ip地址，按 "." 拆分，返回各段int类型值的数组
     */
    public static int[] parseIpOctets(String ip) {
        // commons-lang split treats runs of dots as one separator and drops empty pieces; a
        // non-numeric piece makes parseInt throw NumberFormatException.
        String[] octets = StringUtils.split(ip, '.');
        int[] result = new int[octets.length];
        for(int i=0; i<octets.length; i++) {
            result[i] = Integer.parseInt(octets[i]);
        }
        return result;
    }
    
    public static void putRemoteAddress(String mac, InetSocketAddress remoteAddress) {
    	if(mac == null){
    		return;
    	}
    	remoteAddresses.put(mac, remoteAddress);
    }
    
    public static InetSocketAddress getRemoteAddress(String mac) {
    	return remoteAddresses.get(mac);
    }
}
