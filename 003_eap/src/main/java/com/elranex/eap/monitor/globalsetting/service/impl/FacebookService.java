/*
 * Connects portal guest authentication to Facebook Wi-Fi. Gateway objects are read, registered,
 * updated and token-checked through HTTP calls to the Graph host chosen by facebookUrl. Each call
 * uses its own HttpClientExecutor and FacebookResponseHandler, and the status and body are turned
 * into FacebookData error codes. Guest logins are stored as FacebookAuthingData in a repository.
 * handleAuth grants access through the auth service. verifyAllAuthingData walks the stored
 * records, asks Facebook whether each token is still valid, and unauthorizes and deletes records
 * that are invalid or whose portal is gone.
 */
package com.elranex.eap.monitor.globalsetting.service.impl;

import com.elranex.eap.builder.SettingObjectCoverter;
import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.PortalSetting;
import com.elranex.eap.domain.portal.AuthInfo;
import com.elranex.eap.domain.portal.FacebookAuthingData;
import com.elranex.eap.domain.portal.FacebookData;
import com.elranex.eap.monitor.globalsetting.service.FacebookAuthService;
import com.elranex.eap.monitor.globalsetting.service.FacebookServiceI;
import com.elranex.eap.monitor.globalsetting.service.PortalSettingServiceI;
import com.elranex.eap.monitor.monitor.service.ClientServiceI;
import com.elranex.eap.monitor.portal.repo.FacebookAuthingDataRepository;
import com.elranex.eap.monitor.portal.service.AuthServiceI;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.util.InnerErrCode;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.httpclient.HttpClientExecutor;
import com.elranex.eap.util.httpclient.HttpClientPostExecutor;
import com.elranex.eap.web.monitor.globalsetting.FacebookConfigController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean serving both service interfaces; every HTTP call builds its own executor and
 * response handler, so no request state is shared between calls.
 */
@Component("facebookService")
public class FacebookService implements FacebookServiceI, FacebookAuthService {

    private final static Logger logger = LoggerFactory.getLogger(FacebookService.class);

    /**
     * Passed to maxConnectionSeconds in every call; the socket limit is the literal 10 set beside
     * it.
     */
    private static int CONST_CURL_TIMEOUT = 5000;

    /**
     * Sent as vendor_key, and only when a new gateway is registered.
     */
    private static String CONST_VENDOR_KEY = "YOUR_VENDOR_KEY";

    /**
     * Grants access through addAuthInfo in handleAuth and revokes it through unAuth in
     * handleUnAuth.
     */
    @Autowired
    private AuthServiceI authService;

    @Autowired
    private FacebookAuthingDataRepository facebookAuthingDataRepository;

    /**
     * Looked up by a record's portal id during verification; when no portal is found, the client
     * is kicked out.
     */
    @Autowired
    private PortalSettingServiceI portalSettingService;

    /**
     * Used only by the background task that unauthorizes clients Facebook reports as no longer
     * valid.
     */
    @Autowired
    private ClientServiceI clientService;

    /**
     * Base URL of Facebook's "graph" (Graph API) or "www" (guest login pages) host: the setting
     * eap.fb.NAME.url of eap.properties, else https://NAME.facebook.com.
     */
    public static String facebookUrl(String name) {
        Configuration configuration = ConfigurationLoader.load("eap.properties");
        // A null configuration is treated like a missing key, so the default host is used in both
        // cases.
        String url = null == configuration ? null : configuration.getProperty("eap.fb." + name + ".url");
        return null == url ? "https://" + name + ".facebook.com" : url;
    }

