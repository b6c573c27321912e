/*
 * Drives the JavaFX discovery window in this JVM against a running DiscoveryServer and
 * MessageProcessor. The AP runs as a separate ApStub JVM, and its log file is the only view of
 * what it received and sent. All tests share one server start and one FX toolkit, but each opens
 * its own window and AP process with its own MAC. Waits poll the scene on the FX thread, or the
 * log, until a condition holds or about 30 s pass.
 */
package com.elranex.eap.ui.discoveryutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.elranex.eap.controller.Controller;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.EapMessageType;
import com.elranex.eap.i18n.Localizer;
import com.elranex.eap.net.constants.TransportConfig;
import com.elranex.eap.net.server.discovery.codec.DiscoveryMsgDecoder;
import com.elranex.eap.ui.discoveryutility.controller.DiscoveryController;
import com.elranex.eap.ui.discoveryutility.frame.EffectHost;
import com.elranex.eap.ui.discoveryutility.frame.MainPane;
import com.elranex.eap.ui.discoveryutility.frame.page.BatchSettingPage;
import com.elranex.eap.ui.discoveryutility.messaging.MessageProcessor;
import com.elranex.eap.ui.discoveryutility.model.APModel;
import com.elranex.eap.ui.discoveryutility.model.APStatus;
import com.elranex.eap.ui.discoveryutility.server.DiscoveryServer;
import com.elranex.eap.ui.discoveryutility.store.ApRegistry;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.TableRow;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Opens the discovery utility's window (needs an X display, e.g. from xvfb-run) and presses
 * "Batch Setting" with no AP selected: the utility's own message must show. With the AP stand-in
 * (the class stubs/ap starts) sending discovery, its MAC must show in the AP table; from the
 * window, the single-AP setting page and the batch setting page must get the controller address
 * to the stand-in (which applies and answers it), and the stand-in must then send its discovery
 * to that controller address.
 */
public class DiscoveryApplicationTest {

    /**
     * Messages come from the controller's own bundle, so assertions compare against the localized
     * text rather than the keys.
     */
    private static final Localizer MESSAGES = Localizer.forClass(DiscoveryController.class);

    /**
     * Set once the servers run, so later tests reuse them and exitFx stops only what was started.
     */
    private static boolean serversStarted;

    @BeforeClass
    public static void startFx() {
        // When no display is set, every test in the class is skipped rather than failed.
        assumeTrue("no X display (run under xvfb-run)", System.getenv("DISPLAY") != null);
        System.setProperty("eap.home", new File("home").getAbsolutePath());
        // The FX toolkit can be started only once per JVM, so it is started once for the whole
        // class.
        Platform.startup(() -> { });
    }

    @AfterClass
    public static void exitFx() throws Exception {
        if (serversStarted) {
            Controller.setStarted(false);
            DiscoveryServer.stop();
        }
        Platform.exit();
    }

    /** As Launcher's "discover" does: start the servers, let events through, run the processor. */
    static synchronized void startServers() throws Exception {
        // Being synchronized, together with the flag, keeps two callers from starting the servers
        // twice.
        if (!serversStarted) {
            DiscoveryServer.start();
            Controller.setStarted(true);
            // A daemon thread, so the processor does not keep the JVM alive after the tests.
            Thread processor = new Thread(new MessageProcessor());
            processor.setDaemon(true);
            processor.start();
            serversStarted = true;
        }
    }

    /** The stand-in that stubs/ap starts, run from the test's class path (home/lib is made later). */
    static Process startAp(String mac) throws Exception {
        return new ProcessBuilder("java", "-Deap.home=" + new File("home").getAbsolutePath(), "-cp",
                System.getProperty("java.class.path"), "com.elranex.eap.stubs.ApStub", "--controller", "127.0.0.1",
                "--mac", mac, "--interval", "1", "--inform", "1")
                .redirectErrorStream(true).redirectOutput(apLog(mac)).start();
    }

    /** What the stand-in logged: each message it got and sent, each setting it applied. */
    static String apLogText(String mac) throws Exception {
        // Reads the whole log on every call, so a wait sees every line written so far.
        return new String(Files.readAllBytes(apLog(mac).toPath()), StandardCharsets.UTF_8);
    }

    static File apLog(String mac) {
        return new File(System.getProperty("java.io.tmpdir"), "ap-stand-in-" + mac + ".log");
    }

    static Scene openWindow() throws Exception {
        // The stage has to be created and shown on the FX thread; null means the window did not
        // show.
        return onFxThread(() -> {
            Stage stage = new Stage();
            new DiscoveryApplication().start(stage);
            return stage.isShowing() ? stage.getScene() : null;
        });
    }

