/*
 * Rebuilds the free-authentication policies of every stored portal setting whose key is "portal",
 * one setting at a time. For each setting that has a site, execute sets that site on SiteHolder,
 * adjusts some auth fields, then calls migrateSetting to release the old policies and add new ones
 * for the setting's auth type, and finally saves the setting. Policies are shared and reference
 * counted through their stack height: addPolicy reuses an equivalent policy and raises its height,
 * and releasePolicy lowers it or deletes the policy. The repositories are fetched in init and used
 * by execute, so init must run first.
 */
package com.elranex.eap.monitor.compatibility.dbupgrade;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.FreeAuthenticationPolicy;
import com.elranex.eap.domain.globalsetting.PortalSetting;
import com.elranex.eap.monitor.compatibility.CompatContext;
import com.elranex.eap.monitor.compatibility.UpgradeTask;
import com.elranex.eap.monitor.globalsetting.repo.FreeAuthenticationRepository;
import com.elranex.eap.monitor.globalsetting.repo.MongoSequenceRepository;
import com.elranex.eap.monitor.globalsetting.repo.PortalSettingRepository;
import com.elranex.eap.monitor.globalsetting.service.impl.FreeAuthenticationService;
import com.elranex.eap.monitor.globalsetting.service.impl.PolicyType;
import com.elranex.eap.monitor.globalsetting.service.impl.PortalSettingService;
import com.elranex.eap.builder.SettingObjectCoverter;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

public class PortalFreeAuthUpgrade extends UpgradeTask {
    private static final Logger logger = LoggerFactory.getLogger(PortalFreeAuthUpgrade.class);
    /**
     * Filled by init from the web application context; execute uses these fields directly.
     */
    PortalSettingRepository portalSettingRepository;
    PortalSettingService portalSettingService;
    private FreeAuthenticationRepository freeAuthenticationRepository;
    private MongoSequenceRepository mongoSequenceRepository;
    /**
     * Built-in Facebook URL list, which getFacebookUrls returns itself when the Facebook flag is
     * absent or not true.
     */
    private static final List<String> facebookDomains = new ArrayList<>(Arrays.asList("facebook.com",
                                                                                      "facebook.net",
                                                                                      "fbcdn.net",
                                                                                      "google-analytics.com",
                                                                                      "virtualearth.net ",
                                                                                      "spotilocal.com",
                                                                                      "atlassolutions.com",
                                                                                      "fb.scanandcleanlocal.com",
                                                                                      "attachment.fbsbx.com",
                                                                                      "cdninstagram.com",
                                                                                      "akamaihd.net",
                                                                                      "m-freeway.com"));
    private static final String facebookEnableKey = "eap.fap.fb.enable";
    private static final String facebookUrlsKey = "eap.fap.fb.urls";
    /**
     * Splits on a comma plus any following whitespace, so "a.com, b.com" gives "a.com" and
     * "b.com".
     */
    private static final String urlSeparatorPattern = ",\\s*";
    /**
     * Split limit: at most 32 entries come back, and with more commas the 32nd keeps the unsplit
     * remainder of the string.
     */
    private static final int maxUrlSplitCount = 32;

    public PortalFreeAuthUpgrade(CompatContext context) {
        super(context);
    }

    @Override
    public void execute() {
        logger.info("Upgrade db from 2.5.4 to 2.6.0");

        List<PortalSetting> portalSettings = portalSettingRepository.findByKey("portal");

        for (PortalSetting portalSetting : portalSettings) {
            // Settings without a site are neither migrated nor saved, because every policy lookup
            // is keyed by the holder's site.
            if (portalSetting.getSite() == null) {
                logger.warn("site of portalSetting({}) is null.", portalSetting.getPageName());
                continue;
            }

            // Must come before migrateSetting, since savePolicy, findPoliciesByType and
            // renumberPortalPolicies all read the site from SiteHolder; it is not reset after the
            // loop.
            SiteHolder.setThreadSite(portalSetting.getSite());

            // When the converter maps the stored auth type to 0, the daily limit is turned off and
            // the auth duration is recomputed by the converter from the whole setting.
            if (0 == SettingObjectCoverter.getAuthType(portalSetting.getAuthType())) {
                portalSetting.setDailyLimitEnable(false);
                portalSetting.setAuthDuration(SettingObjectCoverter.getAuthDuration(portalSetting));
            }

            portalSetting.setHttpsRedirectEnable(true);

            migrateSetting(portalSetting);

            // Saved after migrateSetting so that the rebuilt free-auth policy id list is persisted
            // with the other changes.
            portalSettingRepository.save(portalSetting);
        }
    }

