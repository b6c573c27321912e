/*
 * Spring Data repository for APs keyed by String, with finders and counts derived from method
 * names plus the filtered and mesh queries of ApRepositoryCustom.
 */
package com.elranex.eap.monitor.monitor.repo;

import com.elranex.eap.domain.eap.Ap;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ApRepository extends ApRepositoryCustom, CrudRepository<Ap, String>,
        PagingAndSortingRepository<Ap, String> {

    /**
     * Returns a single result: null when no AP has the MAC, and Spring Data throws when more than
     * one does.
     */
    Ap findByMac(String mac);

    /**
     * The underscore makes Spring Data step into the nested location property and match its mapId.
     */
    List<Ap> findByLocation_mapId(String mapId);

    List<Ap> findByLocation_located(boolean located);

    List<Ap> findByAdopted(boolean adopted);

    List<Ap> findByStatus(Integer status);

    /**
     * Compares the whole model property with the given string, while the ModelModelVersion finders
     * below match the nested model.modelVersion.
     */
    List<Ap> findByModel(String modelVersion);

    List<Ap> findByStatusAndModel(Integer status, String modelVersion);

    List<Ap> findByStatusAndModelModelVersion(Integer status, String modelVersion);

    List<Ap> findBySiteAndAdopted(String site, boolean adopted);

    List<Ap> findBySiteAndStatus(String site, Integer status);

    List<Ap> findByAdoptedAndWlanGroupId2G(boolean adopted, String wlanGroupId);

    List<Ap> findByAdoptedAndWlanGroupId5G(boolean adopted, String wlanGroupId);

    List<Ap> findBySiteAndStatusAndNeedUpgrade(String site, int status, boolean needUpgrade);

    long countByAdopted(boolean adopted);

    List<Ap> findByStatusAndWirelessLinked(Integer status, boolean wirelessLinked);

    List<Ap> findBySiteAndStatusAndModelModelVersion(String site, Integer status,
            String modelVersion);

    List<Ap> findByWlanIdAndSite(String wlanId, String site);

    List<Ap> findByWlanGroupId2G(String wlanGroupId);

    List<Ap> findByWlanGroupId5G(String wlanGroupId);

    List<Ap> findByWlanId(String wlanId);

    /**
     * Number of APs of a site in one status.
     */
    long countBySiteAndStatus(String site, Integer status);
}
