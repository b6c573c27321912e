/*
 * Checks DeviceCache's choice of a local address for an AP against the addresses of the loopback
 * interface named lo. It also checks the prefix-to-netmask and same-subnet helpers. The second
 * test puts the IPv6 addresses first and is skipped when lo has none.
 */
package com.elranex.eap.net.netty.server;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.nullValue;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.junit.Assume.assumeFalse;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;

/**
 * The local address the controller gives an AP is the one of its interfaces in the AP's subnet.
 */
public class DeviceCacheTest {

    @Test
    public void theLocalAddressForAnApIsTheInterfaceAddressInItsSubnet() throws Exception {
        List<InterfaceAddress> loopback = new ArrayList<>();
        // Keeps only lo's IPv4 addresses; the test needs an interface with that name.
        for (InterfaceAddress a : NetworkInterface.getByName("lo").getInterfaceAddresses()) {
            if (a.getAddress() instanceof Inet4Address) {
                loopback.add(a);
            }
        }
        assertThat(DeviceCache.findLocalIp("127.0.0.9", loopback), equalTo("127.0.0.1"));
        assertThat(DeviceCache.findLocalIp("192.0.2.9", loopback), nullValue());
        assertThat(DeviceCache.findLocalIp("127.0.0.9", new ArrayList<InterfaceAddress>()), nullValue());
        // 20 one bits: 255.255 from the first 16, then 11110000 = 240, then 0.
        assertThat(DeviceCache.netmaskFromPrefix(20), equalTo("255.255.240.0"));
        assertTrue(DeviceCache.isInSameSubnet("10.1.15.7", "10.1.0.1", "255.255.240.0"));
        assertFalse(DeviceCache.isInSameSubnet("10.1.16.7", "10.1.0.1", "255.255.240.0"));
    }

    @Test
    public void anIpv6InterfaceAddressListedBeforeTheIpv4OneIsPassedOver() throws Exception {
        List<InterfaceAddress> ipv6First = new ArrayList<>(NetworkInterface.getByName("lo").getInterfaceAddresses());
        // Booleans sort false first, so the IPv6 addresses come before the IPv4 ones.
        ipv6First.sort(Comparator.comparing(a -> a.getAddress() instanceof Inet4Address));
        assumeFalse("lo has no IPv6 address", ipv6First.get(0).getAddress() instanceof Inet4Address);
        assertThat(DeviceCache.findLocalIp("127.0.0.9", ipv6First), equalTo("127.0.0.1"));
    }
}