    @Override
    protected void init() {
        WebApplicationContext wc = WebApplicationContextHolder.getWebApplicationContext();
        portalSettingRepository = (PortalSettingRepository) wc.getBean("portalSettingRepository");
        portalSettingService = (PortalSettingService) wc.getBean("portalSettingService");
        freeAuthenticationRepository = (FreeAuthenticationRepository) wc.getBean("freeAuthenticationRepository");
        mongoSequenceRepository = (MongoSequenceRepository) wc.getBean("mongoSequenceRepository");
    }

    /**
     * Old policies are read from the stored copy of the setting, not from the in-memory one, and
     * released before the new ones are added. Because of that order, a policy used only by this
     * setting reaches height 1, is deleted, and is then recreated with a new sequence number
     * instead of being reused.
     */
    private void migrateSetting(PortalSetting portalSetting) {
        PortalSetting portalSettingInDB = null;
        // A setting with an empty id has no stored copy, so nothing is released for it.
        if (!StringUtil.isEmpty(portalSetting.getId())) {
            portalSettingInDB = portalSettingRepository.findOne(portalSetting.getId());
        }
        
        // Auth types are matched by exact, case-sensitive string comparison.
        boolean isExternalAuthentication = portalSetting.getAuthType().equals("External Portal Server");
        boolean isRadiusAuthentication = portalSetting.getAuthType().equals("External RADIUS Server");
        boolean isFacebookAuthentication = portalSetting.getAuthType().equals("Facebook");
        // Clear free authentication policies when there is no free authentication required
        if (!isExternalAuthentication && !isRadiusAuthentication && !isFacebookAuthentication) {
            if (portalSettingInDB != null) {
                releaseSettingPolicies(portalSettingInDB);
            }
            portalSetting.setFreeAuthPolicyIdList(null);
        }
        // Collects the ids of the added policies in the order they were added.
        List<String> policyIdList = new ArrayList<>();

        if (portalSetting.getAuthType().equals("External Portal Server")) {
            FreeAuthenticationPolicy policy = createGeneralPortalPolicy(portalSetting.getExternalPortalServer());
            if (portalSettingInDB != null) {
                releaseSettingPolicies(portalSettingInDB);
            }

            FreeAuthenticationPolicy insertPolicy = policy;
            // This name is provisional: renumberPortalPolicies later renames every GENERAL_PORTAL
            // policy of the site. If addPolicy returns an existing policy, the name set here is
            // discarded.
            insertPolicy.setName("Portal Policy");
            // addPolicy may return an already stored, shared policy, so the id is taken from its
            // result.
            insertPolicy = addPolicy(insertPolicy);
            policyIdList.add(insertPolicy.getId());
            portalSetting.setFreeAuthPolicyIdList(policyIdList);

        } else if (portalSetting.getAuthType().equals("External RADIUS Server")) {
            String ip = portalSetting.getRadiusServerIp();
            int port = portalSetting.getPort();
            String customizatoin = portalSetting.getCustomizatoion();
            String externalPortalUrl = portalSetting.getExternalPortalUrl();
            FreeAuthenticationPolicy portalSettingPolicy = createIpPolicy(ip,
                                                                          Integer.valueOf(port),
                                                                          PolicyType.GENERAL_PORTAL);
            FreeAuthenticationPolicy portalUrlPolicy = null;
            // When customization is "1", the external portal URL also gets a URL policy, so this
            // branch stores one or two ids.
            if (customizatoin.equals("1")) {
                portalUrlPolicy = createGeneralPortalPolicy(externalPortalUrl);
            }

            if (portalSettingInDB != null) {
                releaseSettingPolicies(portalSettingInDB);
            }

            FreeAuthenticationPolicy insertPolicy = portalSettingPolicy;
            insertPolicy.setName("Portal Policy");
            insertPolicy = addPolicy(insertPolicy);
            policyIdList.add(insertPolicy.getId());

            if (portalUrlPolicy != null) {
                insertPolicy = portalUrlPolicy;
                insertPolicy.setName("Portal Policy");
                insertPolicy = addPolicy(insertPolicy);
                policyIdList.add(insertPolicy.getId());
            }

            portalSetting.setFreeAuthPolicyIdList(policyIdList);
        } else if (portalSetting.getAuthType().equals("Facebook")) {
            if (portalSettingInDB != null) {
                releaseSettingPolicies(portalSettingInDB);
            }

            List<String> facebookEnabledUrlList = getFacebookUrls();
            logger.debug("Free authentication URL list of facebook is {}.", facebookEnabledUrlList.toString());

            // Creates one FACEBOOK-type URL policy per entry. A repeated URL resolves to the same
            // policy, raises its height again and puts its id into the list twice.
            for (String url : facebookEnabledUrlList) {
                FreeAuthenticationPolicy policy = createUrlPolicy(url,
                                                                  PolicyType.FACEBOOK);
                FreeAuthenticationPolicy insertPolicy = policy;
                insertPolicy.setName("Portal Policy");
                insertPolicy = addPolicy(insertPolicy);
                policyIdList.add(insertPolicy.getId());
            }
            portalSetting.setFreeAuthPolicyIdList(policyIdList);
        }

        // Runs for every setting whatever its auth type, so the site's portal policy names are
        // renumbered even when nothing was added.
        renumberPortalPolicies();
    }

