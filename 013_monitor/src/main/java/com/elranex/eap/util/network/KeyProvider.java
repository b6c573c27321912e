package com.elranex.eap.util.network;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The IPv4 addresses of this host's network interfaces that are up, not loopback and not
 * virtual, read once and kept. They are the key for finding the local address in a peer's
 * subnet.
 */
public class KeyProvider {

    private static final Logger logger = LoggerFactory.getLogger(KeyProvider.class);

    /**
     * volatile, so a list published by one thread is seen whole by every other thread.
     */
    private static volatile List<InterfaceAddress> addresses;

    private KeyProvider() {
    }

    /**
     * The local IPv4 interface addresses, read on first use; an unmodifiable list, empty when
     * none can be read.
     */
    public static List<InterfaceAddress> getLocalAddresses() {
        // Read once into a local, so the null check and the return use the same value.
        List<InterfaceAddress> current = addresses;
        // Not locked: two threads on first use may both load, and the last list written is kept.
        // Interfaces that change later are never seen.
        if (current == null) {
            current = load();
            addresses = current;
        }
        return current;
    }

    private static List<InterfaceAddress> load() {
        List<InterfaceAddress> result = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when the host has no interfaces.
            if (interfaces == null) {
                return Collections.unmodifiableList(result);
            }
            for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                if (!networkInterface.isUp() || networkInterface.isLoopback() || networkInterface.isVirtual()) {
                    continue;
                }
                for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
                    // IPv6 addresses are skipped.
                    if (address.getAddress() instanceof Inet4Address) {
                        result.add(address);
                    }
                }
            }
        } catch (SocketException e) {
            // The addresses read before the failure are still returned and cached; loading is not
            // tried again.
            logger.warn("Failed to read the network interfaces.", e);
        }
        return Collections.unmodifiableList(result);
    }

}
