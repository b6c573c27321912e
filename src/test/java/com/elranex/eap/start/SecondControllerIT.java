/*
 * Starts a second controller in its own network namespace while a first controller runs in this
 * JVM, and checks that the second one finds the first over the limited broadcast and exits with 1.
 * run() executes each ip command and fails the test on a nonzero status, and copy() builds the
 * second home from the repository's home. The second home gets hard-linked jars and copied
 * settings, with broadcast.addr rewritten. The veth pair joins the namespace to this host, with
 * FIRST_IP on the host side. The finally block stops both controllers and deletes the namespace,
 * which also removes its end of the veth pair and with it the pair.
 */
package com.elranex.eap.start;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.elranex.eap.web.WebController;

/**
 * A second controller on the LAN of a running one finds it and exits, as the README starts
 * it: its own copy of home/ in a network namespace of its own, linked to this one by a veth pair,
 * searching with the limited broadcast. The first one goes on answering over HTTP.
 */
public class SecondControllerIT {

    /**
     * The test JVM's pid is part of the namespace name, so two runs on one machine never ask for
     * the same name.
     */
    static final String NS = "eap-second-" + ProcessHandle.current().pid();
    static final String FIRST_IP = "198.51.100.1";

    /**
     * All of the output is read before waitFor(), so a command that writes a lot cannot block on a
     * full pipe; the assertion message shows the command line and what it printed.
     */
    static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(String.join(" ", command) + ": " + out, 0, p.waitFor());
    }

    /**
     * Files.walk visits a folder before its contents, so each folder is created before the files
     * in it. With link set, files become hard links, which needs both trees on one file system.
     * Going through relativize(...).toString() lets the two paths come from different file system
     * providers.
     */
    static void copy(Path from, Path to, boolean link) throws IOException {
        try (java.util.stream.Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else if (link) {
                    Files.createLink(target, p);
                } else {
                    Files.copy(p, target);
                }
            }
        }
    }

    @Test
    public void aSecondControllerFindsTheRunningOneAndExits() throws Exception {
        WebController first = new WebController();
        Process second = null;
        try {
            // The second controller's home: hard-linked jars (it finds its home from its jar's
            // path), its own settings, the limited broadcast instead of the loopback one.
            Path root = Files.createTempDirectory("second");
            Path home = root.resolve("home");
            Path repoHome = new File("home").getAbsoluteFile().toPath();
            // The system property eap.lib.dir can point at another lib folder; relative values are
            // made absolute against the working folder.
            Path lib = new File(System.getProperty("eap.lib.dir", repoHome.resolve("lib").toString())).getAbsoluteFile().toPath();
            // stubs is linked beside the new home, as it sits beside the repository's home, so
            // paths from home to ../stubs still resolve.
            Files.createSymbolicLink(root.resolve("stubs"), repoHome.resolveSibling("stubs"));
            copy(lib, home.resolve("lib"), true);
            copy(lib.resolveSibling("json"), home.resolve("json"), false);
            copy(repoHome.resolve("properties"), home.resolve("properties"), false);
            copy(repoHome.resolve("data/keystore"), home.resolve("data/keystore"), false);
            // The copy starts without mongodb-user.properties, so the second start runs without
            // the first one's file.
            Files.deleteIfExists(home.resolve("properties/mongodb-user.properties"));
            Path netty = home.resolve("properties/netty.properties");
            List<String> lines = Files.readAllLines(netty);
            // Only a line that starts with broadcast.addr= is replaced; every other setting is
            // written back unchanged.
            lines.replaceAll(l -> l.startsWith("broadcast.addr=") ? "broadcast.addr=255.255.255.255" : l);
            Files.write(netty, lines);

            run("ip", "netns", "add", NS);
            // eapsecond0 stays in this namespace, and its peer is created inside NS under the name
            // eth0.
            run("ip", "link", "add", "eapsecond0", "type", "veth", "peer", "name", "eth0", "netns", NS);
            run("ip", "addr", "add", FIRST_IP + "/24", "dev", "eapsecond0");
            run("ip", "link", "set", "eapsecond0", "up");
            run("ip", "netns", "exec", NS, "ip", "addr", "add", "198.51.100.2/24", "dev", "eth0");
            run("ip", "netns", "exec", NS, "ip", "link", "set", "eth0", "up");
            // A new namespace starts with its loopback device down.
            run("ip", "netns", "exec", NS, "ip", "link", "set", "lo", "up");

            File log = root.resolve("second.log").toFile();
            second = new ProcessBuilder("ip", "netns", "exec", NS, "java", "--add-opens",
                    "java.base/java.lang=ALL-UNNAMED", "-cp", "lib/*", "com.elranex.eap.start.EapLinuxMain")
                    .directory(home.toFile()).redirectErrorStream(true).redirectOutput(log).start();
            assertTrue("the second controller did not exit", second.waitFor(180, TimeUnit.SECONDS));
            String out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
            assertThat(out, containsString("Controller started at host " + FIRST_IP));
            assertThat(out, containsString("Controller has been running on the PC " + FIRST_IP));
            // The whole log is the message, so a wrong exit value shows what the second controller
            // did.
            assertEquals(out, 1, second.exitValue());
            // its shutdown hook waited for its mongod stand-in to stop
            assertThat(out, containsString("ShutdownHook: service stopped."));

            // The first controller must still answer HTTP after the second one has found it and
            // exited.
            first.configureAndLogIn();
            assertThat(first.post("/site/getAllSites"), containsString("\"siteName\":\"Default\""));
        } finally {
            if (second != null) {
                second.destroy();
            }
            first.stop();
            // Runs even when setup failed partway, so the namespace does not outlive the test.
            new ProcessBuilder("ip", "netns", "del", NS).start().waitFor();
        }
    }
}
