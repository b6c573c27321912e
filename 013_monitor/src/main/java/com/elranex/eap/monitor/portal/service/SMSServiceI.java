/*
 * SMS portal authentication: sends a code to a phone number for a site and SSID, looks up the
 * matching token, and authenticates with the received auth info.
 */
package com.elranex.eap.monitor.portal.service;

import com.elranex.eap.domain.portal.AuthInfo;
import com.elranex.eap.domain.sms.SmsToken;
import com.elranex.eap.multicontrol.OperationResponse;

public interface SMSServiceI {
    OperationResponse handleAuth(AuthInfo authInfo);
    
    OperationResponse sendAuthCode(String siteName, String phoneNumber, Integer ssidId, String wlanId);

    SmsToken getSmsTokenByPhoneNumberAndSiteAndSsidId(String phoneNumber, String siteName, Integer ssidId);
}
