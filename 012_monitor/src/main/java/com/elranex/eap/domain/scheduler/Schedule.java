package com.elranex.eap.domain.scheduler;

import com.elranex.eap.domain.scheduler.bean.ScheduleTime;

import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A scheduled task of a site: its kind (a TaskType name), when it runs (the time and the cron
 * built from it), the next run in milliseconds and whether it is enabled. Backup tasks also keep
 * where their files go and how many are kept.
 */
@Document(collection = "schedule")
public class Schedule {

    @Id
    private String scheduleId;
    private String scheduleName;
    /**
     * A free string, so a name that is no TaskType constant is not rejected here.
     */
    private String scheduleType;
    @Indexed
    private String site;
    private boolean enable;
    private ScheduleTime scheduleTime;
    /**
     * Not derived in this class: setting scheduleTime leaves the cron unchanged, so both must be
     * set together.
     */
    private String scheduleCron;
    /**
     * Milliseconds; reads 0 when never set.
     */
    private long nextExecute;
    private String savingPath;
    /**
     * Integer, so null means no limit was given. Only backup tasks fill it.
     */
    private Integer maxNoOfFiles;
    // Filled for the page only: the paths the backup files can be saved to.
    @Transient
    private List<String> availablePaths;

    public Schedule() {
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    public String getScheduleName() {
        return scheduleName;
    }

    public void setScheduleName(String scheduleName) {
        this.scheduleName = scheduleName;
    }

    public String getScheduleType() {
        return scheduleType;
    }

    public void setScheduleType(String scheduleType) {
        this.scheduleType = scheduleType;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public ScheduleTime getScheduleTime() {
        return scheduleTime;
    }

    public void setScheduleTime(ScheduleTime scheduleTime) {
        this.scheduleTime = scheduleTime;
    }

    public String getScheduleCron() {
        return scheduleCron;
    }

    public void setScheduleCron(String scheduleCron) {
        this.scheduleCron = scheduleCron;
    }

    public long getNextExecute() {
        return nextExecute;
    }

    public void setNextExecute(long nextExecute) {
        this.nextExecute = nextExecute;
    }

    public String getSavingPath() {
        return savingPath;
    }

    public void setSavingPath(String savingPath) {
        this.savingPath = savingPath;
    }

    public Integer getMaxNoOfFiles() {
        return maxNoOfFiles;
    }

    public void setMaxNoOfFiles(Integer maxNoOfFiles) {
        this.maxNoOfFiles = maxNoOfFiles;
    }

    public List<String> getAvailablePaths() {
        return availablePaths;
    }

    public void setAvailablePaths(List<String> availablePaths) {
        this.availablePaths = availablePaths;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
