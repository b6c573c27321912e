package com.elranex.eap.ui.discoveryutility;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.elranex.eap.i18n.Logger2;
import com.elranex.eap.ui.discoveryutility.controller.DiscoveryController;
import com.elranex.eap.ui.discoveryutility.frame.MainPane;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.junit.Test;

/**
 * Opens the discovery utility's window (needs an X display, e.g. from xvfb-run) and presses
 * "Batch Setting" with no AP selected: the utility's own message must show.
 */
public class DiscoveryApplicationTest {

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
        assumeTrue("no X display (run under xvfb-run)", System.getenv("DISPLAY") != null);
        System.setProperty("eap.home", new File("home").getAbsolutePath());
        final String expected = Logger2.forClass(DiscoveryController.class).getMessage("g.error.selectAp");
        assertNotEquals("message bundle not found", "g.error.selectAp", expected);

        Platform.startup(() -> { });
        try {
            final Scene scene = onFxThread(() -> {
                Stage stage = new Stage();
                new DiscoveryApplication().start(stage);
                return stage.isShowing() ? stage.getScene() : null;
            });
            assertTrue("window not showing", scene != null && scene.getRoot() instanceof MainPane);

            boolean shown = onFxThread(() -> {
                Node msgPane = scene.lookup("#msg-pane");
                assertTrue("message pane showing before any action", msgPane != null && !msgPane.isVisible());
                ((Button) scene.lookup("#batchSetting")).fire();
                return msgPane.isVisible() && showsLabel(msgPane, expected);
            });
            assertTrue("message \"" + expected + "\" not shown", shown);
        } finally {
            Platform.exit();
        }
    }
}
