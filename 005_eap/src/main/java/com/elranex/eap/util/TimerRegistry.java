/*
 * Keeps one CostTimer per name and creates it on first use, so repeated toggleTimer calls with the
 * same name alternately start and stop that timer.
 */
package com.elranex.eap.util;

import java.util.HashMap;
import java.util.Map;

public class TimerRegistry {
	private static Map<String, CostTimer> timers = new HashMap<String, CostTimer>();

	public static void toggleTimer(String name) {
		CostTimer timer = timers.get(name);
		if (timer == null) {
			timer = new CostTimer(name);
			timers.put(name, timer);
		}
		timer.toggle();

	}
}
