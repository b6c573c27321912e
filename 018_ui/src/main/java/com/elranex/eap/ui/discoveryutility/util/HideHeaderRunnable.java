/*
 * Looks up the table's TableHeaderRow node and disables it; if no such node is found, lookup
 * returns null and nothing happens.
 */
package com.elranex.eap.ui.discoveryutility.util;

import javafx.scene.Node;
import javafx.scene.control.TableView;

final class HideHeaderRunnable implements Runnable {
    final TableView table;

    HideHeaderRunnable(TableView table) {
        this.table = table;
    }

    @Override
    public void run() {
        Node header = table.lookup("TableHeaderRow");
        if (null != header)
            header.setDisable(true);
    }

}
