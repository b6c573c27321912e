package com.elranex.eap.ui.discoveryutility;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.elranex.eap.controller.Controller;
import com.elranex.eap.i18n.Logger2;
import com.elranex.eap.ui.discoveryutility.controller.DiscoveryController;
import com.elranex.eap.ui.discoveryutility.frame.MainPane;
import com.elranex.eap.ui.discoveryutility.messaging.MessageProcessor;
import com.elranex.eap.ui.discoveryutility.model.APModel;
import com.elranex.eap.ui.discoveryutility.server.DiscoveryServer;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Opens the discovery utility's window (needs an X display, e.g. from xvfb-run) and presses
 * "Batch Setting" with no AP selected: the utility's own message must show; with the AP stand-in
 * (the class stubs/ap starts) sending discovery, its MAC must show in the AP table.
 */
public class DiscoveryApplicationTest {

    @BeforeClass
    public static void startFx() {
        assumeTrue("no X display (run under xvfb-run)", System.getenv("DISPLAY") != null);
        System.setProperty("eap.home", new File("home").getAbsolutePath());
        Platform.startup(() -> { });
    }

    @AfterClass
    public static void exitFx() {
        Platform.exit();
    }

    static Scene openWindow() throws Exception {
        return onFxThread(() -> {
            Stage stage = new Stage();
            new DiscoveryApplication().start(stage);
            return stage.isShowing() ? stage.getScene() : null;
        });
    }

    static <T> T onFxThread(Callable<T> job) throws Exception {
        FutureTask<T> task = new FutureTask<T>(job);
        Platform.runLater(task);
        return task.get(30, TimeUnit.SECONDS);
    }

    static boolean showsLabel(Node node, String text) {
        if (node instanceof Label && node.isVisible() && text.equals(((Label) node).getText())) {
            return true;
        }
        if (node instanceof javafx.scene.Parent && node.isVisible()) {
            for (Node child : ((javafx.scene.Parent) node).getChildrenUnmodifiable()) {
                if (showsLabel(child, text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void windowOpensAndBatchSettingWithoutSelectionShowsTheUtilityMessage() throws Exception {
        final String expected = Logger2.forClass(DiscoveryController.class).getMessage("g.error.selectAp");
        assertNotEquals("message bundle not found", "g.error.selectAp", expected);

        final Scene scene = openWindow();
        assertTrue("window not showing", scene != null && scene.getRoot() instanceof MainPane);

        boolean shown = onFxThread(() -> {
            Node msgPane = scene.lookup("#msg-pane");
            assertTrue("message pane showing before any action", msgPane != null && !msgPane.isVisible());
            ((Button) scene.lookup("#batchSetting")).fire();
            return msgPane.isVisible() && showsLabel(msgPane, expected);
        });
        assertTrue("message \"" + expected + "\" not shown", shown);
    }

    @Test
    public void apStandInSendingDiscoveryShowsInTheTable() throws Exception {
        final String mac = "AA-BB-CC-DD-EE-09";
        // as Launcher's "discover" does: start the servers, let events through, run the processor
        DiscoveryServer.start();
        Controller.setStarted(true);
        Thread processor = new Thread(new MessageProcessor());
        processor.setDaemon(true);
        processor.start();
        final Scene scene = openWindow();
        File apLog = new File(System.getProperty("java.io.tmpdir"), "ap-stand-in.log");
        // The stand-in that stubs/ap starts, run from the test's class path (home/lib is made later).
        Process ap = new ProcessBuilder("java", "-Deap.home=" + new File("home").getAbsolutePath(), "-cp",
                System.getProperty("java.class.path"), "com.elranex.eap.stubs.ApStub", "--controller", "127.0.0.1",
                "--mac", mac)
                .redirectErrorStream(true).redirectOutput(apLog).start();
        try {
            boolean listed = false;
            for (int i = 0; i < 40 && !listed; i++) {
                Thread.sleep(500);
                listed = onFxThread(() -> {
                    for (Node node : scene.getRoot().lookupAll(".table-view")) {
                        for (Object row : ((TableView<?>) node).getItems()) {
                            if (mac.equalsIgnoreCase(((APModel) row).getMac())) {
                                return true;
                            }
                        }
                    }
                    return false;
                });
            }
            assertTrue("stand-in AP " + mac + " not listed in the table", listed);
        } finally {
            ap.destroy();
            ap.waitFor(10, TimeUnit.SECONDS);
            Controller.setStarted(false);
            DiscoveryServer.stop();
        }
    }
}
