package com.elranex.eap.user.service;

import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.system.ControllerInfo;

/**
 * The controller's own identity, kept as one stored record.
 */
public interface ControllerSettingService {

    /**
     * May return null when no record has been stored yet.
     */
    ControllerInfo getSetting();

    /**
     * Writes the single record that getSetting reads.
     */
    OperationResult setSetting(ControllerInfo controllerInfo);

    /**
     * The controller id in use, or null when none is known.
     */
    String getControllerId();

}
