/*
 * Static helpers for servlet code: they tell request kinds apart by header, cast generic servlet
 * objects to their HTTP forms, and write a JSON response whose error code says login is required.
 */
package com.elranex.eap.web.httputil;

import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

/**
 * Helper of http request.
 */
public class RequestHelper {

    private static final Logger logger = LoggerFactory.getLogger(RequestHelper.class);

    private static final String appHeaderName = "requestByApp";
    private static final String ajaxHeaderName = "X-Requested-With";
    private static final String ajaxHeaderValue = "XMLHttpRequest";

    /**
     * Check if ajax request.
     * 
     * @param request
     *            Http servlet request
     * @return If the request is ajax
     */
    public static boolean isAjax(HttpServletRequest request) {
        // A missing header gives false; the value is compared case-insensitively, so
        // "xmlhttprequest" also counts.
        return request.getHeader(ajaxHeaderName) != null && request.getHeader(ajaxHeaderName).equalsIgnoreCase(ajaxHeaderValue);
    }

    /**
     * Check if application request.
     * 
     * @param request
     *            Http servlet request
     * @return If the request is application
     */
    public static boolean isByApp(HttpServletRequest request) {
        // Only the value "true" in any letter case counts; "yes" or "1" give false.
        return request.getHeader(appHeaderName) != null && request.getHeader(appHeaderName).equalsIgnoreCase("true");
    }

    public static HttpServletRequest toHttpRequest(ServletRequest servletRequest) {
        // A plain cast: a non-HTTP request throws ClassCastException.
        return (HttpServletRequest) servletRequest;
    }

    public static HttpServletResponse toHttpResponse(ServletResponse servletResponse) {
        return (HttpServletResponse) servletResponse;
    }

    /**
     * Note servlet response must be http servlet response.
     */
    public static void writeFailure(ServletResponse servletResponse) {
        // Responses that are not HTTP are left untouched, with nothing written.
        if (servletResponse instanceof HttpServletResponse) {
            HttpServletResponse response = (HttpServletResponse) servletResponse;
            // Status 200 is set before the body is written; the client learns of the failure from
            // the JSON error code, not the status.
            response.setStatus(HttpStatus.OK.value());
            try {
                // The OperationResponse is serialized to JSON and written as UTF-8 bytes; any
                // failure here is logged and not rethrown.
                JSONObject json = JSONObject.fromObject(new OperationResponse(ResErrorCode.LOGIN_REQUIRED));
                response.getOutputStream().write(json.toString().getBytes("UTF-8"));
            } catch (Exception e) {
                logger.error(e.toString(), e);
            }
        }
    }
}
