/*
 * API for raising monitoring events in the manner of a logger: each level has four overloads that
 * add an optional timestamp, an AP MAC address, or both to the module, event name and message. In
 * the implementations shown, AbstractEventer turns each call into a key and a level, and
 * DispatchingEventer forwards the result to EventDispatcher.
 */
package com.elranex.eap.monitor.monitor.event;

import java.util.Date;

public interface Eventer {

    void info(String module, String event, String message);

    void info(String module, String event, String message, String apMac);

    void info(String module, String event, String message, Date datetime);

    void info(String module, String event, String message, Date datetime, String apMac);

    void warning(String module, String event, String message);

    void warning(String module, String event, String message, String apMac);

    void warning(String module, String event, String message, Date datetime);

    void warning(String module, String event, String message, Date datetime, String apMac);

    void error(String module, String event, String message);

    void error(String module, String event, String message, String apMac);

    void error(String module, String event, String message, Date datetime);

    void error(String module, String event, String message, Date datetime, String apMac);

    /**
     * In AbstractEventer, debug calls carry a null level rather than a DEBUG string.
     */
    void debug(String module, String event, String message);

    void debug(String module, String event, String message, String apMac);

    void debug(String module, String event, String message, Date datetime);

    void debug(String module, String event, String message, Date datetime, String apMac);
}
