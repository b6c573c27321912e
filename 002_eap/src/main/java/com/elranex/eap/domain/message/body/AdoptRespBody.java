package com.elranex.eap.domain.message.body;

import com.elranex.eap.domain.eapstats.DevCap;
import com.elranex.eap.domain.eapstats.DeviceInfo;
import com.elranex.eap.domain.globalsetting.ControllerSetting;
import com.elranex.eap.domain.message.MessageBody;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Body of an ADOPT_RESPONSE message: the device's configuration version, capabilities and the
 * controller it reports as its manager. Keys the controller does not know are ignored.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AdoptRespBody implements MessageBody {

    /**
     * Null when the response carries no deviceInfo; check it before reading its model or version.
     */
    private DeviceInfo deviceInfo;

    /** configuration version the device holds; null when it reports none */
    private Integer configVersion;

    private DevCap devCap;

    private ControllerSetting controllerSetting;

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public Integer getConfigVersion() {
        return configVersion;
    }

    public void setConfigVersion(Integer configVersion) {
        this.configVersion = configVersion;
    }

    public DevCap getDevCap() {
        return devCap;
    }

    public void setDevCap(DevCap devCap) {
        this.devCap = devCap;
    }

    public ControllerSetting getControllerSetting() {
        return controllerSetting;
    }

    public void setControllerSetting(ControllerSetting controllerSetting) {
        this.controllerSetting = controllerSetting;
    }

    @Override
    public String toString() {
        // reflectionToString prints each field through that field's own toString. DeviceInfo,
        // DevCap and ControllerSetting do not override it, so they show as a class name and hash
        // code, not their values.
        return ToStringBuilder.reflectionToString(this);
    }
}
