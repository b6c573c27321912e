package com.elranex.eap.domain.scheduler.bean;

/**
 * How often a scheduled task runs.
 */
public enum TimingType {
    /**
     * Stored in records by name, so renaming a constant leaves old records unreadable as that
     * value.
     */
    Hourly, Daily, Weekly, Monthly, Yearly
}
