/*
 * Keeps the system status as one record under a fixed id.
 */
package com.elranex.eap.start.service.impl;

import com.elranex.eap.domain.system.Stat;
import com.elranex.eap.start.repo.SystemStatRepo;
import com.elranex.eap.start.service.SystemService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 系统服务
 *
 */
@Service("systemService")
public class SystemServiceImpl implements SystemService {

    @Autowired
    private SystemStatRepo systemStatRepo;

    /**
     * Every read and save uses this id, so at most one status record exists.
     */
    private static String STAT_ID = "stat";

    @Override
    public Stat getSystemStat() {
        return systemStatRepo.findOne(STAT_ID);
    }

    @Override
    public void saveSystemStat(Stat stat) {
        // A null argument is saved as a new status already marked initialized.
        if (null == stat) {
            stat = new Stat();
            stat.setInitialized(true);
        }
        stat.setId(STAT_ID);
        systemStatRepo.save(stat);
    }


}
