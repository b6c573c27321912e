/*
 * Runs on the JavaFX thread, queued by ApRepository.scheduleRemove, and deletes the first
 * displayed entry whose MAC matches the given AP; if none matches, the list is left unchanged.
 */
package com.elranex.eap.ui.discoveryutility.store;

import com.elranex.eap.ui.discoveryutility.model.APModel;

import java.util.Iterator;

final class RemoveTask implements Runnable {

    final APModel apModel;

    RemoveTask(APModel apModel) {
        this.apModel = apModel;
    }

    @Override
    public void run() {
        Iterator<APModel> it = ApRepository.displayAps.iterator();
        while (it.hasNext()) {
            APModel cur = it.next();
            // Remove.
            if (cur.getMac().equals(apModel.getMac())) {
                it.remove();
                return;
            }
        }
    }

}// class RemoveTask
