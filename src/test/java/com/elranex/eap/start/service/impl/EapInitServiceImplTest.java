/*
 * Checks EapInitServiceImpl.checkPorts() against the home settings: 0 while every port is free,
 * and -1 while the mongod port from mongodb.properties is held on loopback. eap.home is set before
 * the settings load.
 */
package com.elranex.eap.start.service.impl;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import com.elranex.eap.configuration.ConfigurationLoader;

import org.junit.Test;

/**
 * The port check of the start: a port of the settings that is taken stops the start.
 */
public class EapInitServiceImplTest {

    @Test
    public void aTakenPortOfTheSettingsFailsTheCheckAndFreePortsPass() throws Exception {
        System.setProperty("eap.home", new File("home").getAbsolutePath());
        ConfigurationLoader.load(new File("home/properties"));
        assertEquals(0, new EapInitServiceImpl().checkPorts());
        int mongod = Integer.parseInt(ConfigurationLoader.load("mongodb.properties").getProperty("eap.mongod.port"));
        try (ServerSocket taken = new ServerSocket(mongod, 1, InetAddress.getLoopbackAddress())) {
            assertEquals(-1, new EapInitServiceImpl().checkPorts());
        }
    }
}
