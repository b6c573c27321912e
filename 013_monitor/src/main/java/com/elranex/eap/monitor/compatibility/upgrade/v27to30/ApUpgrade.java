/*
 * Updates every stored AP record and saves it. For each AP it adjusts the model version and
 * rebuilds the combined model, region and version key from the adjusted value. It also unescapes
 * HTML in the AP's name. For an adopted AP it then looks up firmware data for that key through
 * FirmwareVersionUtil and stores it in the model-firmware repository, reusing an existing record's
 * id where one exists. Both repositories are set in init, so execute depends on init having run
 * first.
 */
package com.elranex.eap.monitor.compatibility.upgrade.v27to30;

import com.elranex.eap.domain.cloud.ModelFw;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eapstats.DeviceMisc;
import com.elranex.eap.monitor.compatibility.CompatContext;
import com.elranex.eap.monitor.compatibility.UpgradeTask;
import com.elranex.eap.monitor.compatibility.upgrade261.ApModelVersionUpgrade;
import com.elranex.eap.monitor.kickout.FirmwareVersionUtil;
import com.elranex.eap.monitor.monitor.repo.ApRepository;
import com.elranex.eap.monitor.monitor.repo.ModelFwRepository;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;
import com.elranex.eap.util.model.ModelModelVersionGenerator;
import com.elranex.eap.util.model.ModelVersionAdjustment;
import com.elranex.eap.util.region.CountryCode;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.util.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

public class ApUpgrade extends UpgradeTask {
    /**
     * The logger is created for ApModelVersionUpgrade.class, so this class's messages appear under
     * that logger name.
     */
    private static final Logger log = LoggerFactory.getLogger(ApModelVersionUpgrade.class);

    private ApRepository apRepository;

    private ModelFwRepository modelFwRepository;

    public ApUpgrade(CompatContext context) {
        super(context);
    }

    @Override
    protected void init() {
        WebApplicationContext applicationContext = WebApplicationContextHolder.getWebApplicationContext();
        this.apRepository = applicationContext.getBean(ApRepository.class);
        // This repository is looked up by bean name and cast, while the AP repository above is
        // looked up by type.
        this.modelFwRepository = (ModelFwRepository)applicationContext.getBean("modelFwRepository");
    }

    @Override
    public void execute() {
        log.info("Upgrade AP modelModelVersion from 2.7.0 to 3.0.0");
        // All APs are loaded into memory at once. An empty result skips the whole loop and changes
        // nothing.
        Iterable<Ap> apIterable = this.apRepository.findAll();
        List<Ap> apList = CollectionUtil.toList(apIterable);
        if (!CollectionUtils.isEmpty(apList)) {
            Iterator iterator = apList.iterator();

            // The outer loop runs its body exactly once. The inner loop drains the iterator and
            // the return then ends execute.
            while(true) {
                while(iterator.hasNext()) {
                    Ap ap = (Ap)iterator.next();
                    DeviceMisc deviceMisc = ap.getDeviceMisc();
                    // An AP without device misc keeps an empty region, so its key is generated
                    // with a blank region part.
                    String customizeRegion = "";
                    if (deviceMisc != null) {
                        customizeRegion = CountryCode.getCountry(deviceMisc.getCustomizeRegion());
                    }

                    String model = ap.getModel();
                    // The version is adjusted and stored back first, because the generate call
                    // below reads it through ap.getModelVersion().
                    String modelVersion = ModelVersionAdjustment.adjustModelVersion(model, ap.getModelVersion());
                    ap.setModelVersion(modelVersion);
                    ap.setModelModelVersion(ModelModelVersionGenerator.generate(model, customizeRegion, ap.getModelVersion()));
                    ap.setName(CommonUtils.unescapeHtml(ap.getName()));
                    // The AP is saved before the firmware sync, so an exception during the sync
                    // leaves this AP already updated and stops the APs after it.
                    this.apRepository.save(ap);
                    if (ap.isAdopted()) {
                        this.syncFirmwareForAp(ap);
                    }
                }

                return;
            }
        }
    }

    /**
     * Skips the AP when its key is blank or when FirmwareVersionUtil has no entry for that key.
     */
    private void syncFirmwareForAp(Ap ap) {
        String modelModelVersion = ap.getModelModelVersion();
        if (!StringUtils.isBlank(modelModelVersion)) {
            ModelFw modelFw = FirmwareVersionUtil.findModelFw(modelModelVersion);
            if (modelFw != null) {
                this.saveModelFw(modelFw);
            }
        }
    }

    /**
     * A blank key only logs a warning. If either encrypted id is blank, the entry is replaced by a
     * fresh lookup from FirmwareVersionUtil, and it is kept as it is when that lookup returns
     * null.
     */
    private void saveModelFw(ModelFw modelFw) {
        if (StringUtils.isBlank(modelFw.getModelModelVersion())) {
            log.warn("Invalid model information: {}.", modelFw.toString());
        } else {
            if (StringUtils.isBlank(modelFw.getEncryptedHwId()) || StringUtils.isBlank(modelFw.getEncryptedOemId())) {
                ModelFw model = FirmwareVersionUtil.findModelFw(modelFw.getModelModelVersion());
                if (model == null) {
                    log.warn("Failed to get model information from local map file.");
                } else {
                    modelFw = model;
                }
            }

            // When the stored record has both encrypted ids, the new entry must also have both or
            // nothing is saved. Matching ids plus a blank new id saves nothing. Matching ids with
            // an id set saves the entry as it is. Differing ids copy the stored id so the save
            // overwrites that record.
            ModelFw originModelFw = this.modelFwRepository.findByModelModelVersion(modelFw.getModelModelVersion());
            if (originModelFw != null && !StringUtils.isBlank(originModelFw.getEncryptedHwId()) && !StringUtils.isBlank(originModelFw.getEncryptedOemId())) {
                if (!StringUtils.isBlank(modelFw.getEncryptedHwId()) && !StringUtils.isBlank(modelFw.getEncryptedOemId())) {
                    if (originModelFw.getEncryptedHwId().equals(modelFw.getEncryptedHwId()) && originModelFw.getEncryptedOemId().equals(modelFw.getEncryptedOemId())) {
                        if (StringUtils.isBlank(modelFw.getId())) {
                            return;
                        }
                    } else {
                        modelFw.setId(originModelFw.getId());
                    }

                    this.modelFwRepository.save(modelFw);
                }
            } else {
                log.debug("Replaces existed modelFw with one new.");
                if (originModelFw != null) {
                    modelFw.setId(originModelFw.getId());
                }

                this.modelFwRepository.save(modelFw);
            }

        }
    }
}
