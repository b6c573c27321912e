/*
 * Serves the captive-portal side of the controller. It receives a wireless client redirected from
 * an AP, resolves the site and portal setting, and then either renders the entry page or redirects
 * to an external portal, a RADIUS login page or Facebook Wi-Fi login. /entry stores its query
 * parameters as JSON in the HTTP session under one key. The POST handlers for page settings,
 * success settings, auth and the SMS code read that model back, bind the site to the thread and
 * look up the SSID and portal setting again, so /entry must come first in a session. The Facebook
 * flow spans redirectFacebookAuth, fbwifi/auth and fbwifi/continue, linked by a token passed as
 * the c parameter.
 */
package com.elranex.eap.web.portal;

import com.elranex.eap.builder.SettingObjectCoverter;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.eap.Client;
import com.elranex.eap.domain.globalsetting.PortalSetting;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.portal.AuthInfo;
import com.elranex.eap.domain.portal.EAPShaUtil;
import com.elranex.eap.domain.portal.FacebookAuthingData;
import com.elranex.eap.domain.portal.FacebookData;
import com.elranex.eap.domain.portal.FacebookData.ResponseValid;
import com.elranex.eap.domain.portal.Guest;
import com.elranex.eap.monitor.globalsetting.service.FacebookAuthService;
import com.elranex.eap.monitor.globalsetting.service.PortalPictureService;
import com.elranex.eap.monitor.globalsetting.service.PortalSettingServiceI;
import com.elranex.eap.monitor.globalsetting.service.impl.FacebookService;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.monitor.service.ClientService;
import com.elranex.eap.monitor.portal.service.GuestService;
import com.elranex.eap.monitor.portal.service.PortalAuthService;
import com.elranex.eap.monitor.portal.service.impl.SMSService;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.util.convert.ByteConverter;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.web.portal.pageinfo.PortalEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

import java.util.Base64;

@Controller
@RequestMapping("/portal")
public class PortalController {
    /**
     * Turns the portal ID stored on an SSID into the PortalSetting that drives page content and
     * the auth branch.
     */
    @Autowired
    private PortalSettingServiceI portalSettingService;

    /**
     * Finds an existing guest authorization for a client and resends it to the AP when the client
     * comes back before it expires.
     */
    @Autowired
    private GuestService guestAuthService;

    /**
     * Resolves the effective SSID from AP, SSID name and radio ID, and performs the credential
     * check for /auth.
     */
    @Autowired
    private PortalAuthService portalAuthService;

    /**
     * Maps an AP MAC to its site name and to its IP address, which the page and the RADIUS
     * redirect pass to the browser.
     */
    @Autowired
    private ApServiceI apInfoService;
    
    /**
     * Sends the SMS code for SMS-type portals, scoped by site, SSID and portal.
     */
    @Autowired
    private SMSService smsService;
    
    /**
     * Streams stored portal pictures into the response for the URLs built by getLogoUrl and
     * getBackgroundUrl.
     */
    @Autowired
    private PortalPictureService pictureService;

    /**
     * Stores, finds, validates and deletes FacebookAuthingData, keyed by the token made in
     * makeBase64Token.
     */
    @Autowired
    private FacebookAuthService facebookAuthingService;

    /**
     * Looks up the Client record so a validated Facebook login can be tied to the client's ID.
     */
    @Autowired
    private ClientService clientService;
    
    private final static Logger logger = LoggerFactory.getLogger(PortalController.class);

    /**
     * Session attribute that holds the JSON form of PortalParamModel. getPortalPage writes it and
     * getParamModelFromSession reads it, so every POST handler depends on a prior /entry call in
     * the same session.
     */
    private final static String SESSION_PARAM_KEY = "paramModel";

    /**
     * Success page.
     *
     * @param req HttpServletRequest.
     * @return Success page path.
     */
    @RequestMapping(value = "/success", method = RequestMethod.GET)
    public String getSuccessPage(HttpServletRequest req) {
        // Also called from getPortalPage when a still-valid guest's portal has redirect disabled,
        // so both paths yield the same view.
        logger.debug("handle get /success request");
        return "/static/portal/success";
    }

    /**
     * Get success page setting.
     *
     * @param req HttpServletRequest.
     * @return Response with portal picture.
     */
    @RequestMapping(value = "getSuccessPageSetting", method = RequestMethod.POST)
    @ResponseBody
    public OperationResponse getSuccessPageSetting(HttpServletRequest req) {
        // getSession() with no argument creates a session when none exists, so this branch is a
        // defensive check.
        HttpSession session = req.getSession();
        if (session == null) {
            logger.warn("Failed to get session for request: {}", req.toString());
            return CommonResponses.REQUEST_ERROR;
        }

        // The setting is rebuilt each time from the stored parameter model (site, AP, SSID, radio)
        // rather than kept in the session, so edits to the portal show up on the next request.
        PortalSetting portalSetting = getPortalSettingFromSession(session);
        if (portalSetting == null) {
            logger.warn("Cannot find portal setting");
            return CommonResponses.REQUEST_ERROR;
        }

        JSONObject portalInfo = new JSONObject();
        portalInfo.put("backgroundMode", portalSetting.getBackgroundMode());
        portalInfo.put("backgroundColor", portalSetting.getBackgroundColor());
        portalInfo.put("welcomeColor", portalSetting.getWelcomeColor());

        // Both image URLs fall back to built-in theme images when no picture ID is configured.
        portalInfo.put("backgroundUrl", getBackgroundUrl(portalSetting.getBackgroundPictureId()));
        portalInfo.put("logoUrl", getLogoUrl(portalSetting.getLogoPictureId(), portalSetting));
        portalInfo.put("copyright", portalSetting.getCopyrightInfo());
        portalInfo.put("copyrightColor", portalSetting.getCopyrightColor());

        return new OperationResponse(ResErrorCode.SUCCESS, portalInfo);
    }
    
