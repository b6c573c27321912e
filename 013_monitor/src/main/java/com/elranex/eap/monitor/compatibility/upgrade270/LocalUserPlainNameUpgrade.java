package com.elranex.eap.monitor.compatibility.upgrade270;

import com.elranex.eap.domain.hotspot.LocalUser;
import com.elranex.eap.monitor.compatibility.UpgradeTask;
import com.elranex.eap.monitor.compatibility.CompatContext;
import com.elranex.eap.monitor.hotspot.repo.LocalUserRepository;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.List;

import org.apache.shiro.util.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

public class LocalUserPlainNameUpgrade extends UpgradeTask {

  	private static final Logger logger = LoggerFactory.getLogger(ApAdoptInfoUpgrade.class);

  	private LocalUserRepository localUserRepository;

    public LocalUserPlainNameUpgrade(CompatContext compatContext) {
        super(compatContext);
    }

    @Override
    protected void init() {
        WebApplicationContext context = WebApplicationContextHolder.getWebApplicationContext();
        // execute uses this repository, so init has to run before it.
        localUserRepository =  context.getBean(LocalUserRepository.class);
    }

    @Override
    public void execute() {
      logger.debug("OperatorCompatible from 2.6.1 to 2.7.0");

      // In any other context the method does nothing, and local users stay as they are.
      if (getCompatContext().equals(CompatContext.Install)) {
        List<LocalUser> localUsers = CollectionUtil.toList(localUserRepository.findAll());
        if (!CollectionUtils.isEmpty(localUsers)) {
            for (LocalUser user : localUsers) {
              user.setName(user.getPlainName());
              user.setTelephone(user.getPlainTelephone());
            }
            // The single save comes after the loop, so every user in the list is updated before
            // anything is written.
            localUserRepository.save(localUsers);
        }
      }
    }
}
