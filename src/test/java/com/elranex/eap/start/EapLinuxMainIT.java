/*
 * Runs the controller in separate JVMs from the home folder and checks its life cycle from
 * outside: start-up until the log shows "Controller started", a mongod child process serving on
 * MONGOD_PORT, and the stop that ends that child. Each test starts its JVM through java(), which
 * sends all of the output to a temporary log file. waitFor() and text() read that log, listening()
 * probes ports, and mongod() finds the mongod child by its command line. Each test that checks the
 * mongod port at its start expects it to be free, and all four tests check that it is closed at
 * their end.
 */
package com.elranex.eap.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * Starts the controller as the README does (EapLinuxMain from home/lib, in the home folder),
 * waits for its start-up tasks to finish, then stops it with SIGTERM; the same as a daemon (the
 * calls jsvc makes), the Windows start on this machine, and a start with a port already taken.
 */
public class EapLinuxMainIT {

    static final File HOME = new File("home").getAbsoluteFile();
    /**
     * The mongod port is read from here, and the tests assert it is free before a start and closed
     * after a stop, so a mongod left over from another run fails them at once.
     */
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
        return java(out, "lib/*", "com.elranex.eap.start.EapLinuxMain");
    }

    static Process java(File out, String classPath, String mainClass) throws IOException {
        ProcessBuilder pb = new ProcessBuilder("java", "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", classPath,
                mainClass);
        pb.directory(HOME);
        pb.redirectErrorStream(true);
        pb.redirectOutput(out);
        return pb.start();
    }

    /**
     * Rereads the whole log every 250 ms until it contains the text or the time is up; seconds *
     * 1000L is computed as a long, so 180 gives 180000 ms.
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

    static String text(File out) throws IOException {
        return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
    }

    /** The mongod stand-in that the controller started (a process under it). */
    static List<ProcessHandle> mongod(Process controller) {
        // descendants() also covers grandchildren, and a process whose command line the OS does
        // not report gives "", which never matches.
        return controller.descendants().filter(p -> p.info().commandLine().orElse("").contains("MongodStub"))
                .collect(Collectors.toList());
    }

    /**
     * Calls the Daemon methods as jsvc does: init, start, then on jsvc's stop signal (here a line
     * on stdin) stop and destroy; the JVM ends after a second line, as jsvc ends it.
     */
    public static class Jsvc {
        /**
         * Makes the Daemon calls in jsvc's order: init(null), start(), and after the first stdin
         * line stop() then destroy(). The second readLine keeps the JVM alive after stop, so the
         * test can see that stop() alone ended mongod; System.exit(0) then gives the exit value of
         * 0 that the test expects.
         */
        public static void main(String[] args) throws Exception {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            EapLinuxMain daemon = new EapLinuxMain();
            daemon.init(null);
            daemon.start();
            in.readLine();
            daemon.stop();
            daemon.destroy();
            System.out.println("jsvc: stopped");
            in.readLine();
            System.exit(0);
        }
    }

    @Test
    public void startsMongodRunsTheStartupTasksAndStopsOnSigterm() throws Exception {
        assertFalse("mongod port already taken", listening(MONGOD_PORT));
        File out = File.createTempFile("controller", ".log");
        Process controller = startController(out);
        List<ProcessHandle> mongod = null;
        try {
            // The log is put into the message so that a start-up that never finishes shows its
            // output.
            assertTrue("start-up tasks did not finish:\n" + new String(Files.readAllBytes(out.toPath())),
                    waitFor(out, "Controller started", 180));
            assertTrue("mongod stand-in not serving", listening(MONGOD_PORT));
            assertTrue(new File(HOME, "properties/mongodb-user.properties").exists());
            // The mongod handle is taken while the controller is still running, because after it
            // exits its child is no longer found among its descendants.
            mongod = mongod(controller);
            assertEquals(1, mongod.size());
        } finally {
            // On Linux destroy() sends SIGTERM; it sits in finally so that a failed assertion
            // still stops the controller.
            controller.destroy();
        }
        assertTrue(controller.waitFor(60, TimeUnit.SECONDS));
        // A JVM ended by SIGTERM exits with 128 + 15 = 143.
        assertEquals(143, controller.exitValue());
        // mongod may close its port a little after the controller has exited, so the port is
        // polled for up to 30 s before it must be closed.
        long end = System.currentTimeMillis() + 30000;
        while (listening(MONGOD_PORT) && System.currentTimeMillis() < end) {
            Thread.sleep(250);
        }
        assertFalse("mongod still running after the controller stopped", listening(MONGOD_PORT));
        assertFalse("mongod stand-in still running", mongod.get(0).isAlive());
    }

    @Test
    public void runsAsDaemonAndItsStopStopsMongod() throws Exception {
        assertFalse("mongod port already taken", listening(MONGOD_PORT));
        File out = File.createTempFile("daemon", ".log");
        // The folder or jar that holds the test classes is added after home/lib, so the child JVM
        // can load Jsvc; going through toURI() turns escaped characters in the location into a
        // usable path.
        String classPath = "lib/*" + File.pathSeparator
                + new File(Jsvc.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Process daemon = java(out, classPath, Jsvc.class.getName());
        // Closing stdin at the end gives end of stream to any readLine that is still waiting in
        // the child.
        try (OutputStream stdin = daemon.getOutputStream()) {
            assertTrue("start-up tasks did not finish:\n" + text(out), waitFor(out, "Controller started", 180));
            // The two messages must be adjacent lines, which shows that init ran directly before
            // start.
            assertTrue(text(out).contains("Going to init controller!\nGoing to start controller!"));
            List<ProcessHandle> mongod = mongod(daemon);
            assertEquals(1, mongod.size());
            // The first line stands for jsvc's stop signal.
            stdin.write('\n');
            stdin.flush();
            assertTrue(text(out), waitFor(out, "jsvc: stopped", 60));
            // This is checked while the child is still blocked on its second readLine, so only
            // stop() and destroy() can have ended mongod.
            assertFalse("mongod stand-in still running after stop()", mongod.get(0).isAlive());
            assertFalse(listening(MONGOD_PORT));
            stdin.write('\n');
            stdin.flush();
            assertTrue(daemon.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, daemon.exitValue());
            // 8080 is the port the controller serves on; once the JVM has exited, nothing answers
            // on it.
            assertFalse("controller still serving", listening(8080));
        } finally {
            daemon.destroy();
        }
    }

    @Test
    public void eapMainOnLinuxOnlyPrintsItsError() throws Exception {
        File out = File.createTempFile("eapmain", ".log");
        // On this machine EapMain only prints its error and exits with 0, without starting mongod.
        Process main = java(out, "lib/*", "com.elranex.eap.start.EapMain");
        assertTrue(main.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, main.exitValue());
        assertTrue(text(out), text(out).contains("Error: system is not windows, should not call this founction"));
        assertFalse(listening(MONGOD_PORT));
    }

    @Test
    public void aTakenPortRefusesTheStart() throws Exception {
        File out = File.createTempFile("controller", ".log");
        // 8080 stays bound on loopback until the controller has exited, so its port check sees the
        // port taken for the whole start, and the start must end with exit value 1 within 120 s.
        try (ServerSocket taken = new ServerSocket(8080, 1, InetAddress.getLoopbackAddress())) {
            Process controller = startController(out);
            try {
                assertTrue(controller.waitFor(120, TimeUnit.SECONDS));
                assertEquals(1, controller.exitValue());
            } finally {
                controller.destroy();
            }
        }
        // The log is read after the socket is closed; by then the controller has already exited.
        assertTrue(text(out), text(out).contains("Port 8080 is already in use."));
        assertTrue(text(out).contains("Bootstrap prepare failed, going to exit."));
        assertFalse(listening(MONGOD_PORT));
    }
}
