/*
 * Spring Data CRUD repository for RoamingSetting with String ids, with derived queries by key and
 * site together, or by key alone returning every match.
 */
package com.elranex.eap.monitor.roaming.repo;

import com.elranex.eap.domain.roaming.document.RoamingSetting;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface IRoamingSettingRepository extends CrudRepository<RoamingSetting, String> {

    /**
     * 根据key和site查询
     */
    public RoamingSetting findByKeyAndSite(String key,String site);

    public List<RoamingSetting> findByKey(String key);

}
