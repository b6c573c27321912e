/*
 * Implements every Eventer overload by building a key and a level and passing them to the single
 * write method that a subclass supplies. The key joins the prefix, the module and the event name
 * with underscores, so the prefix decides the event's type downstream. Levels are INFO, WARNING,
 * ERROR, or null for debug. A time or AP MAC left out by the caller is passed on as null.
 */
package com.elranex.eap.monitor.monitor.event.eventer;

import java.util.Date;

public abstract class AbstractEventer implements EventSink {

    private final String prefix;

    public AbstractEventer() {
        // Keys from this constructor start with Default, and EventDispatcher registers no handler
        // for that type, so such events reach no listener.
        this.prefix = "Default";
    }

    public AbstractEventer(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Example: prefix ALT, module ap and event cpu give ALT_ap_cpu, whose type is ALT. Underscores
     * inside the module or event do not change the type, because only the first segment counts. An
     * underscore in the prefix would change it.
     */
    private String buildKey(String module, String event) {
        return prefix + "_" + module + "_" + event;
    }

    @Override
    public void info(String module, String event, String message) {
        write(buildKey(module, event), "INFO", message, null, null);
    }

    @Override
    public void info(String module, String event, String message, String apMac) {
        write(buildKey(module, event), "INFO", message, null, apMac);
    }

    @Override
    public void info(String module, String event, String message, Date datetime) {
        write(buildKey(module, event), "INFO", message, datetime, null);
    }

    @Override
    public void info(String module, String event, String message, Date datetime, String apMac) {
        write(buildKey(module, event), "INFO", message, datetime, apMac);
    }

    @Override
    public void warning(String module, String event, String message) {
        write(buildKey(module, event), "WARNING", message, null, null);
    }

    @Override
    public void warning(String module, String event, String message, String apMac) {
        write(buildKey(module, event), "WARNING", message, null, apMac);
    }

    @Override
    public void warning(String module, String event, String message, Date datetime) {
        write(buildKey(module, event), "WARNING", message, datetime, null);
    }

    @Override
    public void warning(String module, String event, String message, Date datetime, String apMac) {
        write(buildKey(module, event), "WARNING", message, datetime, apMac);
    }

    @Override
    public void error(String module, String event, String message) {
        write(buildKey(module, event), "ERROR", message, null, null);
    }

    @Override
    public void error(String module, String event, String message, String apMac) {
        write(buildKey(module, event), "ERROR", message, null, apMac);
    }

    @Override
    public void error(String module, String event, String message, Date datetime) {
        write(buildKey(module, event), "ERROR", message, datetime, null);
    }

    @Override
    public void error(String module, String event, String message, Date datetime, String apMac) {
        write(buildKey(module, event), "ERROR", message, datetime, apMac);
    }

    /**
     * The debug overloads write a null level, and LogHandler copies that null into the stored log
     * entry.
     */
    @Override
    public void debug(String module, String event, String message) {
        write(buildKey(module, event), null, message, null, null);
    }

    @Override
    public void debug(String module, String event, String message, String apMac) {
        write(buildKey(module, event), null, message, null, apMac);
    }

    @Override
    public void debug(String module, String event, String message, Date datetime) {
        write(buildKey(module, event), null, message, datetime, null);
    }

    @Override
    public void debug(String module, String event, String message, Date datetime, String apMac) {
        write(buildKey(module, event), null, message, datetime, apMac);
    }
}
