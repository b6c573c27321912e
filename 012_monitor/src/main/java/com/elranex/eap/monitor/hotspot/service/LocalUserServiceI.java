/*
 * Declares the hotspot local-user service. It extends FilterServiceI over LocalUser, so filtered
 * queries come from that base. It adds two groups of methods: entity-level calls that work on
 * LocalUser objects, user names and site names, and request-level calls that take a ControlType
 * plus the raw request JSON and answer with an OperationResponse.
 */
package com.elranex.eap.monitor.hotspot.service;

import com.elranex.eap.service.FilterServiceI;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.hotspot.LocalUser;
import com.elranex.eap.domain.portal.AuthInfo;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;

import io.netty.channel.ChannelHandlerContext;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

public interface LocalUserServiceI extends FilterServiceI<LocalUser> {
    List<LocalUser> getAll();
    LocalUser getUser(String userName);
    OperationResponse saveUser(LocalUser localUser);
    OperationResponse delUser(String userName);
    List<LocalUser> getAllBySite(String siteName);
    void deleteBySite();
    void insertAll(List<LocalUser> list);
    LocalUser getUserByUserNameAndSite(String userName, String siteName);
    /**
     * changeStatus and clearDynamicMac each have two overloads: one keyed by a user name here, and
     * one taking a ControlType and request JSON further down.
     */
    OperationResponse changeStatus(String username);
    OperationResponse clearDynamicMac(String username);
    boolean updateUser(LocalUser user);
    OperationResponse handleLocalUserAuth(AuthInfo authInfo);
    boolean isUserNameExistsInSite(String userName, String siteName);
    OperationResult clearLocalUsers();
    void deleteAll();
    long count();

    /**
     * From here on, each method takes the caller's ControlType and the request JSONObject, and all
     * but the servlet-based export variants return an OperationResponse.
     */
    OperationResponse getGridLocalUsers(ControlType controlType, JSONObject param);

    OperationResponse saveLocalUser(ControlType controlType, JSONObject param);

    OperationResponse deleteLocalUser(ControlType controlType, JSONObject param);

    OperationResponse changeStatus(ControlType controlType, JSONObject param);

    OperationResponse clearDynamicMac(ControlType controlType, JSONObject param);

    /**
     * Excel and CSV export each come in two forms. One writes straight into a servlet
     * HttpServletResponse; the other takes a session id and a Netty ChannelHandlerContext and
     * returns an OperationResponse.
     */
    void downloadLocalUserExcel(HttpServletResponse response, ControlType controlType, JSONObject reqObj) throws Exception;

    OperationResponse downloadLocalUserExcel(String sessionId, ControlType controlType, JSONObject param,
            ChannelHandlerContext ctx);

    void downloadLocalUserCSV(HttpServletResponse response, ControlType controlType, JSONObject reqObj);

    OperationResponse downloadLocalUserCSV(String sessionId, ControlType controlType, JSONObject param,
            ChannelHandlerContext ctx);

    /**
     * Upload also has two forms: a servlet form that may throw, and one that receives the file
     * content as a data string and a byte array.
     */
    OperationResponse uploadLocalUserFile(HttpServletRequest request, HttpServletResponse response,
            ControlType controlType, JSONObject param) throws Exception;

    OperationResponse uploadLocalUserFile(ControlType controlType, JSONObject param, String data, byte[] bytes);

    OperationResponse checkLocalUserOverLimit(ControlType controlType, JSONObject param);

    OperationResponse getLocalUser(ControlType controlType, JSONObject param);
}