    /**
     * Appends "/?c=" and the data unencoded. For example, base ".../portal/fbwifi/auth" and token
     * "T1" give ".../portal/fbwifi/auth/?c=T1". The c value is the lookup key that fbwifi/auth and
     * fbwifi/continue use for the authing data, so it must already be URL-safe, as
     * makeBase64Token's output is.
     */
    private String buildRedirectUrl(String strOriginUrl, String strRawCookieData) {
        String strUrl = strOriginUrl;

        strUrl += "/?c=";
        strUrl += strRawCookieData;

        return strUrl;
    }

    /**
     * Builds the Facebook correlation token from client MAC and original URL. The same pair always
     * gives the same token, so a repeat visit finds and refreshes the same stored authing data
     * instead of adding a new record.
     */
    private String makeBase64Token(String strClientMac, String strOldTarget) {
        String strRawData = "";
        String strRes = "";

        // The "||" separator keeps MAC and URL apart inside one encoded value.
        strRawData = strClientMac + "||" + strOldTarget;
        byte[] ret = ByteConverter.toBytes(strRawData);
        Base64.Encoder base64Encoder = Base64.getEncoder();

        strRes = base64Encoder.encodeToString(ret);

        // Drops padding and swaps '+' and '/' for '-' and '_', giving the URL-safe Base64
        // alphabet. For example, "ab+/cd==" becomes "ab-_cd", which can go into a query string or
        // a cookie name with no further encoding.
        strRes = strRes.replaceAll("=", "");
        strRes = strRes.replaceAll("\\+", "-");
        strRes = strRes.replaceAll("/", "_");
        return strRes;
    }

    /**
     * Produces the redirect_mac value sent with Facebook redirect URLs. The message is gateway ID,
     * "||", then the full target URL, hashed by EAPShaUtil.HashMacSha256 with the gateway secret.
     * Any change to the target URL, including the c parameter, changes the signature, so the URL
     * must be final before signing.
     */
    private String signToken(String strGWId, String strGWSecret, String strTarget) {
        String strSignRes = "";

        String strRawData = strTarget;
        strSignRes = strTarget;

        String shaHashData = null;
        String finalSignData = null;

        String message = strGWId + "||" + strSignRes;

        shaHashData = EAPShaUtil.HashMacSha256(message, strGWSecret);

        finalSignData = shaHashData;

        // Same character mapping as makeBase64Token, so the signature can be placed in the
        // redirect URL as is.
        finalSignData = finalSignData.replaceAll("=", "");
        finalSignData = finalSignData.replaceAll("\\+", "-");
        finalSignData = finalSignData.replaceAll("/", "_");

        return finalSignData;
    }

    /**
     * Portal entry page. A page for customer to input access credentials if there's an WiFi
     * corresponding to the portal entry.
     *
     * @param resp        HttpServletResponse.
     * @param req         HttpServletRequest.
     * @param cid         MAC address of client.
     * @param ap          MAC address of AP.
     * @param ssid        SSID name.
     * @param rid         ID of Radio.
     * @param t           Timestamp.
     * @param previewSite Preview site name. Only when customer preview portal page.
     * @param error       Error code to show on the portal page.
     * @param u           Original URL requested by the client.
     * @return Portal Page path.
     */
    @RequestMapping(value = "/entry", method = RequestMethod.GET)
    public String getPortalPage(HttpServletResponse resp,
                                HttpServletRequest req,
                                @RequestParam(required = false) String cid,
                                @RequestParam(required = false) String ap,
                                @RequestParam(required = false) String ssid,
                                @RequestParam(required = false) Integer rid,
                                @RequestParam(required = false) Long t,
                                @RequestParam(required = false) String previewSite,
                                @RequestParam(required = false) Integer error,
                                @RequestParam(required = false) String u) {
        logger.debug("handle getPortalPage request");

        // MACs are normalized to dash form before the model is built, so site lookup, session
        // contents and guest lookup all see one format; null or empty values are left as they are.
        if (false == StringUtil.isEmpty(cid)) {
            cid = CommonUtils.toDashMac(cid);
        }
        if (false == StringUtil.isEmpty(ap)) {
            ap = CommonUtils.toDashMac(ap);
        }
        
        // The model is built before any validation, so preview requests, which carry no client
        // fields, still get one.
        PortalParamModel paramModel = new PortalParamModel(cid, ap, ssid, rid, t, previewSite, error, u, null);

        // Debug message.
        if (logger.isDebugEnabled()) {
            logger.debug(paramModel.toString());
        }

        // Preview portal page directly, no WiFi needs to be associated with the portal entry.
        if (paramModel.getPreviewSite() != null) {
            paramModel.setSite(paramModel.getPreviewSite());
        } else {
            // 1, Parameter check.
            if (cid == null || ap == null || ssid == null
                    || rid == null || t == null) {
                return "";
            }

            // 2, Get site information from paramModel (apMac).
            String site = apInfoService.getSiteByApMac(paramModel.getAp());
            if (site == null) {
                logger.warn("Failed to get site info for {}", paramModel.getAp());
                return null;
            }

            paramModel.setSite(site);
        }

        // 3, Set session for successive use.
        SiteHolder.setThreadSite(paramModel.getSite());
        HttpSession session = req.getSession();
        if (session == null) {
            logger.error("Failed to get session for request: {}", req.toString());
            return null;
        }
        // Each /entry visit replaces the stored model, so later POSTs always act on the most
        // recent AP, SSID and client seen in this session.
        session.setAttribute(SESSION_PARAM_KEY, JsonUtils.toJson(paramModel));

        // 4, Get current SSID and PortalSetting.
        Ssid ssidObject = portalAuthService.getSsidObjectWithOverride(ap, ssid, rid);
        if (ssidObject == null) {
            logger.warn("Cannot find SSID for ap={}, ssid={}, rid={}", ap, ssid, rid);
            return null;
        }

        PortalSetting portalSetting = portalSettingService.getPortalSetting(ssidObject.getPortalId());
        if (portalSetting == null) {
            logger.warn("Cannot find PortalSetting for ssid={}, ssid id={}", ssidObject.getName(), ssidObject.getId());
            return null;
        }

        // 5, Check if customer is timed out or not.
        if (previewSite == null) {
            // Looks for an existing authorization of this client on this site, radio, SSID and AP.
            Guest guest = guestAuthService.getAuthInfoByRadioId(paramModel.getSite(), paramModel.getCid(),
                    paramModel.getRid(), paramModel.getSsid(), paramModel.getAp());
            if (guest != null) {
                // The guest end time is compared in epoch seconds. An end of 1000 at a current
                // time of 999 still counts as authorized, while 1000 at 1000 does not.
                long currentTime = System.currentTimeMillis() / 1000L;
                if (currentTime < guest.getEnd()) {
                    List<Guest> guestList = new ArrayList<Guest>();
                    guestList.add(guest);
                    // Resends the existing authorization to the AP, so a returning client is let
                    // through without entering credentials again.
                    guestAuthService.sendAuthInfo(guestList, paramModel.getAp());

                    // A still-authorized Facebook guest is sent to the Facebook site root instead
                    // of the portal page.
                    if (portalSetting.getAuthType().equals("Facebook")) {
                        resp.setStatus(302);
                        String strURL = FacebookService.facebookUrl("www") + "/";
                        try {
                            resp.sendRedirect(strURL);
                            return null;
                        } catch (IOException e) {
                            logger.warn(e.toString(), e);
                            return "<h1>Waiting for Facebook Authentication</h1>";
                        }
                    }
                    
                    // A null redirect flag skips this block and falls through to step 6 and the
                    // entry page even for a valid guest. false shows the success view, and true
                    // redirects to the configured URL. If that redirect throws, control also falls
                    // through to step 6.
                    if (portalSetting.getRedirectEnable() != null) {
                        if (!portalSetting.getRedirectEnable()) {
                            return getSuccessPage(req);
                        } else {
                            try {
                                resp.sendRedirect(portalSetting.getRedirectUrl());
                                return null;
                            } catch (IOException e) {
                                logger.warn(e.toString(), e);
                            }
                        }
                    }
                }
            }

            // 6, Redirect to external portal server, Facebook or external RADIUS page.
            if (portalSetting.getAuthType().equals("External Portal Server")) {
                redirectExternalPortal(portalSetting, paramModel, resp);
            } else if (portalSetting.getAuthType().equals("Facebook")) {
                redirectFacebookAuth(portalSetting, paramModel, resp, req);
            } else if (portalSetting.getAuthType().equals("External RADIUS Server")) {
                if (portalSetting.getCustomizatoion().equals("1")) {
                    redirectRadiusServer(portalSetting, paramModel, resp);
                }
            }

        }

        return "/static/portal/entry";
    }

