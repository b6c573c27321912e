/*
 * Gives keyboard focus to the message pane's OK button when run later on the JavaFX thread.
 */
package com.elranex.eap.ui.discoveryutility.frame;

class FocusOkTask implements Runnable {


    final MessagePane pane;

    FocusOkTask(MessagePane pane) {
        this.pane = pane;
    }

    @Override
    public void run() {
        pane.okButton.requestFocus();
    }

}
