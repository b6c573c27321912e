/*
 * Holds process-wide timing state for device requests in static fields keyed by a MAC string.
 * startRequestTiming opens a RequestTiming with the inform time, and recordEventTime and
 * recordWriteTime fill in the later stages. logRequestTiming then reports the gaps, and
 * removeRequestTiming drops the entry. The record and log calls only log a message when no timing
 * was started for that MAC. Separate maps keep a last event time per MAC and a running maximum end
 * time, alongside plain counters that callers set and reset.
 */
package com.elranex.eap.util;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * To record request timings. 
 * 
 */

public class RequestTimingCache {

    private static long timestamp = 0;

    private static ConcurrentHashMap<String, RequestTiming> requestTimings = new ConcurrentHashMap<String, RequestTiming>();

    private static ConcurrentHashMap<String, Long> macEventTimes = new ConcurrentHashMap<String, Long>();

    private static Logger logger = LoggerFactory.getLogger(RequestTimingCache.class);
    
    /**
     * Holds at most one entry, under END_TIME_KEY, kept as the largest finish time passed to
     * updateEndTime.
     */
    private static ConcurrentHashMap<String,Long> endTimes = new ConcurrentHashMap<String,Long>();
    
    private static Long lastEndTime = 0L;
    
    private static int eventCount = 0;
    private static int informCount = 0;
   
    /**
     * the key to store end time in endTimes map.
     */
    public static final String END_TIME_KEY = "endTime";

    public static ConcurrentHashMap<String, Long> getEndTimes() {
		return endTimes;
	}

	/**
	 * Replaces the map itself, so a reference taken earlier from getEndTimes still points at the
	 * old map. The other map setters behave the same way.
	 */
	public static void setEndTimes(ConcurrentHashMap<String, Long> endTimes) {
		RequestTimingCache.endTimes = endTimes;
	}

	public static Long getLastEndTime() {
		return lastEndTime;
	}

	public static void setLastEndTime(Long lastEndTime) {
		RequestTimingCache.lastEndTime = lastEndTime;
	}

	public static int getEventCount() {
		return eventCount;
	}

	public static void setEventCount(int eventCount) {
		RequestTimingCache.eventCount = eventCount;
	}

	public static int getInformCount() {
		return informCount;
	}

	public static void setInformCount(int informCount) {
		RequestTimingCache.informCount = informCount;
	}

	public static ConcurrentHashMap<String, RequestTiming> getRequestTimings() {
        return requestTimings;
    }

    public static void setRequestTimings(ConcurrentHashMap<String, RequestTiming> requestTimings) {
        RequestTimingCache.requestTimings = requestTimings;
    }

    public static ConcurrentHashMap<String, Long> getMacEventTimes() {
        return macEventTimes;
    }

    public static void setMacEventTimes(ConcurrentHashMap<String, Long> macEventTimes) {
        RequestTimingCache.macEventTimes = macEventTimes;
    }

    public static long getTimestamp() {
        return timestamp;
    }

    public static void setTimestamp(long timestamp) {
        RequestTimingCache.timestamp = timestamp;
    }

    public static void clearRequestTimings() {
        requestTimings.clear();
    }

    /**
     * mac must not be null, because ConcurrentHashMap rejects null keys. A write time for a MAC
     * with no started timing is dropped after logging.
     */
    public static void recordWriteTime(String mac, long writeTime) {

        RequestTiming timing = requestTimings.get(mac);
        if (timing == null)
        {
            logger.info("Error : cannot find the start info time of " + mac);
        } 
        else 
        {
        	timing.setWriteTime(writeTime);
        }
    }

    public static void startRequestTiming(String mac, long informTime) {

        // Replaces any existing timing for the MAC, discarding its recorded event and write times.
        RequestTiming timing = new RequestTiming(informTime);
        requestTimings.put(mac, timing);
    }

    public static void recordEventTime(String mac, long eventTime) {
        RequestTiming timing = requestTimings.get(mac);
        if (timing == null) {
            logger.info("Error : cannot find the start info time of " + mac);
        } else {
        	timing.setEventTime(eventTime);
        }
    }

    public static void logRequestTiming(String mac) {
        RequestTiming timing = requestTimings.get(mac);
        if (timing == null) {
            logger.info("no inform received for mac : " + mac);
        } else {
            // The differences are divided by 1,000,000 and labelled ms, so the times are expected
            // in nanoseconds. For example, inform 0 and event 2,500,000 print 2.5 ms.
            logger.info("handle inform time for mac : " + mac + ", event check : "
                    + ((double) (timing.getEventTime() - timing.getInformTime())) / 1000000 + " ms" + ", write cache : "
                    + ((double) (timing.getWriteTime() - timing.getEventTime())) / 1000000 + " ms");
        }
    }

    public static void removeRequestTiming(String mac) {
        requestTimings.remove(mac);
    }

    public static void putMacEventTime(String mac, long timestamp) {
        macEventTimes.put(mac, timestamp);
    }

    public static void removeMacEventTime(String mac) {
        macEventTimes.remove(mac);
    }

    public static Long getMacEventTime(String mac) {
        return macEventTimes.get(mac);
    }
    
    /**
     * Keeps the maximum: with 100 stored, finishTime 90 leaves 100 and finishTime 120 replaces it.
     * finishTime must not be null, because the map rejects null values and the comparison unboxes
     * it.
     */
    public static void updateEndTime(Long finishTime){
    	Long endTime = endTimes.get(END_TIME_KEY);
    	if (endTime == null){
    		endTimes.put(END_TIME_KEY, finishTime);
    	}else if(endTime < finishTime){
    		endTimes.put(END_TIME_KEY, finishTime);
    	}
    }
    
    public static Long getEndTime(){
    	return endTimes.get(END_TIME_KEY);
    }

    /**
     * Resets only lastEndTime and the two counters. timestamp and all three maps keep their
     * contents.
     */
    public static void resetCounters() {
    	RequestTimingCache.lastEndTime = 0L;
    	RequestTimingCache.informCount = 0;
    	RequestTimingCache.eventCount = 0;
    }
}
