package com.elranex.eap.monitor.dispatch;

import com.elranex.eap.multicontrol.AccessLevel;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.user.permission.UserAccessLevel;
import com.elranex.eap.util.CommonResponses;

import io.netty.channel.ChannelHandlerContext;

import java.lang.reflect.Method;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The dispatch used to dispatch the request to the corresponding service to
 * process the business logic.
 */
public class ServiceDispatcher {
	/**
	 * Invokes services by reflection after looking them up in ServiceRegistry per access level;
	 * all variants share the same order: lookup, method resolution, permission check, invoke.
	 */
	private static final Logger log = LoggerFactory.getLogger(PermissionRegistrar.class);

	/**
	 * Invokes the service registered for the method by reflection.
	 */
	public static OperationResponse invokeService(String method, ControlType controlType, JSONObject object,
			AccessLevel level, Set<String> roles) {
		// Lookup is keyed by the method name and level, and the same name is also the Java method
		// name resolved on the service below.
		ServiceEntry entry = ServiceRegistry.getEntry(method, level);
		if (entry == null) {
			log.warn("Failed to find service for {} with type {}", method, level.getCode());
			return new OperationResponse(ResErrorCode.FAILED);
		}
		OperationResponse res = null;
		Object service = entry.getService();

		try {
			// A missing method with this exact signature throws NoSuchMethodException, caught
			// below and reported as FAILED rather than as a missing service.
			Method target = service.getClass().getMethod(method, ControlType.class, JSONObject.class);
			// Checked only after the method resolves, so a denied caller with a mismatched
			// signature gets FAILED, not PERMISSION_DENIED.
			if (!isAllowed(roles, level, entry))
				return new OperationResponse(ResErrorCode.PERMISSION_DENIED);

			res = (OperationResponse) target.invoke(service, controlType, object);
		} catch (Exception e) {
			log.error(e.toString(), e);
			res = new OperationResponse(ResErrorCode.FAILED);
		}
		return res;
	}

	/**
	 * Invokes the service registered for the method by reflection, passing the
	 * http request and response.
	 */
	public static OperationResponse invokeServiceHttp(String method, HttpServletRequest request,
			HttpServletResponse response, ControlType controlType, JSONObject object, AccessLevel level,
			Set<String> roles) {
		ServiceEntry entry = ServiceRegistry.getEntry(method, level);
		if (entry == null) {
			log.warn("Failed to find service for {} with type {}", method, level.getCode());
			return new OperationResponse(ResErrorCode.FAILED);
		}
		OperationResponse res = null;
		Object service = entry.getService();

		try {
			Method target = service.getClass().getMethod(method, HttpServletRequest.class, HttpServletResponse.class,
					ControlType.class, JSONObject.class);
			if (!isAllowed(roles, level, entry))
				return new OperationResponse(ResErrorCode.PERMISSION_DENIED);

			res = (OperationResponse) target.invoke(service, request, response, controlType, object);
		} catch (Exception e) {
			log.error(e.toString(), e);
			res = new OperationResponse(ResErrorCode.FAILED);
		}
		return res;
	}

	/**
	 * Invokes the service registered for the method by reflection, passing a
	 * string and a byte array.
	 */
	public static OperationResponse invokeServiceWithBytes(String method, ControlType controlType, JSONObject jsonObject,
			String marking, byte[] bytes, AccessLevel level, Set<String> roles) {
		ServiceEntry entry = ServiceRegistry.getEntry(method, level);
		if (entry == null) {
			log.warn("Failed to find service for {} with type {}", method, level.getCode());
			return new OperationResponse(ResErrorCode.FAILED);
		}
		OperationResponse res = null;
		Object service = entry.getService();

		try {
			Method target = service.getClass().getMethod(method, ControlType.class, JSONObject.class, String.class,
					byte[].class);
			if (!isAllowed(roles, level, entry))
				return new OperationResponse(ResErrorCode.PERMISSION_DENIED);

			res = (OperationResponse) target.invoke(service, controlType, jsonObject, marking, bytes);
		} catch (Exception e) {
			log.error(e.toString(), e);
			res = new OperationResponse(ResErrorCode.FAILED);
		}
		return res;
	}

	/**
	 * Invokes the service registered for the method by reflection; the service
	 * writes its result to the http response. Sets status 404 if no service is
	 * found or access is denied.
	 */
	public static void invokeServiceHttpVoid(String method, HttpServletResponse response, ControlType controlType,
			JSONObject jsonObject, AccessLevel level, Set<String> roles) {
		ServiceEntry entry = ServiceRegistry.getEntry(method, level);
		if (entry == null) {
			log.warn("Failed to find service for {} with type {}", method, level.getCode());
			// Denial and a missing service both yield 404, so the caller cannot tell them apart.
			response.setStatus(404);
			return;
		}
		Object service = entry.getService();

		try {
			Method target = service.getClass().getMethod(method, HttpServletResponse.class, ControlType.class,
					JSONObject.class);

			if (!isAllowed(roles, level, entry)) {
				response.setStatus(404);
				return;
			}

			target.invoke(service, response, controlType, jsonObject);
		} catch (Exception e) {
			log.error(e.toString(), e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Invokes the service registered for the method by reflection, passing the
	 * netty channel context.
	 */
	public static OperationResponse invokeServiceChannel(String method, String st, ControlType controlType,
			JSONObject jsonObject, AccessLevel level, ChannelHandlerContext ctx, Set<String> roles) {
		// Unlike the other variants, a missing service returns SERVICE_NOT_FOUND and an exception
		// returns SERVICE_ERROR instead of FAILED.
		OperationResponse res = CommonResponses.SERVICE_NOT_FOUND;

		ServiceEntry entry = ServiceRegistry.getEntry(method, level);
		if (entry == null) {
			log.warn("Failed to find service for {} with type {}", method, level.getCode());
			return res;
		}
		Object service = entry.getService();

		try {
			Method target = service.getClass().getMethod(method, String.class, ControlType.class, JSONObject.class,
					ChannelHandlerContext.class);

			if (!isAllowed(roles, level, entry)) {
				return new OperationResponse(ResErrorCode.PERMISSION_DENIED);
			}

			res = (OperationResponse) target.invoke(service, st, controlType, jsonObject, ctx);
		} catch (Exception e) {
			log.error(e.toString(), e);
			res = CommonResponses.SERVICE_ERROR;
		}
		return res;
	}

	/**
	 * ANON always passes regardless of roles; any other level needs a non-empty role set
	 * containing every role the entry requires.
	 */
	private static boolean isAllowed(Set<String> roles, AccessLevel level, ServiceEntry entry) {
		if (level == AccessLevel.ANON)
			return true;

		// An empty role set is rejected even when the entry requires no roles.
		if (roles == null || roles.isEmpty())
			return false;

		// Check if user's roles contains all required roles.
		for (UserAccessLevel role : entry.getUserRoles()) {
			if (!roles.contains(role.getName())) {
				return false;
			}
		}
		return true;
	}
}
