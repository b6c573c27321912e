/*
 * Sends the controller's test mail to an SMTP server started by SmtpStub.main on port 2526, which
 * stores what it receives in a mail folder under the controller's root. The test then reads the
 * first stored message and checks its subject text and recipient. A second test points at port
 * 2599, where nothing is started, and expects success false.
 */
package com.elranex.eap.web;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.elranex.eap.stubs.SmtpStub;

/**
 * Over HTTP: the controller's test mail goes through its mail sender to the SMTP server
 * it is given (the SMTP stand-in on this machine), and an unreachable server is reported.
 */
public class MailIT {

    static WebController controller;

    @BeforeClass
    public static void start() throws Exception {
        controller = new WebController();
        controller.configureAndLogIn();
    }

    @AfterClass
    public static void stop() throws Exception {
        controller.stop();
    }

    @Test
    public void testMailReachesTheSmtpServer() throws Exception {
        Path mail = controller.root.resolve("mail");
        // Called before the post so the server is listening when the test mail is sent. It stores
        // messages in the given directory, where the first one is expected as 1.eml.
        SmtpStub.main(new String[] {"--port", "2526", "--dir", mail.toString()});
        assertThat(controller.post("/system/testMailServer", "smtpServer", "127.0.0.1", "port", "2526",
                "smtpEnable", "true", "senderAddress", "controller@example.org", "recipient", "ops@example.org"),
                containsString("\"success\":true"));
        Path message = mail.resolve("1.eml");
        assertTrue("no mail received", Files.exists(message));
        String text = new String(Files.readAllBytes(message), StandardCharsets.UTF_8);
        assertThat(text, containsString("Test Email"));
        assertThat(text, containsString("ops@example.org"));
    }

    @Test
    public void anUnreachableServerIsReported() throws Exception {
        // Nothing in this class starts a server on port 2599, so the connection fails and the
        // answer reports success false.
        assertThat(controller.post("/system/testMailServer", "smtpServer", "127.0.0.1", "port", "2599",
                "smtpEnable", "true", "senderAddress", "controller@example.org", "recipient", "ops@example.org"),
                containsString("\"success\":false"));
    }
}