    /**
     * Fetches the gateway object at <graph host>/<gwId> and never returns null. The result's error
     * is ERROR_NOT_CONNECT when the request itself fails, ERROR_NO_RESULT for a non-200 status or
     * an unparsable body, and SUCCESS only after id and page were read.
     */
    @Override
    public FacebookData.ResponseGatewayConfiguration gatewayGet(String gwId) {

        FacebookData.ResponseGatewayConfiguration gatewayConfiguration = new FacebookData.ResponseGatewayConfiguration();

        // gwId is inserted unchanged; for example, id 123 gives <graph host>/123.
        String strUrl = String.format("%s/%s", facebookUrl("graph"), gwId);

        HttpClientExecutor executor = new HttpClientExecutor(strUrl);
        executor.maxConnectionSeconds(CONST_CURL_TIMEOUT);
        executor.maxSocketSeconds(10);
        executor.contentType("application/json");
        FacebookResponseHandler responseHandler = new FacebookResponseHandler();

        // Returns once the handler holds the response, or with a non-OK code when the executor
        // reports a timeout or other error.
        InnerErrCode errCode = executor.executeWithHandleTimeout(responseHandler);

        if (!errCode.equals(InnerErrCode.OK)) {
            logger.warn("Get gateway configuration failed! err is {}", errCode.getErrMsg());
            gatewayConfiguration.setError(FacebookData.ERROR_NOT_CONNECT);
        }
        else {

            FacebookData.ResponseData responseData = responseHandler.getResponseData();
            if (200 == responseData.getResponseCode()) {
                try {
                    // Any parse or missing-field exception below lands in the catch, so a 200 with
                    // an unexpected body still ends as ERROR_NO_RESULT.
                    JSONObject jb = JSONObject.fromObject(responseData.getResponseBody());
                    String strGwId = jb.getString("id");
                    JSONObject pageObj = jb.getJSONObject("page");
                    
                    FacebookData.PageInfo pageInfo = new FacebookData.PageInfo();
                    String pageId = null;
                    String pageName = null;
                    // When the page entry is null, a PageInfo with null id and name is still
                    // attached, so getPage() on the result is not null after a success.
                    if ( null != pageObj ) {
                        pageId = pageObj.getString("id");
                        pageName = pageObj.getString("name");
                    }
                    pageInfo.setName(pageName);
                    pageInfo.setId(pageId);
                    
                    gatewayConfiguration.setId(strGwId);
                    gatewayConfiguration.setPage(pageInfo);
                    gatewayConfiguration.setError(FacebookData.SUCCESS);
                }
                catch (Exception ex) {
                    logger.warn(ex.toString(), ex);
                    gatewayConfiguration.setError(FacebookData.ERROR_NO_RESULT);
                }
            }
            else {
                logger.warn("Get gateway configuration failed! responseCode is {}",
                        responseData.getResponseCode());
                gatewayConfiguration.setError(FacebookData.ERROR_NO_RESULT);
            }
            
        }
        
        return gatewayConfiguration;
    }
    
    @Override
    public boolean gatewayCheck(String gwId) {
        if ( null == gatewayGet(gwId)) {
            return false;
        }
        return true;
    }

    /**
     * Registers a new gateway at <graph host>/wifiauth with the vendor key, name and versions. On
     * a 200 the whole result object is replaced by the parsed body, so its id, secret and other
     * fields come from Facebook.
     */
    @Override
    public FacebookData.ResponseGatewayRegister gatewayRegister(String strName, String strSwVersion,
            String strHwVersion) {

        FacebookData.ResponseGatewayRegister conf = new FacebookData.ResponseGatewayRegister();
        // Starts as ERROR_NOT_CONNECT, so the object describes a failure until a parsed body
        // replaces it.
        conf.setError(FacebookData.ERROR_NOT_CONNECT);

        logger.debug("going to register gateway");

        String strUrl = facebookUrl("graph") + "/wifiauth";

        HttpClientExecutor executor = new HttpClientPostExecutor(strUrl);
        executor.maxConnectionSeconds(CONST_CURL_TIMEOUT);
        executor.maxSocketSeconds(10);
        executor.contentType("application/json");

        // params in request body
        String strRequestParam = String.format(
                "vendor_key=%s&name=%s&hw_version=%s&sw_version=%s", CONST_VENDOR_KEY, strName,
                strHwVersion, strSwVersion);
        // The parameters go out as one string built by String.format, with each value inserted as
        // given.
        executor.setRequestParamsStr(strRequestParam);

        FacebookResponseHandler responseHandler = new FacebookResponseHandler();
        InnerErrCode errCode = executor.executeWithHandleTimeout(responseHandler);

        if (!errCode.equals(InnerErrCode.OK)) {
            logger.warn("register gateway failed! err is {}", errCode.getErrMsg());
            conf.setError(FacebookData.ERROR_NOT_CONNECT);
        }
        else {
            FacebookData.ResponseData responseData = responseHandler.getResponseData();
            if (200 == responseData.getResponseCode()) {
                try {
                    conf = JsonUtils.fromJson(responseData.getResponseBody(),
                            FacebookData.ResponseGatewayRegister.class);
                    // The parsed body carries no error code of ours, so SUCCESS is set after
                    // parsing succeeds.
                    conf.setError(FacebookData.SUCCESS);
                }
                catch (Exception ex) {
                    logger.warn(ex.toString(), ex);
                    conf.setError(FacebookData.ERROR_NO_RESULT);
                }
            }
            else {
                logger.warn("Failed to register gateway, responseCode is {}",
                        responseData.getResponseCode());
                conf.setError(FacebookData.ERROR_NO_RESULT);
            }
        }

        return conf;
    }

