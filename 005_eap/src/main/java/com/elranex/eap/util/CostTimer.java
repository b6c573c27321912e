/*
 * Stopwatch that starts on one toggle and stops on the next, printing the elapsed microseconds
 * with a count of finished measurements. A startNanos of 0 marks it idle.
 */
package com.elranex.eap.util;

public class CostTimer {
	private String name;
	private long startNanos = 0;
	private int count = 0;

	public CostTimer(String name) {
		this.name = name;
	}

	public void toggle() {
		if (startNanos == 0) {
			startNanos = System.nanoTime();
		} else {
			count++;
			System.out.println(name + " Cost [" + count + "]: " + (System.nanoTime() - startNanos) / 1000);
			startNanos = 0;
		}
	}
}
