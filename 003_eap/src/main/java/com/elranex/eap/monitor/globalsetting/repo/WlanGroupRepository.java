package com.elranex.eap.monitor.globalsetting.repo;

import com.elranex.eap.domain.globalsetting.WlanGroup;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface WlanGroupRepository extends CrudRepository<WlanGroup, String> {

    List<WlanGroup> findBySiteAndRadioIdOrderByIdAsc(String site, Integer radioId);

    WlanGroup findByWlanId(String wlanId);

    WlanGroup findBySiteAndRadioIdAndName(String site, Integer radioId, String name);

    List<WlanGroup> findBySiteOrderByIdAsc(String site);

    /**
     * Finds the default or non-default group of one radio in a site; several matches make the
     * query fail.
     */
    WlanGroup findBySiteAndRadioIdAndIsDefault(String site, Integer radioId, boolean isDefault);

    WlanGroup findBySiteAndName(String site, String name);

    /**
     * The default (or a non-default) group of a site whatever its radio; several matches make the
     * query fail.
     */
    WlanGroup findBySiteAndIsDefault(String site, boolean isDefault);

    List<WlanGroup> findBySiteOrderByNameAsc(String site);

    /**
     * Groups of one radio in every site.
     */
    Long countByRadioId(Integer radioId);

    void deleteBySite(String site);
}
