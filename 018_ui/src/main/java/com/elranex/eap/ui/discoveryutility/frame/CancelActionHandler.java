/*
 * Forwards the No-button action event unchanged to the cancel handler given to
 * showConfirmationWithCancel, which only wraps non-null handlers.
 */
package com.elranex.eap.ui.discoveryutility.frame;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

final class CancelActionHandler implements EventHandler<ActionEvent> {
    final EventHandler delegate;

    CancelActionHandler(EventHandler delegate) {
        this.delegate = delegate;
    }

    @Override
    public void handle(ActionEvent arg0) {
        delegate.handle(arg0);
    }

}
