package com.elranex.eap.monitor.cloud.cloudkey.handler;

/**
 * Told by ScmpServer when the response to its method has left the response queue.
 */
interface ResponseListener {
    /**
     * Takes no arguments, so a listener must hold whatever it needs itself.
     */
    void onResponseSent();
}
