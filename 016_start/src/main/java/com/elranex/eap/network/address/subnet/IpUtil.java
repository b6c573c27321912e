package com.elranex.eap.network.address.subnet;

import com.elranex.eap.net.netty.server.DeviceCache;

import java.net.InterfaceAddress;
import java.util.List;

/**
 * IPv4 address helpers.
 */
public class IpUtil {

    /**
     * The local address that is in the same subnet as the remote address, or null.
     */
    public static String findLocalIp(String remoteIp, List<InterfaceAddress> localAddresses) {
        return DeviceCache.findLocalIp(remoteIp, localAddresses);
    }

    /**
     * The dotted IPv4 address in canonical form ("010.0.0.1" gives "10.0.0.1").
     *
     * @throws IllegalArgumentException when the text is not four numbers from 0 to 255
     */
    public static String toIp(String address) {
        // A null address gives zero parts and is rejected below. Limit -1 keeps trailing empty
        // parts, so "1.2.3.4." splits into five parts and is rejected.
        String[] parts = address == null ? new String[0] : address.trim().split("\\.", -1);
        if (parts.length != 4) {
            throw new IllegalArgumentException("not an IPv4 address: " + address);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            int octet;
            try {
                octet = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("not an IPv4 address: " + address);
            }
            // parseInt accepts a leading sign, so "+1" and "-0" get past parsing and are refused
            // here.
            if (octet < 0 || octet > 255 || parts[i].startsWith("+") || parts[i].startsWith("-")) {
                throw new IllegalArgumentException("not an IPv4 address: " + address);
            }
            if (i > 0) {
                sb.append('.');
            }
            // Appending the int drops leading zeros, and parseInt reads decimal, so "010" becomes
            // 10.
            sb.append(octet);
        }
        return sb.toString();
    }
}
