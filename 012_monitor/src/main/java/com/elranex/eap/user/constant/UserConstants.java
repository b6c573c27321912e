package com.elranex.eap.user.constant;

import com.elranex.eap.user.common.UserParams;

/**
 * Name and password bounds from user.params.properties, as read by {@link UserParams}.
 */
public class UserConstants {
    /**
     * Fixed when this class is initialized, as copies of the UserParams fields. A later change to
     * those fields is not seen here.
     */
    public static final int NAME_MIN_LENGTH = UserParams.minUserNameLen;
    public static final int NAME_MAX_LENGTH = UserParams.maxUserNameLen;
    public static final int PASSWORD_MIN_LENGTH = UserParams.minPwdNameLen;
    public static final int PASSWORD_MAX_LENGTH = UserParams.maxPwdNameLen;
}
