/*
 * Lists the textual addresses of the host's network interfaces, optionally limited to named
 * interfaces and one IpVersion. Loopback, link-local and wildcard addresses are always left out.
 */
package com.elranex.eap.monitor.cloud.network;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalAddressLister {
    private static final Logger LOGGER = LoggerFactory.getLogger(LocalAddressLister.class);

    /**
     * list all local address and only return target IpVersion type
     *
     * @param ipVersion         IpVersion
     * @param interfaceNameList custom config Interface,if value is null,means all Interface.
     * @return list all target IpVersion address
     */
    public static List<String> listLocalAddresses(IpVersion ipVersion, Set<String> interfaceNameList) {
        // Filled as interfaces are walked; on an exception the addresses gathered so far are still
        // returned.
        List<String> addressList = new ArrayList<String>();
        try {
            Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces();
            while (netInterfaces.hasMoreElements()) {
                NetworkInterface netInterface = netInterfaces.nextElement();
                LOGGER.debug("netInterface's name is {}", netInterface.getName());
                // Only a null set means every interface; an empty set matches none and yields an
                // empty list.
                if (null != interfaceNameList && !interfaceNameList.contains(netInterface.getName())) {
                    continue;
                }
                for (InterfaceAddress ifa : netInterface.getInterfaceAddresses()) {
                    InetAddress localInetAddress = ifa.getAddress();
                    if ((null != localInetAddress && !localInetAddress.isLoopbackAddress()
                            && !localInetAddress.isLinkLocalAddress() && !localInetAddress.isAnyLocalAddress())) {
                        LOGGER.debug("local ip is {}.", localInetAddress.getHostAddress());
                        if ((localInetAddress instanceof Inet4Address && IpVersion.V4.equals(ipVersion)) ||
                                (localInetAddress instanceof Inet6Address && IpVersion.V6.equals(ipVersion))) {
                            addressList.add(localInetAddress.getHostAddress());
                        } else {
                            // A null ipVersion keeps addresses of both families.
                            if (null == ipVersion) {
                                addressList.add(localInetAddress.getHostAddress());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Failures are logged rather than thrown, so callers never get an exception, only a
            // possibly incomplete list.
            LOGGER.error(e.toString(), e);
        }
        return addressList;
    }
}