    static <T> T onFxThread(Callable<T> job) throws Exception {
        FutureTask<T> task = new FutureTask<T>(job);
        Platform.runLater(task);
        // Blocks the test thread until the job has run. An exception or failed assertion inside
        // the job comes back from get wrapped in an ExecutionException, and more than 30 s gives a
        // TimeoutException.
        return task.get(30, TimeUnit.SECONDS);
    }

    /** Waits up to 30 s for the condition, checked on the FX thread. */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        // 60 checks 500 ms apart, plus the time each check takes, come to about 30 s in all.
        for (int i = 0; i < 60; i++) {
            if (onFxThread(condition)) {
                return;
            }
            Thread.sleep(500);
        }
        throw new AssertionError(what);
    }


    static boolean showsLabel(Node node, String text) {
        // A label counts only if it and every parent above it are visible, because the children of
        // an invisible parent are never searched.
        if (node instanceof Label && node.isVisible() && text.equals(((Label) node).getText())) {
            return true;
        }
        if (node instanceof Parent && node.isVisible()) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                if (showsLabel(child, text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The table row that shows the AP, or null. */
    static TableRow<?> row(Scene scene, String mac) {
        // Rows are reused cells, so a row's item may be null or belong to another AP. The MAC is
        // compared ignoring case.
        for (Node node : scene.getRoot().lookupAll(".table-row-cell")) {
            Object item = ((TableRow<?>) node).getItem();
            if (item instanceof APModel && mac.equalsIgnoreCase(((APModel) item).getMac())) {
                return (TableRow<?>) node;
            }
        }
        return null;
    }

    /** Fills in controller address, username and password on a setting page and presses Apply. */
    static void apply(Parent page, String host) {
        page.applyCss(); // makes the skins, through which the fields are children
        // The first three text fields, in lookup order, are taken as the address, username and
        // password.
        List<Node> fields = Arrays.asList(page.lookupAll(".text-field").toArray(new Node[0]));
        ((TextField) fields.get(0)).setText(host);
        ((TextField) fields.get(1)).setText("admin");
        ((TextField) fields.get(2)).setText("admin");
        for (Node node : page.lookupAll(".button")) {
            // Every button whose text is the localized "g.apply" message is fired.
            if (MESSAGES.getMessage("g.apply").equals(((Button) node).getText())) {
                ((Button) node).fire();
            }
        }
    }

    /**
     * Starts the stand-in, opens its setting page from its "Manage" button, applies the controller
     * address and waits for the stand-in to apply and answer it; returns the running stand-in.
     */
    static Process settingPage(String mac, String host) throws Exception {
        // The servers and the window are up before the AP process starts.
        startServers();
        final Scene scene = openWindow();
        Process ap = startAp(mac);
        try {
            await("stand-in AP " + mac + " not listed in the table", () -> row(scene, mac) != null);
            onFxThread(() -> {
                ((ButtonBase) row(scene, mac).lookup(".button")).fire();
                apply(EffectHost.getSettingPage(mac), host);
                return null;
            });
            // All three lines must be in the log: the applied setting, its SET_RESPONSE and the
            // FORGET_RESPONSE.
            await("stand-in did not apply and answer the setting",
                    () -> apLogText(mac).contains("applied setting 1024: controller address " + host)
                            && apLogText(mac).contains("sent SET_RESPONSE (sequenceId 1024)")
                            && apLogText(mac).contains("sent FORGET_RESPONSE"));
            await("setting result not shown",
                    () -> showsLabel(EffectHost.getSettingPage(mac), APStatus.SETTING_SUCCEED.getName()));
            // On success the caller owns the running process and has to stop it.
            return ap;
        } catch (Exception | AssertionError e) {
            stop(ap);
            throw e;
        }
    }

    static void stop(Process ap) throws InterruptedException {
        ap.destroy();
        // Waits at most 10 s for the process to end after it is asked to.
        ap.waitFor(10, TimeUnit.SECONDS);
    }

    @Test
    public void launcherExitsWhenMainReturns() throws Exception {
        // Runs Launcher with "ui" in a separate JVM and throws its output away; the test only
        // checks that the process ends.
        Process launcher = new ProcessBuilder("java", "-Deap.home=" + new File("home").getAbsolutePath(), "-cp",
                System.getProperty("java.class.path"), "com.elranex.eap.ui.Launcher", "ui")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            // waitFor returns false if the process is still running after 30 s.
            assertTrue("Launcher still running after main returned", launcher.waitFor(30, TimeUnit.SECONDS));
        } finally {
            // Runs either way; it has no effect on a process that has already ended.
            launcher.destroyForcibly();
        }
    }

    @Test
    public void windowOpensAndBatchSettingWithoutSelectionShowsTheUtilityMessage() throws Exception {
        final String expected = MESSAGES.getMessage("g.error.selectAp");
        // Guards against the lookup handing back the key itself, which the assertion treats as the
        // bundle not being found.
        assertNotEquals("message bundle not found", "g.error.selectAp", expected);

        final Scene scene = openWindow();
        assertTrue("window not showing", scene != null && scene.getRoot() instanceof MainPane);

        boolean shown = onFxThread(() -> {
            Node msgPane = scene.lookup("#msg-pane");
            // The pane must exist and be hidden first, so a visible message can only come from
            // pressing the button.
            assertTrue("message pane showing before any action", msgPane != null && !msgPane.isVisible());
            ((Button) scene.lookup("#batchSetting")).fire();
            return msgPane.isVisible() && showsLabel(msgPane, expected);
        });
        assertTrue("message \"" + expected + "\" not shown", shown);
    }

    @Test
    public void apStandInSendingDiscoveryShowsInTheTable() throws Exception {
        final String mac = "AA-BB-CC-DD-EE-09";
        startServers();
        final Scene scene = openWindow();
        Process ap = startAp(mac);
        try {
            await("stand-in AP " + mac + " not listed in the table", () -> row(scene, mac) != null);
        } finally {
            // Stopped in finally whether or not the row appears.
            stop(ap);
        }
    }

    @Test
    public void settingPageSendsTheControllerAddressThatTheStandInApplies() throws Exception {
        stop(settingPage("AA-BB-CC-DD-EE-0A", "127.0.0.1"));
    }

    @Test
    public void batchSettingSendsTheControllerAddressThatTheStandInApplies() throws Exception {
        final String mac = "AA-BB-CC-DD-EE-0B";
        startServers();
        final Scene scene = openWindow();
        Process ap = startAp(mac);
        try {
            await("stand-in AP " + mac + " not listed in the table", () -> row(scene, mac) != null);
            onFxThread(() -> {
                ((ButtonBase) row(scene, mac).lookup(".check-box")).fire();
                ((Button) scene.lookup("#batchSetting")).fire();
                // The batch page is found by its type among the modal dimmer's children.
                for (Node node : EffectHost.getModalDimmer().getChildrenUnmodifiable()) {
                    if (node instanceof BatchSettingPage) {
                        apply((Parent) node, "127.0.0.1");
                    }
                }
                return null;
            });
            // Unlike settingPage, this waits only for the applied setting and its SET_RESPONSE.
            await("stand-in did not apply and answer the batch setting",
                    () -> apLogText(mac).contains("applied setting 1024: controller address 127.0.0.1")
                            && apLogText(mac).contains("sent SET_RESPONSE (sequenceId 1024)"));
            // The batch run must be finished, and its output must list the MAC with the success
            // status name.
            await("batch setting not finished", () -> !ApRegistry.isBusy()
                    && ApRegistry.outputText.get().contains(mac + ": " + APStatus.SETTING_SUCCEED.getName()));
        } finally {
            stop(ap);
        }
    }

    @Test
    public void standInSendsItsDiscoveryToTheControllerAddressItWasGiven() throws Exception {
        final String mac = "AA-BB-CC-DD-EE-0C";
        startServers();
        // the controller the AP is handed to: another loopback address, on the discovery port
        try (DatagramSocket controller = new DatagramSocket(null)) {
            // Address reuse must be set before bind to take effect, which is why the socket is
            // created unbound.
            controller.setReuseAddress(true);
            controller.bind(new InetSocketAddress("127.0.0.2", TransportConfig.EAP_DISCOVERY_PORT));
            Process ap = settingPage(mac, "127.0.0.2");
            // 65536 bytes can hold any UDP datagram, so the discovery message is never cut short.
            java.net.DatagramPacket packet = new java.net.DatagramPacket(new byte[65536], 65536);
            try {
                // Waits up to 10 s for the first datagram; if none comes, a SocketTimeoutException
                // fails the test.
                controller.setSoTimeout(10000);
                controller.receive(packet);
            } finally {
                stop(ap);
            }
            EmbeddedChannel decoder = new EmbeddedChannel(new DiscoveryMsgDecoder());
            // The received bytes are fed to the decoder as a Netty datagram, with the local
            // address as recipient and the packet's source as sender; readInbound then returns the
            // decoded message.
            decoder.writeInbound(new io.netty.channel.socket.DatagramPacket(
                    Unpooled.copiedBuffer(packet.getData(), 0, packet.getLength()),
                    (InetSocketAddress) controller.getLocalSocketAddress(),
                    (InetSocketAddress) packet.getSocketAddress()));
            EapMessage discovery = decoder.readInbound();
            assertEquals(EapMessageType.DISCOVERY.getIntValue(), discovery.getHeader().getType());
            // The MAC in the header must match exactly, including case.
            assertEquals(mac, discovery.getHeader().getMac());
        }
    }
}
