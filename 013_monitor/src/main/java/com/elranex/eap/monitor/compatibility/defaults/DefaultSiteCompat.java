/*
 * Creates the single system-default site, named "Default", and attaches existing users to it as an
 * upgrade step. init pulls the repositories out of the web application context, and execute
 * depends on them being set. createDefaultSite refuses to run if a system-default site already
 * exists. When it does save the site, it grants a privilege to every administrator. execute then
 * sets each user's last site to the new site and saves a privilege with the user's role for each
 * non-administrator. If site creation fails, only an error is logged and no user is touched.
 */
package com.elranex.eap.monitor.compatibility.defaults;

import com.elranex.eap.domain.account.Role;
import com.elranex.eap.domain.account.User;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.site.Privilege;
import com.elranex.eap.domain.site.Site;
import com.elranex.eap.monitor.compatibility.CompatContext;
import com.elranex.eap.monitor.compatibility.UpgradeTask;
import com.elranex.eap.repo.site.SiteRepository;
import com.elranex.eap.user.repo.PrivilegeRepository;
import com.elranex.eap.user.repo.UserRepository;
import com.elranex.eap.util.spring.WebApplicationContextHolder;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.common.StringUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.WebApplicationContext;

public class DefaultSiteCompat extends UpgradeTask{

    private SiteRepository siteRepository;
    private UserRepository userRepository;
    private PrivilegeRepository privilegeRepository;

	private Logger log = LoggerFactory.getLogger(this.getClass());

    public DefaultSiteCompat(CompatContext compatContext) {
        super(compatContext);
    }

    @Override
    protected void init() {
        // Beans are looked up by name, and each one is cast to the repository type this task
        // expects.
        WebApplicationContext webContext = WebApplicationContextHolder.getWebApplicationContext();
        this.siteRepository = (SiteRepository) webContext.getBean("siteRepository");
        this.userRepository = (UserRepository) webContext.getBean("userRepository");
        this.privilegeRepository = (PrivilegeRepository) webContext.getBean("privilegeRepository");
    }

    @Override
    public void execute() {
        log.debug("site compatible...");
        //add default site
        Site defaultSite = new Site("Default",true);
        // On success, the result's value is the saved site's siteName (see the final return of
        // createDefaultSite), which is why it is cast to String below.
        OperationResult result = createDefaultSite(defaultSite);
        if(result.isSuccess()){
            String site = (String)result.getValue();
            //set for all user
            List<User> users = CollectionUtil.toList(userRepository.findAll());
            if(!CollectionUtils.isEmpty(users)){
                for(User user : users){
                    //set last site
                    user.setLastSite(site);
                    //other privileges
                    if(!user.getRoleName().equals("administrator")){
                        //get role name and save to privileges
                        savePrivilege(user.getName(), site, user.getRole());
                    }
                }
                // The last-site changes are saved in one batch after the loop, whereas privileges
                // were saved one by one inside it.
                userRepository.save(users);
            }
        }else{
            log.error("Failed to add {} site", "Default");
        }
    }

    private OperationResult createDefaultSite(Site site) {
        // A null site or an empty name yields the invalid-parameter result before any repository
        // call.
        if (site == null || StringUtil.isEmpty(site.getName()))
            return CommonResponses.INVALID_PARAMETER_RESULT;

        if (site.isSystemDefault()) {
            // Only one system-default site may exist. If one is already stored, nothing is saved
            // and execute logs the failure.
            if (siteRepository.findBySystemDefault(true) != null){
                return CommonResponses.INVALID_PARAMETER_RESULT;
            }else{
                // Both the name and the siteName are forced to "Default", whatever the caller
                // passed.
                site.setName("Default");
                site.setSiteName("Default");
            }
        } else {
            log.error("Error, should not goto this place");
        }

        Site entity = this.siteRepository.save(site);
        // A null from save is reported as a save failure, and no privileges are granted.
        if (entity == null)
            return CommonResponses.SAVE_FAILED_RESULT;

        // Privileges are granted using the stored entity's siteName, the same value returned to
        // execute.
        grantAdminPrivileges(entity.getSiteName());

        if (!entity.isSystemDefault()) {
            log.error("Error, should not goto this place");
        }

        return new OperationResult(true, null, entity.getSiteName());
    }

    private boolean siteNameExists(String siteName) {
        return siteRepository.findBySiteName(siteName) != null;
    }

    /**
     * Saves one privilege per administrator user, and does nothing if there are none. It returns
     * the success result in every case.
     */
    private OperationResult grantAdminPrivileges(String site) {
        List<User> users = userRepository.findByRoleName("administrator");
        if (!CollectionUtils.isEmpty(users)) {
            for (User user : users) {
                log.debug("username : " + user.getName());
                savePrivilege(user.getName(), site, user.getRole());
            }
        }
        return CommonResponses.SUCCESS_RESULT;
    }

    /**
     * Builds a privilege from user name, site and role and saves it. The save's outcome is not
     * checked, so the success result is returned regardless.
     */
    private OperationResult savePrivilege(String username, String site, Role role) {
        Privilege privilege = new Privilege(username, site, role);
        privilegeRepository.save(privilege);
        return CommonResponses.SUCCESS_RESULT;
    }
}
