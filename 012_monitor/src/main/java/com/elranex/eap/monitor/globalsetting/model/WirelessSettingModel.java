/*
 * Holds radio tuning values (beacon interval, DTIM period, RTS and fragmentation thresholds,
 * airtime fairness, MCS index and two rates) plus a postType string. Each of the four bounded
 * fields starts at its lower limit, so a fresh model passes its @Range checks even when nothing is
 * set; the other fields start null. The range checks run only when a Bean Validation validator is
 * applied, and the setters accept any value.
 */
package com.elranex.eap.monitor.globalsetting.model;

import org.hibernate.validator.constraints.Range;

public class WirelessSettingModel {
    private String postType;
    @Range(min = 40, max = 100, message = "Value of Beacon Inteval is from 40 to 100.")
    private Integer beaconInterval = 40;
    @Range(min = 1, max = 255, message = "Value of DTIM Period is from 1 to 255.")
    private Integer dtimPeriod = 1;
    /**
     * Unlike the fragmentation threshold, zero is valid here, and the upper limit of 2347 is one
     * above the fragmentation maximum of 2346.
     */
    @Range(min = 0, max = 2347, message = "Value of RTS Threshold is from 0 to 2347.")
    private Integer rtsThreshold = 0;
    /**
     * Defaults to 256, the minimum; values such as 255 or 2347 fail validation.
     */
    @Range(min = 256, max = 2346, message = "Value of Fragmentation Threshold is from 256 to 2346.")
    private Integer fragmentationThreshold = 256;
    private Boolean airtimeFairness;
    private Integer mcsIndex;
    private Integer supportRate;
    private Integer basicRate;

    public String getPostType() {
        return postType;
    }

    public void setPostType(String postType) {
        this.postType = postType;
    }

    public Integer getBeaconInterval() {
        return beaconInterval;
    }

    public void setBeaconInterval(Integer beaconInterval) {
        this.beaconInterval = beaconInterval;
    }

    public Integer getDtimPeriod() {
        return dtimPeriod;
    }

    public void setDtimPeriod(Integer dtimPeriod) {
        this.dtimPeriod = dtimPeriod;
    }

    public Integer getRtsThreshold() {
        return rtsThreshold;
    }

    public void setRtsThreshold(Integer rtsThreshold) {
        this.rtsThreshold = rtsThreshold;
    }

    public Integer getFragmentationThreshold() {
        return fragmentationThreshold;
    }

    public void setFragmentationThreshold(Integer fragmentationThreshold) {
        this.fragmentationThreshold = fragmentationThreshold;
    }

    public Integer getMcsIndex() {
        return mcsIndex;
    }

    public void setMcsIndex(Integer mcsIndex) {
        this.mcsIndex = mcsIndex;
    }

    public Integer getSupportRate() {
        return supportRate;
    }

    public void setSupportRate(Integer supportRate) {
        this.supportRate = supportRate;
    }

    public Integer getBasicRate() {
        return basicRate;
    }

    public void setBasicRate(Integer basicRate) {
        this.basicRate = basicRate;
    }

    public Boolean getAirtimeFairness() {
        return airtimeFairness;
    }

    public void setAirtimeFairness(Boolean airtimeFairness) {
        this.airtimeFairness = airtimeFairness;
    }

    @Override
    public String toString() {
        // Lists all nine fields in declaration order. Only postType is quoted, so an unset
        // postType prints as postType='null' while the numbers print bare.
        return "WirelessSettingModel{" +
                "postType='" + postType + '\'' +
                ", beaconInterval=" + beaconInterval +
                ", dtimPeriod=" + dtimPeriod +
                ", rtsThreshold=" + rtsThreshold +
                ", fragmentationThreshold=" + fragmentationThreshold +
                ", airtimeFairness=" + airtimeFairness +
                ", mcsIndex=" + mcsIndex +
                ", supportRate=" + supportRate +
                ", basicRate=" + basicRate +
                '}';
    }
}
