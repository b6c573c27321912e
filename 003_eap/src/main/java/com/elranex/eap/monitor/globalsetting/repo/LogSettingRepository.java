/*
 * Spring Data repository for log settings, stored per site under a key. findByKeyAndSite gives one
 * site's setting, or null when that site has none.
 */
package com.elranex.eap.monitor.globalsetting.repo;

import com.elranex.eap.domain.globalsetting.LogSetting;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface LogSettingRepository extends CrudRepository<LogSetting, String> {
    LogSetting findByKeyAndSite(String key, String site);

    /**
     * The log settings of every site.
     */
    List<LogSetting> findByKey(String key);
}
