/*
 * Forwards the OK action of an information message to the caller's handler, which is the close
 * handler unless another was passed.
 */
package com.elranex.eap.ui.discoveryutility.frame;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

final class InfoActionHandler implements EventHandler<ActionEvent> {
    final EventHandler delegate;

    InfoActionHandler(EventHandler delegate) {
        this.delegate = delegate;
    }

    @Override
    public void handle(ActionEvent arg0) {
        delegate.handle(arg0);
    }

}
