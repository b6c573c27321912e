/*
 * Keeps the controller's system settings as one stored record under the fixed id "cs", and serves
 * its hostname and controller name as JSON responses. Hostname writes run under the shared AP
 * lock: they load or create the record, set the hostname and go through setCSSetting, which saves
 * and rereads to confirm. The default controller name is built from the tail of the stored
 * controller id on a software controller; otherwise it is built from a MAC read out of a system
 * JSON file.
 */
package com.elranex.eap.user.service.impl;

import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.domain.system.CSSetting;
import com.elranex.eap.domain.system.ControllerInfo;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.user.repo.CSSettingRepository;
import com.elranex.eap.user.service.CSSettingService;
import com.elranex.eap.user.service.ControllerSettingService;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.CommonUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

import net.sf.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@KeepClass
public class CSSettingServiceImpl implements CSSettingService {

    private static final Logger logger = LoggerFactory.getLogger(CSSettingServiceImpl.class);
    /**
     * The fixed id makes the repository hold a single settings record; every read and write here
     * uses it.
     */
    private final String UNIQUE_INDEX = "cs";
    private final String DEFAUT_CONTROLLER_NAME = "Omada Controller";
    /**
     * The number of trailing controller-id characters appended to the default name.
     */
    private final int CONTROLLER_NAME_TAIL_LEN = 6;

    @Autowired
    private CSSettingRepository csSettingRepository;

    /**
     * This field is not autowired, so setControllerSettingService must have been called before
     * getDefaultControllerName runs on a software controller.
     */
    private ControllerSettingService controllerSettingService;

    public void setCsSettingRepository(CSSettingRepository csSettingRepository) {
        this.csSettingRepository = csSettingRepository;
    }

    public void setControllerSettingService(ControllerSettingService controllerSettingService) {
        this.controllerSettingService = controllerSettingService;
    }

    @Override
    public CSSetting getCSSetting() {
        return csSettingRepository.findOne(UNIQUE_INDEX);
    }

    @Override
    public OperationResponse getControllerHostname(ControlType type, JSONObject reqObj) {
        CSSetting csSettings = getCSSetting();
        // No stored record yet yields GET_SETTING_FAILED rather than an empty hostname.
        if (csSettings == null) {
            return new OperationResponse(ResErrorCode.GET_SETTING_FAILED);
        }
        JSONObject result = new JSONObject();
        result.put("hostname", csSettings.getHostname());
        return new OperationResponse(ResErrorCode.OK, result);
    }

    @Override
    public OperationResponse setCSSetting(CSSetting csSetting) {
        // Forcing the id changes the caller's object and keeps the single-record rule. The reread
        // after save decides success, giving CONTROLLER_CONFIGURE_FAILED when nothing is found.
        csSetting.setId(UNIQUE_INDEX);
        csSettingRepository.save(csSetting);

        CSSetting savedSettings = csSettingRepository.findOne(UNIQUE_INDEX);
        if (null == savedSettings) {
            return new OperationResponse(ResErrorCode.CONTROLLER_CONFIGURE_FAILED);
        }
        return CommonResponses.SUCCESS;
    }

    @Override
    public OperationResponse setControllerHostname(ControlType type, JSONObject reqObj) {
        // Serializes this read-modify-write with other holders of the same lock, such as mail
        // server writes, so two hostname updates cannot interleave between load and save.
        synchronized (LockRegistry.ApLockRegistry) {
            JSONObject paramsObj = reqObj.optJSONObject("params");
            if (paramsObj == null) {
                logger.warn("Invalid request, params is null");
                return CommonResponses.INVALID_PARAMS;
            }
            String hostname = paramsObj.optString("hostname");
            // A missing params object or hostname ends the call with INVALID_PARAMS before any
            // record is loaded.
            if (StringUtil.isNull(hostname)) {
                return CommonResponses.INVALID_PARAMS;
            }
            // If no record has been stored yet, a new one is created.
            CSSetting csSetting = getCSSetting();
            if (csSetting == null) {
                csSetting = new CSSetting();
            }
            csSetting.setHostname(hostname);
            // Only the hostname changes; the other fields of an existing record are saved back as
            // they were.
            return setCSSetting(csSetting);

        }

    }

    @Override
    public OperationResponse getControllerName(ControlType type, JSONObject reqObj) {
        CSSetting csSettings = getCSSetting();
        // As with the hostname getter, a missing record is an error, here
        // GET_CONTROLLER_NAME_FAILED.
        if (csSettings == null) {
            return new OperationResponse(ResErrorCode.GET_CONTROLLER_NAME_FAILED);
        }
        JSONObject result = new JSONObject();
        result.put("controllerName", csSettings.getControllerName());
        return new OperationResponse(ResErrorCode.OK, result);
    }

    public String getDefaultControllerName() {
        // There are two naming schemes: on a software controller the stored controller id supplies
        // the suffix, otherwise the device MAC does.
        if (CommonUtils.isSoftwareController()) {
            ControllerInfo info = controllerSettingService.getSetting();
            // Without a stored, non-empty id, the plain default name is returned with no suffix.
            if (info == null || StringUtil.isNull(info.getControllerId())) {
                return DEFAUT_CONTROLLER_NAME;
            } else {
                int controllerIdLen = info.getControllerId().length();
                if (controllerIdLen < CONTROLLER_NAME_TAIL_LEN) {
                    logger.warn("Invalid controllerId {}", info.getControllerId());
                }
                // Keeps the last six characters, upper-cased. For example, an id ending in 9f3a1c
                // gives the default name followed by _9F3A1C.
                String controllerIdTail = info.getControllerId().substring(controllerIdLen - CONTROLLER_NAME_TAIL_LEN).toUpperCase(Locale.ROOT);
                logger.debug("controllerIdTail is {}", controllerIdTail);
                return DEFAUT_CONTROLLER_NAME + "_" + controllerIdTail;
            }
        } else {
            String controllerName = "OC200_";
            // Strips dashes and colons, upper-cases, then drops the first six characters. For
            // example, aa-bb-cc-11-22-33 becomes AABBCC112233, then 112233, and is returned after
            // the fixed prefix.
            String mac = readMacFromSysinfo().replaceAll("-|:", "");
            mac = mac.toUpperCase(Locale.ROOT);
            mac = mac.substring(6);
            return controllerName + mac;
        }

    }

    /**
     * Reads the mac key from a system JSON file; a missing key or an unreadable file gives an
     * empty string.
     */
    private String readMacFromSysinfo() {
        String key = "mac";
        String filePath = "/tmp/sysinfo/tddp.json";
        return getJsonValue(key, readFile(filePath));
    }

    private String getJsonValue(String key, String json) {
        Object obj = JsonUtils.toMap(json).get(key);
        if (null == obj) {
            logger.warn("Cannot get {} from {}", key, json);
            return "";
        } else {
            // The cast assumes the value is stored as a JSON string.
            String value = (String) obj;
            return value;
        }
    }

    /**
     * Lines are joined without separators, which keeps a JSON object intact; read errors are
     * logged and yield an empty string.
     */
    private String readFile(String file) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String inputLine;
            StringBuilder stringBuilder = new StringBuilder();
            while (null != (inputLine = in.readLine())) {
                stringBuilder.append(inputLine);
            }
            in.close();
            return stringBuilder.toString();
        } catch (IOException e) {
            logger.error("Read file {} error", file);
            return "";
        }
    }
}
