/*
 * Upgrades the stored portal setting with id "portal" in place: dbCompatible reads it, recomputes
 * its auth duration, fills a default title and terms-of-use text where StringUtil.isNull reports
 * them missing, and saves it back. init must run first, since it is the only place the repository
 * is fetched from the web application context.
 */
package com.elranex.eap.monitor.compatibility.command.V1;

import com.elranex.eap.builder.SettingObjectCoverter;
import com.elranex.eap.domain.globalsetting.PortalSetting;
import com.elranex.eap.monitor.compatibility.AbstractDbCompatible;
import com.elranex.eap.monitor.compatibility.OperationType;
import com.elranex.eap.monitor.globalsetting.repo.PortalSettingRepository;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

public class PortalV1ToV2 extends AbstractDbCompatible {

    /**
     * Only assigned by init; stays null if no web application context was available.
     */
    private PortalSettingRepository portalSettingRepository;

    private Logger logger = LoggerFactory.getLogger(getClass());

    public PortalV1ToV2(OperationType operationType) {
        super(operationType);
    }

    @Override
    public void dbCompatible() {
        // With no stored record nothing is created or saved.
        PortalSetting ps = portalSettingRepository.findOne("portal");
        if ( ps != null ){
            // Rewritten on every run from the whole setting via the converter, even when title and
            // terms are already present.
            ps.setAuthDuration(SettingObjectCoverter.getAuthDuration(ps));
            if ( StringUtil.isNull(ps.getPortalTitle()) ){
                ps.setPortalTitle("Welcome");
            }
            if ( StringUtil.isNull(ps.getPortalUseTerm()) ){
                ps.setPortalUseTerm("By using it, you are agreeing to these Terms of Use.");
            }
            portalSettingRepository.save(ps);
        }
    }

    @Override
    protected void init() {
        WebApplicationContext webApplicationContext = WebApplicationContextHolder.getWebApplicationContext();
        if (null != webApplicationContext) {
            portalSettingRepository =
                    (PortalSettingRepository) webApplicationContext.getBean("portalSettingRepository");
        } else {
            logger.info("web application context is null");
        }
    }
}
