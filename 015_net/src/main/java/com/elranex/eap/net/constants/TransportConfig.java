/*
 * Holds the network settings, each read once from netty.properties when the class is first
 * initialized. They cover the broadcast address, length-field and key sizes, default ports for
 * discovery, manage, adopt and upgrade, idle timeouts, per-service frame limits, the usable TCP
 * port range and the protocol version. Numeric values go through Integer.parseInt, so a value that
 * is not a decimal integer makes class initialization fail, and every later use of the class fails
 * with it.
 */
package com.elranex.eap.net.constants;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;

public class TransportConfig {
    
    /**
     * Must stay declared before the other fields, because static initializers run in source order
     * and each of them reads conf.
     */
    private static final Configuration conf = ConfigurationLoader.load("netty.properties");
    
    public static final String BROADCAST_ADDR = conf.getProperty("broadcast.addr");
    
    /**
     * 数据报包长度字段的长度（字节）
     */
    public static final int PACKET_LENGTH_FIELD_LEN = Integer.parseInt(conf.getProperty("packet.length.field.len"));
    
    public static final int SYMMETRICAL_KEY_LEN = Integer.parseInt(conf.getProperty("symmetrical.key.len"));
    
    /**
     * 服务端设备发现服务的默认端口号
     */
    public static final int EAP_DISCOVERY_PORT = Integer.parseInt(conf.getProperty("eap.discovery.port"));
    
    public static final int EAP_MANAGE_PORT = Integer.parseInt(conf.getProperty("eap.manage.port"));

    public static final int EAP_ADOPT_PORT = Integer.parseInt(conf.getProperty("eap.adopt.port"));
    
    public static final int EAP_UPGRADE_PORT = Integer.parseInt(conf.getProperty("eap.upgrade.port"));
    // ADOPT 频道空闲超时时间
    public static final int ADOPT_CHANNEL_TIME_OUT = Integer.parseInt(conf.getProperty("adopt.channel.time.out"));
    // INFORM，DISCOVERY 频道空闲超时时间
    public static final int INFORM_CHANNEL_TIME_OUT = Integer.parseInt(conf.getProperty("inform.channel.time.out"));
    
    /**
     * INFORM服务的最大报文长度
     */
    public static final int MAX_INFORM_FRAME_LENGTH = Integer.parseInt(conf.getProperty("max.inform.frame.length"));
    
    /**
     * 设备发现服务的最大报文长度
     */
    public static final int MAX_DISCOVERY_FRAME_LENGTH = Integer.parseInt(conf.getProperty("max.discovery.frame.length"));
    
    /**
     * ADOPT服务的最大报文长度
     */
    public static final int MAX_ADOPT_FRAME_LENGTH = Integer.parseInt(conf.getProperty("max.adopt.frame.length"));
    
    /**
     * 可用TCP端口的最大值
     */
    public static final int MAX_TCP_PORT = Integer.parseInt(conf.getProperty("max.tcp.port"));
    
    /**
     * 可用TCP端口的最小值
     */
    public static final int MIN_TCP_PORT = Integer.parseInt(conf.getProperty("min.tcp.port"));

    /**
     * eap协议版本
     */
    public static final String EAP_PROTO_VERSION = conf.getProperty("eap.proto.version");
}