    /**
     * Renames a gateway and reports its software version. Returns true only when the request goes
     * through, the status is 200 and the parsed body's success flag is set; every other path,
     * including a parse error, returns false.
     */
    @Override
    public boolean gatewayUpdate(String strGatewayId, String strSecrect, String strNewName,
            String strNewSwVerion) {

        String strUrl = String.format("%s/%s", facebookUrl("graph"), strGatewayId);

        HttpClientExecutor executor = new HttpClientPostExecutor(strUrl);
        executor.maxConnectionSeconds(CONST_CURL_TIMEOUT);
        executor.maxSocketSeconds(10);
        executor.contentType("application/json");

        // params in request body
        String strRequestParam = String.format("secret=%s&name=%s&sw_version=%s", strSecrect,
                strNewName, strNewSwVerion);
        executor.setRequestParamsStr(strRequestParam);

        FacebookResponseHandler responseHandler = new FacebookResponseHandler();

        InnerErrCode errCode = executor.executeWithHandleTimeout(responseHandler);
        if (!errCode.equals(InnerErrCode.OK)) {
            logger.warn("update gateway failed! err is {}", errCode.getErrMsg());
            return false;
        }

        FacebookData.ResponseData responseData = responseHandler.getResponseData();
        logger.debug(responseData.getResponseBody());
        if (200 == responseData.getResponseCode()) {
            try {
                FacebookData.ResponseSuccess responseSuccess = JsonUtils
                        .fromJson(responseData.getResponseBody(), FacebookData.ResponseSuccess.class);
                return responseSuccess.isSuccess();
            }
            catch (Exception ex) {
                logger.warn(ex.toString(), ex);
                return false;
            }
        }
        logger.warn("Failed to update gateway, responseCode is {}", responseData.getResponseCode());
        return false;
    }

    /**
     * Turns a stored authing record into an AuthInfo and grants access through the auth service.
     * Any exception while mapping or saving is logged frame by frame and returned as a failed
     * OperationResult instead of being thrown.
     */
    @Override
    public OperationResult handleAuth(FacebookAuthingData authingData, PortalSetting portalSetting) {

        try {

            AuthInfo info = new AuthInfo();
            info.setAp(authingData.getAp());
            // The portal setting's auth type is converted by SettingObjectCoverter before it is
            // stored on the AuthInfo.
            info.setAuthType(SettingObjectCoverter.getAuthType(portalSetting.getAuthType()));
            info.setSsid(authingData.getSsid());
            info.setT(authingData.getT());
            // The client MAC is what is stored as the client id here.
            info.setCid(authingData.getClientMac());
            info.setrId(authingData.getRid());

            // start is in epoch seconds; the guest is authorized for 30 hours.
            Long start = (System.currentTimeMillis() / 1000L);
            // For example, start 1000 gives end 1000 + 108000 = 109000, still in seconds;
            // addAuthInfo receives this as the expiry.
            Long end = start + 30 * 60 * 60;

            authService.addAuthInfo(info, end);

            return ConstVar.SUCCESS_OR;
        }
        catch (Exception e) {
            logger.info("Exception:" + e.getMessage());
            // log stackTrace to log
            StackTraceElement[] stes = e.getStackTrace();
            for (StackTraceElement ste : stes) {
                logger.info(ste.toString());
            }
        }

        return new OperationResult(false, "Failed to auth facebook.");
    }

