/*
 * Service contract for hotspot local users, on top of FilterServiceI<LocalUser>. It covers lookup
 * by name or by name and site, per-site listing, save, update, delete, bulk insert and deletes,
 * status and dynamic MAC changes, and handling an AuthInfo request. Changes and authentication
 * report through OperationResult, while updateUser returns a bare boolean.
 */
package com.elranex.eap.monitor.hotspot.service;

import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.hotspot.LocalUser;
import com.elranex.eap.domain.portal.AuthInfo;
import com.elranex.eap.service.FilterServiceI;

import java.util.List;

public interface LocalUserServiceI extends FilterServiceI<LocalUser> {
    List<LocalUser> getAll();

    LocalUser getUser(final String userName);

    OperationResult saveUser(LocalUser user);

    OperationResult delUser(String userName);

    List<LocalUser> getAllBySite(String site);

    void deleteBySite();

    void insertAll(List<LocalUser> users);

    LocalUser getUserByUserNameAndSite(String userName, String site);

    OperationResult changeStatus(final String userName);

    OperationResult clearDynamicMac(String userName);

    boolean updateUser(LocalUser user);

    OperationResult handleLocalUserAuth(AuthInfo authInfo);

    boolean isUserNameExistsInSite(String userName, String site);

    OperationResult clearLocalUsers();

    void deleteAll();
}
