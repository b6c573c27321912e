/*
 * Turns an HTTP request that arrives through a cloud proxy connection into a reply for a cloud
 * user. transferStream checks the three credentials and logs in a session that is not logged in
 * yet; that call returns only the login result and does not serve the request. It then binds the
 * session's site to the current thread and picks an access level and a handler from the
 * "Origin-Request-URI" header. The three handlers parse the UTF-8 body as JSON, add the session id
 * to the parameters, and find the user's role by account id. They then pass the method name and
 * the role's permissions to ServiceDispatcher.
 */
package com.elranex.eap.monitor.cloud.proxy.proxyClient.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.account.Role;
import com.elranex.eap.domain.cloud.CloudUser;
import com.elranex.eap.monitor.cloud.clouduser.service.CloudUserService;
import com.elranex.eap.monitor.cloud.clouduser.session.CloudUserSessionUtil;
import com.elranex.eap.monitor.cloud.network.CloudHelper;
import com.elranex.eap.monitor.dispatch.ServiceDispatcher;
import com.elranex.eap.multicontrol.AccessLevel;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.spring.WebApplicationContextHolder;
import com.elranex.eap.util.common.StringUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.util.CharsetUtil;

import java.nio.charset.UnsupportedCharsetException;
import java.util.Base64;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class CloudProxyHandler {

    private static final Logger logger = LoggerFactory.getLogger(CloudProxyHandler.class);

    /**
     * Only assigned through setObjectMapper and passed to every CloudHelper.buildHttpResponse call
     * in this class, so it is expected to be set before requests are handled.
     */
    private ObjectMapper objectMapper;

    /**
     * Looked up by bean name from the Spring web application context when the instance is created,
     * so that context has to exist before any CloudProxyHandler is constructed.
     */
    private CloudUserService cloudUserService = (CloudUserService) WebApplicationContextHolder.getWebApplicationContext().getBean("cloudUserService");

    public void setObjectMapper(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * Returns the HTTP reply to send back, or null when a file download was dispatched
     * successfully by handleJsonRequestWithContext.
     */
    public FullHttpResponse transferStream(ChannelHandlerContext ctx, FullHttpRequest request, String cloudUserSessionId, String cloudUserProxyPassword, String authorization) {
        // The route comes from the Origin-Request-URI header, not from the request line of this
        // request.
        String requestPath = request.headers().get("Origin-Request-URI");
        // A null or empty value in any of the three credentials gives INVALID_PARAMS; the
        // authorization value is still handed to buildHttpResponse as received.
        if (StringUtils.isEmpty(cloudUserSessionId) || StringUtils.isEmpty(cloudUserProxyPassword) || StringUtils.isEmpty(authorization)) {
            logger.warn("Missing parameters in transferStram request");
            return CloudHelper.buildHttpResponse(objectMapper, CommonResponses.INVALID_PARAMS, authorization);
        }

        if (CloudUserSessionUtil.isNotLoggedIn(cloudUserSessionId)) {
            // Only a prefix of the session id is logged: a 32-character id logs its first 10
            // characters, while a 6-character id is logged whole.
            logger.info("cloud user {} is not login", cloudUserSessionId.substring(0, cloudUserSessionId.length() > 10 ? 10 : cloudUserSessionId.length()));
            // On this path the request body is never dispatched, so the caller only learns the
            // login result. SUCCESS maps to LOGIN_OK; any other code is wrapped in an
            // OperationResponse.
            ResErrorCode ecode = cloudUserService.cloudUserProxyLogin(cloudUserSessionId, cloudUserProxyPassword);
            if (ecode.equals(ResErrorCode.SUCCESS)) {
                return CloudHelper.buildHttpResponse(objectMapper, CommonResponses.LOGIN_OK, authorization);
            } else {
                logger.warn("cloudUserProxyLogin failed, err is {}", ecode.getMessage());
                return CloudHelper.buildHttpResponse(objectMapper, new OperationResponse(ecode), authorization);
            }
        }

        String siteId = CloudUserSessionUtil.getSiteId(cloudUserSessionId);
        if (StringUtil.isEmpty(siteId)) {
            logger.error("Missing site for cloudUser session");
            return CloudHelper.buildHttpResponse(objectMapper, CommonResponses.INTERNAL_ERROR, authorization);
        }
        // The site is bound to the current thread before dispatch so the services called below run
        // against this session's site.
        SiteHolder.setThreadSite(siteId);

        AccessLevel accessLevel;
        FullHttpResponse response = null;
        // Paths are matched exactly, and the /web/v1 and /app/v1 forms are treated the same. For
        // example "/app/v1/hotspot" goes to HOTSPOT JSON handling. Adding a trailing slash or a
        // query string sends the request to the unsupported branch.
        if (requestPath.equals("/web/v1/anon") || requestPath.equals("/app/v1/anon")) {
            accessLevel = AccessLevel.ANON;
            // handle json request
            response = handleJsonRequest(request, accessLevel, cloudUserSessionId, authorization);
        } else if (requestPath.equals("/web/v1/controller") || requestPath.equals("/app/v1/controller")) {
            accessLevel = AccessLevel.CONTROLLER;
            // handle json request
            response = handleJsonRequest(request, accessLevel, cloudUserSessionId, authorization);
        } else if (requestPath.equals("/web/v1/hotspot") || requestPath.equals("/app/v1/hotspot")) {
            accessLevel = AccessLevel.HOTSPOT;
            // handle json request
            response = handleJsonRequest(request, accessLevel, cloudUserSessionId, authorization);
        } else if (requestPath.equals("/web/v1/controller/file/upload") || requestPath.equals("/app/v1/controller/file/upload")) {
            accessLevel = AccessLevel.CONTROLLER;
            // Uploads go to a separate handler because their body nests the file next to the call
            // data.
            response = handleFileUpload(request, accessLevel, cloudUserSessionId, authorization);
        } else if (requestPath.equals("/web/v1/hotspot/file/upload") || requestPath.equals("/app/v1/hotspot/file/upload")) {
            accessLevel = AccessLevel.HOTSPOT;
            response = handleFileUpload(request, accessLevel, cloudUserSessionId, authorization);
        } else if (requestPath.equals("/web/v1/controller/file/download") || requestPath.equals("/app/v1/controller/file/download")) {
            accessLevel = AccessLevel.CONTROLLER;
            // Downloads get the channel context so the dispatched service can work with the
            // connection directly.
            response = handleJsonRequestWithContext(request, accessLevel, cloudUserSessionId, ctx, authorization);
        } else if (requestPath.equals("/web/v1/hotspot/file/download") || requestPath.equals("/app/v1/hotspot/file/download")) {
            accessLevel = AccessLevel.HOTSPOT;
            response = handleJsonRequestWithContext(request, accessLevel, cloudUserSessionId, ctx, authorization);
        } else {
            logger.warn("Unsupport request uri: {}", requestPath);
            response = CloudHelper.buildHttpResponse(objectMapper, CommonResponses.INVALID_PARAMS, authorization);
        }

        return response;
    }

    /**
     * 处理json格式的请求
     */
    private FullHttpResponse handleJsonRequest(FullHttpRequest request,
                                               AccessLevel accessLevel,
                                               String cloudUserSessionId,
                                               String authorization) {
        // When there is no content or the body is empty, packet stays null or empty and the reply
        // is INVALID_PARAMS.
        ByteBuf content = request.content();
        String packet = null;
        if (content != null) {
            try {
                packet = content.toString(CharsetUtil.UTF_8);
            } catch (UnsupportedCharsetException e) {
                logger.warn(e.toString(), e);
            }
        }

        OperationResponse response;
        if (!StringUtils.isEmpty(packet)) {
            try {
                // Malformed JSON throws here and is caught below as INTERNAL_ERROR.
                JSONObject params = JSONObject.fromObject(packet);
                // 根据 request 中的 method 调用响应的 service
                String method = params.optString("method");
                logger.debug("request {} is {}", authorization, method);
                if (!StringUtils.isEmpty(method)) {
                    // The session id is written into the parameters after parsing, so it replaces
                    // any value the client sent under the same key.
                    params.put("cloudUserSessionId", cloudUserSessionId);
                    String accountId = CloudUserSessionUtil.getAccountId(cloudUserSessionId);
                    // The user is found through the account id stored in the session. A missing
                    // user gives USER_NOT_FOUND without dispatching.
                    CloudUser cloudUser = this.cloudUserService.getCloudUserByAccountId(accountId);
                    if (cloudUser == null) {
                        response = new OperationResponse(ResErrorCode.USER_NOT_FOUND);
                    } else {
                        Role role = cloudUser.getRole();
                        // The dispatcher gets the method name, the CLOUD_USER control type, the
                        // route's access level and the role's permissions.
                        response = ServiceDispatcher.invokeService(method, ControlType.CLOUD_USER, params, accessLevel, role.getPermissions());
                    }
                } else {
                    response = CommonResponses.INVALID_PARAMS;
                }
            } catch (Exception e) {
                logger.error(e.toString(), e);
                response = CommonResponses.INTERNAL_ERROR;
            }
        } else {
            logger.warn("Invalid request, missing request body.");
            response = CommonResponses.INVALID_PARAMS;
        }
        return CloudHelper.buildHttpResponse(objectMapper, response, authorization);
    }

    /**
     * 处理文件上传
     */
    private FullHttpResponse handleFileUpload(FullHttpRequest request,
                                              AccessLevel accessLevel,
                                              String cloudUserSessionId,
                                              String authorization) {
        ByteBuf content = request.content();
        String packet = null;
        if (content != null) {
            packet = content.toString(CharsetUtil.UTF_8);
        }
        OperationResponse response;
        if (!StringUtils.isEmpty(packet)) {
            try {
                // Expected body: {"data":"<JSON text>","file":{"name":...,"content":<Base64>}}.
                // "data" is itself a JSON string and is parsed a second time. For example, data
                // "{\"method\":\"m\"}" gives method "m", and content "QUJD" decodes to the three
                // bytes of "ABC".
                JSONObject params = JSONObject.fromObject(packet);
                JSONObject data = JSONObject.fromObject(params.getString("data"));
                JSONObject file = params.getJSONObject("file");
                // 根据 request 中的 method 调用响应的 service
                String method = data.optString("method");
                logger.debug("request {} is {}", authorization, method);
                //获取文件名
                String fileName = file.getString("name");
                //文件内容需要 Base64 解码
                byte[] bytes = file.getString("content").getBytes("UTF-8");
                // Invalid Base64 throws IllegalArgumentException, and the catch below turns it
                // into INVALID_PARAMS.
                byte[] content_bytes = Base64.getDecoder().decode(bytes);
                // Here the session id goes into the inner data object, not the outer parameters,
                // because only data is passed on.
                data.put("cloudUserSessionId", cloudUserSessionId);

                String accountId = CloudUserSessionUtil.getAccountId(cloudUserSessionId);
                CloudUser cloudUser = this.cloudUserService.getCloudUserByAccountId(accountId);
                if (cloudUser == null) {
                    response = new OperationResponse(ResErrorCode.USER_NOT_FOUND);
                } else {

                    Role role = cloudUser.getRole();
                    response = ServiceDispatcher.invokeServiceWithBytes(method, ControlType.CLOUD_USER, data, fileName, content_bytes, accessLevel, role.getPermissions());
                }
            } catch (Exception e) {
                logger.error(e.toString(), e);
                // Unlike the other two handlers, any failure here, including a dispatch exception,
                // is reported as INVALID_PARAMS rather than INTERNAL_ERROR.
                response = CommonResponses.INVALID_PARAMS;
            }
        } else {
            logger.warn("Invalid request, missing request body.");
            response = CommonResponses.INVALID_PARAMS;
        }
        return CloudHelper.buildHttpResponse(objectMapper, response, authorization);
    }

    /**
     * 处理带 ChannelHandlerContext 的 json 格式的请求
     */
    private FullHttpResponse handleJsonRequestWithContext(FullHttpRequest request,
                                                          AccessLevel accessLevel,
                                                          String cloudUserSessionId,
                                                          ChannelHandlerContext ctx,
                                                          String authorization) {
        ByteBuf content = request.content();
        String packet = null;
        if (content != null) {
            packet = content.toString(CharsetUtil.UTF_8);
        }
        OperationResponse response;
        if (!StringUtils.isEmpty(packet)) {
            try {
                JSONObject params = JSONObject.fromObject(packet);
                // 根据 request 中的 method 调用响应的 service
                String method = params.optString("method");
                logger.debug("request {} is {}", authorization, method);
                if (!StringUtils.isEmpty(method)) {
                    params.put("cloudUserSessionId", cloudUserSessionId);
                    String accountId = CloudUserSessionUtil.getAccountId(cloudUserSessionId);
                    CloudUser cloudUser = this.cloudUserService.getCloudUserByAccountId(accountId);
                    if (cloudUser == null) {
                        response = new OperationResponse(ResErrorCode.USER_NOT_FOUND);
                    } else {
                        Role role = cloudUser.getRole();
                        // Besides the parameters, the dispatcher receives the authorization value
                        // and the channel context.
                        response = ServiceDispatcher.invokeServiceChannel(method, authorization, ControlType.CLOUD_USER,
                                params, accessLevel, ctx, role.getPermissions());
                    }
                    // On success no HTTP reply is built and null goes back up through
                    // transferStream. Any result whose success() is false falls through to an
                    // error reply, including USER_NOT_FOUND.
                    if (response.success()) {
                        return null;
                    }
                } else {
                    response = CommonResponses.INVALID_PARAMS;
                }
            } catch (Exception e) {
                logger.error(e.toString(), e);
                response = CommonResponses.INTERNAL_ERROR;
            }
        } else {
            logger.warn("Invalid request, missing request body.");
            response = CommonResponses.INVALID_PARAMS;
        }
        return CloudHelper.buildHttpResponse(objectMapper, response, authorization);
    }

}