    /**
     * Revokes a client by id; as in handleAuth, failures are caught and returned as a failed
     * result rather than thrown.
     */
    @Override
    public OperationResult handleUnAuth(String clientId) {

        try {
            authService.unAuth(clientId);
            return ConstVar.SUCCESS_OR;
        }
        catch (Exception e) {
            logger.info("Exception:" + e.getMessage());
            // log stackTrace to log
            StackTraceElement[] stes = e.getStackTrace();
            for (StackTraceElement ste : stes) {
                logger.info(ste.toString());
            }
        }
        
        return new OperationResult(false, "Failed to auth facebook.");
    }

    /**
     * Periodic check of every stored record. Records still waiting for their first verification
     * are left alone unless they have expired. Records whose portal no longer exists are
     * unauthorized and deleted. Records Facebook reports as invalid are unauthorized on a separate
     * thread and deleted. Records whose check did not end in SUCCESS are kept for the next pass.
     */
    @Override
    public void verifyAllAuthingData() {
        
        // at first(just auth), don't need to verify
        
        logger.debug("Verify All clients...");
        List<FacebookAuthingData> authingDatas = CollectionUtil.toList(facebookAuthingDataRepository.findAll());
        
        PortalSetting portalSetting = null;
        for ( FacebookAuthingData authingData : authingDatas ) {
            logger.debug("--- Verify client [" + authingData.getClientMac()
                + "], rawUrl = [" + authingData.getRawUrl() + "], clientId = " + authingData.getClientId() + "]");
            if (authingData.isFirstVerify()) {
                logger.debug("First Verify should not be done Here! rawURL = " + authingData.getRawUrl());
                // expiredTime is compared with currentTimeMillis, so it is held in milliseconds. A
                // record that expired 1 ms ago is deleted; one still in time is kept.
                if ( authingData.getExpiredTime() < System.currentTimeMillis() ) {
                    logger.debug("Timeout!! [expiredtime = " + authingData.getExpiredTime() + "], [cur = " + System.currentTimeMillis() + "]");
                    logger.debug("Timeout!! Delete autingData, ClientMac = " + authingData.getClientMac());
                    deleteAuthingData(authingData);
                }
                logger.debug("Try next one!");
                // Expired and unexpired first-verify records alike skip the Facebook check below.
                continue;
            }
            
            portalSetting = portalSettingService.getPortalSetting(authingData.getPortalId());
            if ( null == portalSetting ) {
                logger.debug("NOT found the portal entry! Kick Out!!!");
                // The client is revoked before its record is removed, so the grant does not
                // outlive the record.
                handleUnAuth(authingData.getClientId());
                deleteAuthingData(authingData);
                continue;
            }
            
            // Each record is checked with the gateway id and secret of its own portal, so records
            // of different portals use different credentials.
            FacebookData.ResponseValid responseValid = validAuthingData(portalSetting.getGwId(), portalSetting.getGwSecret(), authingData.getToken());
            // A result whose error is not SUCCESS falls through to the log line at the end, and
            // the record stays stored.
            if ( responseValid.getError() == FacebookData.SUCCESS ) {
                if ( false == responseValid.isValid() ) {
                    logger.debug("Force to kick out!");

                    logger.debug("Facebook Tells NOT Valid! clientMac = [" + authingData.getClientMac() + "], Kick out!");
                    logger.debug("Facebook Tells NOT Valid! clientId = [" + authingData.getClientId() + "], Kick out!");
                    
                    // A fresh single-thread executor for each invalid client runs
                    // clientService.unauthorize off this thread. Calling shutdown() right after
                    // execute still lets the queued task run and then ends the thread; this loop
                    // does not wait for it.
                    ExecutorService executor = Executors.newSingleThreadExecutor();   
                    // Site and client id are captured as final values for the anonymous Runnable;
                    // setThreadSite then binds the record's site to the worker thread before
                    // unauthorize runs.
                    final String site = authingData.getSite();
                    final String clientId = authingData.getClientId();
                    logger.debug("Try to unauthorize guest in another thread......");
                    executor.execute( new Runnable() {
                        @Override
                        public void run() {
                            SiteHolder.setThreadSite(site);
                            OperationResult or = clientService.unauthorize(clientId);
                            logger.debug("unauthorize [" + clientId + "], result = " + or);
                            if ( !or.isSuccess() ) {
                                logger.error("Failed to unauthorized: " + clientId);
                            }
                        }
                    });
                    executor.shutdown();
                    logger.debug("deleteAuthingData .. authingData = " + authingData);
                    // The record is deleted right away, whether or not the background unauthorize
                    // later succeeds; a failure there is only logged.
                    deleteAuthingData(authingData);
                    
                    continue;
                }
                logger.debug("Valid! clientMac = [" + authingData.getClientMac() + "], Keep!");
                logger.debug("Valid! clientId = [" + authingData.getClientId() + "], Keep!");
                continue;
            }
            logger.debug("Not connected to the facebook server or not get the valid infomation!");
        }
    }
    
