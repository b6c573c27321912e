/*
 * Handles file upload (POST) and download (GET) under /web/v1/{type}/file/..., where the path
 * pattern admits controller or hotspot. Both handlers read a JSON request from the "data"
 * parameter, require a non-empty "method", and look up the caller's operations by the Shiro
 * principal. They choose an AccessLevel by comparing type with the lower-cased enum name. Upload
 * returns the dispatcher's OperationResponse as the response body. Download hands the raw
 * HttpServletResponse to the dispatcher, and the handler itself returns nothing.
 */
package com.elranex.eap.web.multicontrol;

import com.elranex.eap.monitor.dispatch.ServiceDispatcher;
import com.elranex.eap.monitor.hotspot.security.HotspotSessionManager;
import com.elranex.eap.multicontrol.AccessLevel;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.user.permission.UserPermissionService;
import com.elranex.eap.user.service.UserService;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.CommonResponses;

import java.util.Locale;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.shiro.SecurityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/web/v1/")
public class FileController {

    protected final static Logger logger = LoggerFactory.getLogger(FileController.class);

    @Autowired
    private UserService userService;

    /**
     * Errors map to the shared CommonResponses constants: missing data or method gives
     * INVALID_PARAMETER, and an exception or a type that matches no branch falls through to
     * SYSTEM_ERROR. The servlet request and response are passed through so the dispatched service
     * works with them directly.
     */
    @RequestMapping(value = "{type:controller|hotspot}/file/upload", method = RequestMethod.POST)
    @ResponseBody
    public OperationResponse fileUpload(@PathVariable String type,
                                        HttpServletRequest request,
                                        HttpServletResponse response) {
        // The JSON arrives as the "data" request parameter rather than as the request body, unlike
        // the body-based endpoints in WebController.
        String content = request.getParameter("data");
        if(StringUtil.isEmpty(content)) {
            return CommonResponses.INVALID_PARAMETER;
        }

        logger.debug("Upload file request: {}", content);
        try {
            JSONObject req = JSONObject.fromObject(content);

            String method = req.optString("method");
            if(StringUtil.isEmpty(method)) {
                return CommonResponses.INVALID_PARAMETER;
            }

            String name = (String)SecurityUtils.getSubject().getPrincipal();
            Set<String> operations = UserPermissionService.getOperations(name);

            // Locale.ROOT keeps the lower-casing of the enum name independent of the server's
            // default locale, so "CONTROLLER" becomes "controller" and matches the path segment.
            if(type.equals(AccessLevel.CONTROLLER.name().toLowerCase(Locale.ROOT))) {
                return ServiceDispatcher.invokeServiceHttp(method, request, response,
                        ControlType.LOCAL_WEB, req, AccessLevel.CONTROLLER, operations);
            }
            else if(type.equals(AccessLevel.HOTSPOT.name().toLowerCase(Locale.ROOT))) {
                // As in the other controllers, a hotspot caller with no user permissions falls
                // back to the operations of its hotspot session.
                if(operations.isEmpty()) {
                    operations = HotspotSessionManager.getOperations(name);
                }

                return ServiceDispatcher.invokeServiceHttp(method, request, response,
                        ControlType.LOCAL_WEB, req, AccessLevel.HOTSPOT, operations);
            }
            else if(type.equals(AccessLevel.ANON.name().toLowerCase(Locale.ROOT))) {
                return ServiceDispatcher.invokeServiceHttp(method, request, response,
                        ControlType.LOCAL_WEB, req, AccessLevel.ANON, operations);
            }
        } catch(Exception e) {
            // The exception is logged and swallowed, so the method ends by returning SYSTEM_ERROR
            // below.
            logger.error(e.toString(), e);
        }

        return CommonResponses.SYSTEM_ERROR;
    }

    /**
     * Every early exit and every caught exception simply returns without writing anything, so a
     * bad request yields an empty response rather than an error body.
     */
    @RequestMapping(value = "{type:controller|hotspot}/file/download", method = RequestMethod.GET)
    public void fileDownload(@PathVariable String type,
                             HttpServletRequest request,
                             HttpServletResponse response) {
        String content = request.getParameter("data");
        if(StringUtil.isEmpty(content)) {
            return;
        }

        logger.debug("Download file request: {}", content);
        try {
            JSONObject req = JSONObject.fromObject(content);

            String method = req.optString("method");
            if(StringUtil.isEmpty(method)) {
                return;
            }

            String name = (String)SecurityUtils.getSubject().getPrincipal();
            Set<String> operations = UserPermissionService.getOperations(name);

            if(type.equals(AccessLevel.CONTROLLER.name().toLowerCase(Locale.ROOT))) {
                // Only the response, not the request, is handed over, and any output comes from
                // the dispatched service writing to it.
                ServiceDispatcher.invokeServiceHttpVoid(method, response,
                        ControlType.LOCAL_WEB, req, AccessLevel.CONTROLLER, operations);
            }
            else if(type.equals(AccessLevel.HOTSPOT.name().toLowerCase(Locale.ROOT))) {
                if(operations.isEmpty()) {
                    operations = HotspotSessionManager.getOperations(name);
                }

                ServiceDispatcher.invokeServiceHttpVoid(method, response,
                        ControlType.LOCAL_WEB, req, AccessLevel.HOTSPOT, operations);
            }
            else if(type.equals(AccessLevel.ANON.name().toLowerCase(Locale.ROOT))) {
                ServiceDispatcher.invokeServiceHttpVoid(method, response,
                        ControlType.LOCAL_WEB, req, AccessLevel.ANON, operations);
            }
        } catch(Exception e) {
            logger.error(e.toString(), e);
        }
    }
}
