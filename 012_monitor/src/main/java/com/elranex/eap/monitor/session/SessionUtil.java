package com.elranex.eap.monitor.session;

import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.monitor.hotspot.security.HotspotSessionManager;
import com.elranex.eap.user.session.OnlineSessionManager;

/**
 * The web sessions of logged-in controller users.
 */
public class SessionUtil {

    /**
     * Only static helpers; the private constructor keeps the class from being instantiated.
     */
    private SessionUtil() {
    }

    /**
     * Ends the user's session after logout: it is no longer logged in, as a controller or a
     * hotspot user, and its site binding is dropped.
     */
    public static void invalidateSession(String userName, String sessionId) {
        // All three stores are cleared by the same session id, one after another; none of the
        // removals depends on another's result.
        OnlineSessionManager.removeSession(userName, sessionId);
        HotspotSessionManager.removeSessionById(sessionId);
        SiteHolder.removeBySessionId(sessionId);
    }
}
