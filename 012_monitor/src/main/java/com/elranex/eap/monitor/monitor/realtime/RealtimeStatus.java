/*
 * Realtime device states, each paired with an int code from 0 (init) to 6 (rebootFail).
 */
package com.elranex.eap.monitor.monitor.realtime;

public enum RealtimeStatus {

    init(0),
    rebooting(1),
    upgrading(2),
    configuring(3),
    rebootok(4),
    adoptConfiguring(5),
    rebootFail(6);

    private int value;

    public int getValue() {
        return value;
    }

    /**
     * Enum constants are shared singletons, so a value set here is seen by every user of that
     * constant.
     */
    public void setValue(int value) {
        this.value = value;
    }

    RealtimeStatus(int value) {
        this.value = value;
    }
}