    /**
     * Scans the site's policies of the same type and returns the first one that isSamePolicy
     * accepts, or null when none does.
     */
    private FreeAuthenticationPolicy findEquivalentPolicy(FreeAuthenticationPolicy policy) {
        List<FreeAuthenticationPolicy> existingPolicies = findPoliciesByType(policy.getType());
        for (FreeAuthenticationPolicy existingPolicy : existingPolicies) {
            if (isSamePolicy(policy, existingPolicy)) {
                return existingPolicy;
            }
        }

        return null;
    }

    private void releaseSettingPolicies(PortalSetting setting) {
        releasePolicies(setting.getFreeAuthPolicyIdList());
    }

    /**
     * A null list means the setting had no policies, so nothing is released.
     */
    private void releasePolicies(List<String> policyIds) {
        if (policyIds != null) {
            for (String id : policyIds) {
                releasePolicy(id);
            }
        }
    }

    private FreeAuthenticationPolicy createGeneralPortalPolicy(String externalPortalUrl) {
        String domain = externalPortalUrl.replaceAll("(?i)https://", "")
                                         .replaceAll("(?i)http://", "");
        return createUrlPolicy(domain, PolicyType.GENERAL_PORTAL);
    }

    /**
     * Match mode 1 marks a URL policy, which isSamePolicy compares by URL only.
     */
    private FreeAuthenticationPolicy createUrlPolicy(String url, PolicyType portalSettingPolicy) {
        FreeAuthenticationPolicy policy = new FreeAuthenticationPolicy();
        policy.setEnable(true);
        policy.setType(portalSettingPolicy.getType());
        policy.setMatchMode(1);
        policy.setUrl(url);
        return policy;
    }

    /**
     * Match mode 0 marks an IP policy; the /32 suffix limits the destination range to the single
     * given address.
     */
    private FreeAuthenticationPolicy createIpPolicy(String ip, Integer port, PolicyType portalSettingPolicy) {
        FreeAuthenticationPolicy policy = new FreeAuthenticationPolicy();
        policy.setEnable(true);
        policy.setType(portalSettingPolicy.getType());
        policy.setMatchMode(0);
        policy.setDestinationIpRange(ip + "/" + 32);
        policy.setPort(port);
        return policy;
    }

