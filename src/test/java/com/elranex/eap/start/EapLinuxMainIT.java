package com.elranex.eap.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Starts the controller as the README does (EapLinuxMain from home/lib, in the home folder),
 * waits for its start-up tasks to finish, then stops it with SIGTERM.
 */
public class EapLinuxMainIT {

    static final File HOME = new File("home").getAbsoluteFile();
    static final int MONGOD_PORT = 27217;

    static boolean listening(int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", port), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static Process startController(File out) throws IOException {
        ProcessBuilder pb = new ProcessBuilder("java", "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", "lib/*",
                "com.elranex.eap.start.EapLinuxMain");
        pb.directory(HOME);
        pb.redirectErrorStream(true);
        pb.redirectOutput(out);
        return pb.start();
    }

    static boolean waitFor(File out, String text, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            if (new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).contains(text)) {
                return true;
            }
            Thread.sleep(250);
        }
        return false;
    }

    @Test
    public void startsMongodRunsTheStartupTasksAndStopsOnSigterm() throws Exception {
        assertFalse("mongod port already taken", listening(MONGOD_PORT));
        File out = File.createTempFile("controller", ".log");
        Process controller = startController(out);
        try {
            assertTrue("start-up tasks did not finish:\n" + new String(Files.readAllBytes(out.toPath())),
                    waitFor(out, "Controller started", 180));
            assertTrue("mongod stand-in not serving", listening(MONGOD_PORT));
            assertTrue(new File(HOME, "properties/mongodb-user.properties").exists());
        } finally {
            controller.destroy();
        }
        assertTrue(controller.waitFor(60, TimeUnit.SECONDS));
        assertEquals(143, controller.exitValue());
        long end = System.currentTimeMillis() + 30000;
        while (listening(MONGOD_PORT) && System.currentTimeMillis() < end) {
            Thread.sleep(250);
        }
        assertFalse("mongod still running after the controller stopped", listening(MONGOD_PORT));
    }
}
