/*
 * Jackson data holder for one firmware row: a model identifier and display name, a custom flag, a
 * count, the current firmware list, the latest firmware with its release log, and an
 * online-upgrade flag. It has plain getters and setters only, and nothing is checked or derived.
 */
package com.elranex.eap.monitor.cloud.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * NON_NULL drops null String and List fields from the JSON output. The boolean and int fields are
 * primitives, so they are always written, as false or 0 when never set.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ModelFwEntry {

    private String modelModelVersion;
    private String shownModel;
    private boolean custom;
    private int apCount;
    /**
     * The setter stores the list reference as given, so later changes to the caller's list show up
     * in what is serialized.
     */
    private List<String> curFws;
    private String lastFw;
    private String fwReleaseLog;
    private boolean supportOnlineUpgrade;

    public String getModelModelVersion() {
        return modelModelVersion;
    }

    public void setModelModelVersion(String modelModelVersion) {
        this.modelModelVersion = modelModelVersion;
    }

    public String getShownModel() {
        return shownModel;
    }

    public void setShownModel(String shownModel) {
        this.shownModel = shownModel;
    }

    public boolean isCustom() {
        return custom;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    public int getApCount() {
        return apCount;
    }

    public void setApCount(int apCount) {
        this.apCount = apCount;
    }

    public List<String> getCurFws() {
        return curFws;
    }

    public void setCurFws(List<String> curFws) {
        this.curFws = curFws;
    }

    public String getLastFw() {
        return lastFw;
    }

    public void setLastFw(String lastFw) {
        this.lastFw = lastFw;
    }

    public String getFwReleaseLog() {
        return fwReleaseLog;
    }

    public void setFwReleaseLog(String fwReleaseLog) {
        this.fwReleaseLog = fwReleaseLog;
    }

    public boolean isSupportOnlineUpgrade() {
        return supportOnlineUpgrade;
    }

    public void setSupportOnlineUpgrade(boolean supportOnlineUpgrade) {
        this.supportOnlineUpgrade = supportOnlineUpgrade;
    }
}
