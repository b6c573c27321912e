/*
 * Requests keyboard focus for the node when run; FieldBinder posts it with Platform.runLater.
 */
package com.elranex.eap.ui.discoveryutility.util;

import javafx.scene.Node;

final class FocusRunnable implements Runnable {
    final Node node;

    FocusRunnable(Node node) {
        this.node = node;
    }

    @Override
    public void run() {
        node.requestFocus();
    }

}
