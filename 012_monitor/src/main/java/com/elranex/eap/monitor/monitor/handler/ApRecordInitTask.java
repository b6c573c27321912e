/*
 * Runnable that runs full AP record initialization, through the listener's recordService, on the
 * init thread pool after a changed-version adoption.
 */
package com.elranex.eap.monitor.monitor.handler;

import com.elranex.eap.domain.eap.Ap;

class ApRecordInitTask implements Runnable {

    final Ap ap;
    final AdoptSuccessEventListener listener;

    ApRecordInitTask(AdoptSuccessEventListener listener, Ap ap) {
        this.listener = listener;
        this.ap = ap;
    }

    @Override
    public void run() {
        listener.recordService.initApRecord(ap);
    }
}
