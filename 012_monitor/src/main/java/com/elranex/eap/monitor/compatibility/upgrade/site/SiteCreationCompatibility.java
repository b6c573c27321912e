/*
 * Creates the default site and hands it to the existing users. execute asks SiteService to add a
 * system-default site named Default and, only if that succeeds, records the resulting site as
 * every user's last site and grants it to users who are not administrators. init must have filled
 * the three service and repository fields from the Spring web application context before execute
 * runs.
 */
package com.elranex.eap.monitor.compatibility.upgrade.site;

import com.elranex.eap.domain.account.User;
import com.elranex.eap.domain.site.Site;
import com.elranex.eap.monitor.compatibility.BaseMigration;
import com.elranex.eap.monitor.compatibility.RunMode;
import com.elranex.eap.monitor.site.service.SiteService;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.user.repo.UserRepository;
import com.elranex.eap.user.service.PrivilegeServiceI;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.List;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.WebApplicationContext;

/**
 * 创建默认site并为非管理员用户分配该site
 */
public class SiteCreationCompatibility extends BaseMigration {

    private SiteService siteService;

    private UserRepository userRepository;

    private PrivilegeServiceI privilegeService;

    private Logger logger = LoggerFactory.getLogger(getClass());

    public SiteCreationCompatibility(RunMode mode){
        super(mode);
    }

    @Override
    protected void init() {

        WebApplicationContext context = WebApplicationContextHolder.getWebApplicationContext();

        siteService = (SiteService) context.getBean("siteService");
        userRepository = (UserRepository) context.getBean("userRepository");
        privilegeService = (PrivilegeServiceI) context.getBean("privilegeService");
    }

    @Override
    public void execute() {

        logger.debug("site compatible...");

        Site site = new Site("Default",true);
        OperationResponse response = siteService.addSite(site);
        if(response.success()){
            // The site name is read from the JSON result of addSite rather than from the Site
            // built above.
            JSONObject jsonObject = (JSONObject) response.getResult();
            String siteName = (String) jsonObject.get("siteName");
            List<User> users = CollectionUtil.toList(userRepository.findAll());
            if(!CollectionUtils.isEmpty(users)){
                // An empty user table skips both the assignment and the save.
                for (User user : users){
                    user.setLastSite(siteName);

                    // 管理员不默认分配到当前site
                    if (!user.getRoleName().equals("administrator")) {
                        privilegeService.assignSiteToUser(user.getName(), siteName, user.getRole());
                    }
                }
                // All users, administrators included, are saved in one batch after the loop, so
                // the last-site change is stored for each of them.
                userRepository.save(users);
            }
        }

    }
}
