/*
 * Holds one process-wide controller address (ip and port) and an existed flag in static fields, so
 * every caller reads and writes the same values; existed starts false and ip stays null until set.
 */
package com.elranex.eap.start.search.domain;

public class EapControllerInfo {
    private static String ip;
    private static int port;
    private static boolean existed = false;

    public static int getPort() {
        return port;
    }

    public static void setPort(int port) {
        EapControllerInfo.port = port;
    }

    public static String getIp() {
        return ip;
    }

    public static void setIp(String ip) {
        EapControllerInfo.ip = ip;
    }

    public static boolean isExisted() {
        return existed;
    }

    public static void setExisted(boolean existed) {
        EapControllerInfo.existed = existed;
    }
}
