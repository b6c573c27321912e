package com.elranex.eap.util.network;

import com.elranex.eap.util.system.SystemUtil;

import java.net.InterfaceAddress;
import java.util.List;

/**
 * The controller's local IPv4 addresses, loopback excluded; read from {@link SystemUtil}.
 */
public class NetworkUtil {

    /**
     * A new list on each call, so the caller may reorder it.
     */
    public static List<String> getLocalIps() {
        return SystemUtil.getAllLocalIps();
    }

    public static List<InterfaceAddress> getInterfaceAddresses() {
        return SystemUtil.getAllInterfaceAddress();
    }

    /**
     * Makes the same call as getInterfaceAddresses, so both return the same addresses.
     */
    public static List<InterfaceAddress> getAddressInfos() {
        return SystemUtil.getAllInterfaceAddress();
    }
}