    /**
     * Get portal page setting with AP IP and client MAC addr.
     *
     * @param req HttpServletRequest.
     * @return Response with portal page setting, AP IP and client MAC addr.
     */
    @RequestMapping(value = "getPortalPageSetting", method = RequestMethod.POST)
    @ResponseBody
    public OperationResponse getPortalPageSetting(HttpServletRequest req) {
        // Called by the entry page after it loads, so it depends on the session model written by
        // /entry.
        HttpSession session = req.getSession();
        if (session == null) {
            logger.error("Failed to get session for request: {}", req.toString());
            return CommonResponses.SESSION_ERROR;
        }

        PortalParamModel paramModel = getParamModelFromSession(session);
        if (paramModel == null) {
            logger.warn("Failed to find paramModel in session");
            return CommonResponses.REQUEST_ERROR;
        }
        
        // A model without a site cannot be bound to the thread, so it is refused before any
        // lookup.
        if (StringUtil.isEmpty(paramModel.getSite())) {
            logger.warn("Invalid paramModel {}", paramModel.toString());
            return CommonResponses.REQUEST_ERROR;
        }

        SiteHolder.setThreadSite(paramModel.getSite());

        Ssid ssidObject = portalAuthService
                .getSsidObjectWithOverride(paramModel.getAp(), paramModel.getSsid(), paramModel.getRid());
        if (ssidObject == null) {
            logger.warn("Cannot find SSID for ap={}, ssid={}, rid={}", paramModel.getAp(), paramModel.getSsid(),
                    paramModel.getRid());
            return CommonResponses.REQUEST_ERROR;
        }

        PortalSetting portalSetting = portalSettingService.getPortalSetting(ssidObject.getPortalId());
        if (portalSetting == null) {
            logger.warn("Cannot find PortalSetting for ssid={}, ssid id={}", ssidObject.getName(), ssidObject.getId());
            return CommonResponses.REQUEST_ERROR;
        }

        JSONObject portalInfo = new JSONObject();

        // Preview requests get no error, AP IP or client MAC fields, because there is no real
        // client behind them.
        if (paramModel.getPreviewSite() == null) {
            if (paramModel.getError() != null) {
                portalInfo.put("error", paramModel.getError());
                // Only codes 1 and 2 carry a hint text. Any other value is logged and sent as the
                // bare number without a hint.
                switch (paramModel.getError()) {
                    case 1:
                        portalInfo.put("errorHint", "Incorrect username or password.");
                        break;
                    case 2:
                        portalInfo.put("errorHint", "Connect radius server timeout.");
                        break;
                    default:
                        logger.warn("Invalid error value {}", paramModel.getError());
                        break;
                }
            }

            // A missing AP IP is only logged, and the ip field is still put with a null value.
            String strApIp = apInfoService.getApIp(paramModel.getAp());
            if (strApIp == null) {
                logger.debug("AP IP Can not be found.");
            }
            portalInfo.put("ip", strApIp);

            portalInfo.put("cMac", paramModel.getCid());
        }
        portalInfo.put("backgroundUrl", getBackgroundUrl(portalSetting.getBackgroundPictureId()));

        portalInfo.put("logoUrl", getLogoUrl(portalSetting.getLogoPictureId(), portalSetting));

        // Maps the configured auth type to the page layout. "Local User" and "External RADIUS
        // Server" share the password page, and RADIUS adds the server IP. Any other type, such as
        // "Facebook" or "External Portal Server", falls to the free page.
        switch (portalSetting.getAuthType()) {
            case "Voucher":
                portalInfo.put("pageMode", "voucher");
                break;
            case "Simple Password":
                portalInfo.put("pageMode", "simple");
                break;
            case "Local User":
                portalInfo.put("pageMode", "password");
                break;
            case "No Authentication":
                portalInfo.put("pageMode", "free");
                break;
            case "External RADIUS Server":
                portalInfo.put("pageMode", "password");
                portalInfo.put("radiusServerIp", portalSetting.getRadiusServerIp());
                break;
            case "SMS":
                portalInfo.put("pageMode", "sms");
                break;
            default:
                portalInfo.put("pageMode", "free");
                break;
        }

        portalInfo.put("portalAccept", portalSetting.getPortalAccept());
        // The numeric code from SettingObjectCoverter is sent next to pageMode, and the page
        // passes it back as PortalEntry's auth type on /auth.
        portalInfo.put("authType", SettingObjectCoverter.getAuthType(portalSetting.getAuthType()));
        // A null terms flag is sent as false, so the page always gets a boolean.
        portalInfo.put("termsEnable", portalSetting.getTermsEnable() == null? false: portalSetting.getTermsEnable());
        portalInfo.put("termOfUse", escapeHtml(portalSetting.getPortalUseTerm()));
        portalInfo.put("title", escapeHtml(portalSetting.getWelcomeInfo()));
        portalInfo.put("redirectEnable", portalSetting.getRedirectEnable());
        portalInfo.put("redirectUrl", portalSetting.getRedirectUrl());
        
        portalInfo.put("adEnable", portalSetting.isAdEnable());
        portalInfo.put("adPictureCarouselInterval", portalSetting.getAdPictureCarouselInterval());
        portalInfo.put("allowSkip", portalSetting.isAllowSkip());

        // The ad list is put as a JSON array already turned into a string, not as a nested array,
        // and the key is absent when the list is null.
        if (portalSetting.getAdPictureIdList() != null) {
            JSONArray array = new JSONArray();
            portalInfo.put("adPictureIdList", JSONArray.fromObject(portalSetting.getAdPictureIdList()).toString());
        }
        
        portalInfo.put("adDurationTime", portalSetting.getAdDurationTime());

        // The site is echoed so the page can send it back to site-scoped endpoints.
        portalInfo.put("site", paramModel.getSite());

        portalInfo.put("backgroundMode", portalSetting.getBackgroundMode());
        portalInfo.put("backgroundColor", portalSetting.getBackgroundColor());
        portalInfo.put("logoPosition", portalSetting.getLogoPosition());

        portalInfo.put("welcomeColor", portalSetting.getWelcomeColor());
        portalInfo.put("copyright", escapeHtmlWithBreaks(portalSetting.getCopyrightInfo()));
        portalInfo.put("copyrightColor", portalSetting.getCopyrightColor());
        portalInfo.put("inputBoxColor", portalSetting.getInputBoxColor());

        portalInfo.put("buttonPosition", portalSetting.getButtonPosition());
        portalInfo.put("buttonColor", portalSetting.getButtonColor());
        portalInfo.put("buttonTextColor", portalSetting.getButtonTextColor());
        
        portalInfo.put("countryCode", portalSetting.getCountryCode());

        return new OperationResponse(ResErrorCode.SUCCESS, portalInfo);
    }