    /**
     * Removes every record whose portal setting no longer exists, unauthorizing its client first.
     * The tokens of the remaining records become keys of a JSON object, each mapped to the same
     * empty object, so equal tokens collapse into one key.
     */
    public void verifyAllAuthingData2() {
        List<FacebookAuthingData> authingDatas = CollectionUtil.toList(facebookAuthingDataRepository.findAll());
        
        PortalSetting portalSetting = null;
        
        JSONObject root = new JSONObject();

        JSONObject tokens = new JSONObject();
        JSONObject jobjNull = new JSONObject();
                
        for ( FacebookAuthingData authingData : authingDatas ) {
            
            portalSetting = portalSettingService.getPortalSetting(authingData.getPortalId());
            if ( null == portalSetting ) {
                handleUnAuth(authingData.getClientId());
                logger.debug("deleteAuthingData: getPortalSetting!!");
                deleteAuthingData(authingData);
                continue;
            }
            
            tokens.put(authingData.getToken(), jobjNull);
        }
        
        root.put("tokens", tokens);
    }

    @Override
    public FacebookAuthingData saveAuthingData(FacebookAuthingData authingData) {
        // Returns what the repository's save returns, which is the stored entity.
        return facebookAuthingDataRepository.save(authingData);
    }
    
    @Override
    public FacebookAuthingData findAuthingDataByCookie(String strCookie) {
        return facebookAuthingDataRepository.findByCookieData(strCookie);
    }
    
    @Override
    public List<FacebookAuthingData> findAuthingByDataByClientMac(String clientMac) {
        return facebookAuthingDataRepository.findByClientMac(clientMac);
    }

    @Override
    public void deleteAuthingData(FacebookAuthingData data) {
        // A null record is ignored, so callers can pass lookup results straight through.
        if ( null != data ) {
            facebookAuthingDataRepository.delete(data);
        }
    }
    
    @Override
    public void deleteAuthingDataByClientMac(String clientMac) {
        // Each match goes through deleteAuthingData, one repository delete per record.
        List<FacebookAuthingData> facebookAuthingDatas = CollectionUtil.toList(findAuthingByDataByClientMac(clientMac));
        if ( null != facebookAuthingDatas ) {
            for ( FacebookAuthingData facebookAuthingData : facebookAuthingDatas ) {
                deleteAuthingData(facebookAuthingData);
            }
        }
    }

