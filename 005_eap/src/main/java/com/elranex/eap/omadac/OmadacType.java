package com.elranex.eap.omadac;

/**
 * The kind of controller: software on a host, or a hardware controller.
 */
public enum OmadacType {
    /**
     * Constant names are used as spelled. Renaming one changes name() and any text built from it.
     */
    SOFTWARE_CONTRL, HARDWARE_CONTRL
}
