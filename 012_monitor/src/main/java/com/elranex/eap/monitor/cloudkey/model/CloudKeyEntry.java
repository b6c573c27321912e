package com.elranex.eap.monitor.cloudkey.model;

/**
 * What the cloud key service reports of the cloud key: the result of getCloudKeyConfig, which a
 * backup stores under "cloudKey" and a restore hands back as the params of the config setters,
 * and of getCloudKeyFirmware, where a non-blank last firmware version means an upgrade is
 * available.
 */
public class CloudKeyEntry
{
    private String lastFirmwareVersion;

    public String getLastFirmwareVersion()
    {
        return lastFirmwareVersion;
    }

    public void setLastFirmwareVersion(String lastFirmwareVersion)
    {
        this.lastFirmwareVersion = lastFirmwareVersion;
    }
}
