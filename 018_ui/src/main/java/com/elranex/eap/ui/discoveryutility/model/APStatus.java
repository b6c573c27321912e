package com.elranex.eap.ui.discoveryutility.model;

/**
 * Status of a discovered AP in the discovery utility; the name is the text shown in the AP table.
 */
public enum APStatus {

    PENDING("pending"),
    ADOPTING("adopting"),
    ADOPT_FAIL("adopt_fail"),
    ADOPT_TIMEOUT("adopt_timeout"),
    CONFIGURING("configuring"),
    SETTING_FAIL("setting_fail"),
    /**
     * The shown text "setting_success" differs from the constant's name, so look the text up
     * through getName.
     */
    SETTING_SUCCEED("setting_success"),
    AP_UNREACHABLE("ap_unreachable");

    private final String name;

    APStatus(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
