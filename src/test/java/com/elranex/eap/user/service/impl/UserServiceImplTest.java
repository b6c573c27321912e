/*
 * Checks UserServiceImpl.addUser against a UserRepository proxy whose count answers a given
 * number. addWithCount returns the error code of each try. A missing role and a bad email, name or
 * password each give their own ResErrorCode, and so does a count of 500. A written list that stays
 * empty shows that no refused user was saved. Settings are loaded once from home/properties, which
 * holds the name and password bounds.
 */
package com.elranex.eap.user.service.impl;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.domain.account.Role;
import com.elranex.eap.domain.account.User;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.user.repo.UserRepository;

/**
 * The checks a new controller user passes before it is stored (user.params.properties bounds:
 * name 4-16, password 4-32).
 */
public class UserServiceImplTest {

    @BeforeClass
    public static void settings() throws Exception {
        ConfigurationLoader.load(new File("home/properties"));
    }

    static User user(String name, String password, String email, boolean withRole) {
        User u = new User();
        u.setName(name);
        u.setPassword(password);
        u.setEmail(email);
        if (withRole) {
            Role role = new Role();
            role.setName("viewer");
            u.setRole(role);
        }
        return u;
    }

    /**
     * count is boxed to a Long for the answers map, so the proxy can return it for the long
     * count() method.
     */
    static int addWithCount(User u, long count, List<Object> written) {
        UserServiceImpl service = new UserServiceImpl();
        service.setUserRepository(Repositories.of(UserRepository.class, Collections.singletonMap("count", count), written));
        return service.addUser(u).getErrorCode();
    }

    @Test
    public void aUserWithoutRoleOrWithABadEmailNameOrPasswordIsRefusedAndNotStored() {
        List<Object> written = new ArrayList<>();
        // No role is set, and the expected code is ROLE_NOT_EXIST, even though name and password
        // are valid.
        assertThat(addWithCount(user("alice", "secret1", null, false), 0, written), equalTo(ResErrorCode.ROLE_NOT_EXIST.getCode()));
        // "alice@" has nothing after the @ and is expected to fail as an email.
        assertThat(addWithCount(user("alice", "secret1", "alice@", true), 0, written), equalTo(ResErrorCode.INVALID_EMAIL.getCode()));
        // "al" is 2 characters, under the lower name bound of 4.
        assertThat(addWithCount(user("al", "secret1", null, true), 0, written), equalTo(ResErrorCode.INVALID_USER_NAME.getCode()));
        // "alice bob" is long enough but holds a space, and is still expected to be refused as a
        // name.
        assertThat(addWithCount(user("alice bob", "secret1", null, true), 0, written), equalTo(ResErrorCode.INVALID_USER_NAME.getCode()));
        // "abc" is 3 characters, under the lower password bound of 4.
        assertThat(addWithCount(user("alice", "abc", null, true), 0, written), equalTo(ResErrorCode.INVALID_PASSWORD.getCode()));
        // "secret!1" is 8 characters, within the bounds, and is still expected to be refused for
        // its content.
        assertThat(addWithCount(user("alice", "secret!1", null, true), 0, written), equalTo(ResErrorCode.INVALID_PASSWORD.getCode()));
        assertTrue(written.isEmpty());
    }

    @Test
    public void aNewUserWithAnEmptyPasswordIsRefusedAndNotStored() {
        List<Object> written = new ArrayList<>();
        // An empty password must give INVALID_PASSWORD.
        assertThat(addWithCount(user("alice", "", null, true), 0, written), equalTo(ResErrorCode.INVALID_PASSWORD.getCode()));
        assertTrue(written.isEmpty());
    }

    @Test
    public void noUserIsAddedOnceThereAreFiveHundred() {
        List<Object> written = new ArrayList<>();
        // The user is otherwise valid, so only the count of 500 can refuse it.
        assertThat(addWithCount(user("alice", "secret1", "alice@example.com", true), 500, written),
                equalTo(ResErrorCode.REACHED_MAX_USER_NUM.getCode()));
        assertTrue(written.isEmpty());
    }
}
