/*
 * Checks RoleServiceImpl.addRole and updateRole against a RoleRepository proxy whose findByName
 * returns a given stored role, or null when there is none. service() puts that proxy into the
 * private roleRepository field by reflection. One written list is shared across the calls of a
 * test, so written.isEmpty() shows that no refused call saved anything. Settings are loaded once
 * from home/properties before the tests.
 */
package com.elranex.eap.user.service.impl;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.sameInstance;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.elranex.eap.configuration.ConfigurationLoader;

import com.elranex.eap.domain.account.Role;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.user.repo.RoleRepository;

/**
 * The rules of adding and changing a role: a valid, unused name; a default role stays as it is.
 */
public class RoleServiceImplTest {

    @BeforeClass
    public static void settings() throws Exception {
        ConfigurationLoader.load(new File("home/properties"));
    }

    static Role role(String name, boolean isDefault) {
        Role r = new Role();
        r.setName(name);
        r.setDefault(isDefault);
        // Each role gets its own mutable set, so a test can replace or compare a role's
        // permissions without touching the permissions of the other roles.
        r.setPermissions(new HashSet<>(Collections.singleton("site:view")));
        return r;
    }

    static RoleServiceImpl service(Role stored, List<Object> written) throws Exception {
        RoleServiceImpl service = new RoleServiceImpl();
        Field f = RoleServiceImpl.class.getDeclaredField("roleRepository");
        f.setAccessible(true);
        f.set(service, Repositories.of(RoleRepository.class,
                stored == null ? Collections.emptyMap() : Collections.singletonMap("findByName", stored), written));
        return service;
    }

    @Test
    public void aNewRoleNeedsAValidNameNotYetTaken() throws Exception {
        List<Object> written = new ArrayList<>();
        // "ops team!" is expected to fail the name check; with no stored role, a name clash cannot
        // be the reason.
        OperationResult bad = service(null, written).addRole(role("ops team!", false));
        assertThat(bad.getMessage(), equalTo("Invalid role name"));
        OperationResult taken = service(role("ops", false), written).addRole(role("ops", false));
        assertThat(taken.getMessage(), equalTo("Role ops already exists."));
        assertTrue(written.isEmpty());
        Role added = role("ops", false);
        // The first save is the role that was passed in, not a copy of it.
        assertTrue(service(null, written).addRole(added).isSuccess());
        assertThat(written.get(0), sameInstance(added));
    }

    @Test
    public void aDefaultRoleCannotBeChangedAndAnOtherOneTakesOnlyDescriptionAndPermissions() throws Exception {
        List<Object> written = new ArrayList<>();
        // The stored role is a default one; the change differs only in its flag, and it is still
        // refused.
        OperationResult refused = service(role("admin", true), written).updateRole(role("admin", false));
        assertThat(refused.getMessage(), equalTo("Can not modify default role."));
        assertTrue(written.isEmpty());

        Role stored = role("ops", false);
        // The change asks for isDefault true, but the asserts below expect the stored role to keep
        // false.
        Role change = role("ops", true);
        change.setDescription("operators");
        change.setPermissions(new HashSet<>(Collections.singleton("ap:manage")));
        assertTrue(service(stored, written).updateRole(change).isSuccess());
        // The instance that is saved is the stored role, changed in place: it takes the new
        // description and permission set, and keeps its name and default flag.
        assertThat(written.get(0), sameInstance(stored));
        assertThat(stored.getDescription(), equalTo("operators"));
        assertThat(stored.getPermissions(), equalTo(change.getPermissions()));
        assertThat(stored.isDefault(), equalTo(false));
    }
}
