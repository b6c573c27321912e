/*
 * Mutable holder that binds three pieces: a regex for recognising syslog content, a function that
 * turns SyslogStats into a LogEvent, and an ApEventHandler that later fills the AP's details into
 * that event. LogEventRegistry stores one holder per EventType and looks the holder up again
 * inside its parsers.
 */
package com.elranex.eap.eventlog;

import com.elranex.eap.domain.eapstats.SyslogStats;

import java.util.function.Function;
import java.util.regex.Pattern;

public class EventPattern {
    Pattern pattern;
    Function<SyslogStats, LogEvent> parser;
    ApEventHandler handler;

    /**
     * Package-private, so only classes in this package can build one; no argument is checked for
     * null.
     */
    EventPattern(Pattern pattern,
                 Function<SyslogStats, LogEvent> parser,
                 ApEventHandler handler) {
        this.pattern = pattern;
        this.parser = parser;
        this.handler = handler;
    }

    public Pattern getPattern() {
        return pattern;
    }

    public void setPattern(Pattern pattern) {
        this.pattern = pattern;
    }

    public Function<SyslogStats, LogEvent> getParser() {
        return parser;
    }

    public void setParser(Function<SyslogStats, LogEvent> parser) {
        this.parser = parser;
    }

    public ApEventHandler getHandler() {
        return handler;
    }

    public void setHandler(ApEventHandler handler) {
        this.handler = handler;
    }
}
