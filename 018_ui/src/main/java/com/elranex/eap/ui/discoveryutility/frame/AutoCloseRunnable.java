/*
 * Waits closeDelay milliseconds on its own thread, then queues AutoCloseTask on the JavaFX
 * application thread; an interrupt during the wait restores the interrupt flag and skips the
 * close.
 */
package com.elranex.eap.ui.discoveryutility.frame;

import javafx.application.Platform;

final class AutoCloseRunnable implements Runnable {
    final int closeDelay;

    AutoCloseRunnable(int closeDelay) {
        this.closeDelay = closeDelay;
    }
    
    @Override
    public void run() {
        try {
            // An interrupt cancels the close below.
            Thread.sleep(closeDelay);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        Platform.runLater(new AutoCloseTask(this));
    }

}
