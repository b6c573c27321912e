/*
 * Handles SMS-code portal login. sendAuthCode generates a six-digit code and stores it on a token
 * keyed by phone number, site and SSID id, together with the portal's max-user and duration
 * settings and the send time, then texts it through a Twilio client. handleAuth later checks a
 * submitted code against that token within a five-minute window and enforces the per-phone user
 * limit, kicking an offline guest when needed. It then clears the code and hands off to the portal
 * auth service's addAuthInfo. Token reads and saves in both methods run under a lock taken per
 * phone number.
 */
package com.elranex.eap.monitor.portal.service.impl;

import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.globalsetting.PortalSetting;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.portal.AuthInfo;
import com.elranex.eap.domain.portal.Guest;
import com.elranex.eap.domain.portal.StatCurrentGuest;
import com.elranex.eap.domain.sms.SmsToken;
import com.elranex.eap.domain.sms.TwilioClient;
import com.elranex.eap.monitor.globalsetting.repo.PortalSettingRepository;
import com.elranex.eap.monitor.portal.repo.SmsTokenRepository;
import com.elranex.eap.monitor.portal.service.StatCurGuestServiceI;
import com.elranex.eap.monitor.portal.service.GuestServiceI;
import com.elranex.eap.monitor.portal.service.PortalAuthService;
import com.elranex.eap.monitor.portal.service.SmsAuthService;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;

import java.security.SecureRandom;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("smsService")
public class SMSService implements SmsAuthService {
    @Autowired
    SmsTokenRepository smsTokenRepository;
    @Autowired
    PortalSettingRepository portalSettingRepository;
    /**
     * Points back to AuthService, which routes SMS logins here; used for SSID resolution, kickout
     * and creating the final guest record.
     */
    @Autowired
    private PortalAuthService authService;
    @Autowired
    private GuestServiceI guestService;
    @Autowired
    private StatCurGuestServiceI statGuestService;
    
    @Override
    public OperationResponse handleAuth(AuthInfo authInfo) {
        final Logger logger = LoggerFactory.getLogger(getClass());
        try {
            String phoneNumber = authInfo.getPhoneNumber();
            String inputAuthCode = authInfo.getSmsCode();
            // The token's site comes from the AP's site, while addAuthInfo later uses the site
            // bound to the thread.
            String inputSite = SiteHolder.getApSite(authInfo.getAp());
            Ssid ssid = authService.getSsidObjectWithOverride(authInfo.getAp(), authInfo.getSsid(), authInfo.getrId());
            if (ssid == null) {
                return new OperationResponse(ResErrorCode.SSID_NOT_FOUND);
            }
            
            // The per-phone lock serializes the code check and the used-counter update against
            // concurrent logins and re-sends for the same number.
            synchronized (LockRegistry.getLock(phoneNumber)) {
                SmsToken smsToken = smsTokenRepository.findByPhoneNumberAndSiteAndSsidId(phoneNumber, inputSite, ssid.getIdInt());
                if (smsToken == null) {
                    return new OperationResponse(ResErrorCode.INVALID_SMS_CODE);
                }

                String storedAuthCode = smsToken.getAuthCode();
        
                if (inputAuthCode == null || inputAuthCode.isEmpty()) {
                    return new OperationResponse(ResErrorCode.INVALID_SMS_CODE);
                }
                if (!inputAuthCode.equals(storedAuthCode)) {
                    return new OperationResponse(ResErrorCode.INVALID_SMS_CODE);
                }
                // Check if the authCode expired
                if (smsToken.getCodeSendTime() == null) {
                    return new OperationResponse(ResErrorCode.INVALID_SMS_CODE);
                }
                // Codes older than 300 seconds from send time are expired, e.g. a code sent at
                // 1000 is rejected at 1301.
                long timeWindow = 5 * 60;
                if ((System.currentTimeMillis() / 1000 - smsToken.getCodeSendTime()) > timeWindow) {
                    return new OperationResponse(ResErrorCode.SMS_CODE_EXPIRED);
                }
        
                //user count check
                if (smsToken.getMaxUser() == 0) {
                    //unlimited
                } else if (smsToken.getUsed() < smsToken.getMaxUser()) {
                    // maxUser 0 means no limit. Below the limit, a slot is taken by incrementing
                    // used, which is saved below together with the cleared code.
                    smsToken.setUsed(smsToken.getUsed() + 1);
                } else if (smsToken.getUsed()  >= smsToken.getMaxUser()){
                    // kick useless 
                    List<StatCurrentGuest> statCurrentGuests = this.statGuestService.getCurrentGuestsByPhoneNumber(smsToken.getPhoneNumber());
                    // At the limit, online guests from the stat table are counted, and if they
                    // fill every slot the login is refused. Otherwise a valid guest that is not
                    // online is kicked so its slot is reused without raising used. For example,
                    // with maxUser 2, used 2, one online guest and two valid guests, the offline
                    // guest is kicked and the login proceeds.
                    if (statCurrentGuests != null && statCurrentGuests.size() >= smsToken.getMaxUser()) {
                        // reach the user limit
                        return new OperationResponse(ResErrorCode.SMS_USER_LIMIT_REACHED, "Reach the limit of users: " + smsToken.getMaxUser() + ".", null);
                    } else {
                        // get useless guest
                        List<Guest> limitedGuests = this.guestService.getValidGuestsByPhoneNumber(phoneNumber);
                        // With no valid guests to kick, the login proceeds without incrementing
                        // used.
                        if (limitedGuests == null || limitedGuests.isEmpty()) {
                            // no limit guest
                        } else {
                            Guest guest = findUnusedGuest(limitedGuests, statCurrentGuests);
                            logger.debug("get useless guest: " + guest);
                            if (guest == null) {
                                // no useless guest
                                return new OperationResponse(ResErrorCode.SMS_USER_LIMIT_REACHED, "Reach the limit of users: " + smsToken.getMaxUser() + ".", null);
                            } else {
                                // kick out guest
                                OperationResponse resp = authService.kickoutHotspotGuest(guest);
                                logger.debug("kick out sms guest: " + guest);
                                // A failed kickout aborts the login and returns the kickout's own
                                // response.
                                if (!resp.success()) {
                                    return resp;
                                }
                            }
                        }                        
                    }
                }
                
                // clear token
                smsToken.setAuthCode("");
                // Blanking the code stops the same code from authorizing again: empty input is
                // rejected above, and any other input no longer matches.
                smsTokenRepository.save(smsToken);

                // The session end is now plus the duration copied from the portal setting when the
                // code was sent.
                Long endTime = System.currentTimeMillis() / 1000 + smsToken.getDuration();
                return authService.addAuthInfo(authInfo, endTime);
            }

        } catch (Exception e) {
            // Any exception, including one raised from addAuthInfo, becomes SMS_AUTH_FAILED.
            logger.warn(e.toString(), e);
            return new OperationResponse(ResErrorCode.SMS_AUTH_FAILED);
        }
    }

