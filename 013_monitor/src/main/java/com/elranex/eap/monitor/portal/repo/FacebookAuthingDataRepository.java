/*
 * Spring Data repository for FacebookAuthingData keyed by a String id. Each method's query is
 * derived from its name, and the deleteBy methods return the entities they removed.
 */
package com.elranex.eap.monitor.portal.repo;

import com.elranex.eap.domain.portal.FacebookAuthingData;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface FacebookAuthingDataRepository extends CrudRepository<FacebookAuthingData,String>{

	public FacebookAuthingData findByCookieData(String cookiedata);

	@Deprecated
	public List<FacebookAuthingData> findByClientMac(String clientMac);

	/**
	 * Same client lookup as the deprecated findByClientMac, narrowed to a single site.
	 */
	public List<FacebookAuthingData> findByClientMacAndSite(String clientMac,String site);

	public List<FacebookAuthingData> findByPortalId(String portalId);

	public List<FacebookAuthingData> deleteByPortalId(String portalId);

	public List<FacebookAuthingData> deleteBySite(String site);


}
