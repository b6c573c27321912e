/*
 * Upgrade task that, only in the Install compatibility context, loads all users and replaces each
 * user's email with the value returned by compEmail, saving every user separately. init takes the
 * user repository from the Spring web application context, and execute relies on it being set.
 */
package com.elranex.eap.monitor.compatibility.dbupgrade;

import com.elranex.eap.domain.account.User;
import com.elranex.eap.monitor.compatibility.CompatContext;
import com.elranex.eap.monitor.compatibility.UpgradeTask;
import com.elranex.eap.user.repo.UserRepository;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

public class UserEmailUpgrade extends UpgradeTask {
    private static final Logger logger = LoggerFactory.getLogger(UserEmailUpgrade.class);
    UserRepository userRepository;

    public UserEmailUpgrade(CompatContext context) {
        super(context);
    }

    @Override
    public void execute() {
        // In any other compatibility context, execute does nothing.
        if (getCompatContext().equals(CompatContext.Install)) {
            logger.info("Upgrade db from 2.5.4 to 2.6.0");
            List<User> userAccounts = CollectionUtil.toList(userRepository.findAll());
            if (userAccounts == null) {
                logger.error("There is no user account found.");
            } else {
                for (User userAccount : userAccounts) {
                    userAccount.setEmail(userAccount.compEmail());
                    // Each user is saved individually, so a failure partway through leaves the
                    // earlier users already updated.
                    userRepository.save(userAccount);
                }
            }
        }
    }

    @Override
    protected void init() {
        WebApplicationContext wc = WebApplicationContextHolder.getWebApplicationContext();
        userRepository = (UserRepository) wc.getBean("userRepository");
    }
}
