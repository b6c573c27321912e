/*
 * Declares region lookups, adding a region from a country code with an isAp flag, deletion by
 * site, and channel adjustment for a site and country over a given AP list. getRegionWireParams
 * returns nested lists of RegionWireParam for a region code, and three request-driven methods
 * return an OperationResponse.
 */
package com.elranex.eap.monitor.globalsetting.service;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.Region;
import com.elranex.eap.domain.globalsetting.bean.RegionWireParam;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;

import java.util.List;

import net.sf.json.JSONObject;

public interface RegionService {
    Region getRegion();
    String getCountry(String identifier);
    OperationResult addRegion(String countryCode, boolean isAp);
    OperationResult deleteBySite();
    void adjustApChannel(String siteId, String countryCode, List<Ap> devices);
    Region getCustomizeCountry();
    List<List<RegionWireParam>> getRegionWireParams(Integer regionCode);
    
    
    OperationResponse getCustomizeRegionParam(ControlType controlType, JSONObject requestJson);
    OperationResponse getRegionParam(ControlType controlType, JSONObject requestJson);
    OperationResponse getRegionForLimit(ControlType controlType, JSONObject requestJson);
}
