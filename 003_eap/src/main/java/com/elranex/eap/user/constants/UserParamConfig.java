package com.elranex.eap.user.constants;

import com.elranex.eap.user.common.UserParams;

/**
 * User name bounds from user.params.properties, as read by {@link UserParams}.
 */
public class UserParamConfig {
    /**
     * Copied when this class is initialized, so later changes to the UserParams fields are not
     * seen here.
     */
    public static final int MIN_USER_NAME_LEN = UserParams.minUserNameLen;
    public static final int MAX_USER_NAME_LEN = UserParams.maxUserNameLen;
}
