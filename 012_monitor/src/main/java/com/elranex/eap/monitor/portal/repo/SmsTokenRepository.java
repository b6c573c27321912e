/*
 * Spring Data repository for SmsToken whose finder matches phone number, site and SSID id together
 * and returns one token.
 */
package com.elranex.eap.monitor.portal.repo;

import com.elranex.eap.domain.sms.SmsToken;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface SmsTokenRepository extends CrudRepository<SmsToken, String> {
	public SmsToken findByPhoneNumberAndSiteAndSsidId(String phoneNumber,String siteUuid,Integer ssidId);

}
