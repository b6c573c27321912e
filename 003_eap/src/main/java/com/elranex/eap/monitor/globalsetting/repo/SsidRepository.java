/*
 * Spring Data repository for SSIDs. An SSID belongs to a site, a radio and a WLAN group, and may
 * carry a band, security mode, portal and access control setting. Methods that return one Ssid
 * fail when more than one document matches, so their criteria must be unique.
 * findFirstByNameAndSite is the one that tolerates several matches.
 */
package com.elranex.eap.monitor.globalsetting.repo;

import com.elranex.eap.domain.globalsetting.Ssid;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface SsidRepository extends CrudRepository<Ssid, String>, SsidRepositoryCustom {

  List<Ssid> findByBandAndSite(String band, String site);

  List<Ssid> findByRadioIdAndSiteAndWlanId(Integer radioId, String site, String wlanId);

  Ssid findByBandAndNameAndSiteAndWlanId(String band, String name, String site, String wlanId);

  Ssid findByBandAndNameAndSite(String band, String name, String site);

  /**
   * Looks up by the idInt field, not by the String id.
   */
  Ssid findByIdInt(Integer id);

  Long countBySiteAndRadioIdAndWlanId(String site, Integer radioId, String wlanId);

  Ssid findByRadioIdAndSecurityModeAndSiteAndWlanId(Integer radioId, Integer security, String site, String wlanId);

  List<Ssid> findBySiteOrderByIdAsc(String site);

  List<Ssid> findByWlanId(String wlanId);

  List<Ssid> findByRadioIdAndWlanId(Integer radioId, String wlanId);

  List<Ssid> findByAccessControlRule(String name);

  List<Ssid> findByAccessControlRuleName(String name);

  List<Ssid> findByAccessControlRuleNameAndSite(String name, String site);

  List<Ssid> findByAccessControl(boolean accessControl);

  List<Ssid> findByPortalId(String portalId);

  /**
   * Searches every site, so it fails when the name is used in more than one.
   */
  Ssid findByName(String ssidName);

  Ssid findByNameAndSite(String name, String site);

  Ssid findByNameAndWlanId(String name, String wlanId);

  Ssid findByNameAndSiteAndWlanId(String name, String site, String wlanId);

  /**
   * The first match when a site holds the name in several WLAN groups.
   */
  Ssid findFirstByNameAndSite(String name, String site);

  Ssid findBySecurityModeAndWlanId(Integer securityMode, String wlanId);

  /**
   * Removes every SSID of the site.
   */
  void deleteBySite(String site);
}
