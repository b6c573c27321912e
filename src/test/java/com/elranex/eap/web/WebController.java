/*
 * Builds a throwaway controller installation under a new temp directory, runs it as a child java
 * process and sends form POSTs through one cookie-keeping HttpClient, so every call after
 * configureAndLogIn shares the admin session. The constructor lays out home with hard-linked jars
 * and copied json, properties, webapps and keystore folders, links stubs beside home, then blocks
 * until the log says Controller started. Callers construct it, call configureAndLogIn before
 * endpoints that need a login, and call stop at the end.
 */
package com.elranex.eap.web;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/**
 * A controller started as the README does, from a copy of home/ in a temporary folder (its own
 * database, the built lib folder (eap.lib.dir) and stubs/ linked), with an HTTP session on its Jetty.
 */
public class WebController {

    /**
     * root holds the stubs link and the logs of the controller and the AP processes; home is the
     * controller's working directory.
     */
    final Path root;
    final Path home;
    final File log;
    private final Process process;
    private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    public WebController() throws Exception {
        root = Files.createTempDirectory("controller");
        home = root.resolve("home");
        // Resolved against the JVM's working directory, so tests must run from the folder holding
        // home/ and stubs/ side by side.
        Path repoHome = new File("home").getAbsoluteFile().toPath();
        Files.createSymbolicLink(root.resolve("stubs"), repoHome.resolveSibling("stubs"));
        Files.createDirectories(home.resolve("data"));
        // The eap.lib.dir system property overrides where the built jars come from; without it the
        // repository's home/lib is used.
        Path lib = new File(System.getProperty("eap.lib.dir", repoHome.resolve("lib").toString())).getAbsoluteFile().toPath();
        // the jars hard-linked, not the folder: the controller finds its home from its jar's path
        Files.createDirectories(home.resolve("lib"));
        try (java.util.stream.Stream<Path> jars = Files.list(lib)) {
            for (Path jar : (Iterable<Path>) jars::iterator) {
                // Hard links need lib and the temp directory on one file system; createLink throws
                // otherwise.
                Files.createLink(home.resolve("lib").resolve(jar.getFileName()), jar);
            }
        }
        // json is taken from beside the lib folder, so it follows eap.lib.dir too.
        copy(lib.resolveSibling("json"), home.resolve("json"));
        for (String dir : new String[] {"properties", "webapps", "data/keystore"}) {
            copy(repoHome.resolve(dir), home.resolve(dir));
        }
        Files.deleteIfExists(home.resolve("properties/mongodb-user.properties"));
        log = root.resolve("controller.log").toFile();
        process = new ProcessBuilder("java", "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", "lib/*",
                "com.elranex.eap.start.EapLinuxMain").directory(home.toFile()).redirectErrorStream(true)
                .redirectOutput(log).start();
        // Checks the log every 250 ms for up to 180 s; if the deadline passes or the process exits
        // first, it is destroyed and the log goes into the exception.
        long end = System.currentTimeMillis() + 180000;
        while (!logText().contains("Controller started")) {
            if (System.currentTimeMillis() > end || !process.isAlive()) {
                process.destroy();
                process.waitFor(60, TimeUnit.SECONDS);
                throw new IllegalStateException("controller did not start:\n" + logText());
            }
            Thread.sleep(250);
        }
    }

    /**
     * Recreates from's tree under to; Files.walk yields each directory before its contents, so
     * parents exist before files are copied. Files.copy throws if a target file already exists.
     */
    private static void copy(Path from, Path to) throws IOException {
        try (java.util.stream.Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target);
                }
            }
        }
    }

    public String logText() throws IOException {
        return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    }

    /** POSTs the form fields (name, value, name, value, ...) and returns the answer's body. */
    public String post(String path, String... fields) throws Exception {
        StringBuilder form = new StringBuilder();
        // Reads fields as name/value pairs, dropping an odd trailing name; both are URL-encoded,
        // so a space becomes + and [ becomes %5B.
        for (int i = 0; i + 1 < fields.length; i += 2) {
            form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(fields[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:8080" + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build();
        // Returns the body whatever the status code; the shared http keeps the cookies of every
        // earlier call.
        return http.send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    /** The wizard's first user (admin / adminpass1), then a login with it. */
    public void configureAndLogIn() throws Exception {
        // The wizard's answer is ignored and empty type and aplist are sent; the login then leaves
        // the session cookie in http for later posts.
        post("/wizard/c", "userName", "admin", "password", "adminpass1", "email", "admin@example.org",
                "ssidName", "Lab", "ssidPassword", "labpass123", "type", "", "aplist", "");
        post("/login", "name", "admin", "password", "adminpass1");
    }

    public void stop() throws Exception {
        process.destroy();
        process.waitFor(60, TimeUnit.SECONDS);
    }
}
