/*
 * Spring Data repository for the Map entity with String ids. It has no custom part, so every query
 * is derived from a method name.
 */
package com.elranex.eap.monitor.monitor.repo;

import com.elranex.eap.domain.eap.Map;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface MapRepository extends CrudRepository<Map, String>,
        PagingAndSortingRepository<Map, String> {

    List<Map> findByIsSelectedAndSite(boolean isSelected, String site);

    List<Map> findBySite(String site);

    Map findByFileId(String fileId);

    /**
     * Returns every map whose fileId is not null.
     */
    List<Map> findByFileIdNotNull();
}
