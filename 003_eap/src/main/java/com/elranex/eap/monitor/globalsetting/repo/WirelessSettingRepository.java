package com.elranex.eap.monitor.globalsetting.repo;

import com.elranex.eap.domain.globalsetting.Wireless;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

/**
 * Per-site wireless settings, stored in the "setting" collection.
 */
@Repository
public interface WirelessSettingRepository extends CrudRepository<Wireless, String> {
    /**
     * Single result: null when this key is absent for the site.
     */
    Wireless findByKeyAndSite(String key, String site);

    /**
     * The wireless settings of every site.
     */
    List<Wireless> findByKey(String key);
}
