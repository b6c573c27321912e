/*
 * Border layout whose center holds a DiscoveryPage created along with the pane; no other region is
 * filled here.
 */
package com.elranex.eap.ui.discoveryutility.frame;

import com.elranex.eap.ui.discoveryutility.frame.page.DiscoveryPage;

import javafx.scene.layout.BorderPane;

public class ToolBar extends BorderPane {

    private DiscoveryPage discoveryPage = new DiscoveryPage();

    /**
     * Create a panel contains detail area.
     */
    public ToolBar() {
        setCenter(discoveryPage);
    }

}
