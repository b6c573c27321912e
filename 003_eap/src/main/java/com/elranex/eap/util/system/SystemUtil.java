package com.elranex.eap.util.system;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Operating system helpers for the launcher: the OS type, running commands, process ids, ports
 * in use and the local IPv4 addresses.
 */
public class SystemUtil {
    private static final Logger logger = LoggerFactory.getLogger(SystemUtil.class);

    /**
     * Name of the Windows firewall rule that lets the controller's Java process accept
     * connections.
     */
    private static final String FIREWALL_RULE_NAME = "EAP Controller";

    /**
     * Without os.name the name is empty and every OS check is false. Locale.ENGLISH keeps the
     * lowercasing independent of the default locale.
     */
    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);

    /** State of a listening socket in /proc/net/tcp and /proc/net/tcp6. */
    private static final String TCP_LISTEN = "0A";

    public static boolean isWindowsOS() {
        return OS_NAME.startsWith("windows");
    }

    public static boolean isLinuxOS() {
        return OS_NAME.contains("linux");
    }

    public static boolean isMacOS() {
        // "Mac OS X" lowercases to "mac os x".
        return OS_NAME.contains("mac");
    }

    /**
     * True when the controller runs on Windows with a display, where the launcher window shows
     * its messages; otherwise they go to the console.
     */
    public static boolean isGuiMode() {
        return isWindowsOS() && !GraphicsEnvironment.isHeadless();
    }

    /**
     * Runs the command directly; the command line is split at white space.
     */
    public static Process execute(String command) throws IOException {
        // Runtime.exec splits at white space without honouring quotes, so an argument containing
        // spaces cannot be passed this way.
        return Runtime.getRuntime().exec(command);
    }

    /**
     * Runs the command line through /bin/sh, so it may use shell syntax.
     */
    public static Process executeBySh(String command) throws IOException {
        return new ProcessBuilder("/bin/sh", "-c", command).start();
    }

    public static String getCurrentSystemProcessID() {
        return String.valueOf(ProcessHandle.current().pid());
    }

    /**
     * True while a process with this id exists.
     *
     * @throws IOException when the id is not a number
     */
    public static boolean checkProcess(String pid) throws IOException {
        return ProcessHandle.of(parsePid(pid)).map(ProcessHandle::isAlive).orElse(false);
    }

    /**
     * Ends the process: the termination signal on Linux and other Unix systems (the process may
     * run its shutdown hooks), taskkill /F on Windows. Killing the current process is allowed.
     */
    public static void killProcessByProcessID(String pid) throws IOException {
        // The id goes through parsePid, so " 123 " is passed as "123" and text that is not a
        // number never reaches the command line.
        String id = String.valueOf(parsePid(pid));
        Process process;
        if (isWindowsOS()) {
            process = new ProcessBuilder("taskkill", "/F", "/PID", id).redirectErrorStream(true).start();
        } else {
            process = new ProcessBuilder("kill", id).redirectErrorStream(true).start();
        }
        // The merged output is read to its end before waiting, so the command cannot block on a
        // full pipe.
        String output = readAll(process.getInputStream());
        int exit = waitFor(process);
        if (exit != 0) {
            throw new IOException("failed to kill process " + id + " (exit " + exit + "): " + output.trim());
        }
    }

    /**
     * Stops the mongod listening on the TCP port by ending its process; does nothing when no
     * process listens there.
     */
    public static void shutDownMongoDb(String port) throws IOException {
        // A port that is not a number throws NumberFormatException, not IOException. Only the
        // first listener found is ended.
        String pid = findListeningPid(Integer.parseInt(port.trim()));
        if (pid == null) {
            logger.debug("no process listens on port {}", port);
            return;
        }
        logger.debug("stopping process {} that listens on port {}", pid, port);
        killProcessByProcessID(pid);
    }

    /**
     * True when a TCP socket listens on the port or a UDP socket is bound to it. Linux reads the
     * socket tables of /proc/net; other systems try to bind the port.
     *
     * @throws NumberFormatException when the port is not a number
     */
    public static boolean portOccupied(String port) throws IOException {
        int portNumber = Integer.parseInt(port.trim());
        // Without /proc/net/tcp, Linux falls back to binding, as other systems do.
        if (isLinuxOS() && new File("/proc/net/tcp").exists()) {
            // A TCP socket counts only when listening; any bound UDP socket counts.
            return !procNetInodes(portNumber, true).isEmpty() || !procNetInodes(portNumber, false).isEmpty();
        }
        return !canBind(portNumber);
    }

    /**
     * Creates the database user unless it exists, by feeding a script to the mongo shell started
     * with the given command line (mongo executable, database and arguments).
     *
     * @throws IOException when the shell cannot be run or ends with an error
     */
    public static void addUser(String command, String username, String password) throws IOException {
        if (username == null || password == null) {
            throw new IOException("database user name or password is not set");
        }
        // An error makes the shell exit with 1, which is reported as failure below.
        String script = "try {\n"
                + "    var u = " + jsString(username) + ";\n"
                + "    if (db.getUser(u) == null) {\n"
                + "        db.createUser({user: u, pwd: " + jsString(password) + ", roles: [\"readWrite\", \"dbAdmin\"]});\n"
                + "    }\n"
                + "} catch (e) {\n"
                + "    print(e);\n"
                + "    quit(1);\n"
                + "}\n";
        // On Linux the command line goes through sh; elsewhere it is split at white space.
        Process process = isLinuxOS() ? executeBySh(command) : execute(command);
        // Closing stdin ends the script, so the shell runs it and exits.
        try (OutputStream in = process.getOutputStream()) {
            in.write(script.getBytes(StandardCharsets.UTF_8));
        }
        // The output is drained so the shell cannot block on a full pipe; it is not logged, as
        // it may repeat the script.
        readAll(process.getInputStream());
        readAll(process.getErrorStream());
        int exit = waitFor(process);
        if (exit != 0) {
            throw new IOException("mongo shell ended with " + exit);
        }
    }

    /**
     * The IPv4 addresses of the interfaces that are up, loopback excluded; the list may be
     * changed by the caller.
     */
    public static List<String> getAllLocalIps() {
        List<String> ips = new ArrayList<String>();
        for (InterfaceAddress address : getAllInterfaceAddress()) {
            if (address.getAddress().isLoopbackAddress()) {
                continue;
            }
            ips.add(address.getAddress().getHostAddress());
        }
        return ips;
    }

    /**
     * The IPv4 interface addresses (address and prefix length) of the interfaces that are up,
     * loopback included, so an AP on this machine is matched too. Empty when the interfaces cannot
     * be read.
     */
    public static List<InterfaceAddress> getAllInterfaceAddress() {
        List<InterfaceAddress> result = new ArrayList<InterfaceAddress>();
        try {
            // Virtual interfaces that are up are included too.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp()) {
                    continue;
                }
                for (InterfaceAddress address : ni.getInterfaceAddresses()) {
                    if (address.getAddress() instanceof Inet4Address) {
                        result.add(address);
                    }
                }
            }
        } catch (SocketException | NullPointerException e) {
            // getNetworkInterfaces returns null when the machine has no interface at all.
            logger.warn("fail to read network interfaces .", e);
        }
        return result;
    }

    /**
     * Opens http://ip:port/ in the default browser; failures are only logged.
     */
    public static void openUrl(String ip, int port) {
        String url = "http://" + ip + ":" + port + "/";
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
            } else if (isWindowsOS()) {
                // Fallbacks for when java.awt.Desktop cannot browse, e.g. in a headless JVM.
                new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url).start();
            } else {
                new ProcessBuilder("xdg-open", url).start();
            }
        } catch (Exception e) {
            logger.warn("fail to open " + url, e);
        }
    }

    /**
     * Removes the controller's inbound rule from the Windows firewall; nothing on other systems.
     */
    public static void deleteFireWallRule() {
        if (!isWindowsOS()) {
            return;
        }
        // netsh deletes every rule with this name, so rules added more than once are all removed.
        runQuietly("netsh", "advfirewall", "firewall", "delete", "rule", "name=" + FIREWALL_RULE_NAME);
    }

    /**
     * Adds an inbound Windows firewall rule that allows the running Java executable; nothing on
     * other systems.
     */
    public static void addFireWallRule() {
        if (!isWindowsOS()) {
            return;
        }
        // The running executable when the JVM reports it, otherwise javaw.exe under java.home.
        String program = ProcessHandle.current().info().command().orElse(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "javaw.exe");
        // netsh accepts duplicate names, so each call adds another rule.
        runQuietly("netsh", "advfirewall", "firewall", "add", "rule", "name=" + FIREWALL_RULE_NAME,
                "dir=in", "action=allow", "program=" + program, "enable=yes");
    }

    public static void systemGc() {
        System.gc();
    }

    private static long parsePid(String pid) throws IOException {
        try {
            // null and blank both become "" and so an IOException; surrounding spaces are dropped.
            return Long.parseLong(pid == null ? "" : pid.trim());
        } catch (NumberFormatException e) {
            throw new IOException("invalid process id: " + pid);
        }
    }

    /**
     * Waits for the process; an interrupt stops the wait, keeps the interrupt flag and counts as
     * failure.
     */
    private static int waitFor(Process process) {
        try {
            return process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // -1 makes callers that check for 0 treat the interrupt as failure.
            return -1;
        }
    }

    private static String readAll(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            // readLine drops a "\r" as well as the "\n", so Windows output can be split on "\n"
            // later. Returns only once the process closes the stream.
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        }
        return sb.toString();
    }

    private static void runQuietly(String... command) {
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output = readAll(process.getInputStream());
            int exit = waitFor(process);
            // Failures are only logged, and callers get no result.
            logger.debug("{} ended with {}: {}", String.join(" ", command), exit, output.trim());
        } catch (IOException e) {
            logger.warn("fail to run " + String.join(" ", command), e);
        }
    }

    /**
     * Quotes a string as a JavaScript string literal.
     */
    private static String jsString(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                // E.g. a"b becomes "a\"b", so quotes and backslashes cannot end the literal early.
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == 0x2028 || c == 0x2029) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    /**
     * Binds the port for TCP and for UDP on all addresses; false when either is taken.
     */
    private static boolean canBind(int port) throws IOException {
        try (ServerSocket server = new ServerSocket()) {
            // Has to be set before bind to take effect. The port is bound on the wildcard address.
            server.setReuseAddress(false);
            server.bind(new InetSocketAddress(port));
        } catch (BindException e) {
            return false;
        }
        // The null argument makes an unbound socket, so the option can be set before binding. UDP
        // is tried only when TCP was free.
        try (DatagramSocket socket = new DatagramSocket(null)) {
            socket.setReuseAddress(false);
            socket.bind(new InetSocketAddress(port));
        } catch (BindException e) {
            return false;
        } catch (SocketException e) {
            // Some systems report a busy UDP port with a plain SocketException.
            return false;
        }
        return true;
    }

    /**
     * The socket inodes bound to the local port: listening TCP sockets, or any UDP socket.
     */
    private static Set<String> procNetInodes(int port, boolean tcp) throws IOException {
        Set<String> inodes = new HashSet<String>();
        String[] tables = tcp ? new String[] {"/proc/net/tcp", "/proc/net/tcp6"}
                : new String[] {"/proc/net/udp", "/proc/net/udp6"};
        for (String table : tables) {
            Path path = Paths.get(table);
            if (!Files.exists(path)) {
                continue;
            }
            List<String> lines = Files.readAllLines(path, StandardCharsets.US_ASCII);
            // The first line holds the column names.
            for (int i = 1; i < lines.size(); i++) {
                // Columns: 1 is the local address:port in hex, 3 the state, 9 the inode.
                String[] fields = lines.get(i).trim().split("\\s+");
                if (fields.length < 10) {
                    continue;
                }
                String local = fields[1];
                int colon = local.lastIndexOf(':');
                // The port is hex, e.g. "0100007F:6989" is port 27017.
                if (colon < 0 || Integer.parseInt(local.substring(colon + 1), 16) != port) {
                    continue;
                }
                if (tcp && !TCP_LISTEN.equals(fields[3])) {
                    continue;
                }
                inodes.add(fields[9]);
            }
        }
        return inodes;
    }

    /**
     * The id of the process that listens on the TCP port, or null when none is found.
     */
    private static String findListeningPid(int port) throws IOException {
        if (isWindowsOS()) {
            Process process = new ProcessBuilder("netstat", "-ano", "-p", "TCP").redirectErrorStream(true).start();
            String output = readAll(process.getInputStream());
            waitFor(process);
            for (String line : output.split("\n")) {
                // Proto, local address, foreign address, state, pid
                String[] fields = line.trim().split("\\s+");
                if (fields.length == 5 && "LISTENING".equalsIgnoreCase(fields[3])
                        && fields[1].endsWith(":" + port)) {
                    return fields[4];
                }
            }
            return null;
        }
        if (isMacOS()) {
            // -t prints only process ids, one per line; the first numeric line is taken.
            Process process = new ProcessBuilder("lsof", "-nP", "-iTCP:" + port, "-sTCP:LISTEN", "-t")
                    .redirectErrorStream(true).start();
            String output = readAll(process.getInputStream());
            waitFor(process);
            for (String line : output.split("\n")) {
                if (line.trim().matches("\\d+")) {
                    return line.trim();
                }
            }
            return null;
        }
        // Other Unix systems take this path too. Without the /proc tables the set is empty and
        // null is returned.
        Set<String> inodes = procNetInodes(port, true);
        if (inodes.isEmpty()) {
            return null;
        }
        File[] processes = new File("/proc").listFiles();
        if (processes == null) {
            return null;
        }
        // Processes of other users may be unreadable, so a listener can be missed and null
        // returned.
        for (File dir : processes) {
            if (!dir.getName().matches("\\d+")) {
                continue;
            }
            File[] fds = new File(dir, "fd").listFiles();
            if (fds == null) {
                // Not readable for this user.
                continue;
            }
            for (File fd : fds) {
                try {
                    String target = Files.readSymbolicLink(fd.toPath()).toString();
                    if (target.startsWith("socket:[")
                            && inodes.contains(target.substring(8, target.length() - 1))) {
                        return dir.getName();
                    }
                } catch (IOException | UnsupportedOperationException e) {
                    // The descriptor was closed meanwhile or cannot be read.
                }
            }
        }
        return null;
    }
}
