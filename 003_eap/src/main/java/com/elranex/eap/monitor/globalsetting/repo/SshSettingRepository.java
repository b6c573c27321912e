/*
 * Spring Data repository with String ids; its CRUD methods come from CrudRepository.
 */
package com.elranex.eap.monitor.globalsetting.repo;

import com.elranex.eap.domain.globalsetting.SshSetting;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

/**
 * Per-site SSH settings, stored in the "setting" collection.
 */
@Repository
public interface SshSettingRepository extends CrudRepository<SshSetting, String> {
    /**
     * Derived query on key and site together; it returns null when nothing matches.
     */
    SshSetting findByKeyAndSite(String key, String site);
}
