package com.elranex.eap.util.state;

import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.system.SystemUtil;

import java.io.IOException;
import java.net.InterfaceAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * State of this controller host: whether a restore is running, whether the host is restricted,
 * its local addresses and running host commands.
 */
public class HostUtil {

    private static final AtomicBoolean restoring = new AtomicBoolean(false);

    public static boolean isRestoring() {
        return restoring.get();
    }

    public static boolean isRestricted() {
        // Restricted exactly when this is a software controller.
        return CommonUtils.isSoftwareController();
    }

    /**
     * The host's IPv4 addresses, loopback excluded.
     */
    public static List<String> getLocalHosts() {
        return SystemUtil.getAllLocalIps();
    }

    public static List<InterfaceAddress> getInterfaceAddresses() {
        return SystemUtil.getAllInterfaceAddress();
    }

    /**
     * Starts the host command; the caller waits for it and reads its exit value.
     */
    public static Process runCommand(String command) throws IOException {
        // Returns as soon as the process starts. On Linux the command goes through executeBySh; on
        // other systems it goes through execute.
        return SystemUtil.isLinuxOS() ? SystemUtil.executeBySh(command) : SystemUtil.execute(command);
    }
}
