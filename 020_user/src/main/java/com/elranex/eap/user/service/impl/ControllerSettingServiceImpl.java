/*
 * Stores the controller's identity record under one fixed id and decides whether a controller id
 * reported by a device differs from this controller's. getControllerId prefers the static
 * in-memory systemControllerInfo and falls back to the stored record. isControllerIdChange
 * compares a reported id with the system id and with the id the database holds for the device.
 */
package com.elranex.eap.user.service.impl;

import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.system.ControllerInfo;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.user.repo.ControllerSettingRepository;
import com.elranex.eap.user.service.ControllerSettingService;
import com.elranex.eap.util.common.StringUtil;

import org.springframework.beans.factory.annotation.Autowired;

@KeepClass
public class ControllerSettingServiceImpl implements ControllerSettingService {

    private final String UNIQUE_INDEX = "controllerSetting";

    /**
     * Public, static and mutable: whatever is assigned here overrides the stored record in
     * getControllerId for every instance.
     */
    public static ControllerInfo systemControllerInfo = null;

    @Autowired
    private ControllerSettingRepository controllerSettingRepository;

    @Override
    public ControllerInfo getSetting() {
        return controllerSettingRepository.findOne(UNIQUE_INDEX);
    }

    @Override
    public OperationResult setSetting(ControllerInfo object) {
        // Same single-record pattern: the forced id replaces any previous record, and a null
        // reread after save is reported as failure.
        object.setId(UNIQUE_INDEX);
        controllerSettingRepository.save(object);

        ControllerInfo savedSetting = controllerSettingRepository.findOne(UNIQUE_INDEX);
        return savedSetting == null ? new OperationResult(false, "Failed to save controller configuration.")
                : new OperationResult(true, "Controller configuration saved.");
    }

    public String getControllerId() {
        String controllerId = null;
        // An empty in-memory id counts as no in-memory info. Null is returned only when neither
        // source holds a non-empty id.
        if (systemControllerInfo != null && !StringUtil.isNull(systemControllerInfo.getControllerId())) {
            controllerId = systemControllerInfo.getControllerId();
        } else {
            ControllerInfo controllerInfo = getSetting();
            if (controllerInfo != null && !StringUtil.isNull(controllerInfo.getControllerId())) {
                controllerId = controllerInfo.getControllerId();
            }
        }
        return controllerId;
    }

    /**
     * check controller id change.
     *
     * @return 1 if the reported controller id counts as changed, otherwise 0.
     */
    public int isControllerIdChange(boolean apIsNull, String reportControllerId, String systemControllerId, String dbApControllerId) {
        // Trace: an empty reported or system id gives 0. The fixed-id check runs before the
        // equality check, so it yields 1 even when the system id has that value. A reported id
        // equal to the system id gives 0. Otherwise a database id equal to the reported one gives
        // 0, and a different or empty one gives 1. For example, reported B and system A give 0
        // with database B, and 1 with database C or empty.
        int sync = 0;
        if (StringUtil.isNull(reportControllerId) || StringUtil.isNull(systemControllerId)) {
            sync = 0;
        } else if (reportControllerId.equals("984c6138187e74c88a7bef0a2ad8b31a")) { // report id is the default id.
            sync = 1;
        } else if (reportControllerId.equals(systemControllerId)) {
            sync = 0;
        } else {
            if (StringUtil.isNull(dbApControllerId) == false) {
                if (reportControllerId.equals(dbApControllerId)) {
                    sync = 0;
                } else {
                    sync = 1;
                }
            } else {
                sync = 1;
            }
        }
        return sync;
    }

}
