/*
 * Shortcut over EventerContext: a null name maps to DFT, and fixed names give the alert and log
 * eventers.
 */
package com.elranex.eap.monitor.monitor.eventer;

public class EventerManager {

    public static Eventer getEventer(String name) {
        String actualName = (name != null) ? name : "DFT";
        return EventerContext.getEventer(actualName);
    }

    public static Eventer getAlerter() {
        return getEventer("ALT");
    }

    public static Eventer getLogger() {
        return getEventer("LOG");
    }
}