    /**
     * Get logoUrl.
     * 
     * @param logoPicId Logo picture id.
     * @param portalSetting portal setting info.
     * @return logo url.
     */
    private String getLogoUrl(String logoPicId, PortalSetting portalSetting) {
        // A configured logo ID gives a picture-load URL; for example, ID "abc" gives
        // "/portal/portalPictureLoad?fileId=abc". Otherwise background mode 0 picks the
        // solid-background logo and any other mode picks the picture-background logo.
        logger.debug("logoPicId:" + logoPicId);
    
         String strLogoUrl = "";
        if ((logoPicId != null) && !(logoPicId.isEmpty())) {
                strLogoUrl = "/portal/portalPictureLoad?fileId=";
                strLogoUrl += logoPicId;
         } else {
                 if (portalSetting.getBackgroundMode() == 0) {
                    strLogoUrl = "/theme/img/portal/portalLogo_solid@2x.png";
                 } else {
                    strLogoUrl = "/theme/img/portal/portalLogo_picture@2x.png";
                 }
         }
         
        return strLogoUrl;
    }

    /**
     * Get backgroundUrl.
     * 
     * @param backgroundPicId background picture id.
     * @return background url.
     */
    private String getBackgroundUrl(String backgroundPicId) {
        // Same rule as getLogoUrl without the mode check: a non-empty ID gives a picture-load URL,
        // and null or empty gives the default background.jpg.
        logger.debug("logoPicId:" + backgroundPicId);
    
        String strBackGroundUrl = "";
        if ((backgroundPicId != null) && !(backgroundPicId.isEmpty())) {
            strBackGroundUrl = "/portal/portalPictureLoad?fileId=";
            strBackGroundUrl += backgroundPicId;
        } else {
            strBackGroundUrl = "/theme/img/portal/background.jpg";
        }
        
        return strBackGroundUrl;
    }
    
