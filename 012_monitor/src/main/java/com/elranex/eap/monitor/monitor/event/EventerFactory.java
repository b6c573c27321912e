/*
 * Entry point for getting eventers by module name; a null name maps to DFT, and two shortcuts
 * return the ALT and LOG eventers that feed alerts and logs.
 */
package com.elranex.eap.monitor.monitor.event;

public class EventerFactory {

    public static Eventer getEventer(String module) {
        if (module == null) {
            module = "DFT";
        }

        return EventDispatcher.getEventer(module);
    }

    public static Eventer getAlertEventer() {
        return getEventer("ALT");
    }

    public static Eventer getLogEventer() {
        return getEventer("LOG");
    }
}
