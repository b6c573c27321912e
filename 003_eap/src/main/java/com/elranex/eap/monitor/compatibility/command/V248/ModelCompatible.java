/*
 * Fills the model version, the combined "model modelVersion" string and the hardware version on
 * every stored AP. For each AP, ModelMapDbFactory.checkAndGetModelVersion is asked about the AP's
 * model and firmware version; a non-null answer is used for all three fields. Otherwise
 * pickupVersions splits the firmware version string, and its first two parts joined by a dot
 * become the hardware version, or "1.0" if splitting fails. Each AP is saved one at a time. main
 * is a standalone check that loads model_map.json and prints what both factory calls return for a
 * sample.
 */
package com.elranex.eap.monitor.compatibility.command.V248;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.modeldb.ModelMapDbFactory;
import com.elranex.eap.monitor.compatibility.AbstractDbCompatible;
import com.elranex.eap.monitor.compatibility.OperationType;
import com.elranex.eap.monitor.monitor.repo.ApRepository;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.io.IOException;
import java.util.List;

import org.apache.shiro.util.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

public class ModelCompatible extends AbstractDbCompatible {
    /**
     * Set only in init; dbCompatible reads it without a null check.
     */
    private ApRepository          apRepo;
    private static Logger         logger = LoggerFactory.getLogger(ModelCompatible.class);

    public ModelCompatible(OperationType operationType) {
        super(operationType);
        logger.debug("ModelCompatible Construct");
    }

    /**
     * @desc    Do DB compatible
     */
    @Override
    public void dbCompatible() {
        logger.debug("ModelCompatible dbCompatible");

        // Get all the AP devices
        List<Ap> modelAps = CollectionUtil.toList(this.apRepo.findAll());
        logger.debug("modelAps = " + modelAps);

        // For each AP, we need to check version for hw_version & model_version
        String modelVersion = null;
        // One array is reused for all APs. pickupVersions writes into it, and it is only read when
        // that call returns true, so leftovers from an earlier AP are not used after a failed
        // pickup.
        String[] strHwVers = new String[3];
        if (false == CollectionUtils.isEmpty(modelAps)) {
            // Handle each AP device
            for (Ap ap : modelAps) {
                logger.debug("Handle ap = " + ap);
                modelVersion = ModelMapDbFactory.checkAndGetModelVersion(ap.getModel(), ap.getVersion());

                if (modelVersion == null) {
                    // Cannot find this model/version combination
                    logger.debug("not found the model version: model = " + ap.getModel() + ", version = "
                            + ap.getVersion());

                    // pickup the combination versions. if pickup failed, use the
                    // default version "1.0" but still need to save model_version & hw_version
                    boolean b = ModelMapDbFactory.pickupVersions(ap.getVersion(), strHwVers);
                    // When the version string cannot be split, the hardware version falls back to
                    // "1.0" and the model fields are still written.
                    if (b == false) {
                        // pickup versions failed
                        logger.debug("pickupVersions failed! versions=" + ap.getVersion());
                        // default is 1.0
                        ap.setHwVersion("1.0");
                    } else {
                        // Only the first two parts are used; for example, parts "2" and "0" give
                        // "2.0".
                        ap.setHwVersion(strHwVers[0] + "." + strHwVers[1]);
                    }

                    // In this branch the model version is copied from the hardware version just
                    // set.
                    modelVersion = ap.getHwVersion();
                    ap.setModelVersion(modelVersion);
                    // For example, model "EAP330" with "1.0" gives "EAP330 1.0".
                    ap.setModelModelVersion(ap.getModel() + " " + modelVersion);
                    logger.debug("save ap.mode=" + ap.getModel() + ", model-version = " + ap.getModelVersion()
                            + ", + model-modelVersion" + ap.getModelModelVersion());
                    this.apRepo.save(ap);
                } else {
                    // found it!
                    logger.debug("FOUND the model version: model = " + ap.getModel() + ", version = " + ap.getVersion());
                    // set the fields
                    ap.setModelVersion(modelVersion);
                    ap.setModelModelVersion(ap.getModel() + " " + modelVersion);
                    // Here the hardware version takes the looked-up model version, so in both
                    // branches hwVersion ends up equal to modelVersion.
                    ap.setHwVersion(modelVersion);
                    logger.debug("save ap.mode=" + ap.getModel() + ", model-version = " + ap.getModelVersion()
                            + ", + model-modelVersion" + ap.getModelModelVersion());
                    this.apRepo.save(ap);
                }
            }
        }
    }

    @Override
    protected void init() {
        logger.debug("ModelCompatible init");
        WebApplicationContext wac = WebApplicationContextHolder.getWebApplicationContext();
        // Gets the AP repository from the web application context.
        this.apRepo = (ApRepository) wac.getBean("apRepository");
    }

    /**
     * @note for test
     */
    public static void main(String[] args) {

        String[] fwVersion = new String[3];
        String testVersion = "1.1   nh.0 Build 20170113 Rel. 55505";
        try {
            // A load failure is only printed, and the checks below still run against whatever the
            // factory holds.
            ModelMapDbFactory.loadModelMapJsonFile("model_map.json");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // test pickupVersions
        boolean isPickedUp;

        // fwVersion receives the parts split from testVersion; the printed flag shows whether the
        // split succeeded.
        isPickedUp = ModelMapDbFactory.pickupVersions(testVersion, fwVersion);
        System.out.println("isPickedUp = " + isPickedUp);

        String testMode = "EAP330";
        String modelVersion = ModelMapDbFactory.checkAndGetModelVersion(testMode, testVersion);
        System.out.println("testMode = " + testMode);
        System.out.println("modelVersion = " + modelVersion);

    }
}
