/*
 * Upgrade stages from IDLE through DOWNLOADING, DOWNLOADED and UPGRADING to UPGRADED, with codes 0
 * to 4 in that order.
 */
package com.elranex.eap.monitor.monitor.service.impl;

enum UpgradeState {
    IDLE(0), DOWNLOADING(1), DOWNLOADED(2), UPGRADING(3), UPGRADED(4);

    private int code;

    UpgradeState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
