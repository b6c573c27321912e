/*
 * Recomputes the model-version fields of every stored AP. For each one it adjusts modelVersion,
 * derives modelModelVersion from the model, the custom region code and that adjusted version,
 * saves the AP, and refreshes model info through ModelFwService for adopted APs. The repository
 * and services come from the web application context in init, so execute depends on init having
 * run.
 */
package com.elranex.eap.monitor.compatibility.upgrade.task;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eapstats.DeviceMisc;
import com.elranex.eap.monitor.compatibility.BaseMigration;
import com.elranex.eap.monitor.compatibility.RunMode;
import com.elranex.eap.monitor.compatibility.dbupgrade.v261.ApModelVersionUpgrade;
import com.elranex.eap.monitor.globalsetting.service.RegionService;
import com.elranex.eap.monitor.monitor.repo.ApRepository;
import com.elranex.eap.monitor.monitor.service.ModelFwService;
import com.elranex.eap.util.spring.WebApplicationContextHolder;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.region.RegionCodes;
import com.elranex.eap.util.model.ModelModelVersionGenerator;
import com.elranex.eap.util.model.ModelVersionAdjustment;

import java.util.List;

import org.apache.shiro.util.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

/**
 * 更新AP的modelModelVersion
 */
public class ApModelUpgradeTask extends BaseMigration {

    private static final Logger logger = LoggerFactory.getLogger(ApModelVersionUpgrade.class);

    private ApRepository apRepository;
    private RegionService regionService;
    private ModelFwService modelFwService;

    public ApModelUpgradeTask(RunMode runMode) {
        super(runMode);
    }

    @Override
    protected void init() {
        WebApplicationContext context = WebApplicationContextHolder.getWebApplicationContext();
        apRepository = context.getBean(ApRepository.class);
        regionService = (RegionService) context.getBean("regionService");
        modelFwService = (ModelFwService) context.getBean("modelFwService");
    }

    @Override
    public void execute() {
        logger.info("Upgrade AP modelModelVersion from 2.7.0 to 3.0.0");

        List<Ap> adoptedApList = CollectionUtil.toList(apRepository.findAll());
        if (!CollectionUtils.isEmpty(adoptedApList)) {
            for (Ap ap : adoptedApList) {
                DeviceMisc dm = ap.getDeviceMisc();
                // Keeps its initial value when the AP has no DeviceMisc; otherwise it holds the
                // region code mapped from the customized region.
                String customRegion = "";
                if (dm != null) {
                    customRegion = RegionCodes.getRegionCode(dm.getCustomizeRegion());
                }
                String model = ap.getModel();
                // The adjustment must come first, because the next line reads ap.getModelVersion()
                // again and so builds on the adjusted value.
                ap.setModelVersion(ModelVersionAdjustment.adjustModelVersion(model, ap.getModelVersion()));
                ap.setModelModelVersion(ModelModelVersionGenerator.generate(model, customRegion, ap.getModelVersion()));
                apRepository.save(ap);
                // Every AP is saved, but only adopted ones update their model info in
                // ModelFwService.
                if (ap.isAdopted()) {
                    modelFwService.refreshModelInfoByAp(ap);
                }
            }
        }
    }
}
