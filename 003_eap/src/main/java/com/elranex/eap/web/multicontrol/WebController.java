/*
 * Serves the browser-facing JSON API under /web/v1/. Three POST endpoints map to the CONTROLLER,
 * ANON and HOTSPOT access levels and share handleRequest, which parses the body, checks its method
 * field, resolves the caller's permitted operations and dispatches with ControlType.LOCAL_WEB. A
 * separate GET endpoint answers a JSONP probe so a page can test whether this local web interface
 * is reachable. Unlike AppController, an UnknownSessionException from Shiro produces a dedicated
 * SESSION_EXPIRED response instead of a generic system error.
 */
package com.elranex.eap.web.multicontrol;

import com.elranex.eap.monitor.dispatch.ServiceDispatcher;
import com.elranex.eap.monitor.hotspot.security.HotspotSessionManager;
import com.elranex.eap.multicontrol.AccessLevel;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.user.permission.UserPermissionService;
import com.elranex.eap.util.CommonResponses;

import java.io.IOException;
import java.io.Writer;
import java.util.Set;

import net.sf.json.JSONObject;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.UnknownSessionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/web/v1/")
public class WebController {

    protected final static Logger logger = LoggerFactory.getLogger(WebController.class);

    @RequestMapping(value = "controller", method = RequestMethod.POST)
    @ResponseBody
    public OperationResponse controller(@RequestBody String reqBodyString) {
        return handleRequest(reqBodyString, AccessLevel.CONTROLLER);
    }

    @RequestMapping(value = "anon", method = RequestMethod.POST)
    @ResponseBody
    public OperationResponse anon(@RequestBody String reqBodyString) {
        return handleRequest(reqBodyString, AccessLevel.ANON);
    }

    @RequestMapping(value = "hotspot", method = RequestMethod.POST)
    @ResponseBody
    public OperationResponse hotspot(@RequestBody String reqBodyString) {
        return handleRequest(reqBodyString, AccessLevel.HOTSPOT);
    }

    /**
     * Writes the script straight to the injected Writer, with no view resolution. With callback
     * "cb1" the output is cb1('<json>'), the JSON embedded as a single-quoted string argument. A
     * callback such as "a(b)" is reduced to "ab" before formatting.
     */
    @RequestMapping(value = "checkLocalWebAccessible", method = RequestMethod.GET)
    public void checkLocalWebAccessible(@RequestParam String callback, Writer writer) throws IOException {
        // The shared response constant is turned into JSON text by json-lib's bean serialization.
        String res = JSONObject.fromObject(CommonResponses.LOCAL_WEB_ACCESSIBLE).toString();
        // only identifier characters may form the JSONP callback name
        String safeCallback = callback.replaceAll("[^A-Za-z0-9_$.]", "");
        String jsonpRes = String.format("%s('%s')", safeCallback, res);
        writer.write(jsonpRes);
    }

    /**
     * Follows the same flow as AppController's handler, except that the control type is LOCAL_WEB
     * and exceptions return the shared CommonResponses constants directly. Only an empty body or a
     * missing method builds a new OperationResponse here.
     */
    private OperationResponse handleRequest(String reqBodyString, AccessLevel level) {
        ResErrorCode errorCode;
        if (!StringUtils.isEmpty(reqBodyString)) {
            try {
                JSONObject content = JSONObject.fromObject(reqBodyString);

                String method = content.optString("method");
                if (!StringUtils.isEmpty(method)) {
                    String userName = (String)SecurityUtils.getSubject().getPrincipal();
                    Set<String> operations = UserPermissionService.getOperations(userName);

                    // Hotspot-level calls fall back to the session-held operations only when the
                    // user has none of their own.
                    if (operations.isEmpty() && level == AccessLevel.HOTSPOT) {
                        operations = HotspotSessionManager.getOperations(userName);
                    }

                    return ServiceDispatcher.invokeService(method, ControlType.LOCAL_WEB, content, level, operations);
                }

                errorCode = ResErrorCode.INVALID_PARAMETER;
            } catch (UnknownSessionException e) {
                // 因为授权失败登录过期，需要特殊错误码
                logger.warn(e.toString());
                return CommonResponses.SESSION_EXPIRED;
            } catch (Exception e) {
                logger.error(e.toString(), e);
                return CommonResponses.SYSTEM_ERROR;
            }
        } else {
            errorCode = ResErrorCode.INVALID_PARAMETER;
        }

        return new OperationResponse(errorCode);
    }
}
