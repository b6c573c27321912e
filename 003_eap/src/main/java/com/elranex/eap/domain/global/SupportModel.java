package com.elranex.eap.domain.global;

/**
 * Access point models the controller knows by name; callers compare a device's model with name().
 */
public enum SupportModel {
    /**
     * Callers compare these by name(), so each constant's spelling and case must match the model
     * text exactly.
     */
    EAP110, EAP120, EAP220, EAP320, EAP330
}
