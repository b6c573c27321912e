package com.elranex.eap.monitor.globalsetting.repo;

import com.elranex.eap.domain.globalsetting.GlobalEnable;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

/**
 * Per-site global enable switches, stored in the "setting" collection.
 */
@Repository
public interface GlobalEnableRepository extends CrudRepository<GlobalEnable, String> {
    /**
     * Single result: null when this key is absent for the site.
     */
    GlobalEnable findByKeyAndSite(String key, String site);
}
