/*
 * Hosts the discovery screen loaded from /fxml/discovery.fxml, registers itself with FrameContext
 * and then calls the FXML controller's onCreate. Every child is laid out with 10-pixel side
 * margins and 20-pixel top and bottom margins.
 */
package com.elranex.eap.ui.discoveryutility.frame.page;

import com.elranex.eap.ui.Launcher;
import com.elranex.eap.ui.discoveryutility.controller.DiscoveryController;
import com.elranex.eap.ui.discoveryutility.frame.FrameContext;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.layout.Pane;

public class DiscoveryPage extends Pane {

    private DiscoveryController controller;

    public DiscoveryPage() {
        // Registration comes before loading, so FrameContext already holds this page when the
        // controller is created and onCreate runs.
        FrameContext.setDiscoveryPage(this);
        init();
        controller.onCreate();
    }

    public void init() {

        FXMLLoader loader = new FXMLLoader();
        try {
            Parent root = loader.load(Launcher.class.getResourceAsStream("/fxml/discovery.fxml"));
            this.getChildren().addAll(root);
        } catch (IOException e) {
            e.printStackTrace();
        }

        controller = loader.getController();

    }

    @Override
    protected void layoutChildren() {
        for (Node child : this.getChildren()) {
            // An 800 by 600 page places each child at (10, 20), sized 780 by 560.
            child.resizeRelocate(10, 20, this.getWidth() - 20, this.getHeight() - 40);
        }
    }

    public DiscoveryController getDiscoveryController() {
        return controller;
    }
}
