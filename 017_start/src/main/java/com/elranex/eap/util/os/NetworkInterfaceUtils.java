package com.elranex.eap.util.os;

import com.elranex.eap.util.system.SystemUtil;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.net.InterfaceAddress;
import java.util.List;

/**
 * The launcher's view of the operating system: OS type, processes, ports, commands and local
 * addresses. The work is done by {@link SystemUtil}.
 */
public class NetworkInterfaceUtils {

    public static boolean isLinux() {
        return SystemUtil.isLinuxOS();
    }

    public static boolean isWindows() {
        return SystemUtil.isWindowsOS();
    }

    /**
     * True where commands are run through /bin/sh (Linux) instead of directly.
     */
    public static boolean isAlternateMode() {
        return SystemUtil.isLinuxOS();
    }

    /**
     * True when the controller runs on Windows with a display, where the launcher window shows
     * its messages.
     */
    public static boolean isGuiMode() {
        return SystemUtil.isWindowsOS() && !GraphicsEnvironment.isHeadless();
    }

    /**
     * True whenever the controller does not run in GUI mode; its messages go to the console.
     */
    public static boolean isConsoleMode() {
        return !isGuiMode();
    }

    public static String getCurrentPid() {
        return SystemUtil.getCurrentSystemProcessID();
    }

    public static boolean isProcessAlive(String pid) throws IOException {
        return SystemUtil.checkProcess(pid);
    }

    public static boolean isProcessRunning(String pid) throws IOException {
        return SystemUtil.checkProcess(pid);
    }

    public static void killProcess(String pid) throws IOException {
        SystemUtil.killProcessByProcessID(pid);
    }

    /**
     * Ends the process that listens on the TCP port, if any.
     */
    public static void killByPort(String port) throws IOException {
        SystemUtil.shutDownMongoDb(port);
    }

    public static boolean isPortInUse(String port) throws IOException {
        return SystemUtil.portOccupied(port);
    }

    public static Process exec(String command) throws IOException {
        return SystemUtil.execute(command);
    }

    public static Process execAlternate(String command) throws IOException {
        return SystemUtil.executeBySh(command);
    }

    public static void createDbUser(String shellCommand, String username, String password) throws IOException {
        SystemUtil.addUser(shellCommand, username, password);
    }

    public static List<String> getLocalIps() {
        return SystemUtil.getAllLocalIps();
    }

    public static List<InterfaceAddress> getInterfaces() {
        return SystemUtil.getAllInterfaceAddress();
    }

    public static void openController(String ip, int port) {
        SystemUtil.openUrl(ip, port);
    }

    /**
     * Removes the controller's old inbound firewall rule (Windows only).
     */
    public static void prepareNetworkInterfaces() {
        SystemUtil.deleteFireWallRule();
    }

    /**
     * Lets the controller accept connections through the Windows firewall (Windows only).
     */
    public static void startNetworkMonitor() {
        SystemUtil.addFireWallRule();
    }
}
