/*
 * Restores site privileges from a JSON array in a backup, then rebuilds the privileges of default
 * users and of the type-0 cloud user against the sites now stored. restore reads each Privilege
 * from the parser, drops any whose site name is empty or unknown, gives each the role of the local
 * user with the same name or else the role named "operator", and saves the kept ones in one batch.
 * Four passes then run in order: the first default user gets the "Default" site, every default
 * user gets a privilege on every site, each cloud user's last site is reset, and the type-0 cloud
 * user gets a privilege on every site. init fills the repository fields and must run before
 * restore.
 */
package com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v300;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.elranex.eap.domain.account.Role;
import com.elranex.eap.domain.account.User;
import com.elranex.eap.domain.cloud.CloudUser;
import com.elranex.eap.domain.site.Privilege;
import com.elranex.eap.domain.site.Site;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.RestoreCommand;
import com.elranex.eap.monitor.cloud.clouduser.repo.CloudUserRepository;
import com.elranex.eap.repo.site.SiteRepository;
import com.elranex.eap.user.repo.PrivilegeRepository;
import com.elranex.eap.user.repo.RoleRepository;
import com.elranex.eap.user.repo.UserRepository;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Sort;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.WebApplicationContext;

public class PrivilegeRestore extends RestoreCommand {

    private static final Logger LOG = LoggerFactory.getLogger(PrivilegeRestore.class);

    private SiteRepository siteRepository;

    private UserRepository userRepository;

    private PrivilegeRepository privilegeRepository;

    private CloudUserRepository cloudUserRepository;

    private RoleRepository roleRepository;

    /**
     * Looks up each repository bean by type from the current web application context; restore and
     * all four helper passes read these fields.
     */
    @Override
    protected void init() {

        WebApplicationContext wac = WebApplicationContextHolder.getWebApplicationContext();
        siteRepository = wac.getBean(SiteRepository.class);
        userRepository = wac.getBean(UserRepository.class);
        privilegeRepository = wac.getBean(PrivilegeRepository.class);
        cloudUserRepository = wac.getBean(CloudUserRepository.class);
        roleRepository = wac.getBean(RoleRepository.class);
    }

    @Override
    public void restore(Object data, Object[] args) throws IOException {
        LOG.debug("PrivilegeRestoreV302...");
        JsonParser parser = (JsonParser) data;

        List<Privilege> result = new ArrayList<Privilege>();

        // Looked up once before the loop and shared by every privilege whose user name matches no
        // local user.
        Role role = roleRepository.findByName("operator");
        // Each pass reads one array element, so the parser must already sit at or inside the
        // array's opening bracket; the loop stops at the closing bracket.
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            Privilege privilege = parser.readValueAs(Privilege.class);
            // A privilege is skipped with a warning when its site name is empty or no stored site
            // has that name, so entries for sites missing from the restored data are dropped.
            if (StringUtil.isEmpty(privilege.getSiteName())
                    || siteRepository.findBySiteName(privilege.getSiteName()) == null) {
                LOG.warn("There is no this site {}", privilege.getSiteName());
                continue;
            }
            // The role is always replaced: a matching local user's current role wins over whatever
            // role the backup held for this entry.
            User user = userRepository.findByName(privilege.getUserName());
            if (null != user) {
                privilege.setRole(user.getRole());
            } else {
                privilege.setRole(role);
            }

            result.add(privilege);
        }
        // The whole batch is saved only after the array has been read.
        privilegeRepository.save(result);

        // The passes run after the batch save, so they find the privileges just written and
        // overwrite their roles where the same user and site appear.
        assignDefaultUserSite();

