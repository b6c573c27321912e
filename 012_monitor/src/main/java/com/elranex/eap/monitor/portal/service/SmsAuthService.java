/*
 * Declares SMS portal authentication: sending a code to a phone number, handling an AuthInfo
 * request, and fetching the stored token by phone number, site and SSID id.
 */
package com.elranex.eap.monitor.portal.service;

import com.elranex.eap.domain.portal.AuthInfo;
import com.elranex.eap.domain.sms.SmsToken;
import com.elranex.eap.multicontrol.OperationResponse;

public interface SmsAuthService {

	public OperationResponse handleAuth(AuthInfo data);

	public OperationResponse sendAuthCode(String regularExpression, String phoneNumber, Integer apId, String siteUuid);

	SmsToken getSmsTokenByPhoneNumberAndSiteAndSsidId(String phoneNumber, String site, Integer ssidId);

}
