package com.elranex.eap.monitor.monitor.event.threshold;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks, per AP MAC, how many consecutive CPU samples are above 70 and how many memory samples
 * are above 80, in two separate static maps. A sample at or below the limit resets that AP's count
 * to zero. The tenth consecutive high sample also resets it, so a stored count stays between 0 and
 * 9.
 */
public class UsageThreshold {
    private static final Logger log = LoggerFactory.getLogger(UsageThreshold.class);

    // consecutive samples above the threshold per AP; restarted after ten
    private static final Map<String, Counter> cpuCounters = new ConcurrentHashMap<String, Counter>();
    private static final Map<String, Counter> memoryCounters = new ConcurrentHashMap<String, Counter>();

    public static void recordCpu(String apMac, Integer cpu) {
        Counter counter = cpuCounters.get(apMac);
        if (counter == null) {
            counter = new Counter();
            cpuCounters.put(apMac, counter);
        }

        // A null cpu value throws NullPointerException when it is unboxed for this comparison.
        if (cpu > 70) {
            log.debug("AP[" + apMac + "]'s CPU was " + cpu);
            int count = counter.increment();
            // Example: nine samples of 75 leave the count at 9; a tenth makes increment return 10,
            // which resets it to 0.
            if (count >= 10) {
                counter.setCount(0);
            }
        } else {
            counter.setCount(0);
        }
    }

    public static void recordMemory(String apMac, Integer meominfo) {
        Counter counter = memoryCounters.get(apMac);
        if (counter == null) {
            counter = new Counter();
            memoryCounters.put(apMac, counter);
        }

        // The memory limit is stricter than the CPU one: only values above 80 count.
        if (meominfo > 80) {
            log.debug("AP[" + apMac + "]'s Memory was " + meominfo);
            int count = counter.increment();
            if (count >= 10) {
                counter.setCount(0);
            }
        } else {
            counter.setCount(0);
        }
    }
}
