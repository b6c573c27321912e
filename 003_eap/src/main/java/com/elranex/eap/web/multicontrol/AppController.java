/*
 * Exposes three POST endpoints under /app/v1/. Each forwards the raw JSON body to handleRequest
 * with a fixed AccessLevel and marks the call as ControlType.LOCAL_APP. handleRequest parses the
 * body, reads its "method" field, gathers the caller's permitted operations from the Shiro
 * subject's principal, and passes all of it to ServiceDispatcher, whose response is returned
 * unchanged. Failures before dispatch are turned into a new OperationResponse that carries an
 * error code.
 */
package com.elranex.eap.web.multicontrol;

import com.elranex.eap.monitor.dispatch.ServiceDispatcher;
import com.elranex.eap.monitor.hotspot.security.HotspotSessionManager;
import com.elranex.eap.multicontrol.AccessLevel;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.user.permission.UserPermissionService;
import com.elranex.eap.user.service.UserService;

import java.util.Set;

import net.sf.json.JSONObject;

import org.apache.shiro.SecurityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/app/v1/")
public class AppController {

    protected final static Logger logger = LoggerFactory.getLogger(WebController.class);

    @Autowired
    private UserService userService;

    @RequestMapping(value = "controller", method = RequestMethod.POST)
    @ResponseBody
    public OperationResponse controller(@RequestBody String reqBodyString) {
        return handleRequest(reqBodyString, AccessLevel.CONTROLLER);
    }

    @RequestMapping(value = "hotspot", method = RequestMethod.POST)
    @ResponseBody
    public OperationResponse hotspot(@RequestBody String reqBodyString) {
        return handleRequest(reqBodyString, AccessLevel.HOTSPOT);
    }

    @RequestMapping(value = "anon", method = RequestMethod.POST)
    @ResponseBody
    public OperationResponse anon(@RequestBody String reqBodyString) {
        return handleRequest(reqBodyString, AccessLevel.ANON);
    }

    /**
     * Returns INVALID_PARAMETER when the body is empty or lacks a non-empty "method", and
     * SYSTEM_ERROR when parsing or dispatch throws; otherwise it returns the dispatcher's result.
     * For example, the body {"foo":1} parses, but optString yields "" for the missing key, so the
     * result is INVALID_PARAMETER.
     */
    private OperationResponse handleRequest(String reqBodyString, AccessLevel level) {
        ResErrorCode errorCode;
        if (!StringUtils.isEmpty(reqBodyString)) {
            try {
                JSONObject content = JSONObject.fromObject(reqBodyString);

                String method = content.optString("method");
                if (!StringUtils.isEmpty(method)) {
                    // The principal is cast to String, and that user name drives both permission
                    // lookups below.
                    String userName = (String)SecurityUtils.getSubject().getPrincipal();
                    Set<String> operations = UserPermissionService.getOperations(userName);

                    // Hotspot callers with no user permissions fall back to the operations held
                    // for their hotspot session; the other levels dispatch with the set as found,
                    // even if it is empty.
                    if (operations.isEmpty() && level == AccessLevel.HOTSPOT) {
                        operations = HotspotSessionManager.getOperations(userName);
                    }

                    return ServiceDispatcher.invokeService(method, ControlType.LOCAL_APP, content, level, operations);
                }

                errorCode = ResErrorCode.INVALID_PARAMETER;
            } catch (Exception e) {
                logger.error(e.toString(), e);
                errorCode = ResErrorCode.SYSTEM_ERROR;
            }
        } else {
            errorCode = ResErrorCode.INVALID_PARAMETER;
        }

        return new OperationResponse(errorCode);
    }
}
