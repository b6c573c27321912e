/*
 * Loads netty.properties once, when this class is first initialized, and exposes its entries as
 * public static constants for ports, frame limits, timeouts, key length, the broadcast address and
 * the protocol version. Each numeric entry is parsed with Integer.parseInt, so a non-numeric value
 * makes class initialization fail and every later use of the class throws.
 */
package com.elranex.eap.net.config;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;

public class NettyConfig {

    /**
     * Must stay first, because static initializers run in textual order and every constant below
     * reads from this already loaded configuration.
     */
    private static final Configuration properties = ConfigurationLoader.load("netty.properties");

    public static final String broadcastAddr = properties.getProperty("broadcast.addr");

    /**
     * Width of the length prefix passed to the EncryptingFrameEncoder that ConfigApplyHandler
     * installs.
     */
    public static final int packetLengthFieldLength =
            Integer.parseInt(properties.getProperty("packet.length.field.len"));

    public static final int symmetricalKeyLength =
            Integer.parseInt(properties.getProperty("symmetrical.key.len"));

    public static final int discoveryPort =
            Integer.parseInt(properties.getProperty("eap.discovery.port"));

    public static final int managePort =
            Integer.parseInt(properties.getProperty("eap.manage.port"));

    public static final int adoptPort =
            Integer.parseInt(properties.getProperty("eap.adopt.port"));

    public static final int upgradePort =
            Integer.parseInt(properties.getProperty("eap.upgrade.port"));

    /**
     * Seconds: AdoptTimeoutChecker multiplies this by 1000 and compares it with the age of an
     * adopt connection's timestamp.
     */
    public static final int adoptChannelTimeout =
        Integer.parseInt(properties.getProperty("adopt.channel.time.out"));

    public static final int informChannelTimeout =
            Integer.parseInt(properties.getProperty("inform.channel.time.out"));

    public static final int maxInformFrameLength =
            Integer.parseInt(properties.getProperty("max.inform.frame.length"));

    public static final int maxDiscoveryFrameLength =
            Integer.parseInt(properties.getProperty("max.discovery.frame.length"));

    public static final int maxAdoptFrameLength =
            Integer.parseInt(properties.getProperty("max.adopt.frame.length"));


    /**
     * Together with minTcpPort, bounds the ports accepted by SessionRegistry.findSymmetricKey and
     * findMacByIpPort, which return null without scanning for a port outside the range.
     */
    public static final int maxTcpPort =
            Integer.parseInt(properties.getProperty("max.tcp.port"));

    public static final int minTcpPort =
            Integer.parseInt(properties.getProperty("min.tcp.port"));

    public static final String protoVersion =
            properties.getProperty("eap.proto.version");

}
