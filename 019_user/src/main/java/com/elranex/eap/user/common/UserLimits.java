/*
 * Loads user.params.properties once, when the class is first initialized, and exposes bounds on
 * user name, role name and password length, a reset timeout and a salt flag as constants.
 */
package com.elranex.eap.user.common;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;

public class UserLimits {
    private static final Configuration configuration = ConfigurationLoader.load("user.params.properties");

    /**
     * A null or non-numeric value throws during static initialization, so the first use of the
     * class fails.
     */
    public static final int minUserNameLen = Integer.valueOf(configuration.getProperty("min.user.name.len"));
    public static final int maxUserNameLen = Integer.valueOf(configuration.getProperty("max.user.name.len"));
    public static final int minRoleNameLen = Integer.valueOf(configuration.getProperty("min.role.name.len"));
    public static final int maxRoleNameLen = Integer.valueOf(configuration.getProperty("max.role.name.len"));
    public static final int minPwdNameLen = Integer.valueOf(configuration.getProperty("min.pwd.name.len"));
    public static final int maxPwdNameLen = Integer.valueOf(configuration.getProperty("max.pwd.name.len"));
    public static final int resetPasswordTimeout = Integer.valueOf(configuration.getProperty("reset.password.timeout"));
    /**
     * Only "true", in any letter case, enables salt; null or any other text gives false.
     */
    public static final boolean passwordSaltEnabled = Boolean.parseBoolean(configuration.getProperty("user.password.salt"));
}
