package com.elranex.eap.monitor.globalsetting.service;

import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.PortalSetting;
import com.elranex.eap.domain.portal.FacebookAuthingData;
import com.elranex.eap.domain.portal.FacebookData;

import java.util.List;

/**
 * Facebook Wi-Fi gateway calls keyed by site id, plus storage of authing records that are looked
 * up by cookie or by client MAC. One MAC can map to several records, since that lookup returns a
 * list.
 */
public interface FacebookServiceI {
	
	/**
	 * Get Facebook WI-FI Gateway configuration.
	 * 
	 * @param siteId
	 * 			the site id
	 * @return
	 * 			the GatewayConfigurationRsp
	 * 		
	 */
	public FacebookData.ResponseGatewayConfiguration gatewayGet(String siteId);
	
	/**
	 * Check Facebook WI-FI Gateway license.
	 * 
	 * @param siteId
	 * 			the site id
	 * @return
	 * 			true: check valid, false: check invalid
	 */
	public boolean gatewayCheck(String siteId);
	
	/**
	 * Find AuthingData by cookie
	 * 
	 * 
	 * @param cookie
	 * 			the cookie.
	 * @return
	 * 			the AuthingData data
	 *
	 */
	public FacebookAuthingData findAuthingDataByCookie(String cookie);
	
	/**
	 * Find AuthingData list by clientMac
	 *
	 * @param clientMac
	 * 			the client MAC address.
	 * @return
	 * 			the AuthingData data.
	 *
	 */
	public List<FacebookAuthingData> findAuthingByDataByClientMac(String clientMac);
	
	/**
	 * Returns a FacebookAuthingData rather than a status; the two delete methods below return
	 * nothing.
	 */
	FacebookAuthingData saveAuthingData(FacebookAuthingData authingData);
	
	public void deleteAuthingData(FacebookAuthingData authingData);
	
	/**
	 * Removes by client MAC, the same key findAuthingByDataByClientMac uses to return a list.
	 */
	public void deleteAuthingDataByClientMac(String clientMac);
	
	/**
	 * Access Valid with Facebook WI-FI Gateway.
	 * 
	 * @param siteId
	 * 			the site id
	 * @param userId
	 * 			the Facebook user id
	 * @param accessToken
	 * 			the Facebook token string
	 */
	public FacebookData.ResponseValid validAuthingData(String siteId, String userId, String accessToken);
	
	/**
	 * Register Facebook WI-FI Gateway.
	 * 
	 * @param userId
	 * 			the Facebook user id
	 * @param accessToken
	 * 			the Facebook token string
	 * @param siteId
	 * 			the site id
	 * @return
	 * 			the register response 
	 */
	public FacebookData.ResponseGatewayRegister gatewayRegister(String userId, String accessToken, String siteId);
	
	/**
	 * Unlike gatewayRegister, which returns the register response, this reports only success or
	 * failure. debug is passed as a String.
	 */
	public boolean gatewayUpdate(String userId, String accessToken, String siteId, String debug);
	  
	/**
	 * Handle Auth.
	 * 
	 * @param authingData
	 * 			authingData
	 */
	public OperationResult handleAuth(FacebookAuthingData authingData, PortalSetting portalSetting);
	
	/**
	 * Handle UnAuth.
	 * 
	 * @param cookie
	 * 			the cookie
	 */
	public OperationResult handleUnAuth(String cookie);
	
	/**
	 * verify_all_authing
	 * 
	 */
	public void verifyAllAuthingData();
	
}
