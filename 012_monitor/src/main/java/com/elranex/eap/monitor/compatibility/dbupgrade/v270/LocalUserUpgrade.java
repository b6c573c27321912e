/*
 * Migration step that, only in RunMode.Install, sets each local user's name and telephone to the
 * values from getPlainName and getPlainTelephone. It then saves all users in one batch call. In
 * any other run mode execute only logs. init must run first to resolve the repository.
 */
package com.elranex.eap.monitor.compatibility.dbupgrade.v270;

import com.elranex.eap.domain.hotspot.LocalUser;
import com.elranex.eap.monitor.compatibility.BaseMigration;
import com.elranex.eap.monitor.compatibility.RunMode;
import com.elranex.eap.monitor.hotspot.repo.LocalUserRepository;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.List;

import org.apache.shiro.util.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Re-save local user name and telephone from their plain values (install mode only)
 */
public class LocalUserUpgrade extends BaseMigration {
    private static final Logger log = LoggerFactory.getLogger(ApAdoptInfoUpgrade.class);

    private LocalUserRepository localUserRepository;

    public LocalUserUpgrade(RunMode runMode) {
        super(runMode);
    }

    @Override
    protected void init() {
        this.localUserRepository = WebApplicationContextHolder.getWebApplicationContext().getBean(LocalUserRepository.class);
    }

    @Override
    public void execute() {
        log.debug("OperatorCompatible from 2.6.0 to 2.7.0");

        // The mode check wraps all the work, so a non-install run never reads or writes users.
        if (getMode().equals(RunMode.Install)) {
            List<LocalUser> users = CollectionUtil.toList(localUserRepository.findAll());
            if (!CollectionUtils.isEmpty(users)) {
                for (LocalUser user : users) {
                    user.setName(user.getPlainName());
                    user.setTelephone(user.getPlainTelephone());
                }

                // One batch save after the loop. It is skipped when the repository returned no
                // users.
                localUserRepository.save(users);
            }
        }
    }
}