    /**
     * POSTs the gateway secret to <graph host>/<gatewayId>/wifiauth/<token> and copies the body's
     * boolean valid into the result. A transport failure gives ERROR_NOT_CONNECT; a non-200 status
     * or a body without a readable valid gives ERROR_NO_RESULT.
     */
    @Override
    public FacebookData.ResponseValid validAuthingData(String strGatewayId, String strSecrect, String strToken) {
        FacebookData.ResponseValid responseValid = new FacebookData.ResponseValid();

        logger.debug("going to validAuthingData");

        String strUrl = String.format("%s/%s/wifiauth/%s", facebookUrl("graph"), strGatewayId, strToken);

        HttpClientExecutor executor = new HttpClientPostExecutor(strUrl);
        executor.maxConnectionSeconds(CONST_CURL_TIMEOUT);
        executor.maxSocketSeconds(10);
        executor.contentType("application/json");

        // params in request body
        String strRequestParam = String.format("secret=%s", strSecrect);
        executor.setRequestParamsStr(strRequestParam);

        FacebookResponseHandler responseHandler = new FacebookResponseHandler();
        InnerErrCode errCode = executor.executeWithHandleTimeout(responseHandler);

        if (!errCode.equals(InnerErrCode.OK)) {
            logger.warn("validAuthingData failed! err is {}", errCode.getErrMsg());
            responseValid.setError(FacebookData.ERROR_NOT_CONNECT);
        }
        else {
            FacebookData.ResponseData responseData = responseHandler.getResponseData();
            if (200 == responseData.getResponseCode()) {
                try {
                    JSONObject jb = JSONObject.fromObject(responseData.getResponseBody());
                    // getBoolean throws when valid is missing or cannot be read as a boolean; the
                    // catch maps that to ERROR_NO_RESULT.
                    boolean isValid = jb.getBoolean("valid");
                    responseValid.setValid(isValid);
                }
                catch (Exception ex) {
                    logger.warn(ex.toString(), ex);
                    responseValid.setError(FacebookData.ERROR_NO_RESULT);
                }
            }
            else {
                logger.warn("validAuthingData failed! responseCode is {}",
                        responseData.getResponseCode());
                responseValid.setError(FacebookData.ERROR_NO_RESULT);
            }
        }

        return responseValid;

    }

    /**
     * Domains a client may reach before Facebook authentication, unless eap.fap.fb.enable=true
     * in eap.properties, which takes the comma-separated list of eap.fap.fb.urls instead.
     */
    private static final List<String> FACEBOOK_DOMAINS = Arrays.asList("facebook.com", "facebook.net",
            "fbcdn.net", "google-analytics.com", "virtualearth.net", "spotilocal.com", "atlassolutions.com",
            "fb.scanandcleanlocal.com", "attachment.fbsbx.com", "cdninstagram.com", "akamaihd.net",
            "m-freeway.com");

    @Override
    public void deleteAuthingDataByClientMacAndSite(String clientMac, String siteId) {
        // Deletes only the records that match both MAC and site; a null list from the repository
        // is treated as no matches.
        List<FacebookAuthingData> authingDatas = facebookAuthingDataRepository.findByClientMacAndSite(clientMac, siteId);
        if (null != authingDatas) {
            for (FacebookAuthingData authingData : authingDatas) {
                deleteAuthingData(authingData);
            }
        }
    }

    @Override
    public void deleteAuthingDatasByPortalSettingId(String portalSettingId) {
        // Removes the records of one portal in a single repository call, without unauthorizing
        // their clients.
        facebookAuthingDataRepository.deleteByPortalId(portalSettingId);
    }

    /**
     * Unauthorizes the client of the authing data (see handleUnAuth(String)).
     */
    @Override
    public OperationResponse handleUnAuth(FacebookAuthingData authingData) {
        // A null record is rejected before any unauth attempt.
        if (null == authingData) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        OperationResult result = handleUnAuth(authingData.getClientId());
        // Maps the boolean outcome to response codes; the OperationResult message is not passed
        // on.
        return result.isSuccess() ? new OperationResponse(ResErrorCode.SUCCESS)
                : new OperationResponse(ResErrorCode.FB_UNAUTH_FAILED);
    }

