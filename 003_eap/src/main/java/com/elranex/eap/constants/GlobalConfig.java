package com.elranex.eap.constants;

import com.elranex.eap.net.constants.TransportConfig;

/**
 * Controller-wide settings used outside the network layer; each is the network layer's value from
 * netty.properties.
 */
public class GlobalConfig {

    /**
     * Seconds a managed AP may stay silent before it counts as timed out (inform.channel.time.out).
     */
    public static final int INFORM_CHANNEL_TIME_OUT = TransportConfig.INFORM_CHANNEL_TIME_OUT;

    /**
     * Holds constants only; the private constructor prevents instances.
     */
    private GlobalConfig() {
    }
}
