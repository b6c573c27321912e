package com.elranex.eap.ui.discoveryutility.controller;

/**
 * controller interface.
 *
 */
public interface Controller {

    /**
     * Called when the controller is created.
     */
    public void onCreate();
}
