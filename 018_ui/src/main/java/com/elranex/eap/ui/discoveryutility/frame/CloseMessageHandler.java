/*
 * Default button handler installed by AlertDialogs.initialize; a press closes and resets the
 * current message.
 */
package com.elranex.eap.ui.discoveryutility.frame;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

final class CloseMessageHandler implements EventHandler<ActionEvent> {
    
    @Override
    public void handle(ActionEvent arg0) {
        AlertDialogs.closeMessage();
    }
}
