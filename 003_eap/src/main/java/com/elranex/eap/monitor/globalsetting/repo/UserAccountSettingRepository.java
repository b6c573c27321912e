package com.elranex.eap.monitor.globalsetting.repo;

import com.elranex.eap.domain.globalsetting.UserAccountSetting;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

/**
 * Per-site device account settings, stored in the "setting" collection.
 */
@Repository
public interface UserAccountSettingRepository extends CrudRepository<UserAccountSetting, String> {
    /**
     * Single result: null when this key is absent for the site.
     */
    UserAccountSetting findByKeyAndSite(String key, String site);
}
