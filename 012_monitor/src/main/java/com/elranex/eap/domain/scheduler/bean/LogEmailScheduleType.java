package com.elranex.eap.domain.scheduler.bean;

/**
 * When the log email is sent: at a fixed time of the day, or every given number of hours. The
 * mode is the text the log setting stores as its time mode.
 */
public enum LogEmailScheduleType {

    FIXATION("Fixation Time"),
    PERIOD("Period Time");

    private final String mode;

    LogEmailScheduleType(String mode) {
        this.mode = mode;
    }

    public String getMode() {
        return mode;
    }
}
