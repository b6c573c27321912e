/*
 * Lets an external portal server record a client authorization for a site through a POST to
 * /extportal/{site}/auth. The request fields are copied into an AuthInfo tagged with the
 * external-portal auth type. That AuthInfo is passed to AuthServiceI together with an expiry time.
 */
package com.elranex.eap.web.portal;

import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.portal.AuthInfo;
import com.elranex.eap.monitor.portal.service.AuthServiceI;
import com.elranex.eap.monitor.site.service.SiteServiceI;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.web.portal.pageinfo.ExtAuthEntry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/extportal")
public class ExtPortalController {

    @Autowired
    private AuthServiceI authService;
    @Autowired
    private SiteServiceI siteService;
    Logger logger = LoggerFactory.getLogger(getClass());

    @RequestMapping(value = "{site}/auth", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult auth(ExtAuthEntry entry,
            @PathVariable("site") String site) {
        if (entry == null) {
            return new OperationResult(false, "entry is null.");
        }
        // All five of these fields are required; t is copied through without being checked.
        if (entry.getAp() == null ||
                entry.getCid() == null ||
                entry.getRid() == null ||
                entry.getSsid() == null ||
                entry.getTime() == null) {
            return new OperationResult(false, "AuthEntry param is null.");
        }
        
        // Binds the site from the path to the current thread through SiteHolder before the service
        // call.
        SiteHolder.setThreadSite(site);
        AuthInfo info = new AuthInfo();
        info.setCid(entry.getCid());
        info.setAp(entry.getAp());
        info.setSsid(entry.getSsid());
        info.setrId(entry.getRid());
        info.setT(entry.getT());
        info.setAuthType(ConstVar.AUTHTYPE_EXTPORTALSERVER);
        // The expiry is entry.getTime() added to the current Unix time in seconds; e.g. a time of
        // 3600 gives one hour from now.
        Long now = System.currentTimeMillis() / 1000;
        return new OperationResult(authService.addAuthInfo(info, entry.getTime() + now));
    }

}
