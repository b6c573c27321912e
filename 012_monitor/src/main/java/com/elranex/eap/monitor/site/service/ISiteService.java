/*
 * Declares the site-management operations that the monitor module needs. It builds on the generic
 * filter service for Site. Most operations take a ControlType and a JSON request and return an
 * OperationResponse. These cover adding, modifying, switching, moving and deleting sites, and the
 * grid, configurable, current and operator site queries. Plain-argument variants of addSite,
 * switchSite and switchSiteHs sit beside the request forms. A smaller group returns an
 * OperationResult for bulk add or delete and for removing a site's config or stats.
 */
package com.elranex.eap.monitor.site.service;

import com.elranex.eap.service.FilterServiceI;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.site.Site;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;

import java.util.List;

import net.sf.json.JSONObject;

public interface ISiteService extends FilterServiceI<Site> {
   List<Site> getSites();

   List<Site> getUserSites(String userId);

   /**
    * Takes a ready Site object, unlike the overload below that reads its input from a JSON
    * request.
    */
   OperationResponse addSite(Site site);
   
   OperationResponse addSite(ControlType controlType, JSONObject req);

   OperationResponse modifySite(ControlType controlType, JSONObject req);

   OperationResponse switchSite(ControlType controlType, JSONObject req);
   
   /**
    * Takes the user id and site name directly instead of reading them from a request.
    */
   OperationResponse switchSite(String userId, String site);
   
   OperationResponse switchSiteHs(String userId, String site);
   
   OperationResponse switchSiteHs(ControlType controlType, JSONObject req);

   OperationResponse deleteSite(ControlType controlType, JSONObject req);

   OperationResult deleteAllSites();

   OperationResult addSites(List<Site> sites);

   Site getSiteBySiteName(String siteName);

   OperationResponse moveSite(ControlType controlType, JSONObject req);

   OperationResult deleteConfigBySite(String siteName);

   OperationResult deleteStatsBySite(String siteName);

   /**
    * Answers with a plain boolean rather than a response object.
    */
   boolean siteNameAlreadyExist(String siteName);

   OperationResponse getGridSites(ControlType controlType, JSONObject req);

   OperationResponse getConfigurableSites(ControlType controlType, JSONObject req);

   OperationResponse getCurrentSite(ControlType controlType, JSONObject req);

   OperationResponse getOperatorSites(ControlType controlType, JSONObject req);

   OperationResponse checkSiteOverLimit(ControlType controlType, JSONObject req);
}