    private String formatAuthCodeMessage(String authCode) {
        return String.format("Your authentication code is %s.", authCode);
    }

    /**
     * Appends numDigits random digits 0 to 9 from SecureRandom as text, so leading zeros survive,
     * e.g. six digits may give 048213.
     */
    private String generateAuthCode(int numDigits) {
        String authCode = "";
        Random random = new SecureRandom();
        for (int i = 0; i < numDigits; i++) {
            authCode += random.nextInt(10);
        }
        return authCode;
    }

    @Override
    public OperationResponse sendAuthCode(String phoneNumber, String site, Integer ssidId, String portalId) {
        PortalSetting portalSetting = portalSettingRepository.findOne(portalId);
        String accountSid = portalSetting.getTwilioSid();
        String authToken = portalSetting.getTwilioAuthToken();
        String twilioPhoneNumber = portalSetting.getPhoneNumber();
        String authCode = generateAuthCode(6);
        String authCodeMessage = formatAuthCodeMessage(authCode);

        // Initial data
        SmsToken smsToken = smsTokenRepository.findByPhoneNumberAndSiteAndSsidId(phoneNumber, site, ssidId);
        // The first code for a given phone, site and SSID creates a token with used 0. A re-send
        // reuses the token and keeps its used count, while refreshing the code, limits, duration
        // and send time.
        if (smsToken == null) {
            smsToken = new SmsToken();
            smsToken.setPhoneNumber(phoneNumber);
            smsToken.setUsed(0);
            smsToken.setSite(site);
            smsToken.setSsidId(ssidId);
        }

        smsToken.setAuthCode(authCode);
        smsToken.setMaxUser(portalSetting.getMaxUser());
        smsToken.setDuration(portalSetting.getAuthDuration());
        smsToken.setCodeSendTime(System.currentTimeMillis() / 1000);
        // The token is saved under the same per-phone lock that handleAuth holds, and before the
        // SMS is sent, so the new code is stored even if sending fails.
        synchronized (LockRegistry.getLock(phoneNumber)) {
            smsTokenRepository.save(smsToken);
        }

        TwilioClient twilioClient = new TwilioClient(accountSid, authToken, twilioPhoneNumber);
        int ret = twilioClient.send(phoneNumber, authCodeMessage);
        // Only a return value of 0 from the Twilio client counts as sent.
        if (ret == 0) { //status 0: success
            return new OperationResponse(ResErrorCode.SUCCESS, "Authorization code sent successfully.");
        } else {
            return new OperationResponse(ResErrorCode.SMS_SEND_FAILED);
        }

    }

    @Override
    public SmsToken getSmsTokenByPhoneNumberAndSiteAndSsidId(String phoneNumber, String site, Integer ssidId) {
        return smsTokenRepository.findByPhoneNumberAndSiteAndSsidId(phoneNumber, site, ssidId);
    }
    
    /**
     * Returns the first guest whose id appears in no stat record, meaning one not currently
     * online; with a null stat list it returns the first guest, and null when every guest is
     * online. The caller only passes a non-empty list.
     */
    private Guest findUnusedGuest(List<Guest> currentGuests, List<StatCurrentGuest> statGuests) {
        if (currentGuests == null) {
            return null;
        }
        
        if (statGuests == null) {
            // return the first guest
            return currentGuests.get(0);
        } else {
            for (Guest g: currentGuests) {
                int i = 0;
                for (i = 0; i < statGuests.size(); i++) {
                    if (g.getId().equals(statGuests.get(i).getGuestid())) {
                        break;
                    } 
                }
                if (i == statGuests.size()) {
                    return g;
                }
            }
        }
        return null;
    }
}
