/*
 * Adapts portal setting requests from the multi-control dispatcher onto the portal setting
 * service, wrapping each OperationResult as an OperationResponse. Add and modify requests are
 * parsed from "params", validated, given a derived auth duration and passed to
 * refreshPortalSetting, which rebuilds the free-authentication policies before the portal is
 * saved. Policies are shared by stack height: saving a portal first stacks off the stored portal's
 * policies and then stacks up or creates the new ones, and deleting stacks them off. The policy
 * step must run before the save, because it reads the stored copy to find which policy ids to
 * release.
 */
package com.elranex.eap.monitor.globalsetting.service.impl;

import com.elranex.eap.builder.SettingObjectCoverter;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.FreeAuthenticationPolicy;
import com.elranex.eap.domain.globalsetting.PortalSetting;
import com.elranex.eap.monitor.globalsetting.service.FacebookAuthService;
import com.elranex.eap.monitor.globalsetting.service.FreeAuthPolicyService;
import com.elranex.eap.monitor.globalsetting.service.PortalSettingService2;
import com.elranex.eap.monitor.globalsetting.service.PortalSettingServiceI;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.validation.BeanValidator;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Validator;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * PortalSettingService2, as the dispatcher uses it, handed on to the portal setting service
 * ("portalSettingService"), whose OperationResults are given as OperationResponses. The
 * free-authentication policies that external, RADIUS and Facebook portals need are kept here,
 * through the free-authentication policy service.
 */
@Service("portalSettingService2Adapter")
public class PortalSettingService2Adapter implements PortalSettingService2 {

    private static final Logger logger = LoggerFactory.getLogger(PortalSettingService2Adapter.class);

    /**
     * Auth type values compared with getAuthType(); any other value leaves the portal without
     * free-authentication policies.
     */
    private static final String EXTERNAL_PORTAL = "External Portal Server";

    private static final String EXTERNAL_RADIUS = "External RADIUS Server";

    private static final String FACEBOOK = "Facebook";

    private static final String POLICY_NAME = "Portal Policy";

    @Autowired
    private PortalSettingServiceI portalSettingService;

    @Autowired
    private FreeAuthPolicyService freeAuthPolicyService;

    @Autowired
    private FacebookAuthService facebookAuthService;

    @Autowired
    private Validator validator;

