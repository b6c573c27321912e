/*
 * Gives the "cs" settings record a controller name when it has none. A software controller gets
 * the default name plus the last six characters of its stored controller id, in upper case. Other
 * controllers get "OC200_" plus MAC digits read from the "mac" field of /tmp/sysinfo/tddp.json. A
 * missing or short id or MAC falls back to the default name. A missing cs record, or one that
 * already has a name, is left unchanged.
 */
package com.elranex.eap.monitor.compatibility.upgrade.v27to30;

import com.elranex.eap.domain.system.CSSetting;
import com.elranex.eap.domain.system.ControllerInfo;
import com.elranex.eap.monitor.compatibility.CompatContext;
import com.elranex.eap.monitor.compatibility.UpgradeTask;
import com.elranex.eap.user.repo.CSSettingRepository;
import com.elranex.eap.user.repo.ControllerSettingRepository;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

public class ControllerNameUpgrade extends UpgradeTask {

    private static final Logger log = LoggerFactory.getLogger(ControllerNameUpgrade.class);

    private final String csSettingKey = "cs";
    private final String defaultControllerName = "Omada Controller";
    private final int controllerIdTailLength = 6;

    private CSSettingRepository csSettingRepository;
    private ControllerSettingRepository controllerSettingRepository;

    public ControllerNameUpgrade(CompatContext context) {
        super(context);
    }

    @Override
    protected void init() {
        WebApplicationContext applicationContext = WebApplicationContextHolder.getWebApplicationContext();

        this.csSettingRepository = applicationContext.getBean(CSSettingRepository.class);
        this.controllerSettingRepository = (ControllerSettingRepository)applicationContext.getBean("controllerSettingRepository");
    }

    @Override
    public void execute() {
        // Looks up the settings record under the key "cs".
        CSSetting cs = csSettingRepository.findOne(csSettingKey);
        if (cs != null && StringUtil.isEmpty(cs.getControllerName())) {
            // backupFile holds the generated controller name, not a file path.
            String backupFile = buildControllerName();
            log.debug("Init ControllerName to {}", backupFile);
            cs.setControllerName(backupFile);
            this.csSettingRepository.save(cs);
        }
    }

    private String buildControllerName() {
        if (CommonUtils.isSoftwareController()) {
            ControllerInfo controllerInfo = this.controllerSettingRepository.findOne("controllerSetting");
            // A missing controllerSetting record, or one with an empty id, falls through to the
            // plain default name.
            if (controllerInfo != null && !StringUtil.isEmpty(controllerInfo.getControllerId())) {
                int controllerIdLength = controllerInfo.getControllerId().length();
                // A short id logs a warning and the plain default name is used.
                if (controllerIdLength < 6) {
                    log.warn("Invalid controllerId {}", controllerInfo.getControllerId());
                    return "Omada Controller";
                }

                // For example, the id "5f2a9c0d1e3b7a" has length 14, so substring(8) gives
                // "1e3b7a" and the result is "Omada Controller_1E3B7A".
                String controllerIdTail = controllerInfo.getControllerId().substring(controllerIdLength - 6).toUpperCase(Locale.ROOT);
                log.debug("controllerIdTail is {}", controllerIdTail);
                return "Omada Controller_" + controllerIdTail;
            } else {
                return "Omada Controller";
            }
        } else {
            // readMacAddress returns an empty string when the file or field is missing, so
            // macDigits is empty, fails the length check and the default name is used.
            String mac = this.readMacAddress();
            String macDigits = mac.replaceAll("-|:", "").toUpperCase(Locale.ROOT);
            if (macDigits.length() < 6) {
                log.warn("Invalid mac {}", mac);
                return "Omada Controller";
            }
            // substring(6) keeps every digit after the first six. For example, "aa-bb-cc-11-22-33"
            // becomes "AABBCC112233", which gives "OC200_112233". The length check only guarantees
            // at least six digits, so exactly six yields "OC200_".
            String macTail = macDigits.substring(6);
            return "OC200_" + macTail;
        }
    }

    private String readMacAddress() {
        String content = this.readFileText("/tmp/sysinfo/tddp.json");
        return this.readJsonField("mac", content);
    }

    /**
     * Returns an empty string when the text is empty or the field is absent. The cast assumes the
     * value is a String.
     */
    private String readJsonField(String jsonField, String str) {
        // A missing or unreadable file gives no text, which is not JSON.
        if (StringUtil.isEmpty(str)) {
            log.warn("Cannot get {} from {}", jsonField, str);
            return "";
        }
        Map<String, Object> map = JsonUtils.toMap(str);
        Object obj = map.get(jsonField);
        if (null == obj) {
            log.warn("Cannot get {} from {}", jsonField, str);
            return "";
        } else {
            return (String)obj;
        }
    }

    /**
     * Returns the whole file as one string, or an empty string if any IOException occurs,
     * including a missing file.
     */
    private String readFileText(String filePath) {
        String result = "";

        try {
            BufferedReader fileIn = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8"));
            StringBuilder textBuilder = new StringBuilder();

            // readLine strips line terminators, so the lines are joined with no separator between
            // them.
            for(String fileLine = ""; (fileLine = fileIn.readLine()) != null; fileLine = "") {
                textBuilder.append(fileLine);
            }

            fileIn.close();
            result = textBuilder.toString();
        } catch (IOException e) {
            log.error("Read file {} error", filePath);
        }

        return result;
    }
}
