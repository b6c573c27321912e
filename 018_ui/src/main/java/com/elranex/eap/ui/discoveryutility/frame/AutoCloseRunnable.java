package com.elranex.eap.ui.discoveryutility.frame;

import javafx.application.Platform;

/**
 * Sleeps on a background thread, then closes the message on the JavaFX thread.
 */
final class AutoCloseRunnable implements Runnable {
    final int closeDelay;

    AutoCloseRunnable(int closeDelay) {
        this.closeDelay = closeDelay;
    }
    
    @Override
    public void run() {
        try {
            // An interrupt is swallowed, so the close below still runs early instead of being
            // cancelled.
            Thread.sleep(closeDelay);
        } catch (InterruptedException e) {
        }
        Platform.runLater(new AutoCloseTask(this));
    }

}
