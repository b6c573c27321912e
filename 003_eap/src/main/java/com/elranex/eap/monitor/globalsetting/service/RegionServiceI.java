/*
 * Declares per-site region operations: read the region or a country name from its code, add or
 * delete the region, and adjust AP channels.
 */
package com.elranex.eap.monitor.globalsetting.service;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.Region;

import java.util.List;

public interface RegionServiceI {

    Region getRegion();

    String getCountry(String abbreCountryCode);


    OperationResult addRegion(String newCountryCode,boolean needRefresh);

    OperationResult deleteBySite();

    void adjustApChannel(String eapMac, String region, List<Ap> ap);

    Region getCustomizeCountry();
}