    // An equivalent existing policy is shared and its reference count (stack height) raised
    private FreeAuthenticationPolicy addPolicy(FreeAuthenticationPolicy policy) {
        FreeAuthenticationPolicy existingPolicy = findEquivalentPolicy(policy);
        if (existingPolicy != null) {
            increaseStackHeight(existingPolicy);
            return existingPolicy;
        }

        // A new policy starts at height 1, so its next releasePolicy deletes it.
        policy.setStackHeight(1);
        savePolicy(policy, true);
        return policy;
    }

    /**
     * A missing height is treated as 1, so null becomes 2; the raised height is saved at once.
     */
    private void increaseStackHeight(FreeAuthenticationPolicy policy) {
        Integer stackHeight = policy.getStackHeight();
        if (stackHeight == null) {
            stackHeight = 1;
        }
        policy.setStackHeight(stackHeight + 1);
        freeAuthenticationRepository.save(policy);
    }

    /**
     * Saves a policy for the holder's site and reports the outcome as an OperationResult;
     * addPolicy ignores this result.
     */
    private OperationResult savePolicy(FreeAuthenticationPolicy policy, boolean fromMatchModeChange) {
        if (policy == null) {
            return CommonResponses.INVALID_PARAMETER_RESULT;
        }

        String site = SiteHolder.getThreadSite();

        // The rule-count cap applies only to new policies of USER type, counted per site.
        if (policy.getId() == null &&
            policy.getType().equals(PolicyType.USER.getType()) &&
            freeAuthenticationRepository.countByTypeAndSite(PolicyType.USER.getType(),
                                                            site) >= CommonResponses.MAX_FREE_AUTH_POLICY_COUNT.intValue()) {
            return new OperationResult(false, String.format("You have reached the maximum number of rules."));
        }

        // Name clashes are looked up among the site's non-FACEBOOK policies, and a clash blocks
        // the save only when the policy being saved has USER type.
        FreeAuthenticationPolicy policyInDB = freeAuthenticationRepository.findByNameAndSiteAndTypeNot(policy.getName(),
                                                                                                       site,
                                                                                                       PolicyType.FACEBOOK.getType());
        if (policyInDB != null && !policyInDB.getId().equals(policy.getId())) {
            if (policy.getType().equals(PolicyType.USER.getType())) {
                return new OperationResult(false,
                                           String.format("Policy with name '%s' is already existed.",
                                                         policyInDB.getName()));
            }

        }


        // A new policy gets the site and the next number from the "freeAuthenticationPolicy"
        // sequence; an existing one is compared with its stored match mode.
        if (policy.getId() == null) {
            policy.setSite(site);
            policy.setIdInt(mongoSequenceRepository.getSequenceStartNumber("freeAuthenticationPolicy"));
        } else {
            policyInDB = freeAuthenticationRepository.findOne(policy.getId());
            if (policyInDB != null && !Objects.equals(policyInDB.getMatchMode(), policy.getMatchMode())) {
                if (fromMatchModeChange) {
                    logger.warn("Should not goto this place");
                }
            }
        }
        freeAuthenticationRepository.save(policy);

        // Reads the policy back by id after the save to confirm it was written.
        if (freeAuthenticationRepository.findOne(policy.getId()) == null) {
            return CommonResponses.FAILURE_RESULT;
        }

        if (fromMatchModeChange) {
            logger.warn("Should not goto this place");
        }

        return CommonResponses.SUCCESS_RESULT;
    }

    private List<FreeAuthenticationPolicy> findPoliciesByType(Integer portalSettingPolicy) {
        String site = SiteHolder.getThreadSite();
        return freeAuthenticationRepository.findByTypeAndSite(portalSettingPolicy, site);
    }

    /**
     * Loads eap.properties on every call. If the flag is missing or not "true" (Boolean.valueOf
     * ignores case), the built-in list is returned; if the flag is true but no URL key exists, the
     * list is empty and no Facebook policies are created.
     */
    private List<String> getFacebookUrls() {
        Configuration configuration = ConfigurationLoader.load("eap.properties");
        String enableConf = configuration.getProperty(facebookEnableKey);

        if (enableConf == null || !Boolean.valueOf(enableConf)) {
            return facebookDomains;
        }
        String confValue = configuration.getProperty(facebookUrlsKey);
        return confValue != null ? new ArrayList<>(Arrays.asList(confValue.split(urlSeparatorPattern,
                                                                                 maxUrlSplitCount))) : new
                ArrayList<>();
    }

