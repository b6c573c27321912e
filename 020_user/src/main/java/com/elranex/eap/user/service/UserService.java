package com.elranex.eap.user.service;

import com.elranex.eap.domain.account.Role;
import com.elranex.eap.domain.account.User;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.service.FilterServiceI;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;

import java.util.List;

/**
 * User accounts and their roles, password reset and admin checks.
 */
public interface UserService extends FilterServiceI<User> {

    /**
     * Get All user.
     *
     * @return Users list.
     */
    List<User> getAll();

    /**
     * Get user by user name.
     *
     * @param userName User name.
     * @return User {@link User}.
     */
    User getUserByName(String userName);

    /**
     * Get user by email.
     * 
     * @param email user's email.
     * @return User {@link User}.
     */
    User getUserByEmail(String email);

    /**
     * Get role by user name.
     *
     * @param userName User name.
     * @return Role {@link Role}.
     */
    Role getRoleByUserName(String userName);

    /**
     * Get user counts.
     *
     * @return User counts.
     */
    int getUserCounts();

    /**
     * add user.
     *
     * @param user User {@link User}.
     * @return add user result.
     */
    OperationResponse addUser(User user);

    /**
     * Delete user by user name.
     *
     * @param userName User name.
     * @param controlType multi control type.
     * @return Delete result.
     */
    OperationResponse delUserByName(String userName, ControlType controlType);

    /**
     * Delete all users except the default user.
     */
    void deleteAllExceptDefault();

    /**
     * Update current user.
     *
     * @param user User {@link User}.
     * @return Update user result.
     */
    OperationResponse updateCurrentUser(User user);

    /**
     * Update user.
     *
     * @param user User {@link User}.
     * @param updateCurUser Indicates whether update current logged is in or not.
     * @param controlType multi control type.
     * @return Update user result.
     */
    OperationResponse updateUser(User user, boolean updateCurUser, ControlType controlType);

    /**
     * Generate restore password url.
     * 
     * @param userName The user request to restore password.
     * @return the restore password url.
     */
    String generateResetPasswordUrl(String userName);

    /**
     * Verify a reset password request.
     * 
     * @param token reset password token.
     * @param userName user who request to reset password.
     * @return verify reset password result.
     */
    OperationResult verifyResetPassword(String token, String userName);

    /**
     * Update User Verify Info.
     * 
     * @param user User {@link User}.
     * @return Update user result.
     */
    OperationResult updateUserVerifyInfo(User user);

    /**
     * Restore user.
     * 
     * @param user User {@link User}.
     * @return restore user result.
     */
    OperationResult restoreUser(User user);

    /**
     * 重置默认用户上一次登录的webApp id.
     *
     * @return 操作结果{@link OperationResult}
     */
    OperationResult resetDefaultUserLastSite();

    /**
     * Whether the a user is administrator or not.
     * 
     * @param userName User name.
     * @return Whether the a user is administrator or not.
     */
    boolean isAdmin(String userName);

    /**
     * Whether the email is already exists or not.
     *
     * @param email Email.
     * @return Whether the email is already exists or not.
     */
    boolean isEmailExists(String email);

    /**
     * Checks whether the name is already taken, in the same way as isEmailExists.
     */
    boolean isUserNameExists(String userName);

}