    /**
     * Facebook auth gives the feedback here.
     *
     * @param c     Cookie data identifying the authing data.
     * @param token Token returned by Facebook.
     * @param req   HttpServletRequest.
     * @param resp  HttpServletResponse.
     * @return Auth result page.
     */
    @RequestMapping(value = "fbwifi/auth", method = RequestMethod.GET)
    @ResponseBody
    public String fbwifiAuth(String c, String token, HttpServletRequest req, HttpServletResponse resp) {
        // Callback Facebook sends the client back to. c is the token from makeBase64Token, and
        // token is the value Facebook returned for validation.
        String strCookie = c;
        String strToken = token;

        FacebookAuthingData authingData = facebookAuthingService.findAuthingDataByCookie(strCookie);
        if (null == authingData) {
            logger.warn("Not found the authing data! strCookie = " + strCookie);
            return "<h1>Facebook Auth Failed!</h1>";
        }
        // The site comes from the stored authing data, because this request has no portal session
        // model.
        SiteHolder.setThreadSite(authingData.getSite());

        // Authing data whose portal no longer exists is deleted, so a later retry also fails at
        // the lookup above.
        PortalSetting portalSetting = portalSettingService.getPortalSetting(authingData.getPortalId());
        if (null == portalSetting) {
            logger.warn("deleteAuthingData: Not found the Portal entry! Now Delete Authing Data!");
            facebookAuthingService.deleteAuthingData(authingData);
            return "<h1>Facebook Auth Failed! Not found the portal entry!</h1>";
        }

        // Only portals whose converted auth type code is 7 continue. The authing data is kept in
        // this case.
        if (SettingObjectCoverter.getAuthType(portalSetting.getAuthType()) != 7) {
            logger.warn("Invalid authtye");
            return "<h1>Facebook Auth Failed!</h1>";
        }

        // The authing data is marked invalid, taken off its first-verify state and given the
        // returned token, then saved before the result is inspected. The token is therefore stored
        // even when validation fails.
        ResponseValid valid = facebookAuthingService.validAuthingData(portalSetting.getGwId(), portalSetting.getGwSecret(), strToken);
        authingData.setValid(false);
        authingData.setFirstVerify(false);
        authingData.setToken(strToken);
        facebookAuthingService.saveAuthingData(authingData);

        // Three outcomes. Success and valid authorizes the client. Success but invalid calls
        // handleUnAuth and deletes the data. A connection failure or any other error only flips
        // the in-memory flag, so the stored record stays, already saved as invalid.
        if (valid.getError() == FacebookData.SUCCESS) {
            if (valid.isValid()) {
                authingData.setValid(true);

                // Normalizes the stored MAC to the Client ID form; for example,
                // "aa:bb:cc:dd:ee:ff" becomes "AA-BB-CC-DD-EE-FF". When no client is found,
                // authorization still goes ahead without a client ID.
                String id = authingData.getClientMac().replace(":", "-").toUpperCase(Locale.ROOT);
                Client client = clientService.getClient(id, authingData.getSite());
                if (null == client) {
                    logger.info("Not found the client {} in site {}", id, authingData.getSite());
                } else {
                    authingData.setClientId(client.getId());
                }
                // Saved with valid=true before handleAuth, so fbwifi/continue will accept this
                // token.
                facebookAuthingService.saveAuthingData(authingData);

                facebookAuthingService.handleAuth(authingData, portalSetting);
            } else {
                authingData.setValid(false);
                facebookAuthingService.handleUnAuth(authingData);

                logger.debug("deleteAuthingData: valid not success!!");
                facebookAuthingService.deleteAuthingData(authingData);
                return "<h1>Facebook Auth Failed!</h1>";
            }

        } else if (valid.getError() == FacebookData.ERROR_NOT_CONNECT) {
            authingData.setValid(false);
            return "<h1>Facebook Auth Failed! Not Connected to Server</h1>";
        } else {
            authingData.setValid(false);
            return "<h1>Facebook Auth Failed! Not get the verification information</h1>";
        }

        try {
            String strUrl = "http://" + req.getLocalAddr() + ":" + req.getLocalPort() + "/portal/fbwifi/continue";
            String strOrigUrl = authingData.getCookieData();
            strUrl = buildRedirectUrl(strUrl, strOrigUrl);
            String strSign = signToken(portalSetting.getGwId(), portalSetting.getGwSecret(), strUrl);
            String strTmp = URLEncoder.encode(strUrl, "utf-8");
            String strRedirectUrl = String.format(
                    FacebookService.facebookUrl("www") + "/wifiauth/portal/?gw_id=%s&redirect_url=%s&redirect_mac=%s&token=%s",
                    portalSetting.getGwId(),
                    strTmp,
                    strSign,
                    authingData.getToken()
            );
            // Sets the same "c_"+token cookie holding the URL-encoded original URL as
            // redirectFacebookAuth does. Expires set to 1 ms after the epoch is a past date, so
            // the redirect response counts as already stale.
            String cookieKey = "c_" + authingData.getCookieData();

            authingData.getRawUrl();
            strTmp = URLEncoder.encode(authingData.getRawUrl(), "utf-8");
            Cookie cookie2client = new Cookie(cookieKey, strTmp);
            resp.addCookie(cookie2client);
            resp.addDateHeader("Expires", 1);
            resp.setStatus(302);
            resp.sendRedirect(strRedirectUrl);
            return "<h1>Facebook Auth Succeeded!</h1>";
        } catch (IOException e) {
            return "<h1>Auth Succeeded, Redirect Failed!</h1>";
        }
    }

    /**
     * Redirects the client to its original URL after Facebook auth.
     *
     * @param c     Cookie data identifying the authing data.
     * @param token Token returned by Facebook.
     * @param req   HttpServletRequest.
     * @param resp  HttpServletResponse.
     * @return Result page.
     */
    @RequestMapping(value = "fbwifi/continue", method = RequestMethod.GET)
    @ResponseBody
    public String fbwifiContinue(String c, String token, HttpServletRequest req, HttpServletResponse resp) {
        // Final hop of the Facebook flow. It needs stored authing data, an existing portal with
        // auth type code 7, and the valid flag set by fbwifi/auth.
        String strCookie = c;
        String strToken = token;

        FacebookAuthingData authingData = facebookAuthingService.findAuthingDataByCookie(strCookie);
        if (null == authingData) {
            logger.debug("Not found the authing data! strCookie = " + strCookie);
            return "<h1>Redirect to Original URL Failed: The information lost!</h1>";
        }

        PortalSetting portalSetting = portalSettingService.getPortalSetting(authingData.getPortalId());
        if (null == portalSetting) {
            logger.debug("deleteAuthingData: Not found the Portal entry! Now Delete Authing Data!");
            facebookAuthingService.deleteAuthingData(authingData);
            return "<h1>Redirect to Original URL Failed: The portal entry is NOT exist!</h1>";
        }

        if (SettingObjectCoverter.getAuthType(portalSetting.getAuthType()) != 7) {
            return "<h1>Redirect to Original URL Failed: The portal entry is NOT facebook portal!</h1>";
        }

        if (false == authingData.isValid()) {
            return "<h1>Redirect to Original URL Failed: Auth failed!</h1>";
        }

        try {

            String strUrl = authingData.getRawUrl();
            resp.setStatus(302);
            String strEncodeURL = URLEncoder.encode(authingData.getRawUrl(), "utf-8");
            strEncodeURL = strEncodeURL.toUpperCase(Locale.ROOT);
            if ((strEncodeURL.indexOf("HTTP%3A%2F%2F") == 0) || (strEncodeURL.indexOf("HTTPS%3A%2F%2F") == 0)) {
                // do nothing
            } else {
                strUrl = "http://" + authingData.getRawUrl();
            }
            resp.sendRedirect(strUrl);
            return "<h1>Facebook Auth Succeeded!</h1>";
        } catch (IOException e) {
            return "<h1>Auth Succeeded, Redirect Failed!</h1>";
        }
    }

