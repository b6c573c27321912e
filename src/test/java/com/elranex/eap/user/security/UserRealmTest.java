/*
 * Checks UserRealm through Shiro's realm calls: getAuthenticationInfo for passwords, and hasRole
 * and isPermitted for authorization. Users come from a fake UserService whose handler answers only
 * getUserByName. Each test builds a fresh realm, so the tests share no state.
 */
package com.elranex.eap.user.security;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.crypto.hash.Sha256Hash;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.junit.Test;

import com.elranex.eap.Fakes;
import com.elranex.eap.domain.account.Role;
import com.elranex.eap.domain.account.User;
import com.elranex.eap.user.service.UserService;

/**
 * The login check of controller users: the password against the stored hash, then the user's
 * role and the role's privileges as the permissions the pages check.
 */
public class UserRealmTest {

    /**
     * One user, alice, whose stored password is the PasswordHasher form of "s3cret-pw" and whose
     * role carries exactly two permissions.
     */
    static UserRealm realm() {
        Role role = new Role();
        role.setName("operator");
        role.setPermissions(new HashSet<>(Arrays.asList("site:view", "ap:reboot")));
        User alice = new User();
        alice.setName("alice");
        alice.setPassword(PasswordHasher.hash("s3cret-pw"));
        alice.setRole(role);
        UserRealm realm = new UserRealm();
        // The handler returns alice only for getUserByName("alice"); any other method or name gets
        // null.
        realm.setUserService(Fakes.of(UserService.class, (m, a) -> m.equals("getUserByName") && "alice".equals(a[0]) ? alice : null));
        return realm;
    }

    @Test
    public void aUserLogsInWithItsOwnPasswordOnly() {
        UserRealm realm = realm();
        assertThat(realm.getAuthenticationInfo(new UsernamePasswordToken("alice", "s3cret-pw")).getPrincipals().getPrimaryPrincipal(),
                equalTo("alice"));
        // The wrong inputs are a case change, an empty password and the stored hash itself, so
        // knowing the stored value is not enough to log in.
        for (String wrong : new String[] {"s3cret-PW", "", PasswordHasher.hash("s3cret-pw")}) {
            try {
                realm.getAuthenticationInfo(new UsernamePasswordToken("alice", wrong));
                // Reached only if no IncorrectCredentialsException was thrown.
                throw new AssertionError("logged in with " + wrong);
            } catch (IncorrectCredentialsException expected) {
                // refused
            }
        }
    }

    @Test
    public void usersWithOnePasswordAreStoredDifferentlyAndAllLogIn() {
        Map<String, User> users = new HashMap<>();
        for (String name : new String[] {"bob", "carol", "dave"}) {
            User user = new User();
            user.setName(name);
            user.setPassword(PasswordHasher.hash("same-pw-1"));
            users.put(name, user);
        }
        // dave's hash was stored before salting, as the hex SHA-256 of the password
        users.get("dave").setPassword(new Sha256Hash("same-pw-1").toHex());
        // Two hashes of one password differ, so the stored form carries per-user randomness.
        assertNotEquals(users.get("bob").getPassword(), users.get("carol").getPassword());
        UserRealm realm = new UserRealm();
        realm.setUserService(Fakes.of(UserService.class, (m, a) -> m.equals("getUserByName") ? users.get(a[0]) : null));
        // The loop includes dave, so the realm must accept both the PasswordHasher form and the
        // plain hex SHA-256 form.
        for (String name : users.keySet()) {
            assertThat(realm.getAuthenticationInfo(new UsernamePasswordToken(name, "same-pw-1")).getPrincipals().getPrimaryPrincipal(),
                    equalTo(name));
        }
    }

    @Test
    public void aUserHasItsRoleAndExactlyTheRolesPrivileges() {
        UserRealm realm = realm();
        // Built directly rather than by logging in, so only the authorization path is exercised.
        PrincipalCollection alice = new SimplePrincipalCollection("alice", realm.getName());
        assertTrue(realm.hasRole(alice, "operator"));
        assertFalse(realm.hasRole(alice, "admin"));
        assertTrue(realm.isPermitted(alice, "site:view"));
        assertTrue(realm.isPermitted(alice, "ap:reboot"));
        assertFalse(realm.isPermitted(alice, "user:manage"));
        // The same name under another realm's name gets no permissions from this realm.
        assertFalse(realm.isPermitted(new SimplePrincipalCollection("alice", "another-realm"), "site:view"));
    }
}
