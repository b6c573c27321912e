package com.elranex.eap.domain.message;

import java.util.List;

/**
 * Content of an EVENT_UPGRADE event: the firmware file and the macs of the devices to upgrade
 * with it.
 */
public class UpgradeMsg {

    private List<String> macList;

    /**
     * Holds the whole firmware file in memory. The array is stored and returned as is, not copied.
     */
    private byte[] fileContent;

    public List<String> getMacList() {
        return macList;
    }

    public void setMacList(List<String> macList) {
        this.macList = macList;
    }

    public byte[] getFileContent() {
        return fileContent;
    }

    public void setFileContent(byte[] fileContent) {
        this.fileContent = fileContent;
    }
}