        restoreDefaultUserPrivileges();
        resetCloudUserLastSite();
        restoreCloudOwnerPrivileges();
    }

    /**
     * Sets the first user flagged default, in findAll order, to last site "Default" and makes sure
     * that user holds a privilege on "Default" with its own role, creating one or updating the
     * stored one. Nothing changes when there are no users or none is default.
     */
    public void assignDefaultUserSite() {
        List<User> users = CollectionUtil.toList(userRepository.findAll());
        if (CollectionUtils.isEmpty(users)) {
            return;
        }

        for (int i = 0; i < users.size(); i++) {
            User user = users.get(i);
            // only the first default user is handled
            if (user.isDefault()) {
                user.setLastSite("Default");
                userRepository.save(user);

                // The lookup uses the last site just set, so the privilege always targets
                // "Default".
                Privilege assign = privilegeRepository.findByUserNameAndSiteName(user.getName(), user.getLastSite());
                if (null == assign) {
                    Privilege privilege = new Privilege(user.getName(), user.getLastSite(), user.getRole());
                    privilegeRepository.save(privilege);
                } else {
                    assign.setRole(user.getRole());
                    privilegeRepository.save(assign);
                }

                return;
            }
        }

    }

    /**
     * Unlike assignDefaultUserSite, every default user is handled, each against every site sorted
     * by id ascending; a missing user-site privilege is created with the user's role and an
     * existing one has its role overwritten. With two default users and three sites this makes six
     * lookups and six saves.
     */
    private void restoreDefaultUserPrivileges() {
        LOG.debug("restoreDefaultUserPrivileges...");
        List<User> users = CollectionUtil.toList(userRepository.findAll());
        List<Site> sites = CollectionUtil.toList(siteRepository.findAll(new Sort(Sort.Direction.ASC, "id")));
        if (!CollectionUtils.isEmpty(users)) {
            for (User user : users) {
                if (user.isDefault() && !CollectionUtils.isEmpty(sites)) {
                    for (Site site : sites) {
                        Privilege assign = privilegeRepository.findByUserNameAndSiteName(user.getName(), site.getSiteName());

                        if (null == assign) {
                            LOG.debug("Assign user {} to site {}", user.getName(), site.getSiteName());
                            Privilege privilege = new Privilege(user.getName(), site.getSiteName(), user.getRole());
                            privilegeRepository.save(privilege);
                        } else {
                            LOG.debug("Set user {} role to site {} privilege", user.getName(), site.getSiteName());
                            assign.setRole(user.getRole());
                            privilegeRepository.save(assign);
                        }
                    }
                }
            }
        }
    }

    private void resetCloudUserLastSite() {

        List<CloudUser> users = CollectionUtil.toList(cloudUserRepository.findAll());
        if (!CollectionUtils.isEmpty(users)) {
            for (CloudUser user : users) {
                // Only a type equal to the Integer 0 keeps a last site, fixed to "Default"; every
                // other cloud user has it cleared, and each user is saved either way.
                if (user.getType().equals(0)) {
                    user.setLastSite("Default");
                } else {
                    // only owner has permission to set last-site;
                    user.setLastSite(null);
                }
                cloudUserRepository.save(user);
            }
        }
    }

    /**
     * Looks up the cloud user of type 0 and, if there is one, gives it a privilege on every site
     * sorted by id, keyed by its encrypted account id instead of a user name and carrying its
     * role; existing privileges have the role overwritten.
     */
    private void restoreCloudOwnerPrivileges() {
        LOG.debug("restoreCloudOwnerPrivileges...");
        CloudUser user = cloudUserRepository.findByType(0);
        if (null != user) {
            List<Site> sites = CollectionUtil.toList(siteRepository.findAll(new Sort(Sort.Direction.ASC, "id")));
            if (!CollectionUtils.isEmpty(sites)) {
                for (Site site : sites) {
                    Privilege assign = privilegeRepository.findByUserNameAndSiteName(user.getAccountIdEncrypted(), site.getSiteName());

                    if (null == assign) {
                        LOG.debug("Assign user {} to site {}", user.getAccountIdEncrypted(), site.getSiteName());
                        Privilege privilege = new Privilege(user.getAccountIdEncrypted(), site.getSiteName(), user.getRole());
                        privilegeRepository.save(privilege);
                    } else {
                        LOG.debug("Modify user {} to site {} privilege", user.getAccountIdEncrypted(), site.getSiteName());
                        assign.setRole(user.getRole());
                        privilegeRepository.save(assign);
                    }
                }
            }
        }
    }
}
