/*
 * Shows the discovery view loaded from /fxml/discovery.fxml. It registers itself with EffectHost
 * first, then loads the layout, then calls the FXML controller's onCreate.
 */
package com.elranex.eap.ui.discoveryutility.frame.page;

import com.elranex.eap.ui.Launcher;
import com.elranex.eap.ui.discoveryutility.controller.DiscoveryController;
import com.elranex.eap.ui.discoveryutility.frame.EffectHost;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.layout.Pane;

public class DiscoveryPage extends Pane {
    private DiscoveryController controller;

    public DiscoveryPage() {
        EffectHost.setDiscoveryPage(this);
        init();
        controller.onCreate();
    }

    public void init() {
        FXMLLoader loader = new FXMLLoader();
        Parent discoveryPane;
        try {
            discoveryPane = loader.load(Launcher.class.getResourceAsStream("/fxml/discovery.fxml"));
            getChildren().addAll(discoveryPane);
        } catch (IOException e) {
            e.printStackTrace();
        }
        controller = loader.getController();
    }

    /**
     * Insets every child by 10 px left and right and 20 px top and bottom, so an 800 by 600 page
     * places it at (10, 20) with a size of 780 by 560.
     */
    protected void layoutChildren() {
        for (Node child : getChildren()) {
            child.resizeRelocate(10, 20, getWidth()-20, getHeight()-40);
        }
    }

    public DiscoveryController getDiscoveryController() {
        return controller;
    }

}
