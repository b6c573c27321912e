/*
 * Closes the current AlertDialogs message when run; AutoCloseRunnable posts it to the JavaFX
 * application thread.
 */
package com.elranex.eap.ui.discoveryutility.frame;

class AutoCloseTask implements Runnable {
    final AutoCloseRunnable task;

    AutoCloseTask(AutoCloseRunnable task) {
        this.task = task;
    }
    
    @Override
    public void run() {
        AlertDialogs.closeMessage();
    }

}
