package com.elranex.eap.domain.scheduler.bean;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * A file written by the automatic backup: its name, size (as shown), backup time (as shown) and
 * that time in milliseconds. Files order by their backup time stamp.
 */
public class AutoBackupFile implements Comparable<AutoBackupFile> {

    private String fileName;
    private String size;
    private String backupTime;
    /**
     * May be null; compareTo handles that case.
     */
    private Long timeStamp;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getBackupTime() {
        return backupTime;
    }

    public void setBackupTime(String backupTime) {
        this.backupTime = backupTime;
    }

    public Long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Long timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * Older files first; a file without a time stamp comes before all others.
     */
    @Override
    public int compareTo(AutoBackupFile other) {
        // A missing stamp counts as Long.MIN_VALUE, so sorting never throws on null and such files
        // sort first.
        long mine = timeStamp == null ? Long.MIN_VALUE : timeStamp.longValue();
        long theirs = other.timeStamp == null ? Long.MIN_VALUE : other.timeStamp.longValue();
        // Long.compare instead of subtraction: MIN_VALUE minus 1 would overflow and reverse the
        // order.
        return Long.compare(mine, theirs);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
