/*
 * Holds process-wide static state per controller serial number: a boolean mark and a set of string
 * entries. Both live in concurrent maps, so several threads can share them. An entry set is
 * created on the first add and dropped whole by removeEntries.
 */
package com.elranex.eap.monitor.record.tracker;

import com.elranex.eap.util.common.StringUtil;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class RecordTracker {
	private static final Logger logger = LoggerFactory.getLogger(RecordTracker.class);
	
	/**
	 * A missing key and a false value both make isMarked return false.
	 */
	private static ConcurrentHashMap<String, Boolean> flags = new ConcurrentHashMap<String, Boolean>();
	private static ConcurrentHashMap<String, Set<String>> sets = new ConcurrentHashMap<String, Set<String>>();
	
	public static void unmark(String controllerSn) {
		flags.put(controllerSn, false);;
	}
	
	public static void mark(String controllerSn) {
		flags.put(controllerSn, true);;
	}
	
	public static boolean isMarked(String controllerSn) {
		Boolean flag = flags.get(controllerSn);
		if(flag == null) {
			return false;
		}
		return flag.booleanValue();
	}
	
	public static void removeEntries(String controllerSn) {
		if(StringUtil.isEmpty(controllerSn) || !sets.containsKey(controllerSn)) {
			return;
		}
		sets.remove(controllerSn);
	}
	
	public static void addEntry(String controllerSn, String subEntry) {
		if(StringUtil.isEmpty(controllerSn) || StringUtil.isEmpty(subEntry)) {
			return;
		}
		// computeIfAbsent creates the set atomically, and the concurrent key set takes adds from
		// several threads. The put that follows stores the same set again.
		Set<String> set = sets.computeIfAbsent(controllerSn, k -> ConcurrentHashMap.newKeySet());
		try {
			set.add(subEntry);
			sets.put(controllerSn, set);
		} catch(Exception e) {
			logger.debug(e.toString(), e);
		}
	}
	
	public static boolean hasEntries(String controllerSn) {
		if(StringUtil.isEmpty(controllerSn)) {
			return false;
		}
		return sets.containsKey(controllerSn) && !CollectionUtils.isEmpty(sets.get(controllerSn));
	}
	
	/**
	 * Returns the live shared set rather than a copy, or null when nothing has been added for the
	 * serial.
	 */
	public static Set<String> getEntries(String controllerSn) {
		return sets.get(controllerSn);
	}
}
