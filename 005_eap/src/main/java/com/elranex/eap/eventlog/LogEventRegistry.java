/*
 * Lazily built singleton that maps an EventType to an EventPattern. Each pattern recognises an AP
 * syslog line, parses it into a LogEvent and later injects the AP's name and MAC. Parsed events
 * leave params 0 and 1 as null placeholders that the handler overwrites, so the handler must run
 * on an event before it is formatted, or the message shows "null". Insertion order is kept, and
 * callers only get a read-only view.
 */
package com.elranex.eap.eventlog;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogEventRegistry {
    private static LogEventRegistry instance = null;

    private final Map<EventType, EventPattern> patterns = new LinkedHashMap<>();

    private LogEventRegistry() {};

    public static LogEventRegistry getInstance() {
        if (instance == null) {
            instance = new LogEventRegistry();
            // Defaults are registered once, when the first instance is created.
            instance.registerDefaults();
        }

        return instance;
    }

    private void registerDefaults() {
        patterns.putIfAbsent(EventType.AP_IP_CHANGED, new EventPattern(
            //LAN IP and mask changed to 123 456
            Pattern.compile("LAN IP and mask changed to (?<ip>.*) (?<mask>.*)"),
            stats -> {
                String logContent = stats.getLogContent().trim();
                // The pattern is fetched from the map rather than captured, so setPattern on the
                // stored EventPattern changes what this parser matches.
                Matcher matcher = patterns.get(EventType.AP_IP_CHANGED).getPattern().matcher(logContent);
                // The whole trimmed line must match. Both groups are greedy, so the split falls at
                // the last space: "LAN IP and mask changed to ip1 mask1" gives ip "ip1" and mask
                // "mask1".
                if (matcher.matches()) {
                    String ip = matcher.group("ip");
                    String mask = matcher.group("mask");
                    // This resolves to the (site, type, params) constructor, giving four params:
                    // two null slots for the AP name and MAC, then ip and mask, to match the four
                    // %s of AP_IP_CHANGED.
                    LogEvent event = new LogEvent(null, EventType.AP_IP_CHANGED, null, null, ip, mask);
                    return event;
                } else {
                    // Content that does not match throws instead of returning null.
                    throw new IllegalStateException("No ip or mask matches log : " + stats.getLogContent());
                }
            },
            (ap, event) -> {
                //inject ap info into event
                Object[] params = event.getParams();
                // Overwrites the placeholders in place in the event's own params array.
                params[0] = ap.getName();
                params[1] = ap.getMac();
            })
        );

        // The pattern has no groups. The parser never reads the content and always returns a
        // params array of two nulls, sized for the template's two %s, for the handler to fill.
        patterns.putIfAbsent(EventType.AP_RADAR_DETECTED, new EventPattern(
            Pattern.compile("Radar Detected"),
            stats -> new LogEvent(null, EventType.AP_RADAR_DETECTED, null, null),
            (ap, event) -> {
                //inject ap info into event
                Object[] params = event.getParams();
                params[0] = ap.getName();
                params[1] = ap.getMac();
            })
        );
    }

    public Map<EventType, EventPattern> getPatterns() {
        // Returns a read-only view backed by the live map, not a copy.
        return Collections.unmodifiableMap(patterns);
    }


}