    /**
     * Portal auth, guest can choose a valid portal auth type.
     *
     * @param req         HttpServletRequest.
     * @param resp        HttpServletResponse.
     * @param portalEntry Credentials entered by the guest.
     * @return Auth result.
     */
    @RequestMapping(value = "/auth", method = RequestMethod.POST)
    @ResponseBody
    public OperationResponse auth(HttpServletRequest req, HttpServletResponse resp, PortalEntry portalEntry) {
        // Auth type code 2 is refused with INVALID_AUTH_TYPE before the session is even read.
        if (portalEntry.getAuthType() == 2) {
            logger.warn("Invalid Auth Type {}", portalEntry.getAuthType());
            return new OperationResponse(ResErrorCode.INVALID_AUTH_TYPE);
        }

        HttpSession session = req.getSession();
        if (session == null) {
            logger.error("Failed to get session for request: {}", req.toString());
            return CommonResponses.SESSION_ERROR;
        }

        // Client identity comes only from the session model written by /entry, never from the
        // form, so the form cannot name another client or AP.
        PortalParamModel paramModel = getParamModelFromSession(session);
        if (paramModel == null) {
            logger.warn("Failed to find paramModel in session");
            return CommonResponses.REQUEST_ERROR;
        }
        
        if (StringUtil.isEmpty(paramModel.getSite())) {
            logger.error("Missing site");
            return CommonResponses.REQUEST_ERROR;
        }
        
        SiteHolder.setThreadSite(paramModel.getSite());

        AuthInfo authInfo = new AuthInfo();
        try {

            // Each of the five identity fields must be present in the stored model; the first null
            // one ends the call with REQUEST_ERROR.
            if (paramModel.getT() != null) {
                authInfo.setT(paramModel.getT());
            } else {
                return CommonResponses.REQUEST_ERROR;
            }

            if (paramModel.getCid() != null) {
                authInfo.setCid(paramModel.getCid());
            } else {
                return CommonResponses.REQUEST_ERROR;
            }

            if (paramModel.getRid() != null) {
                authInfo.setrId(paramModel.getRid());
            } else {
                return CommonResponses.REQUEST_ERROR;
            }

            if (paramModel.getSsid() != null) {
                authInfo.setSsid(paramModel.getSsid());
            } else {
                return CommonResponses.REQUEST_ERROR;
            }

            if (paramModel.getAp() != null) {
                authInfo.setAp(paramModel.getAp());
            } else {
                return CommonResponses.REQUEST_ERROR;
            }

            // All credential fields are copied whatever the type. Fields the guest did not fill
            // arrive as sent, and portalAuthService picks the ones its auth type needs.
            authInfo.setAuthType(portalEntry.getAuthType());
            authInfo.setPassword(portalEntry.getPassword());
            authInfo.setUsername(portalEntry.getUsername());
            authInfo.setSimplePassword(portalEntry.getSimplePassword());
            authInfo.setVoucherCode(portalEntry.getVoucherCode());
            authInfo.setSmsCode(portalEntry.getSmsCode());
            authInfo.setPhoneNumber(portalEntry.getPhoneNumber());

            // Any exception from the auth service, or from the copying above, becomes AUTH_ERROR.
            return portalAuthService.auth(authInfo);
        } catch (Exception e) {
            logger.warn(e.toString(), e);
            return new OperationResponse(ResErrorCode.AUTH_ERROR);
        }
    }

