/*
 * Runnable that runs record initialization for an AP adopted with an unchanged configuration
 * version, through the listener's recordService, on the init thread pool.
 */
package com.elranex.eap.monitor.monitor.handler;

import com.elranex.eap.domain.eap.Ap;

class SameVersionRecordTask implements Runnable {

    final Ap ap;
    final AdoptSuccessEventListener listener;

    SameVersionRecordTask(AdoptSuccessEventListener listener, Ap ap) {
        this.listener = listener;
        this.ap = ap;
    }

    @Override
    public void run() {
        listener.recordService.initRecordForSameVersion(ap);
    }
}
