/*
 * Plain mutable int counter; increment returns the new value, which UsageThreshold compares with
 * its limit.
 */
package com.elranex.eap.monitor.monitor.event.threshold;

public class Counter {
    private int count = 0;

    public int increment() {
        return ++count;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
