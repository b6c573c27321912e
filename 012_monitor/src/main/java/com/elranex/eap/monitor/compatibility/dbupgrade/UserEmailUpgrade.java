/*
 * Rewrites the e-mail of every stored user account, but only when the migration runs in Install
 * mode. The users are loaded with findAll and converted to a list. If that list comes back null,
 * an error is logged and nothing changes. Otherwise each user's e-mail is replaced by the result
 * of its compEmail method and the user is saved on their own.
 */
package com.elranex.eap.monitor.compatibility.dbupgrade;

import com.elranex.eap.domain.account.User;
import com.elranex.eap.monitor.compatibility.BaseMigration;
import com.elranex.eap.monitor.compatibility.RunMode;
import com.elranex.eap.user.repo.UserRepository;
import com.elranex.eap.util.spring.WebApplicationContextHolder;
import com.elranex.eap.util.common.CollectionUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

public class UserEmailUpgrade extends BaseMigration {
    private static final Logger log =
        LoggerFactory.getLogger(UserEmailUpgrade.class);

    UserRepository userRepository;

    public UserEmailUpgrade(RunMode runMode) {
        super(runMode);
    }

    @Override
    public void execute() {
        // In any mode other than Install, execute does nothing at all.
        if(getMode().equals(RunMode.Install)) {
            log.info("Upgrade db from 2.5.4 to 2.6.0");
            List<User> users = CollectionUtil.toList(userRepository.findAll());
            // Only a null result stops the upgrade here. An empty list passes this check, and the
            // loop then saves nothing.
            if (users == null) {
                log.error("There is no user account found.");
                return;
            }
            // Users are saved one by one, so a failure part-way leaves the earlier users already
            // rewritten.
            for (User user : users) {
                user.setEmail(user.compEmail());
                userRepository.save(user);
            }
        }
    }

    @Override
    protected void init() {
        WebApplicationContext applicationContext = WebApplicationContextHolder.getWebApplicationContext();
        userRepository = (UserRepository) applicationContext.getBean("userRepository");
    }
}
