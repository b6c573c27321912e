/*
 * Tracks, per AP MAC, how many consecutive utilization samples exceeded a limit. Once ten in a row
 * are seen, it raises an alert event and starts counting again from zero. CPU and memory keep
 * separate counters, held in static maps shared by all callers.
 */
package com.elranex.eap.monitor.monitor.eventer.filter;

import com.elranex.eap.monitor.monitor.event.threshold.Counter;
import com.elranex.eap.monitor.monitor.eventer.EventerManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CpuMemoryAlarmFilter {

	private static final Logger logger = LoggerFactory.getLogger(CpuMemoryAlarmFilter.class);


	private static final Map<String,Counter> cpuCountMap = new ConcurrentHashMap<String, Counter>();
	private static final Map<String,Counter> memoryCountMap = new ConcurrentHashMap<String, Counter>();


	/**
	 * A null reading throws when unboxed for the comparison.
	 */
	public static void filterCpuStatus(String apMac , Integer cpuUti) {
		Counter   preCpuCount = cpuCountMap.get(apMac);
		if (preCpuCount == null)  {
			preCpuCount = new Counter();
			cpuCountMap.put(apMac, preCpuCount);
		}

		// alert after 10 consecutive high readings, then restart counting
		if (cpuUti > 70) {
			logger.debug("AP["+apMac +"]'s CPU was " + cpuUti);
			int total = preCpuCount.increment();
			if (total >=10) {
                // Sent through the ALT eventer with key ALT_AP_BusyOfCpu and no level, so it
                // reaches AlertAppender.
                EventerManager.getAlerter().event("AP", "BusyOfCpu","CPU utilization of AP "+ apMac +" is too high",apMac);
                preCpuCount.setCount(0);
			}
		}else {
			// Any reading of 70 or less breaks the streak.
			preCpuCount.setCount(0);
		}

	}

	public static void filterMemoryStatus(String apMac,Integer memUti) {


		Counter preMemoryCount = memoryCountMap.get(apMac);
		if (preMemoryCount == null )  {
			preMemoryCount = new Counter();
			memoryCountMap.put(apMac, preMemoryCount);
		}

		// Memory readings must exceed 80 rather than 70, and a reading of exactly 80 resets the
		// streak.
		if (memUti > 80) {
			logger.debug("AP["+apMac +"]'s Memory was " + memUti);
			int total = preMemoryCount.increment();
			if (total>= 10) {
				// Raised with key ALT_AP_BusyOfMemory, so it is stored as an alert the same way as
				// the CPU case.
				EventerManager.getAlerter().event("AP", "BusyOfMemory","Memory utilization of AP "+ apMac +" is too high",apMac);
				preMemoryCount.setCount(0);
			}
		}else {
			preMemoryCount.setCount(0);
		}

	}

}
