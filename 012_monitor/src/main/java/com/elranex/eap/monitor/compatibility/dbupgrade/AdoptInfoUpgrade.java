/*
 * In Install mode, loads every stored AP and, for each AP that has adopt info, replaces its user
 * name and password with the values from getPlainUserName and getPlainPassword, then saves the AP.
 * The repository is fetched from the web application context in init, so init has to run before
 * execute or the field stays null.
 */
package com.elranex.eap.monitor.compatibility.dbupgrade;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.bean.AdoptInfo;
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

public class AdoptInfoUpgrade extends BaseMigration {
    private static final Logger log = LoggerFactory.getLogger(AdoptInfoUpgrade.class);

    private ApRepository apRepository;

    public AdoptInfoUpgrade(RunMode mode) {
        super(mode);
    }

    @Override
    protected void init() {
        WebApplicationContext ac = WebApplicationContextHolder.getWebApplicationContext();
        apRepository = ac.getBean(ApRepository.class);
    }

    @Override
    public void execute() {
        log.debug("Upgrade AP AdoptInfo from 2.5.4 to 2.6.0");
        // Any other run mode leaves the stored APs untouched.
        if (getMode().equals(RunMode.Install)){
            List<Ap> apList = CollectionUtil.toList(apRepository.findAll());
            if (!CollectionUtils.isEmpty(apList)){
                for (Ap ap:apList){
                    AdoptInfo adoptInfo=ap.getAdoptInfo();
                    // APs without adopt info are skipped and are not saved again.
                    if (null!=adoptInfo){
                        adoptInfo.setUsername(adoptInfo.getPlainUserName());
                        adoptInfo.setPassword(adoptInfo.getPlainPassword());
                        // The adopt info is changed in place through the AP, so saving the AP is
                        // what persists the new user name and password.
                        apRepository.save(ap);
                    }
                }
            }
        }
    }
}
