/*
 * Wireless is one MongoDB document of radio tuning values kept as parallel sets for 2g and 5g,
 * plus a channel-limit flag. It is tagged with a site and a key string and stored in the "setting"
 * collection. Equality and hashing use only the 17 tuning values and ignore id, site and key, so
 * two documents with identical tuning compare equal whatever their site.
 */
package com.elranex.eap.domain.globalsetting;

import java.util.Objects;

import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * The documents live in the shared "setting" collection. The key field below defaults to
 * "wireless" and is persisted with each document.
 */
@Document(collection = "setting")
public class Wireless {

    private String id;

    private Integer beaconInterval2g;

    private Integer dtimPeriod2g;

    private Integer rtsThreshold2g;

    private Integer fragmentationThreshold2g;

    /**
     * airtimeFairness2g and airtimeFairness5g start as false rather than null, so two fresh
     * instances already compare equal on them. The Integer fields start as null.
     */
    private Boolean airtimeFairness2g = false;

    private Integer mcsIndex2g;

    private Integer supportRate2g;

    private Integer basicRate2g;

    private Integer beaconInterval5g;

    private Integer dtimPeriod5g;

    private Integer rtsThreshold5g;

    private Integer fragmentationThreshold5g;

    private Boolean airtimeFairness5g = false;

    private Integer mcsIndex5g;

    private Integer supportRate5g;

    private Integer basicRate5g;

    /**
     * The flag starts as null and is the 17th field compared in equals.
     */
    private Boolean channelLimitEnable;

    /**
     * Indexed for lookups by site. It is excluded from equals and hashCode.
     */
    @Indexed
    private String site;

    /**
     * Starts as "wireless" for every new instance unless setKey overrides it. It takes no part in
     * equality.
     */
    private String key = "wireless";

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getBeaconInterval2g() {
        return beaconInterval2g;
    }

    public void setBeaconInterval2g(Integer beaconInterval2g) {
        this.beaconInterval2g = beaconInterval2g;
    }

    public Integer getDtimPeriod2g() {
        return dtimPeriod2g;
    }

    public void setDtimPeriod2g(Integer dtimPeriod2g) {
        this.dtimPeriod2g = dtimPeriod2g;
    }

    public Integer getRtsThreshold2g() {
        return rtsThreshold2g;
    }

    public void setRtsThreshold2g(Integer rtsThreshold2g) {
        this.rtsThreshold2g = rtsThreshold2g;
    }

    public Integer getFragmentationThreshold2g() {
        return fragmentationThreshold2g;
    }

    public void setFragmentationThreshold2g(Integer fragmentationThreshold2g) {
        this.fragmentationThreshold2g = fragmentationThreshold2g;
    }

    public Integer getMcsIndex2g() {
        return mcsIndex2g;
    }

    public void setMcsIndex2g(Integer mcsIndex2g) {
        this.mcsIndex2g = mcsIndex2g;
    }

    public Integer getSupportRate2g() {
        return supportRate2g;
    }

    public void setSupportRate2g(Integer supportRate2g) {
        this.supportRate2g = supportRate2g;
    }

    public Integer getBasicRate2g() {
        return basicRate2g;
    }

    public void setBasicRate2g(Integer basicRate2g) {
        this.basicRate2g = basicRate2g;
    }

    public Integer getBeaconInterval5g() {
        return beaconInterval5g;
    }

    public void setBeaconInterval5g(Integer beaconInterval5g) {
        this.beaconInterval5g = beaconInterval5g;
    }

    public Integer getDtimPeriod5g() {
        return dtimPeriod5g;
    }

    public void setDtimPeriod5g(Integer dtimPeriod5g) {
        this.dtimPeriod5g = dtimPeriod5g;
    }

    public Integer getRtsThreshold5g() {
        return rtsThreshold5g;
    }

    public void setRtsThreshold5g(Integer rtsThreshold5g) {
        this.rtsThreshold5g = rtsThreshold5g;
    }

    public Integer getFragmentationThreshold5g() {
        return fragmentationThreshold5g;
    }

    public void setFragmentationThreshold5g(Integer fragmentationThreshold5g) {
        this.fragmentationThreshold5g = fragmentationThreshold5g;
    }

    public Integer getMcsIndex5g() {
        return mcsIndex5g;
    }

    public void setMcsIndex5g(Integer mcsIndex5g) {
        this.mcsIndex5g = mcsIndex5g;
    }

    public Integer getSupportRate5g() {
        return supportRate5g;
    }

    public void setSupportRate5g(Integer supportRate5g) {
        this.supportRate5g = supportRate5g;
    }

    public Integer getBasicRate5g() {
        return basicRate5g;
    }

    public void setBasicRate5g(Integer basicRate5g) {
        this.basicRate5g = basicRate5g;
    }

