/*
 * Spring Data repository with String ids; its CRUD methods come from CrudRepository.
 */
package com.elranex.eap.monitor.globalsetting.repo;

import com.elranex.eap.domain.globalsetting.ManagementVlanSetting;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

/**
 * Per-site management VLAN settings, stored in the "setting" collection.
 */
@Repository
public interface ManagementVlanSettingRepository extends CrudRepository<ManagementVlanSetting, String> {
    /**
     * Derived query on key and site together; it returns null when nothing matches.
     */
    ManagementVlanSetting findByKeyAndSite(String key, String site);
}
