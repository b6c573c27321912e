/*
 * Spring Data repository for Ap entities keyed by string. Each finder's query is derived from its
 * method name, with the named properties combined by AND. Underscore paths such as Location_mapId
 * reach into the nested location property. ApRepositoryCustom adds filter and count queries.
 */
package com.elranex.eap.monitor.monitor.repo;

import com.elranex.eap.domain.eap.Ap;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;

/**
 * 设备
 */
@Repository
public interface ApRepository extends CrudRepository<Ap, String>, PagingAndSortingRepository<Ap, String>, ApRepositoryCustom {

    /**
     * Single result: null when no AP has this MAC, and an exception if more than one does.
     */
    Ap findByMac(String mac);

    List<Ap> findByLocation_mapId(String mapId);

    List<Ap> findByLocation_located(boolean located);

    List<Ap> findByAdopted(boolean adopt);

    List<Ap> findByStatus(Integer status);

    List<Ap> findByModel(String model);

    List<Ap> findByStatusAndModel(Integer status, String model);

    /**
     * Spring Data resolves ModelModelVersion from the method name using its property-path rules.
     */
    List<Ap> findByStatusAndModelModelVersion(Integer status, String modelVersion);

    List<Ap> findBySiteAndAdopted(String site, boolean adopt);

    List<Ap> findBySiteAndStatus(String site, Integer status);

    List<Ap> findByAdoptedAndWlanGroupId2G(boolean adopt, String wlanGroupId);

    List<Ap> findByAdoptedAndWlanGroupId5G(boolean adopt, String wlanGroupId);

    /**
     * Here status is a primitive int, unlike the Integer in the other finders, so null cannot be
     * passed.
     */
    List<Ap> findBySiteAndStatusAndNeedUpgrade(String site, int status, boolean needUpgrade);
}
