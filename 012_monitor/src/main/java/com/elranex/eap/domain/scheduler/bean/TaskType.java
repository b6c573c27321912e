package com.elranex.eap.domain.scheduler.bean;

/**
 * The kinds of scheduled task; a schedule stores the name of its kind as its scheduleType.
 */
public enum TaskType {
    /**
     * Schedules store these names as strings, so renaming a constant strands the stored schedules
     * of that kind.
     */
    AutoBackup, Reboot, LogEmail
}
