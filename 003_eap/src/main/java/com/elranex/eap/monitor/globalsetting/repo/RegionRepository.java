/*
 * Spring Data repository of Region documents with String ids.
 */
package com.elranex.eap.monitor.globalsetting.repo;

import com.elranex.eap.domain.globalsetting.Region;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

/**
 * Country/region entries of each site.
 */
@Repository
public interface RegionRepository extends CrudRepository<Region, String> {
    /**
     * Derived query on site; it returns an empty list, not null, when the site has none.
     */
    List<Region> findBySite(String site);
}