    /**
     * Renames every GENERAL_PORTAL policy of the site in ascending id order, so three policies
     * become "Portal Policy 1", "Portal Policy 2" and "Portal Policy 3"; each one is saved even
     * when its name does not change.
     */
    private void renumberPortalPolicies() {
        String site = SiteHolder.getThreadSite();
        List<FreeAuthenticationPolicy> allPolicies = freeAuthenticationRepository.findByTypeAndSiteOrderByIdAsc(
                PolicyType.GENERAL_PORTAL.getType(),
                site);
        if (allPolicies != null) {
            int policyNumber = 1;
            for (FreeAuthenticationPolicy policy : allPolicies) {
                policy.setName(String.format("%s %d", "Portal Policy", policyNumber++));
                freeAuthenticationRepository.save(policy);
            }
        }
    }

    /**
     * Two policies count as equal when both use mode 0 and agree on source and destination IP
     * range, source MAC and port, or when both use mode 1 and agree on URL. Any other mode never
     * matches.
     */
    private boolean isSamePolicy(FreeAuthenticationPolicy policy,
                                 FreeAuthenticationPolicy existingPolicy) {
        if (policy.getMatchMode().equals(0) &&
            policy.getMatchMode().equals(existingPolicy.getMatchMode()) &&
            isEqualNullableString(policy.getSourceIpRange(), existingPolicy.getSourceIpRange()) &&
            isEqualNullableString(policy.getDestinationIpRange(), existingPolicy.getDestinationIpRange()) &&
            isEqualNullableString(policy.getSourceMac(), existingPolicy.getSourceMac()) &&
            isEqualNullableInteger(policy.getPort(), existingPolicy.getPort())) {

            return true;
        }

        if (policy.getMatchMode().equals(1) &&
            policy.getMatchMode().equals(existingPolicy.getMatchMode()) &&
            isEqualNullableString(policy.getUrl(), existingPolicy.getUrl())) {

            return true;
        }

        return false;
    }

    /**
     * Null-safe equality: two nulls are equal and one null is not, which is the same result as
     * Objects.equals.
     */
    private boolean isEqualNullableString(String str1, String str2) {
        if (str1 == null && str2 == null) {
            return true;
        }

        if (str1 != null && str2 != null && str1.equals(str2)) {
            return true;
        }

        return false;
    }

    private boolean isEqualNullableInteger(Integer int1, Integer int2) {
        if (int1 == null && int2 == null) {
            return true;
        }

        if (int1 != null && int2 != null && int1.equals(int2)) {
            return true;
        }

        return false;
    }

    /**
     * Undoes one addPolicy: a height that is null or at most 1 deletes the policy, and any other
     * height is lowered by one, so 3 becomes 2. An unknown id is ignored.
     */
    private void releasePolicy(String id) {
        FreeAuthenticationPolicy policy = freeAuthenticationRepository.findOne(id);
        if (policy != null) {
            if (policy.getStackHeight() == null || policy.getStackHeight() <= 1) {
                deletePolicy(id);
            } else {
                policy.setStackHeight(policy.getStackHeight() - 1);
                freeAuthenticationRepository.save(policy);
            }
        }
    }

    /**
     * Deletes the policy and reads it back by id to decide between success and failure;
     * releasePolicy ignores the returned result.
     */
    private OperationResult deletePolicy(String policyId) {
        if (policyId == null) {
            return CommonResponses.INVALID_PARAMETER_RESULT;
        }

        freeAuthenticationRepository.delete(policyId);

        if (freeAuthenticationRepository.findOne(policyId) == null) {
            return CommonResponses.SUCCESS_RESULT;
        }
        return CommonResponses.FAILURE_RESULT;
    }
}
