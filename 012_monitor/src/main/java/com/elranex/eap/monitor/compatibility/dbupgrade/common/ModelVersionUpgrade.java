/*
 * Fills in the hardware version, model version and combined model string for every stored AP,
 * regardless of run mode. For each AP it first asks ModelCache for a model version that matches
 * the AP's model and firmware version, and when one is found, all three fields take that value. If
 * none is found, the hardware version is built from the first two parts that pickupVersions
 * extracts from the firmware version, or set to "1.0" when extraction fails, and the other two
 * fields follow from it. Each AP is saved right after its update.
 */
package com.elranex.eap.monitor.compatibility.dbupgrade.common;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.monitor.compatibility.BaseMigration;
import com.elranex.eap.monitor.compatibility.RunMode;
import com.elranex.eap.monitor.monitor.repo.ApRepository;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;
import com.elranex.eap.util.model.ModelCache;

import java.util.List;

import org.apache.shiro.util.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class ModelVersionUpgrade extends BaseMigration {
    private ApRepository apRepository;
    private static Logger log = LoggerFactory.getLogger(ModelVersionUpgrade.class);

    public ModelVersionUpgrade(RunMode mode) {
        super(mode);
        log.debug("ModelCompatible Construct");
    }

    @Override
    public void execute() {
        log.debug("ModelCompatible dbCompatible");

        List<Ap> modelAps = CollectionUtil.toList(apRepository.findAll());
        log.debug("modelAps = " + modelAps);

        String hwVersion = null;
        // This scratch buffer is filled by pickupVersions and reused for every AP. Only its first
        // two slots are read.
        String[] versions = new String[3];
        if (false == CollectionUtils.isEmpty(modelAps)) {
            for (Ap modelAp : modelAps) {
                log.debug("Handle ap = " + modelAp);
                String modelVersion = ModelCache.checkAndGetModelVersion(modelAp.getModel(), modelAp.getVersion());
                if (null == modelVersion) {
                    log.debug("not found the model version: model = " + modelAp.getModel() + ", version = " + modelAp.getVersion());

                    // Derive the hardware version from the first two parts of the version, else fall back to 1.0
                    if (false == ModelCache.pickupVersions(modelAp.getVersion(), versions)) {
                        log.debug("pickupVersions failed! versions=" + modelAp.getVersion());
                        hwVersion = "1.0";
                        modelAp.setHwVersion(hwVersion);
                    } else {
                        // For example, if pickupVersions fills versions with "2", "0" and "1", the
                        // hardware version becomes "2.0".
                        hwVersion = versions[0] + "." + versions[1];
                        modelAp.setHwVersion(hwVersion);
                    }

                    // Reading the value back from the AP gives one path for both outcomes of
                    // pickupVersions.
                    hwVersion = modelAp.getHwVersion();
                    modelAp.setModelVersion(hwVersion);
                    // The combined value is the model name, a space, then the version. For
                    // example, model X with "2.0" gives "X 2.0".
                    modelAp.setModelModelVersion(modelAp.getModel() + " " + hwVersion);

                    log.debug("save ap.mode=" + modelAp.getModel() + ", model-version = " + modelAp.getModelVersion() + ", + model-modelVersion" + modelAp.getModelModelVersion());
                    apRepository.save(modelAp);
                } else {
                    log.debug("FOUND the model version: model = " + modelAp.getModel() + ", version = " + modelAp.getVersion());
                    // The cached model version is also used as the hardware version, so all three
                    // fields agree.
                    hwVersion = modelVersion;
                    modelAp.setModelVersion(hwVersion);
                    modelAp.setModelModelVersion(modelAp.getModel() + " " + hwVersion);
                    modelAp.setHwVersion(hwVersion);

                    log.debug("save ap.mode=" + modelAp.getModel() + ", model-version = " + modelAp.getModelVersion() + ", + model-modelVersion" + modelAp.getModelModelVersion());
                    apRepository.save(modelAp);
                }
            }
        }
    }


    @Override
    protected void init() {
        log.debug("ModelCompatible init");
        ApplicationContext ac = WebApplicationContextHolder.getWebApplicationContext();
        apRepository = (ApRepository)ac.getBean("apRepository");
    }
}
