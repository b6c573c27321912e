/*
 * Holds QoS options for one site as a record in the "setting" collection that PortalSetting also
 * uses, with key defaulting to "qos" and site marked for an index. The fields form two parallel
 * groups, suffixed 24 and 5. Each group has three Boolean switches and two Integer lists,
 * apEdcaParams and stationEdcaParams. No validation annotations are present, so list sizes and
 * values are not checked here. The accessors store and return values as is.
 */
package com.elranex.eap.domain.globalsetting;

import java.util.List;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Shares the "setting" collection with PortalSetting; here only site is indexed, not key.
 */
@Document(collection = "setting")
public class QosSetting {
    /**
     * Null until the first save, when Spring Data fills it with a generated ObjectId string.
     */
    @Id
    private String id;
    /**
     * The Boolean switches start null, not false, so callers must handle null before unboxing.
     */
    private Boolean wmmEnable24;
    private Boolean noAcknowledgement24;
    private Boolean deliveryEnable24;
    /**
     * No fixed size or value range is enforced, and a null list is kept as null.
     */
    private List<Integer> apEdcaParams24;
    private List<Integer> stationEdcaParams24;
    private Boolean wmmEnable5;
    private Boolean noAcknowledgement5;
    private Boolean deliveryEnable5;
    private List<Integer> apEdcaParams5;
    private List<Integer> stationEdcaParams5;

    @Indexed
    private String site;


    private String key = "qos";


    public String getKey() {
        return key;
    }

    public void setKey(String  key) {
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

    public Boolean getWmmEnable24() {
        return wmmEnable24;
    }

    public void setWmmEnable24(Boolean wmmEnable24) {
        this.wmmEnable24 = wmmEnable24;
    }

    public Boolean getNoAcknowledgement24() {
        return noAcknowledgement24;
    }

    public void setNoAcknowledgement24(Boolean noAcknowledgement24) {
        this.noAcknowledgement24 = noAcknowledgement24;
    }

    public Boolean getDeliveryEnable24() {
        return deliveryEnable24;
    }

    public void setDeliveryEnable24(Boolean deliveryEnable24) {
        this.deliveryEnable24 = deliveryEnable24;
    }

    public List<Integer> getApEdcaParams24() {
        return apEdcaParams24;
    }

    /**
     * Keeps the passed list itself, not a copy, so later changes to it show here.
     */
    public void setApEdcaParams24(List<Integer> list) {
        this.apEdcaParams24 = list;
    }

    public List<Integer> getStationEdcaParams24() {
        return stationEdcaParams24;
    }

    public void setStationEdcaParams24(List<Integer> stationEdcaParams24) {
        this.stationEdcaParams24 = stationEdcaParams24;
    }

    public Boolean getWmmEnable5() {
        return wmmEnable5;
    }

    public void setWmmEnable5(Boolean wmmEnable5) {
        this.wmmEnable5 = wmmEnable5;
    }

    public Boolean getNoAcknowledgement5() {
        return noAcknowledgement5;
    }

    public void setNoAcknowledgement5(Boolean noAcknowledgement5) {
        this.noAcknowledgement5 = noAcknowledgement5;
    }

    public Boolean getDeliveryEnable5() {
        return deliveryEnable5;
    }

    public void setDeliveryEnable5(Boolean deliveryEnable5) {
        this.deliveryEnable5 = deliveryEnable5;
    }

    public List<Integer> getApEdcaParams5() {
        return apEdcaParams5;
    }

    public void setApEdcaParams5(List<Integer> apEdcaParams5) {
        this.apEdcaParams5 = apEdcaParams5;
    }

    public List<Integer> getStationEdcaParams5() {
        return stationEdcaParams5;
    }

    public void setStationEdcaParams5(List<Integer> stationEdcaParams5) {
        this.stationEdcaParams5 = stationEdcaParams5;
    }

    @Override
    public String toString() {
        // Leaves out site and key. Lists print through their own toString, for example [1, 2], and
        // null fields print as null.
        return "QosSetting [id=" + id + ", wmmEnable24=" + wmmEnable24 + ", noAcknowledgement24=" + noAcknowledgement24
                + ", deliveryEnable24=" + deliveryEnable24 + ", apEdcaParams24=" + apEdcaParams24
                + ", stationEdcaParams24=" + stationEdcaParams24 + ", wmmEnable5=" + wmmEnable5
                + ", noAcknowledgement5=" + noAcknowledgement5 + ", deliveryEnable5=" + deliveryEnable5
                + ", apEdcaParams5=" + apEdcaParams5 + ", stationEdcaParams5=" + stationEdcaParams5 + "]";
    }

}
