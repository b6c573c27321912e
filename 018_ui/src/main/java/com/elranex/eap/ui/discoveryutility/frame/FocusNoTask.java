/*
 * Gives keyboard focus to the message pane's No button when run later on the JavaFX thread.
 */
package com.elranex.eap.ui.discoveryutility.frame;

class FocusNoTask implements Runnable {

    
    final MessagePane pane;

    FocusNoTask(MessagePane pane) {
        this.pane = pane;
    }

    @Override
    public void run() {
        pane.noButton.requestFocus();
    }

}
