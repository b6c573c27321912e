/*
 * Runs on the JavaFX thread, queued by ApRepository.scheduleAddOrUpdate, and applies one AP to the
 * displayed list: the first entry with the same MAC is replaced in place, keeping its row
 * position, otherwise the AP is appended.
 */
package com.elranex.eap.ui.discoveryutility.store;

import com.elranex.eap.ui.discoveryutility.model.APModel;

import java.util.ListIterator;

final class AddOrUpdateTask implements Runnable {

    final APModel apModel;

    AddOrUpdateTask(APModel apModel) {
        this.apModel = apModel;
    }

    @Override
    public void run() {
        ListIterator<APModel> it = ApRepository.displayAps.listIterator();
        while (it.hasNext()) {
            APModel cur = it.next();
            // Update.
            if (cur.getMac().equals(apModel.getMac())) {
                it.set(apModel);
                return;
            }
        }
        // Add.
        ApRepository.displayAps.add(apModel);
    }
}// class AddOrUpdateTask
