package com.elranex.eap.domain.message.body;

import com.elranex.eap.domain.eapstats.DeviceInfo;
import com.elranex.eap.domain.eapstats.DeviceMisc;
import com.elranex.eap.domain.globalsetting.ControllerSetting;
import com.elranex.eap.domain.message.MessageBody;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Body of a DISCOVERY message: what a device reports about itself when it looks for a
 * controller. Keys the controller does not know are ignored.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DiscoveryBody implements MessageBody {

    /**
     * Null when the device sends no deviceInfo; check it before reading its fields.
     */
    private DeviceInfo deviceInfo;

    private DeviceMisc deviceMisc;

    /** controller the device was last managed by, if it reports one */
    private ControllerSetting controllerSetting;

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public DeviceMisc getDeviceMisc() {
        return deviceMisc;
    }

    public void setDeviceMisc(DeviceMisc deviceMisc) {
        this.deviceMisc = deviceMisc;
    }

    public ControllerSetting getControllerSetting() {
        return controllerSetting;
    }

    public void setControllerSetting(ControllerSetting controllerSetting) {
        this.controllerSetting = controllerSetting;
    }

    @Override
    public String toString() {
        // Nested objects print through their own toString. DeviceInfo and ControllerSetting have
        // none, so they appear as a class name and hash code.
        return ToStringBuilder.reflectionToString(this);
    }
}
