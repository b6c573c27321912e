/*
 * Keeps per-model firmware records (model version plus encrypted hardware and OEM ids) in the
 * repository and prunes the firmware directory under the eap.home system property.
 * refreshModelInfo merges an incoming record with the stored one, filling missing encrypted ids
 * from the local map through FirmwareFileHelper, and refreshModelInfoByAp feeds it from an AP's
 * model version. cleanExpiredFw removes directory entries whose model has no stored record, while
 * cleanOldEAPFwForSpace deletes files in comparator order until usage fits the limit. The merge
 * and the space cleanup are synchronized on this instance, and the list queries return null rather
 * than an empty list.
 */
package com.elranex.eap.monitor.monitor.service.impl;

import com.elranex.eap.domain.cloud.ModelFw;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.service.impl.AbstractFilterService;
import com.elranex.eap.monitor.firmware.FirmwareFileHelper;
import com.elranex.eap.monitor.monitor.repo.ModelFwRepository;
import com.elranex.eap.util.common.CollectionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component(value = "modelFwService")
public class ModelFwService extends AbstractFilterService<ModelFw> implements com.elranex.eap.monitor.monitor.service.ModelFwService {

    private static final Logger log = LoggerFactory.getLogger(ModelFwService.class);
    /**
     * 256 * 1024 * 1024 = 268,435,456 is computed in int arithmetic, which stays below the int
     * maximum, so no overflow occurs before widening.
     */
    private static final long maxFwSpaceBytes = 256 * 1024 * 1024;//EAP允许最大使用空间256M
    @Autowired
    private ModelFwRepository modelFwRepository;

    @Override
    public synchronized void refreshModelInfo(ModelFw modelFw) {
        if (StringUtils.isBlank(modelFw.getModelModelVersion())) {
            log.warn("Invalid model information: {}.", modelFw.toString());
            return;
        }

        // If either encrypted id is missing, the map entry replaces the whole argument, including
        // its id field, so nothing from the caller's object is kept in that case.
        if (StringUtils.isBlank(modelFw.getEncryptedHwId()) || StringUtils.isBlank(modelFw.getEncryptedOemId())) {
            ModelFw mapModelFw = FirmwareFileHelper.findModelFwByVersion(modelFw.getModelModelVersion());
            if (mapModelFw == null) {
                log.warn("Failed to get model information from local map file.");
            } else {
                modelFw = mapModelFw;
            }
        }
        ModelFw oldModelFw = modelFwRepository.findByModelModelVersion(modelFw.getModelModelVersion());
        // An absent or incomplete stored record is overwritten; copying the stored id makes the
        // save update that row instead of adding a second one for the same version.
        if (oldModelFw == null || StringUtils.isBlank(oldModelFw.getEncryptedHwId()) || StringUtils
                .isBlank(oldModelFw.getEncryptedOemId())) {
            log.debug("Replaces existed modelFw with one new.");
            if (oldModelFw != null) modelFw.setId(oldModelFw.getId());
            modelFwRepository.save(modelFw);
            return;
        } else if (!StringUtils.isBlank(modelFw.getEncryptedHwId()) && !StringUtils
                .isBlank(modelFw.getEncryptedOemId())) {
            if (oldModelFw.getEncryptedHwId().equals(modelFw.getEncryptedHwId()) && oldModelFw.getEncryptedOemId()
                    .equals(modelFw.getEncryptedOemId())) {
                // Identical ids: saved only when the incoming object already carries an id,
                // otherwise nothing changes.
                if (StringUtils.isBlank(modelFw.getId())) {
                    return;
                } else {
                    modelFwRepository.save(modelFw);
                }
            } else {
                // Different ids: the stored row keeps its id but takes the new values.
                modelFw.setId(oldModelFw.getId());
                modelFwRepository.save(modelFw);
            }
        }
    }

    @Override
    public synchronized ModelFw getModelInfo(String modelModelVersion) {
        ModelFw modelFw = modelFwRepository.findByModelModelVersion(modelModelVersion);
        return modelFw;
    }

    /**
     * 优先从本地映射文件获取ap的硬件和oemId的相关信息
     */
    @Override
    public void refreshModelInfoByAp(Ap ap) {
        String apApModelVersion = ap.getModelModelVersion();
        if (StringUtils.isBlank(apApModelVersion)) {
            return;
        }
        // Only the map entry is used; when the map has no entry for the version, the stored record
        // is left unchanged.
        ModelFw mapModelFw = FirmwareFileHelper.findModelFwByVersion(apApModelVersion);
        if (mapModelFw != null) {
            refreshModelInfo(mapModelFw);
        }
    }

