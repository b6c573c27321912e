/*
 * Switches fullSector on for every stored mesh setting during the upgrade. init obtains the
 * MeshSettingRepository bean by type, and execute loads the settings under key "mesh", sets the
 * flag on each and saves the list back.
 */
package com.elranex.eap.monitor.compatibility.v310;

import com.elranex.eap.domain.mesh.document.MeshSetting;
import com.elranex.eap.monitor.compatibility.CompatContext;
import com.elranex.eap.monitor.compatibility.UpgradeTask;
import com.elranex.eap.monitor.mesh.repo.MeshSettingRepository;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.List;

import org.apache.shiro.util.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeshSettingCompatible extends UpgradeTask {

    private static final Logger log = LoggerFactory.getLogger(LogSettingCompatible.class);
    private MeshSettingRepository meshSettingRepository;

    public MeshSettingCompatible(CompatContext context) {
        super(context);
    }

    @Override
    protected void init() {
        meshSettingRepository = WebApplicationContextHolder.getWebApplicationContext().getBean(MeshSettingRepository.class);
    }

    @Override
    public void execute() {
        log.info("MeshSettingCompatibleV310...");

        List<MeshSetting> meshSettingList = meshSettingRepository.findByKey("mesh");
        // A null or empty result leaves nothing to update, so the method returns without calling
        // save.
        if (CollectionUtils.isEmpty(meshSettingList)) {
            return;
        }
        for (MeshSetting meshSetting : meshSettingList) {
            meshSetting.setFullSector(true);
        }
        // The list is saved as one batch only after every item has been changed.
        meshSettingRepository.save(meshSettingList);
    }
}
