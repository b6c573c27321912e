/*
 * Migration step that loads every AP from the repository, passes each one's model-version value
 * through its setter with the value its getter returns, and saves that AP. execute relies on init
 * having resolved the repository from the web application context.
 */
package com.elranex.eap.monitor.compatibility.dbupgrade.v261;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.monitor.compatibility.BaseMigration;
import com.elranex.eap.monitor.compatibility.RunMode;
import com.elranex.eap.monitor.monitor.repo.ApRepository;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.List;

import org.apache.shiro.util.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

/**
 * Set model version for AP
 *
 */
public class ApModelVersionUpgrade extends BaseMigration {
    private static final Logger log = LoggerFactory.getLogger(ApModelVersionUpgrade.class);

    /**
     * Assigned only in init, so it stays null until init has run.
     */
    private ApRepository apRepository;

    public ApModelVersionUpgrade(RunMode runMode) {
        super(runMode);
    }

    @Override
    protected void init() {
        WebApplicationContext context = WebApplicationContextHolder.getWebApplicationContext();
        this.apRepository = context.getBean(ApRepository.class);
    }

    @Override
    public void execute() {
        log.info("Upgrade AP modelModelVersion from 2.6.0 to 2.6.1");

        // The repository result is wrapped into a List. An empty list skips the loop, and each AP
        // is saved with its own save call.
        List<Ap> aps = CollectionUtil.toList(apRepository.findAll());
        if (!CollectionUtils.isEmpty(aps)) {
            for (Ap ap : aps) {
                ap.setModelModelVersion(ap.getModelModelVersion());
                apRepository.save(ap);
            }
        }
    }

}
