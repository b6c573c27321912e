package com.elranex.eap.monitor.globalsetting.repo;

import com.elranex.eap.domain.globalsetting.HistoryRetentionSetting;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

/**
 * The controller-wide history retention setting, stored in the "setting" collection.
 */
@Repository
public interface HistoryRetentionSettingRepository extends CrudRepository<HistoryRetentionSetting, String> {
    /**
     * Single result: null when no setting under this key has been saved yet.
     */
    HistoryRetentionSetting findByKey(String key);
}