    @Override
    public List<String> getFreeAuthURLList() {
        // Returns a new ArrayList each time, so callers may add or remove entries without touching
        // FACEBOOK_DOMAINS, which is a fixed-size Arrays.asList list.
        Configuration configuration = ConfigurationLoader.load("eap.properties");
        if (null == configuration || !configuration.getBoolProperty("eap.fap.fb.enable")) {
            return new ArrayList<>(FACEBOOK_DOMAINS);
        }
        String urls = configuration.getProperty("eap.fap.fb.urls");
        // The split drops spaces after each comma and keeps at most 32 entries, the last one
        // holding the unsplit rest. For example, "a.com, b.net,c.org" gives [a.com, b.net, c.org].
        // With the switch on but no urls key, the list is empty.
        return null == urls ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(urls.split(",\\s*", 32)));
    }

    /**
     * The gateway configuration of params "id" (the gateway id).
     */
    @Override
    public OperationResponse getFacebookWiFiConfig(ControlType controlType, JSONObject requestJson) {
        JSONObject params = requestJson.optJSONObject("params");
        // optJSONObject and optString with a null default return null instead of throwing, so a
        // missing params object and a missing id both lead to FB_NULL_GATEWAY_ID.
        String gwId = null == params ? null : params.optString("id", null);
        if (null == gwId) {
            return new OperationResponse(ResErrorCode.FB_NULL_GATEWAY_ID);
        }
        FacebookData.ResponseGatewayConfiguration gwConf = gatewayGet(gwId);
        if (FacebookData.SUCCESS != gwConf.getError()) {
            logger.error("Gateway check failed! You need to delete this entry!");
            // The failed configuration is still attached, so the caller can see which FacebookData
            // error occurred.
            return new OperationResponse(ResErrorCode.FB_GET_GW_CONFIG_FAIL, gwConf);
        }
        return new OperationResponse(ResErrorCode.SUCCESS, gwConf);
    }

    /**
     * Without params "id" a new gateway is registered; with it the gateway is checked and given
     * back with params "secret".
     */
    @Override
    public OperationResponse facebookWiFiConfig(ControlType controlType, JSONObject requestJson) {
        JSONObject params = requestJson.optJSONObject("params");
        // A missing params object or a missing id selects registration, so params is non-null on
        // the path after the if block.
        String gwId = null == params ? null : params.optString("id", null);
        FacebookData.ResponseGatewayRegister gwRegisterInfo;
        if (null == gwId) {
            // The timestamp becomes part of the gateway name, which has the form "<CONST_SW_NAME>
            // v<CONST_SW_VERSION> Created at [yyyy-MM-dd HH:mm:ss]".
            String strDateTime = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss]").format(new Date());
            gwRegisterInfo = gatewayRegister(FacebookConfigController.CONST_SW_NAME + " v"
                    + FacebookConfigController.CONST_SW_VERSION + " Created at " + strDateTime,
                    FacebookConfigController.CONST_SW_VERSION, FacebookConfigController.CONST_HW_VERSION);
            if (FacebookData.SUCCESS != gwRegisterInfo.getError()) {
                return new OperationResponse(ResErrorCode.FB_CONFIG_FAIL, gwRegisterInfo);
            }
            return new OperationResponse(ResErrorCode.SUCCESS, gwRegisterInfo);
        }

        // For an existing id, Facebook is only asked for the configuration. The returned register
        // object is built from the request's own id and secret plus the error of that lookup, and
        // the page info is dropped.
        FacebookData.ResponseGatewayConfiguration gwConf = gatewayGet(gwId);
        gwRegisterInfo = new FacebookData.ResponseGatewayRegister();
        gwRegisterInfo.setError(gwConf.getError());
        gwRegisterInfo.setId(gwId);
        // A missing secret becomes null.
        gwRegisterInfo.setSecret(params.optString("secret", null));
        if (FacebookData.SUCCESS != gwConf.getError()) {
            logger.error("Gateway check failed! You need to delete this entry!");
            return new OperationResponse(ResErrorCode.FB_GET_GW_CONFIG_FAIL, gwRegisterInfo);
        }
        return new OperationResponse(ResErrorCode.SUCCESS, gwRegisterInfo);
    }
}
