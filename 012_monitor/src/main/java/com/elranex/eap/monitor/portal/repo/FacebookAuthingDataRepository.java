/*
 * Spring Data repository for FacebookAuthingData keyed by String id, with each query derived from
 * the method name, such as findByClientMacAndSite matching both fields. deleteByPortalId removes
 * matching records and returns the removed entities.
 */
package com.elranex.eap.monitor.portal.repo;

import com.elranex.eap.domain.portal.FacebookAuthingData;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface FacebookAuthingDataRepository extends CrudRepository<FacebookAuthingData, String> {
	public FacebookAuthingData findByCookieData(String cookiesData);

	@Deprecated
	public List<FacebookAuthingData> findByClientMac(String clientMac);

	public List<FacebookAuthingData> findByClientMacAndSite(String clientMac, String site);

	public List<FacebookAuthingData> findByPortalId(String portalId);

	public List<FacebookAuthingData> deleteByPortalId(String portalId);

}
