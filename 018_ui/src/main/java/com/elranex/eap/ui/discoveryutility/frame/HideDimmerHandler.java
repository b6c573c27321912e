/*
 * Runs when hideWithFade's fade-out ends: stops caching, hides the dimmer and removes all its
 * children, so the next showWithFade starts from an empty layer.
 */
package com.elranex.eap.ui.discoveryutility.frame;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class HideDimmerHandler implements EventHandler<ActionEvent> {
    final ContentPanel owner;
    final ContentPanel dimmer;

    HideDimmerHandler(ContentPanel owner, ContentPanel dimmer) {
        this.owner = owner;
        this.dimmer = dimmer;
    }
    
    @Override
    public void handle(ActionEvent arg0) {
        dimmer.setCache(false);
        dimmer.setVisible(false);
        dimmer.getChildren().clear();
    }

}
