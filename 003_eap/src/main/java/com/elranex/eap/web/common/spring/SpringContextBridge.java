/*
 * Static helpers that hand service objects to security realm objects by calling each realm's
 * setter, for use after both have been created in the Spring context.
 */
package com.elranex.eap.web.common.spring;

import com.elranex.eap.monitor.hotspot.security.HotspotRealm;
import com.elranex.eap.monitor.hotspot.service.OperatorServiceI;
import com.elranex.eap.user.security.UserRealm;
import com.elranex.eap.user.service.UserService;

/**
 * 
 * Bridge in spring context to inject.
 *
 */
public class SpringContextBridge {

    public static void postSetUserService(UserRealm userRealm, UserService userService) {
        userRealm.setUserService(userService);
    }
    
    public static void postSetOperService(HotspotRealm hotspotRealm, OperatorServiceI operatorService) {
        hotspotRealm.setOperatorServiceI(operatorService);
    }

}