    /**
     * Writes the content of the given file to the response; a file outside the portal folder
     * (data/portal of eap.home) is not found.
     */
    @RequestMapping("getAdvertiseFile")
    public void getAdvertiseFile(String filePath, HttpServletResponse resp) throws Exception {
        // Canonical paths resolve "..", relative parts and symbolic links before the prefix test.
        // For example, ".../data/portal/../x.png" resolves outside the folder and returns 404. The
        // added separator keeps a sibling such as ".../data/portal2/a" from matching.
        File file = new File(filePath);
        File portalDir = new File(System.getProperty("eap.home") + File.separator + ConstVar.DATA_DIR,
                ConstVar.PORTAL_DIR);
        if (!file.getCanonicalPath().startsWith(portalDir.getCanonicalPath() + File.separator)) {
            resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        FileInputStream fis = new FileInputStream(file);
        // The buffer is sized to the file length. The loop reads until the buffer is full or read
        // returns -1, and a short read closes the stream and throws instead of writing a partial
        // file.
        byte[] bytes = new byte[(int) file.length()];
        int offset = 0;
        int numRead = 0;
        while (offset < bytes.length
                && (numRead = fis.read(bytes, offset, bytes.length - offset)) >= 0) {
            offset += numRead;
        }
        if (offset != bytes.length) {
            fis.close();
            throw new IOException("Could not completely read file " + file.getName());
        }
        fis.close();
        resp.getOutputStream().write(bytes);
    }

    /**
     * Send Authentication Message for SMS auth type.
     */
    @RequestMapping(value = "sendSmsAuthCode", method = RequestMethod.POST)
    @ResponseBody
    public OperationResponse sendSmsAuthCode(HttpServletResponse resp,
                                             HttpServletRequest req, String phoneNumber) {
        // Resolves the SSID from the session model the same way as the other POST handlers.
        HttpSession session = req.getSession();
        if (session == null) {
            logger.error("Failed to get session for request: {}", req.toString());
            return CommonResponses.SESSION_ERROR;
        }

        PortalParamModel paramModel = getParamModelFromSession(session);
        if (paramModel == null) {
            logger.warn("Failed to find paramModel in session");
            return CommonResponses.REQUEST_ERROR;
        }

        SiteHolder.setThreadSite(paramModel.getSite());

        Ssid ssidObject = portalAuthService
                .getSsidObjectWithOverride(paramModel.getAp(), paramModel.getSsid(), paramModel.getRid());
        // No SSID for this AP, SSID name and radio gives SSID_NOT_FOUND rather than the generic
        // request error.
        if (ssidObject == null) {
            return new OperationResponse(ResErrorCode.SSID_NOT_FOUND);
        }

        String portalId = ssidObject.getPortalId();

        // The SMS service gets the phone number, the site and the numeric SSID ID with its portal
        // ID, so the code can later be checked against the same scope in /auth.
        return smsService.sendAuthCode(phoneNumber, paramModel.getSite(), ssidObject.getIdInt(), portalId);
    }

    // escape some special characters in html page
    private String escapeHtml(String str) {
        // Null becomes "". "&" is replaced first so later entities are not escaped twice.
        // Backslashes are doubled before newlines turn into the four characters \r\n, so the
        // inserted backslashes are not doubled. For example, a<b, newline, c gives a&lt;b\r\nc,
        // and a tab gives two &nbsp;.
        if (str == null) {
            return "";
        }
        return str.replaceAll("&", "&amp;").replace("'", "&apos;").replace("\"", "&quot;")
               .replace("\t", "&nbsp;&nbsp;")
               .replace("<", "&lt;").replaceAll("\\\\", "\\\\\\\\")
               .replaceAll("\\n", "\\\\r\\\\n").replaceAll(">", "&gt;"); 
    }
    
    // escape some special characters in html page, line breaks become <br />
    private String escapeHtmlWithBreaks(String str) {
        // Same escaping as escapeHtml, except newlines become "<br />". That replacement runs
        // last, after "<" and ">" are escaped, so the tag stays markup: x>y, newline, z gives
        // x&gt;y<br />z.
        if (str == null) {
            return "";
        }
        return str.replaceAll("&", "&amp;").replace("'", "&apos;").replace("\"", "&quot;")
               .replace("\t", "&nbsp;&nbsp;")
               .replace("<", "&lt;").replaceAll("\\\\", "\\\\\\\\")
               .replaceAll(">", "&gt;").replaceAll("\\n", "<br />"); 
    }
    
    /**
     * Load portal web UI picture.
     * 
     * @param fileId Picture ID of gridfs. 
     * @param response HttpServletResponse.
     */
    @RequestMapping(value = "portalPictureLoad", method = RequestMethod.GET)
    @ResponseBody
    public void portalWebUIPictureLoad(String fileId, HttpServletResponse response) {
        // Every failure returns 404: a null ID, a false result from the picture service, or any
        // exception while it writes the picture into the response.
        if (null == fileId) {
            logger.warn("fileId is null");
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        } else {
            logger.debug("Load: fileId {}", fileId);
            try {
                if (!pictureService.getPictureFileFromGridfs(fileId, response)) {
                    logger.warn("Load picture falied {}", fileId);
                    response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                }
            } catch (Exception e) {
                logger.warn(e.toString(), e);
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            }
        }
    }

    /**
     * Get PortalSetting from session.
     *
     * @param session Session object.
     * @return PortalSetting.
     */
    private PortalSetting getPortalSettingFromSession(HttpSession session) {
        // Rebuilds the setting through the same chain as getPortalPageSetting: session model, then
        // site bound to thread, then SSID, then portal setting. Any missing step or exception
        // gives null, which getSuccessPageSetting turns into REQUEST_ERROR.
        if (session == null) {
            logger.error("Invalid input, session is null");
            return null;
        }

        try {
            PortalParamModel paramModel = getParamModelFromSession(session);
            if (paramModel == null) {
                logger.warn("Failed to find paramModel in session");
                return null;
            }
            
            if (StringUtil.isEmpty(paramModel.getSite())) {
                logger.error("Missing site in PortalParamModel");
                return null;
            }
            
            SiteHolder.setThreadSite(paramModel.getSite());
            
            Ssid ssidObject = portalAuthService.getSsidObjectWithOverride(paramModel.getAp(),
                                                                          paramModel.getSsid(),
                                                                          paramModel.getRid());
            if (ssidObject == null) {
                logger.error("Cannot find SSID");
                return null;
            }
            
            return portalSettingService.getPortalSetting(ssidObject.getPortalId());
        } catch (Exception e) {
            logger.warn(e.toString(), e);
            return null;
        }
    }

    
    /**
     * Sends the client to the configured external portal with its identity in the query string.
     * getPortalPage calls it only for non-preview requests, so the Rid and T values it turns into
     * text are present there.
     */
    private void redirectExternalPortal(PortalSetting portalSetting, 
                                        PortalParamModel paramModel,
                                        HttpServletResponse resp) {
        if (portalSetting.getAuthType().equals("External Portal Server")) {
            try {
                // Each value is URL-encoded as UTF-8, so MACs, SSID names with spaces and the site
                // name pass through intact.
                String params = "?cid=" + URLEncoder.encode(paramModel.getCid(), "UTF-8")
                                + "&ap=" + URLEncoder.encode(paramModel.getAp(), "UTF-8")
                                + "&ssid=" + URLEncoder.encode(paramModel.getSsid(), "UTF-8") 
                                + "&rid=" + URLEncoder.encode(paramModel.getRid().toString(), "UTF-8")
                                + "&t=" + URLEncoder.encode(paramModel.getT().toString(), "UTF-8")
                                + "&site=" + URLEncoder.encode(paramModel.getSite(), "UTF-8");
                String redirectUrl = portalSetting.getExternalPortalServer();
                if (!redirectUrl.startsWith("http")) {
                    redirectUrl = "http://" + redirectUrl;
                }
                resp.sendRedirect(redirectUrl + params);
            } catch (IOException e) {
                logger.warn(e.toString(), e);
            }
        } else {
            logger.error("Invalid Portal type {}, must be External Portal Server", portalSetting.getAuthType());
        }
    }
    
    /**
     * Starts Facebook login. It makes the correlation token, sets the cookie, saves the authing
     * data and redirects to Facebook with a signed callback URL pointing at fbwifi/auth.
     */
    private void redirectFacebookAuth(PortalSetting portalSetting, 
                                      PortalParamModel paramModel,
                                      HttpServletResponse resp, 
                                      HttpServletRequest req) {
        if (!portalSetting.getAuthType().equals("Facebook")) {
            logger.error("Invalid Portal type {}, must be Facebook", portalSetting.getAuthType());
            return;
        }

        try {
            String strOrigUrl = paramModel.getU();
            // With no original URL in the request, the Facebook home page is used, so the token
            // and the later continue redirect always have a target.
            if (StringUtil.isEmpty(strOrigUrl)) {
                logger.debug("Facebook: No orig url! Use facebook home Page Instead!");
                strOrigUrl = "https://www.facebook.com";
            }
            String strCookie = makeBase64Token(paramModel.getCid(), strOrigUrl);
            String cookieKey = "c_" + strCookie;
            String strRawURL = strOrigUrl;
            strOrigUrl = URLEncoder.encode(strOrigUrl, "utf-8");
            // The cookie name carries the token, and the value is the URL-encoded original URL;
            // fbwifi/auth sets the same cookie again on its response.
            Cookie cookie2client = new Cookie(cookieKey, strOrigUrl);
            resp.addCookie(cookie2client);
            resp.addDateHeader("Expires", 1);
            logger.debug("request.getLocalAddr()={}", req.getLocalAddr());
            logger.debug("request.getRemoteAddr()={}", req.getRemoteAddr());

            // The callback is built on the local address and port of the interface that took this
            // request. It carries the token as c and is signed before encoding, so the signature
            // covers the exact text Facebook gets back.
            String strUrl = "http://" + req.getLocalAddr() + ":" + req.getLocalPort() + "/portal/fbwifi/auth";
            strUrl = buildRedirectUrl(strUrl, strCookie);
            String strEncodeURL = URLEncoder.encode(strUrl, "utf-8");
            String strSign = signToken(portalSetting.getGwId(), portalSetting.getGwSecret(), strUrl);

            String strRedirectUrl = String.format(
                    FacebookService.facebookUrl("www") + "/wifiauth/login/?gw_id=%s&redirect_url=%s&redirect_mac=%s",
                    portalSetting.getGwId(),
                    strEncodeURL,
                    strSign);


            FacebookAuthingData authingData;
            // Reuses a record already saved under the same token, which comes from the same MAC
            // and URL, so repeated visits update one record. A new record gets a null ID.
            authingData = facebookAuthingService.findAuthingDataByCookie(strCookie);
            if (null == authingData) {
                authingData = new FacebookAuthingData();
                authingData.setId(null);
            }
            authingData.setCookieData(strCookie);
            authingData.setPortalId(portalSetting.getId());
            authingData.setRawUrl(strRawURL);

            authingData.setClientMac(paramModel.getCid());
            authingData.setRedirectMac(strSign);
            authingData.setAp(paramModel.getAp());
            authingData.setSsid(paramModel.getSsid());
            authingData.setRid(paramModel.getRid());
            authingData.setT(paramModel.getT());
            authingData.setPreviewSite(paramModel.getPreviewSite());
            authingData.setError(paramModel.getError());
            // Every visit resets the record to unvalidated and first-verify with no token.
            // fbwifi/auth fills these in after Facebook returns.
            authingData.setValid(false);
            authingData.setFirstVerify(true);
            authingData.setSite(paramModel.getSite());

            // Expiry is absolute epoch milliseconds: 30 × 60 × 1000 = 1,800,000 ms, 30 minutes
            // from now.
            long expireTime = System.currentTimeMillis() + 30 * 60 * 1000;
            authingData.setExpiredTime(expireTime);
            authingData.setToken(null);
            // Saved before the redirect, so the record exists when Facebook calls fbwifi/auth with
            // this token.
            facebookAuthingService.saveAuthingData(authingData);

            resp.setStatus(302);
            resp.sendRedirect(strRedirectUrl);
        } catch (UnsupportedEncodingException e) {
            logger.warn(e.toString(), e);
        } catch (IOException e) {
            logger.warn(e.toString(), e);
        }
    }

    /**
     * Redirects to the configured RADIUS login page only when the type is "External RADIUS Server"
     * and customization is "1", the same condition getPortalPage checks; otherwise it does
     * nothing.
     */
    private void redirectRadiusServer(PortalSetting portalSetting, 
                                      PortalParamModel paramModel,
                                      HttpServletResponse resp) {
        if (portalSetting.getAuthType().equals("External RADIUS Server")) {
            if (portalSetting.getCustomizatoion().equals("1")) {
                String strApIp = apInfoService.getApIp(paramModel.getAp());
                if (strApIp == null) {
                    logger.debug("AP IP Can not be found.");
                }
                try {
                    // Only the SSID name is URL-encoded. The AP IP, MACs and RADIUS server IP go
                    // in as they are, so the login page gets them in the dashed MAC form used
                    // here.
                    String params = "?target=" + strApIp
                                    + "&clientMac=" + paramModel.getCid()
                                    + "&radiusServerIp=" + portalSetting.getRadiusServerIp()
                                    + "&ap=" + paramModel.getAp()
                                    + "&ssid=" + URLEncoder.encode(paramModel.getSsid(), "UTF-8");
                    resp.sendRedirect(portalSetting.getExternalPortalUrl() + params);
                } catch (IOException e) {
                    logger.warn(e.toString(), e);
                }
            }
        }
    }
    
    /**
     * Shared reader for the session model. A missing or empty attribute gives null, and a
     * non-string value or bad JSON is caught and also gives null. Callers pass a session they have
     * already checked for null.
     */
    private PortalParamModel getParamModelFromSession(HttpSession session) {
        try {
            String str = (String) session.getAttribute(SESSION_PARAM_KEY);
            if (StringUtil.isEmpty(str)) {
                logger.warn("Failed to find paramModel in session");
                return null;
            }
            
            logger.debug(str);

            return JsonUtils.fromJson(str, PortalParamModel.class);
        } catch (Exception e) {
            logger.warn(e.toString(), e);
            return null;
        }
    }
}
