/*
 * Runs when showWithFade's fade-in keyframe ends and turns node caching off on the dimmer, which
 * showWithFade switched on for the animation.
 */
package com.elranex.eap.ui.discoveryutility.frame;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class ClearCacheHandler implements EventHandler<ActionEvent> {
    final ContentPanel owner;
    final ContentPanel dimmer;

    ClearCacheHandler(ContentPanel owner, ContentPanel dimmer) {
        this.owner = owner;
        this.dimmer = dimmer;
    }
    
    @Override
    public void handle(ActionEvent arg0) {
        dimmer.setCache(false);
    }

}
