/*
 * Resets every free-authentication policy to match mode 0 and to the USER portal type code, then
 * saves each policy back, without checking the run mode. The repository is looked up by bean name
 * in init, which must run before execute or the field stays null.
 */
package com.elranex.eap.monitor.compatibility.dbupgrade;

import com.elranex.eap.domain.globalsetting.FreeAuthenticationPolicy;
import com.elranex.eap.monitor.compatibility.BaseMigration;
import com.elranex.eap.monitor.compatibility.RunMode;
import com.elranex.eap.monitor.globalsetting.repo.FreeAuthenticationRepository;
import com.elranex.eap.monitor.globalsetting.service.impl.PortalType;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

/**
 * Compatible for FreeAuthenticationPolicy model change from 2.5.4 to 2.6.0
 */
public class FreeAuthenticationUpgrade extends BaseMigration {

    private final static Logger log = LoggerFactory.getLogger(FreeAuthenticationUpgrade.class);
    private FreeAuthenticationRepository freeAuthenticationRepository;

    public FreeAuthenticationUpgrade(RunMode mode) {
        super(mode);
    }

    @Override
    public void execute() {
        log.info("Upgrade db from 2.5.4 to 2.6.0");

        // Reset free-authentication-policy match-mode & type
        Iterable<FreeAuthenticationPolicy> policies = freeAuthenticationRepository.findAll();
        // An empty repository means zero iterations and nothing is written, and each policy is
        // saved on its own rather than in a batch.
        for (FreeAuthenticationPolicy policy : policies) {
            policy.setMatchMode(0);
            // The stored type is the numeric code of PortalType.USER, not the enum value itself.
            policy.setType(PortalType.USER.getCode());
            freeAuthenticationRepository.save(policy);
        }
    }

    @Override
    protected void init() {
        WebApplicationContext ac = WebApplicationContextHolder.getWebApplicationContext();
        freeAuthenticationRepository = (FreeAuthenticationRepository)ac.getBean("freeAuthenticationRepository");
    }
}