    @Override
    public List<ModelFw> getAll() {
        return CollectionUtil.toList(modelFwRepository.findAll());
    }

    @Override
    public List<ModelFw> getByCategory(int category) {
        return modelFwRepository.findByCategoryOrderByModelModelVersionAsc(category);
    }

    @Override
    public void deleteAll() {
        modelFwRepository.deleteAll();
    }

    @Override
    public void cleanExpiredFw() {
        String firmwarePath = System.getProperty("eap.home", ".") + File.separatorChar + ApService.FIRMWARE_DIR;

        List<ModelFw> modelFwList = CollectionUtil.toList(modelFwRepository.findAll());
        // With no stored records the whole directory is removed; if anything remains, the loop
        // below matches no record and deletes each entry.
        if (modelFwList == null || modelFwList.size() == 0) {
            FirmwareFileHelper.deleteRecursively(firmwarePath);
        }

        File fwFolder = new File(firmwarePath);
        if (!fwFolder.exists()) {
            return;
        }

        for (File model : fwFolder.listFiles()) {
            boolean keepModel = false;
            // Directory names are converted back to the stored version format before the exact
            // string comparison with each record.
            String dbFormatModelVersion = ApService.restoreModelModelVersion(model.getName());
            for (ModelFw dbFw : modelFwList) {
                if (dbFw.getModelModelVersion().equals(dbFormatModelVersion)) {
                    keepModel = true;
                    break;
                }
            }
            if (!keepModel) {
                FirmwareFileHelper.deleteRecursively(model.getAbsolutePath());
            }
        }
    }

    /** 按比较器排序逐个删除固件文件,直到固件目录占用空间不超过限制 */
    @Override
    public synchronized void cleanOldEAPFwForSpace() {
        String firmwarePath = System.getProperty("eap.home", ".") + File.separatorChar + ApService.FIRMWARE_DIR;

        long usedSpace = FirmwareFileHelper.getTotalSize(firmwarePath);
        // Usage is measured first, so files are only collected when the limit is exceeded.
        if (usedSpace <= maxFwSpaceBytes) return;

        log.info("Used space size for EAP firmware is {}, so clean old firmware to get more space.", usedSpace);
        List<File> allFiles = new ArrayList<>();
        FirmwareFileHelper.collectFiles(firmwarePath, allFiles);
        // The comparator decides which files are deleted first; it receives this service.
        allFiles.sort(new FileTimeComparator(this));
        for (File file : allFiles) {
            if (usedSpace <= maxFwSpaceBytes) break;
            // Length is read before deleting, since a deleted file reports 0; e.g. 300 MiB used, a
            // 30 MiB file leaves 270 MiB (still over), then a 20 MiB file leaves 250 MiB and the
            // loop stops.
            long fileLength = file.length();
            // A failed delete leaves usedSpace unchanged, so the loop moves on to the next file.
            if (file.delete()) {
                usedSpace -= fileLength;
            }
        }
        log.info("Current used space size for EAP firmware is {} after clean.", usedSpace);
    }

    /**
     * Each shorter overload fills the missing arguments with null and delegates to the
     * four-argument version, which already maps empty to null.
     */
    public List<ModelFw> getList(QueryPage page) {
        List<ModelFw> dtoList = this.getList(page, null, null, null);
        if (dtoList == null || dtoList.isEmpty()) {
            return null;
        }
        return dtoList;
    }

    public List<ModelFw> getList(QueryPage page, QuerySort sort) {
        List<ModelFw> dtoList = this.getList(page, sort, null, null);
        if (dtoList == null || dtoList.isEmpty()) {
            return null;
        }
        return dtoList;
    }

    public List<ModelFw> getList(QueryPage page, List<QueryFilter> filter, List<QueryFilter> keywordFilter) {
        List<ModelFw> dtoList = this.getList(page, null, filter, keywordFilter);
        if (dtoList == null || dtoList.isEmpty()) {
            return null;
        }
        return dtoList;
    }

    public List<ModelFw> getList(QueryPage page, QuerySort sort, List<QueryFilter> filter, List<QueryFilter> keywordFilter) {
        List<ModelFw> dtoList = modelFwRepository.getByFilters(page, sort, filter, keywordFilter);
        // Callers get null, not an empty list, when nothing matches and must check for it.
        if (dtoList == null || dtoList.isEmpty()) {
            return null;
        }
        return dtoList;
    }
    
    @Override
	public long count(List<QueryFilter> filter, List<QueryFilter> keywordFilter) {
		// Counts with the same filters but without page or sort, so it gives the total across all
		// pages.
		return modelFwRepository.countByFilters(filter, keywordFilter);
	}
    
}
