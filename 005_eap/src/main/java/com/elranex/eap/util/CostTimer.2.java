package com.elranex.eap.util;

public class CostTimer {
	private String name;
	private long startNanos = 0;
	private int count = 0;
	
	public CostTimer(String name) {
		this.name = name;
	}
	
	public void toggle() {
		// Zero marks a stopped timer, so a nanoTime reading of exactly zero would be taken as not
		// started.
		if (this.startNanos == 0) {
			this.startNanos = System.nanoTime();
		} else {
			long endNanos = System.nanoTime();
			long costNanos = endNanos - this.startNanos;
			this.count += 1;
			String countStr = "[" + this.count + "]";
			// Prints microseconds, e.g. 2,500,000 ns shows as 2500.
			System.out.println(this.name +  " Cost " + countStr + ": " 
			+ costNanos/1000);
			// Reset so the next toggle starts a new measurement.
			this.startNanos = 0;
		}
	}
}
