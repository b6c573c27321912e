/*
 * Holds three timestamps for one AP, start, middle and end, each 0 until set; HandleTimeUtil
 * creates one per MAC and fills in the later two.
 */
package com.elranex.eap.util;

class HandleTime {
	private long start;
	private long middle;
	private long end;

	public long getStart() {
		return start;
	}

	public void setStart(long start) {
		this.start = start;
	}

	public long getMiddle() {
		return middle;
	}

	public void setMiddle(long middle) {
		this.middle = middle;
	}

	public long getEnd() {
		return end;
	}

	public void setEnd(long end) {
		this.end = end;
	}

	public HandleTime() {
	}

	public HandleTime(long start) {
		this.start = start;
	}
}
