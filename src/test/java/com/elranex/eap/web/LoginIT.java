/*
 * Runs the setup wizard against a controller that is not logged in beforehand, then checks login.
 * A wrong password is refused, the wizard's password returns the administrator role, and the site
 * list then holds the Default site.
 */
package com.elranex.eap.web;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertThat;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Over HTTP: the wizard creates the first user, who logs in; a wrong password is refused.
 */
public class LoginIT {

    static WebController controller;

    @BeforeClass
    public static void start() throws Exception {
        controller = new WebController();
    }

    @AfterClass
    public static void stop() throws Exception {
        controller.stop();
    }

    @Test
    public void wizardUserLogsInAndAWrongPasswordIsRefused() throws Exception {
        // The wizard creates the admin account that the logins below use, so it has to run first.
        assertThat(controller.post("/wizard/c", "userName", "admin", "password", "adminpass1", "email",
                "admin@example.org", "ssidName", "Lab", "ssidPassword", "labpass123", "type", "", "aplist", ""),
                containsString("\"success\":true"));
        assertThat(controller.post("/login", "name", "admin", "password", "wrong-pass"),
                containsString("Sign in authentication failed."));
        assertThat(controller.post("/login", "name", "admin", "password", "adminpass1"),
                containsString("\"value\":\"administrator\""));
        assertThat(controller.post("/site/getAllSites"),
                containsString("\"siteName\":\"Default\""));
    }
}
