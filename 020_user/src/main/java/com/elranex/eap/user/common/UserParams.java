/*
 * Loads the user-module limits once, when the class is initialized, from user.params.properties
 * and exposes them as constants. These are the name, role name and password length bounds, the
 * reset-password timeout and the salt switch.
 */
package com.elranex.eap.user.common;

import com.elranex.eap.configuration.Configuration;

public class UserParams {
    private static final Configuration params = com.elranex.eap.configuration.ConfigurationLoader.load("user.params.properties");
    /**
     * Integer.valueOf throws on a non-numeric value, so a bad entry stops the class from
     * initializing.
     */
    public static final int minUserNameLen = Integer.valueOf(params.getProperty("min.user.name.len"));
    public static final int maxUserNameLen = Integer.valueOf(params.getProperty("max.user.name.len"));
    public static final int minRoleNameLen = Integer.valueOf(params.getProperty("min.role.name.len"));
    public static final int maxRoleNameLen = Integer.valueOf(params.getProperty("max.role.name.len"));
    public static final int minPwdNameLen = Integer.valueOf(params.getProperty("min.pwd.name.len"));
    public static final int maxPwdNameLen = Integer.valueOf(params.getProperty("max.pwd.name.len"));
    public static final int resetPasswordTimeout = Integer.valueOf(params.getProperty("reset.password.timeout"));
    /**
     * Boolean.parseBoolean yields true only for "true" in any case; anything else, null included,
     * gives false.
     */
    public static final boolean userPasswordSalt = Boolean.parseBoolean(params.getProperty("user.password.salt"));
}
