/*
 * Spring Data repository with String ids; its CRUD methods come from CrudRepository.
 */
package com.elranex.eap.monitor.globalsetting.repo;

import com.elranex.eap.domain.globalsetting.QosSetting;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

/**
 * Per-site QoS settings, stored in the "setting" collection.
 */
@Repository
public interface QosSettingRepository extends CrudRepository<QosSetting, String> {
    /**
     * Derived query on key and site together; it returns null when nothing matches.
     */
    QosSetting findByKeyAndSite(String key, String site);
}