    /**
     * Sets the portal's free-authentication policies, then saves the portal.
     */
    @Override
    public OperationResponse refreshPortalSetting(PortalSetting portalSetting) {
        // A null setting would fail at getId() in setExPortalFreeAuthPolicy.
        if (portalSetting == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        // Must come before the save, while the stored copy still holds the old policy ids.
        setExPortalFreeAuthPolicy(portalSetting);
        return toResponse(portalSettingService.refreshPortalSetting(portalSetting));
    }

    /**
     * Releases the portal's free-authentication policies and, for a Facebook portal, its authing
     * data, then deletes the portal.
     */
    @Override
    public OperationResponse delPortalSetting(String portalSettingId) {
        // The portal is looked up before deletion so its policy ids are still available. An
        // unknown id skips the release, but the delete is still delegated.
        PortalSetting portalSetting = portalSettingService.getPortalSetting(portalSettingId);
        if (portalSetting != null) {
            releasePolicies(portalSetting);
            if (FACEBOOK.equals(portalSetting.getAuthType())) {
                facebookAuthService.deleteAuthingDatasByPortalSettingId(portalSetting.getId());
            }
        }
        return toResponse(portalSettingService.delPortalSetting(portalSettingId));
    }

    @Override
    public PortalSetting getPortalSetting(String portalId) {
        return portalSettingService.getPortalSetting(portalId);
    }

    /**
     * An external portal gets a URL policy for its portal server, a RADIUS portal an IP policy for
     * its RADIUS server (and a URL policy for its portal URL when customized), a Facebook portal a
     * URL policy for each Facebook domain; other portals get none. The policies of the stored
     * portal are released first. An identical auto-generated policy is shared (stacked up).
     */
    @Override
    public void setExPortalFreeAuthPolicy(PortalSetting portalSetting) {
        PortalSetting dbPortalSetting = null;
        // A setting without an id is new and has no stored policies to release.
        if (!StringUtil.isEmpty(portalSetting.getId())) {
            dbPortalSetting = portalSettingService.getPortalSetting(portalSetting.getId());
        }
        if (dbPortalSetting != null) {
            // The old references are given back before new ones are taken, so a re-saved portal
            // does not leave its earlier policies stacked.
            releasePolicies(dbPortalSetting);
        }

        String authType = portalSetting.getAuthType();
        List<String> policyIdList = new ArrayList<>();
        if (EXTERNAL_PORTAL.equals(authType)) {
            policyIdList.add(addPolicy(createPortalPolicy(portalSetting.getExternalPortalServer())).getId());
        } else if (EXTERNAL_RADIUS.equals(authType)) {
            FreeAuthenticationPolicy policy = createIpPolicy(portalSetting.getRadiusServerIp(),
                    portalSetting.getPort(), PortalType.GENERAL_PORTAL);
            policyIdList.add(addPolicy(policy).getId());
            // Only the exact string "1" adds the portal URL policy; any other value, null
            // included, skips it.
            if ("1".equals(portalSetting.getCustomizatoion())) {
                policyIdList.add(addPolicy(createPortalPolicy(portalSetting.getExternalPortalUrl())).getId());
            }
        } else if (FACEBOOK.equals(authType)) {
            List<String> domainList = facebookAuthService.getFreeAuthURLList();
            logger.debug("Free authentication URL list of facebook is {}.", domainList);
            // Each Facebook domain is added separately, so two equal domains stack the same policy
            // twice and get its id twice.
            for (String domain : domainList) {
                policyIdList.add(addPolicy(createUrlPolicy(domain, PortalType.FACEBOOK)).getId());
            }
        } else {
            // A null list, not an empty one, marks a portal with no policies; releasePolicies
            // skips null.
            policyIdList = null;
        }
        portalSetting.setFreeAuthPolicyIdList(policyIdList);
        // Runs after all adds, so names are updated once for the whole batch.
        freeAuthPolicyService.updateAutoGeneratedPolicyName();
    }

    @Override
    public OperationResponse addPortalSetting(ControlType controlType, JSONObject requestJson) {
        // Add and modify take the same path; controlType is not used, and the setting is saved
        // through refreshPortalSetting whether or not "params" holds an id.
        return savePortalSetting(requestJson);
    }

    @Override
    public OperationResponse modifyPortalSetting(ControlType controlType, JSONObject requestJson) {
        return savePortalSetting(requestJson);
    }

    @Override
    public OperationResponse deletePortalSetting(ControlType controlType, JSONObject requestJson) {
        String portalId = getPortalId(requestJson);
        if (portalId == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        return delPortalSetting(portalId);
    }

    @Override
    public OperationResponse getPortalSetting(ControlType controlType, JSONObject requestJson) {
        String portalId = getPortalId(requestJson);
        if (portalId == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        // The found setting is wrapped with SUCCESS as returned, null included.
        return new OperationResponse(ResErrorCode.SUCCESS, getPortalSetting(portalId));
    }

    /**
     * Validates the portal setting given in "params" (one with an id is modified, one without is
     * added) and saves it.
     */
    private OperationResponse savePortalSetting(JSONObject requestJson) {
        // optJSONObject gives null both when "params" is missing and when it is not a JSON object.
        JSONObject params = requestJson.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_PARAMS;
        }
        PortalSetting portalSetting = (PortalSetting) JSONObject.toBean(params, PortalSetting.class);
        // Validation happens before the auth duration is derived, so an invalid bean returns the
        // validator's response unchanged.
        OperationResponse res = BeanValidator.validate(validator, portalSetting);
        if (!res.success()) {
            return res;
        }
        // The stored auth duration is recomputed from the bean's own fields rather than taken from
        // the request as sent.
        portalSetting.setAuthDuration(SettingObjectCoverter.getAuthDuration(portalSetting));
        return refreshPortalSetting(portalSetting);
    }

    /**
     * params "portalId" of the request, or null when missing.
     */
    private static String getPortalId(JSONObject requestJson) {
        JSONObject params = requestJson.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return null;
        }
        // optString returns "" for a missing key; an empty id becomes null, which callers turn
        // into INVALID_PARAMETER.
        String portalId = params.optString("portalId");
        return StringUtil.isEmpty(portalId) ? null : portalId;
    }

    private FreeAuthenticationPolicy addPolicy(FreeAuthenticationPolicy policy) {
        policy.setName(POLICY_NAME);
        for (FreeAuthenticationPolicy autoBuilt : freeAuthPolicyService.getAutoGeneratedPolicy(policy.getType())) {
            if (freeAuthPolicyService.isIdenticalFreeAuthPolicy(policy, autoBuilt)) {
                // The existing policy is reused and its id is returned; the new object is dropped
                // unsaved.
                freeAuthPolicyService.stackUpPolicy(autoBuilt);
                return autoBuilt;
            }
        }
        // A new policy starts at stack height 1, for the one portal now referring to it.
        policy.setStackHeight(1);
        freeAuthPolicyService.saveFreeAuthenticationPolicy(policy, true);
        return policy;
    }

    private void releasePolicies(PortalSetting portalSetting) {
        List<String> policyIdList = portalSetting.getFreeAuthPolicyIdList();
        if (policyIdList != null) {
            // Each id is stacked off once, mirroring the one stack-up or save per id in addPolicy;
            // an id listed twice is released twice.
            for (String policyId : policyIdList) {
                freeAuthPolicyService.stackOffPolicy(policyId);
            }
            // Names are updated only when something was released.
            freeAuthPolicyService.updateAutoGeneratedPolicyName();
        }
    }

    /**
     * A URL policy for the portal URL without its "http://" or "https://".
     */
    private static FreeAuthenticationPolicy createPortalPolicy(String baseUrl) {
        String url = baseUrl.replaceAll("(?i)https://", "").replaceAll("(?i)http://", "");
        return createUrlPolicy(url, PortalType.GENERAL_PORTAL);
    }

    private static FreeAuthenticationPolicy createUrlPolicy(String url, PortalType type) {
        FreeAuthenticationPolicy policy = new FreeAuthenticationPolicy();
        policy.setEnable(true);
        policy.setType(type.getCode());
        policy.setMatchMode(1);
        policy.setUrl(url);
        return policy;
    }

    private static FreeAuthenticationPolicy createIpPolicy(String ip, Integer port, PortalType type) {
        FreeAuthenticationPolicy policy = new FreeAuthenticationPolicy();
        policy.setEnable(true);
        policy.setType(type.getCode());
        policy.setMatchMode(0);
        policy.setDestinationIpRange(ip + "/32");
        policy.setPort(port);
        return policy;
    }

    private static OperationResponse toResponse(OperationResult result) {
        // A null result from the portal setting service becomes OPERATION_FAILED rather than a
        // response built from null.
        return result == null ? CommonResponses.OPERATION_FAILED : new OperationResponse(result);
    }
}
