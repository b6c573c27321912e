package com.elranex.eap.monitor.cloudkey.model;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * What the cloud key service reports of the cloud key: the result of getCloudKeyConfig, which a
 * backup stores under "cloudKey" and a restore hands back as the params of the config setters,
 * and of getCloudKeyFirmware, where a non-blank last firmware version means an upgrade is
 * available.
 * <p>
 * Fields left null are not written, so a config result carries only the settings and a firmware
 * result only the firmware fields. The names are the request keys of the config setters.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CloudKeyEntry
{
    /**
     * Set only when the newest known firmware is newer than the running one, so null means no
     * upgrade is offered.
     */
    private String lastFirmwareVersion;

    // basic config
    private String deviceName;

    /**
     * Index of the time zone in TimezoneUtils' list.
     */
    private Integer timezone;

    private String ntpServerI;

    private String ntpServerII;

    /**
     * Reads as true when the option is unset. Otherwise only "1", "true" or "on" read as true.
     */
    private Boolean resetButton;

    // network config
    private String ip;

    /**
     * This and the other network fields hold an IPv4 address, or an empty string, when
     * setCloudKeyNetworkConfig writes them. They are null when the uci option is unset.
     */
    private String mask;

    private String gateway;

    private String primaryDns;

    private String secondaryDns;

    private String fallbackIp;

    private String fallbackMask;

    // firmware
    private String model;

    /**
     * The firmware version the cloud key runs.
     */
    private String firmware;

    public String getLastFirmwareVersion()
    {
        return lastFirmwareVersion;
    }

    public void setLastFirmwareVersion(String lastFirmwareVersion)
    {
        this.lastFirmwareVersion = lastFirmwareVersion;
    }

    /**
     * The device name is read from the uci option dev_name, not from an option named after its
     * request key.
     */
    public String getDeviceName()
    {
        return deviceName;
    }

    public void setDeviceName(String deviceName)
    {
        this.deviceName = deviceName;
    }

    /**
     * Null when no time zone is set or when its name has no index in the list.
     */
    public Integer getTimezone()
    {
        return timezone;
    }

    public void setTimezone(Integer timezone)
    {
        this.timezone = timezone;
    }

    public String getNtpServerI()
    {
        return ntpServerI;
    }

    public void setNtpServerI(String ntpServerI)
    {
        this.ntpServerI = ntpServerI;
    }

    public String getNtpServerII()
    {
        return ntpServerII;
    }

    public void setNtpServerII(String ntpServerII)
    {
        this.ntpServerII = ntpServerII;
    }

    public Boolean getResetButton()
    {
        return resetButton;
    }

    public void setResetButton(Boolean resetButton)
    {
        this.resetButton = resetButton;
    }

    public String getIp()
    {
        return ip;
    }

    public void setIp(String ip)
    {
        this.ip = ip;
    }

    public String getMask()
    {
        return mask;
    }

    public void setMask(String mask)
    {
        this.mask = mask;
    }

    public String getGateway()
    {
        return gateway;
    }

    public void setGateway(String gateway)
    {
        this.gateway = gateway;
    }

    public String getPrimaryDns()
    {
        return primaryDns;
    }

    public void setPrimaryDns(String primaryDns)
    {
        this.primaryDns = primaryDns;
    }

    public String getSecondaryDns()
    {
        return secondaryDns;
    }

    public void setSecondaryDns(String secondaryDns)
    {
        this.secondaryDns = secondaryDns;
    }

    public String getFallbackIp()
    {
        return fallbackIp;
    }

    public void setFallbackIp(String fallbackIp)
    {
        this.fallbackIp = fallbackIp;
    }

    public String getFallbackMask()
    {
        return fallbackMask;
    }

    public void setFallbackMask(String fallbackMask)
    {
        this.fallbackMask = fallbackMask;
    }

    public String getModel()
    {
        return model;
    }

    public void setModel(String model)
    {
        this.model = model;
    }

    public String getFirmware()
    {
        return firmware;
    }

    public void setFirmware(String firmware)
    {
        this.firmware = firmware;
    }
}
