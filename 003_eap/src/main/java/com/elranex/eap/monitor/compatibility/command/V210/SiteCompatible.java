/*
 * Creates the default site and points every user at it. When siteService.addSite reports success,
 * the value it returns is used as the site name. Every user's last site is set to that name, and
 * users whose role name is not administrator are also assigned the site through the privilege
 * service. If addSite does not succeed, no user is changed.
 */
package com.elranex.eap.monitor.compatibility.command.V210;

import com.elranex.eap.domain.account.User;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.site.Site;
import com.elranex.eap.monitor.compatibility.AbstractDbCompatible;
import com.elranex.eap.monitor.compatibility.OperationType;
import com.elranex.eap.monitor.site.service.SiteServiceI;
import com.elranex.eap.user.repo.UserRepository;
import com.elranex.eap.user.service.PrivilegeServiceI;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.WebApplicationContext;

/**
 * site兼容性
 *
 */
public class SiteCompatible extends AbstractDbCompatible {


    private SiteServiceI siteService;

    private UserRepository userRepository;

    private PrivilegeServiceI privilegeService;

    private Logger logger = LoggerFactory.getLogger(getClass());

    public SiteCompatible(OperationType operationType) {
        super(operationType);
    }

    @Override
    protected void init(){
        WebApplicationContext webApplicationContext = WebApplicationContextHolder.getWebApplicationContext();
        this.siteService = (SiteServiceI) webApplicationContext.getBean("siteService");
        this.userRepository = (UserRepository) webApplicationContext.getBean("userRepository");
        this.privilegeService = (PrivilegeServiceI) webApplicationContext.getBean("privilegeService");
    }

    @Override
    public void dbCompatible() {

        logger.debug("site compatible...");
        //创建默认site
        Site defaultSite = new Site("Default", true);
        //插入default site
        OperationResult or = siteService.addSite(defaultSite);
        // Users are touched only on success, so running this again when adding the site fails
        // leaves users as they are.
        if(or.isSuccess()){
            // The result value is cast to String, so a successful result must carry the site name
            // as a String.
            String lastSite = (String)or.getValue();
            //把所有用户的lastSite设为default site
            List<User> userList = CollectionUtil.toList(userRepository.findAll());
            if(!CollectionUtils.isEmpty(userList)){
                for(User user : userList){
                    user.setLastSite(lastSite);
                    // Every user needs a non-null role name here. The comparison is exact and
                    // case-sensitive, so only the role name administrator skips the site
                    // assignment.
                    if(!user.getRoleName().equals("administrator")){
                        //给非管理员用户分配default site
                        privilegeService.assignSiteToUser(user.getName(), lastSite, user.getRole());
                    }
                }
                // All users are saved together after the loop. The assignSiteToUser calls, one for
                // each non-administrator, have all been made before this save.
                userRepository.save(userList);
            }

        }


    }
}
