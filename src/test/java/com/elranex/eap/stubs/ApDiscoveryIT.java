package com.elranex.eap.stubs;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Access-point discovery through the started servers: the AP stand-in's discovery packet reaches
 * the controller's DeviceContext, which lists the AP as pending.
 */
public class ApDiscoveryIT {

    static final File HOME = new File("home").getAbsoluteFile();

    /**
     * Rereads the whole log every 250 ms until it contains the text or the time is up; seconds *
     * 1000L is a long, so 60 gives 60000 ms.
     */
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
    public void theStandInsDiscoveryMakesThePendingDevice() throws Exception {
        File controllerLog = File.createTempFile("controller", ".log");
        Process controller = new ProcessBuilder("java", "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", "lib/*",
                "com.elranex.eap.start.EapLinuxMain")
                .directory(HOME).redirectErrorStream(true).redirectOutput(controllerLog).start();
        Process ap = null;
        try {
            assertTrue(waitFor(controllerLog, "Controller started", 180));
            ap = new ProcessBuilder(new File("stubs/ap").getAbsolutePath(), "--controller", "127.0.0.1",
                    "--mac", "AA-BB-CC-DD-EE-07").redirectErrorStream(true)
                    .redirectOutput(File.createTempFile("ap-stand-in", ".log")).start();
            // The controller log is put into the message, so a missing discovery event shows what
            // the controller did.
            assertTrue("no discovery event:\n" + new String(Files.readAllBytes(controllerLog.toPath())),
                    waitFor(controllerLog, "discovery new device for mac AA-BB-CC-DD-EE-07", 60));
            assertTrue(waitFor(controllerLog, "from INIT to PENDING for device :AA-BB-CC-DD-EE-07", 10));
        } finally {
            // The AP process is stopped first and the controller after it, and the test waits for
            // each to exit so that the ports are released before the next test starts.
            if (ap != null) {
                ap.destroy();
                ap.waitFor(10, TimeUnit.SECONDS);
            }
            controller.destroy();
            controller.waitFor(60, TimeUnit.SECONDS);
        }
    }
}
