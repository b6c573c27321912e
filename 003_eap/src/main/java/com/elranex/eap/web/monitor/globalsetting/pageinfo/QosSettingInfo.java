/*
 * Holds QoS settings as a mutable bean: a keyType string, three Boolean switches marked NotNull,
 * and the apEdcaParams and stationEdcaParams Integer lists. The NotNull marks take effect only
 * when a Bean Validation validator checks the object. toString lists all six fields, printing each
 * list through its own toString.
 */
package com.elranex.eap.web.monitor.globalsetting.pageinfo;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

public class QosSettingInfo {
    private String keyType;

    /**
     * None of the three NotNull Booleans has an initializer, so a fresh instance fails validation
     * until wmmEnable, noAcknowledgement and deliveryEnable are all set.
     */
    @NotNull
    private Boolean wmmEnable;
    @NotNull
    private Boolean noAcknowledgement;
    @NotNull
    private Boolean deliveryEnable;

    /**
     * Both lists start empty rather than null, so callers can add to them straight away; the
     * getters return these same list objects, so changes made through them alter this bean.
     */
    private List<Integer> apEdcaParams = new ArrayList<Integer>();
    private List<Integer> stationEdcaParams = new ArrayList<Integer>();

    public String getKeyType() {
        return keyType;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    public Boolean getWmmEnable() {
        return wmmEnable;
    }

    public void setWmmEnable(Boolean wmmEnable) {
        this.wmmEnable = wmmEnable;
    }

    public Boolean getNoAcknowledgement() {
        return noAcknowledgement;
    }

    public void setNoAcknowledgement(Boolean noAcknowledgement) {
        this.noAcknowledgement = noAcknowledgement;
    }

    public Boolean getDeliveryEnable() {
        return deliveryEnable;
    }

    public void setDeliveryEnable(Boolean deliveryEnable) {
        this.deliveryEnable = deliveryEnable;
    }

    public List<Integer> getApEdcaParams() {
        return apEdcaParams;
    }

    /**
     * Stores the caller's list reference as given, so later changes to that list show here, and
     * passing null leaves the field null.
     */
    public void setApEdcaParams(List<Integer> apEdcaParams) {
        this.apEdcaParams = apEdcaParams;
    }

    public List<Integer> getStationEdcaParams() {
        return stationEdcaParams;
    }

    public void setStationEdcaParams(List<Integer> stationEdcaParams) {
        this.stationEdcaParams = stationEdcaParams;
    }

    @Override
    public String toString() {
        return "QosSettingInfo [keyType=" + keyType + ", wmmEnable=" + wmmEnable + ", noAcknowledgement="
                + noAcknowledgement + ", deliveryEnable=" + deliveryEnable + ", apEdcaParams=" + apEdcaParams
                + ", stationEdcaParams=" + stationEdcaParams + "]";
    }

}
