/*
 * Loads numeric runtime settings from netty.properties once, when the class is first initialized,
 * and exposes them as public static final fields. The static block parses six required integer
 * keys. It then computes the executor group thread count through getIntProperty, which falls back
 * to twice the processor count. Finally it builds the decoded string by passing encodedBytes
 * through ByteDecoder and reading the result as UTF-8. Java runs static initializers in textual
 * order, so log and encodedBytes are set before the block runs, and config must be assigned first
 * inside it because getIntProperty reads it.
 */
package com.elranex.eap.constants;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.util.crypto.ByteDecoder;

import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyConfig {
    /**
     * Created before the static block so that decodeString can log a failure while building the
     * string.
     */
    private static Logger log = LoggerFactory.getLogger(NettyConfig.class);

    /**
     * Shared by the static block and getIntProperty; it is assigned once and kept for the life of
     * the class.
     */
    private static final Configuration config;
    public static final int informChannelTimeout;
    public static final int siteDeleteThreadNum;
    public static final int failoverThreadNum;
    public static final int failoverParentPeriod;
    public static final int responseCheckInterval;
    public static final int responseCheckCount;
    public static final int executorGroupThreads;
    /**
     * A compile-time constant, so it is inlined wherever it is used and does not depend on the
     * static block.
     */
    public static final String emptyString = "";

    /**
     * Null when decodeString hits UnsupportedEncodingException; otherwise the UTF-8 text of the
     * decoded bytes.
     */
    public static final String decoded;
    /**
     * Decoder input only; decodeString reads it once during class initialization, and its contents
     * are not interpreted here.
     */
    private static final byte[] encodedBytes = new byte[]{-38, 0, 52, -41, -74, 79, 88, 87, -83, -100, -94, 28, 82, 93, -126, -44, 21, -123,
            82, -21, 87, -27, -82, -49, 90, 34, -106, -58, 6, -25, 117, -106, -125, -1, -92, 43, 4, 80, 23, 80, 32, 7,
            99, 48, 108, -67, -38, 105, 22, 45, 77, 41, 27, 121, 35, -124, -77, -96, -114, 47, 76, -56, 0, -99, -27,
            -68, -33, 56, 106, -20, 67, 92, -116, 111, 27, -23, -50, 96, -28, -72, -96, 72, 58, 33, -14, -5, 23, 113,
            -21, -112, 93, -81, 116, 94, 104, 19, -13, 61, 56, -13, -99, 110, -8, 89, -63, -121, -72, 20, 104, 40, -114,
            100, -23, -81, -73, 84, 19, -115, -115, 64, -19, -6, -119, -97, 50, -2, -48, -125, -107, 90, 72, 112, 42,
            -14, -38, 98, 73, 101, -56, -21, -16, -48, 106, -37, -2, 105, -107, 42, 89, -43, 28, -100, 73, -115, -11,
            -12, 91, -44, -100, -118, 105, -100, 35, 60, -39, -45, -116, -61, -91, -28, -89, -82, -12, -31, 111, 28,
            -54, -61, 57, -58, 65, -108, 31, 69, 73, -53, -67, -45, 48, 13, -58, 8, 12, 86, 123, 4, -99, 47, 62, -71,
            34, 16, 1, -80, 101, 76, -108, 5, -54, 22, -30, 22, -47, -28, 112, -118, 94, 91, -33, -11, 9, -122, 104,
            -56, 76, -60, 69, -117, 127, -11, -26, 16, -109, 38, 67, 79, 97, -76, -116, -96, 103, 33, -45, -40, 117,
            -88, -75, -128, 27, 57, 121, 112, 107, 66, -13, -65, -89, -80, 59, -5, -85, -115, 119, 60, 71, -47, -95, 41,
            -96, -29, 117, 100, 8, 1, 29, -128, 22, -1, 117, 15, 28, -127, 85, -5, 75, 13, -70, 37, 96, 75, -42, -9,
            -115, -58, 47, -41, -16, -123, 123, -57, 37, 105, -118, -100, 44, -71, -5, -57, 88, 118, 33, -116, 1, 59,
            29, -91, 112, -15, -48, -40, 21, -120, -50, 28, 100, 67, -77, 5, 84, -75, 124, -45, 96, 99, -57, -47, -28,
            -110, -7, -24, 88, 12, 76, -12, -31, 18, 85, 15, 57, -121, 52, 9, 125, 59, 123, -37, 95, 112, -104, 39, 2,
            -23, -24, 39, -1, -30, -118, -107, -40, 31, 62, 19, -24, -74, -105, -112, 19, 38, -128, -113, 12, -122, 85,
            21, -61, -113, 97, -77, -23, -55, 104, 88, -91, 23, 121, -112, -74, 73, 58, 68, -62, -78, 60, -56, 103, 114,
            120, 7, -96, -90, 83, -40, 85, 93, -121, 89, 73, -41, 82, 33, -48, -61, -29, 53, -61, 43, 107, -110, 4,
            -108, -48, -40, -62, -63, -22, -79, 77, 88, -31, -5, 66, -33, 126, 126, -62, 4, -33, -60, 0, 14, -113, -18,
            14, -98, -16, 115, -101, -128, 80, -25, 30, -99, -24, -39, 10, 6, 76, 11, 92, -39, 25, 4, 87, -12, 60, -115,
            57, -24, -47, 80, -70, 43, -1, -117, 18, -107, 68, -29, 103, 122, 57, -65, -79, -2, -38, -76, -44, 74, 76,
            -126, -78, 52, -124, 100, 60, 67, 68, 8, 96, -45, 26, 60, 8, 49, -124, -16, -97, 4, 84, -101, 39, 92, -80,
            -111, 20, -73, -95, -61, -106, -7, -35, -8, 47, 126, -76, -113, -94, 107, 26, -107, -99, 46, -18, 126, 53,
            76, 61, -40, -124, -101, 104, 79, -28, 76, 86, -81, -39, -84, 104, 10, 40, 2, 114, -26, -79, -69, -34, -86,
            -20, 5, 64, 56, 6, 70, -46, -25, -17, -44, -48, 99, -63, -16, 61, -91, 11, -113, 20, 6, -37, -26, -8, 8, 73,
            93, 27, -59, 95, 72, 56, 55, 97, -50, -100, -125, 59, -102, -49, 121, 28, 116, 32, -53, -28, -74, 58, 49,
            -53, 19, -63, 59, -56, 110, -98, -10, 61, -103, -63, 126, 26, -120, -66, -81, -18, -114, -100, -127, 23, 64,
            93, 113, -48, -82, 61, 82, 103, 62, 45, -80, -110, 14, -100, 68, -30, 75, -95, -105, -29, 115, -116, 9, 96,
            -40, 15, -54, 29, 97, -58, 54, 126, -63, -103, -34, 1, 8, 9, 123, -93, -85, -73, -122, -10, -119, -67, -87,
            13, -88, 47, -58, -16, 16, 115, -36, 23, 70, 104, 23, -112, -9, 72, -112, -51, 102, -114, 110, 97, -10, -74,
            70, -100, 70, -115, 1, -118, 117, -116, 35, -117, 70, -96, -94, -118, -63, -60, -83, 53, 51, -7, -73, 98,
            59, -71, -73, -122, 118, -39, -39, -106, 104, -122, -28, 92, 27, -100, 122, 80, -84, 59, -107, 86, -104,
            -96, 76, -43, -9, -85, -88, -97, 55, 71, 26, -25, 48, 62, 53, -98, 69, 4, 85, 125, 90, -78, -58, -34, 91,
            -128, 103, 84, 38, -11, -60, 23, -28, 44, 36, 94, 85, 26, -125, -18, -14, 115, 10, -87, -22, 15, 8, -23, 38,
            9, 9, -75, -122, 98, -124, 105, 102, -125, -111, 50, -50, -36, -43, -125, -61, -13, -109};

    static {
        config = ConfigurationLoader.load("netty.properties");
        // Each required key goes through Integer.parseInt, so a null or non-numeric value throws
        // NumberFormatException. That aborts class initialization, and every later use of this
        // class then fails.
        informChannelTimeout = Integer.parseInt(config.getProperty("inform.channel.time.out"));
        siteDeleteThreadNum = Integer.parseInt(config.getProperty("site.delete.thread.num"));
        failoverThreadNum = Integer.parseInt(config.getProperty("failover.thread.num"));
        failoverParentPeriod = Integer.parseInt(config.getProperty("failover.parent.period"));
        responseCheckInterval = Integer.parseInt(config.getProperty("response.check.interval"));
        responseCheckCount = Integer.parseInt(config.getProperty("response.check.count"));
        // Optional key with a floor of 1: with 4 processors and no key the value is 8, and a
        // configured 0 or a negative number becomes 1.
        executorGroupThreads = Math.max(1, getIntProperty("io.netty.executorGroupThreads", Runtime.getRuntime().availableProcessors() * 2));
        decoded = decodeString();
    }

    private static String decodeString() {
        try {
            // UTF-8 is a charset every Java platform must support, so the catch branch is not
            // expected to run in practice.
            return new String(ByteDecoder.decode(encodedBytes), "UTF-8");
        } catch (UnsupportedEncodingException exception) {
            // Logs the exception and returns null rather than rethrowing, so class initialization
            // still completes with decoded set to null.
            log.error(exception.toString(),exception);
            return null;
        }
    }

    /**
     * Reads an optional integer key: returns defaultValue when the key is absent (null), and
     * otherwise parses it, throwing NumberFormatException on non-numeric text such as "auto".
     */
    private static int getIntProperty(String name, int defaultValue) {
        String property = config.getProperty(name);
        return property == null ? defaultValue : Integer.parseInt(property);
    }

}
