/*
 * Declares operations on Facebook authing data records (find by cookie, save, and delete by
 * record, by client MAC plus site, or by portal setting id), along with token validation, gateway
 * get, register and update, and auth and unauth handling for a client against a PortalSetting. Two
 * methods take a ControlType and a JSONObject request and return an OperationResponse.
 */
package com.elranex.eap.monitor.globalsetting.service;

import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.PortalSetting;
import com.elranex.eap.domain.portal.FacebookAuthingData;
import com.elranex.eap.domain.portal.FacebookData;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;

import java.util.List;

import net.sf.json.JSONObject;

public interface FacebookAuthService {
	FacebookData.ResponseGatewayConfiguration gatewayGet(String gatewayId);
	FacebookAuthingData findAuthingDataByCookie(String cookie);
	FacebookAuthingData saveAuthingData(FacebookAuthingData facebookAuthingData);
	void deleteAuthingData(FacebookAuthingData facebookAuthingData);
	void deleteAuthingDataByClientMacAndSite(String clientMac, String siteId);
	void deleteAuthingDatasByPortalSettingId(String portalSettingId);
	FacebookData.ResponseValid validAuthingData(String facebookToken, String clientMac, String siteId);
	FacebookData.ResponseGatewayRegister gatewayRegister(
			String gatewayId, String accessToken, String name);
	/**
	 * gatewayRegister returns a response object, but this update reports its outcome as a boolean
	 * and also takes a localIp.
	 */
	boolean gatewayUpdate(
			String gatewayId, String accessToken, String name, String localIp);
	/**
	 * handleAuth returns an OperationResult while handleUnAuth returns an OperationResponse, so
	 * callers check two different result types.
	 */
	OperationResult handleAuth(FacebookAuthingData facebookAuthingData, PortalSetting portalSetting);
	OperationResponse handleUnAuth(FacebookAuthingData facebookAuthingData);
	void verifyAllAuthingData();
	List<String> getFreeAuthURLList();
	
	
	OperationResponse getFacebookWiFiConfig(ControlType controlType, JSONObject requestJson);
	OperationResponse facebookWiFiConfig(ControlType controlType, JSONObject requestJson);
}
