package com.elranex.eap.monitor.globalsetting.service;

import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.PortalSetting;

import java.util.List;

/**
 * Add, delete and look up portal settings by portal id; refreshPortalSetting covers both add and
 * update.
 */
public interface PortalSettingServiceI {

    /**
     * add or update portal setting
     * @param portalSetting portal setting object
     */
    OperationResult refreshPortalSetting(PortalSetting portalSetting);

    /**
     * delete portal setting
     * @param portalId portal id
     */
    OperationResult delPortalSetting(String portalId);

    /**
     * get portal setting by id
     * @param portalId portal id 
     * @return portal setting
     */
    PortalSetting getPortalSetting(String portalId);

    /**
     * RADIUS portals of all sites whose accounting is on (true) or off (false).
     */
    List<PortalSetting> getRadiusPortalList(boolean isAccountingEnable);

    /**
     * RADIUS portals of one site whose accounting is on (true) or off (false).
     */
    List<PortalSetting> getRadiusPortalList(String site, boolean isAccountingEnable);
}
