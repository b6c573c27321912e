/*
 * Spring Data repository for portal settings, stored per site under a key and told apart by portal
 * name and auth type. Several finders reach into the nested radiusAcctSetting document, so
 * accounting state can be filtered across all sites, in one site, or within a set of ids.
 */
package com.elranex.eap.monitor.globalsetting.repo;

import com.elranex.eap.domain.globalsetting.PortalSetting;

import java.util.Collection;
import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PortalSettingRepository extends CrudRepository<PortalSetting, String> {
    PortalSetting findByKeyAndSite(String key, String site);

    /**
     * Uses the same criteria as findByKeyAndSite but returns every match, so it does not fail when
     * a site holds several portals under one key.
     */
    List<PortalSetting> findBySiteAndKey(String site, String Key);
    List<PortalSetting> findByAuthType(String authType);

    List<PortalSetting> findByKey(String key);

    PortalSetting findByKeyAndSiteAndPortalName(String key, String site, String portalName);

    /**
     * Derived delete that removes every setting with this key in the site.
     */
    void deleteByKeyAndSite(String key, String site);

    /**
     * RADIUS portals whose accounting is on or off (the flag is inside radiusAcctSetting).
     */
    List<PortalSetting> findByAuthTypeAndRadiusAcctSettingRadiusAcctEnable(String authType, boolean radiusAcctEnable);

    List<PortalSetting> findBySiteAndAuthTypeAndRadiusAcctSettingRadiusAcctEnable(String site, String authType,
            boolean radiusAcctEnable);

    /**
     * Limits results to the given ids. An empty collection matches nothing.
     */
    List<PortalSetting> findByKeyAndAuthTypeAndRadiusAcctSettingRadiusAcctEnableAndIdIn(String key, String authType,
            boolean radiusAcctEnable, Collection<String> ids);
}