    public Boolean getAirtimeFairness2g() {
        return airtimeFairness2g;
    }

    public void setAirtimeFairness2g(Boolean airtimeFairness2g) {
        this.airtimeFairness2g = airtimeFairness2g;
    }

    public Boolean getAirtimeFairness5g() {
        return airtimeFairness5g;
    }

    public void setAirtimeFairness5g(Boolean airtimeFairness5g) {
        this.airtimeFairness5g = airtimeFairness5g;
    }

    public Boolean getChannelLimitEnable() {
        return channelLimitEnable;
    }

    public void setChannelLimitEnable(Boolean channelLimitEnable) {
        this.channelLimitEnable = channelLimitEnable;
    }

    /**
     * The label reads "WirelessSetting", and the string omits site and key.
     */
    @Override
    public String toString() {
        return "WirelessSetting [id=" + id + ", beaconInterval2g=" + beaconInterval2g + "dtimPeriod2g=" + dtimPeriod2g
                + ", rtsThreshold2g=" + rtsThreshold2g + ", airtimeFairness2g=" + airtimeFairness2g
                + ", fragmentationThreshold2g=" + fragmentationThreshold2g + ", mcsIndex2g=" + mcsIndex2g
                + ", supportRate2g=" + supportRate2g + ", basicRate2g=" + basicRate2g + ", beaconInterval5g="
                + beaconInterval5g + ", dtimPeriod5g=" + dtimPeriod5g + ", rtsThreshold5g=" + rtsThreshold5g
                + ", fragmentationThreshold5g=" + fragmentationThreshold5g + ", airtimeFairness5g=" + airtimeFairness5g
                + ", mcsIndex5g=" + mcsIndex5g + ", supportRate5g=" + supportRate5g + ", basicRate5g=" + basicRate5g
                + ", channelLimitEnable=" + channelLimitEnable + "]";

    }

    /**
     * Compares only the 17 tuning fields. For example, two objects that differ only in site or id
     * are equal, while basicRate5g of 1 against null makes them unequal.
     */
    @Override
    public boolean equals(Object obj) {
        // This explicit null check returns before the identity test. instanceof below would also
        // reject null.
        if(obj == null){
            return false;
        }
        else if(this == obj){
            return true;
        }

        // instanceof lets a subclass instance compare equal to a Wireless with the same tuning
        // values.
        if(!(obj instanceof Wireless)){
            return false;
        }

        Wireless wireless = (Wireless) obj;
        // Objects.equals is null-safe, so two null fields count as equal. The first mismatching
        // field short-circuits to false.
        if(!Objects.equals(wireless.beaconInterval2g,this.beaconInterval2g) ||
                !Objects.equals(wireless.dtimPeriod2g,this.dtimPeriod2g) ||
                !Objects.equals(wireless.rtsThreshold2g,this.rtsThreshold2g) ||
                !Objects.equals(wireless.fragmentationThreshold2g,this.fragmentationThreshold2g) ||
                !Objects.equals(wireless.airtimeFairness2g,this.airtimeFairness2g) ||
                !Objects.equals(wireless.mcsIndex2g,this.mcsIndex2g) ||
                !Objects.equals(wireless.supportRate2g,this.supportRate2g) ||
                !Objects.equals(wireless.basicRate2g,this.basicRate2g) ||
                !Objects.equals(wireless.beaconInterval5g,this.beaconInterval5g) ||
                !Objects.equals(wireless.dtimPeriod5g,this.dtimPeriod5g) ||
                !Objects.equals(wireless.rtsThreshold5g,this.rtsThreshold5g) ||
                !Objects.equals(wireless.fragmentationThreshold5g,this.fragmentationThreshold5g) ||
                !Objects.equals(wireless.airtimeFairness5g,this.airtimeFairness5g) ||
                !Objects.equals(wireless.mcsIndex5g,this.mcsIndex5g) ||
                !Objects.equals(wireless.supportRate5g,this.supportRate5g) ||
                !Objects.equals(wireless.basicRate5g,this.basicRate5g) ||
                !Objects.equals(wireless.channelLimitEnable,this.channelLimitEnable)){
            return false;
        }

        return true;
    }

    /**
     * Hashes exactly the fields that equals compares, keeping equal objects' hashes equal. All of
     * these fields are mutable, so changing one after the object is used as a HashMap key or
     * HashSet member leaves it unreachable by lookup.
     */
    @Override
    public int hashCode() {
        return Objects.hash(beaconInterval2g, dtimPeriod2g, rtsThreshold2g, fragmentationThreshold2g,
                airtimeFairness2g, mcsIndex2g, supportRate2g, basicRate2g, beaconInterval5g, dtimPeriod5g,
                rtsThreshold5g, fragmentationThreshold5g, airtimeFairness5g, mcsIndex5g, supportRate5g,
                basicRate5g, channelLimitEnable);
    }
}
