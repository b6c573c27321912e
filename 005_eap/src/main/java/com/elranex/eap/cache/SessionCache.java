/*
 * Keeps each session's flag and timed state in a static map keyed by session id, creating a
 * SessionState on the first write. getState applies time rules and changes the stored object in
 * place before returning it; isActive and deactivate build on it. Ids must not be null, because
 * ConcurrentHashMap rejects null keys.
 */
package com.elranex.eap.cache;

import com.elranex.eap.model.SessionState;
import com.elranex.eap.model.TimedFlag;
import com.elranex.eap.model.TimedState;
import com.elranex.eap.util.CommonUtils;

import java.util.concurrent.ConcurrentHashMap;

public class SessionCache {
    private static ConcurrentHashMap<String, SessionState> sessions = new ConcurrentHashMap<String, SessionState>();
    
    public static SessionState getSession(String sessionId){
        return SessionCache.sessions.get(sessionId);
    }
    
    public static void removeSession(String sessionId){
        SessionCache.sessions.remove(sessionId);
    }
    
    
    public static TimedFlag getFlag(String sessionId){
        SessionState session = sessions.get(sessionId);
        if(session == null){
            return null;
        }
        
        return session.getFlag();
    }
    
    /**
     * Looks up the session or makes a new one, then puts it back, so the first write for an id
     * creates its entry.
     */
    public static void setFlag(String sessionId, TimedFlag flag){
        SessionState session = sessions.get(sessionId);
        if(session == null){
            session = new SessionState();
        }
        
        session.setFlag(flag);
        sessions.put(sessionId, session);
    }
    
    public static TimedState getState(String sessionId){
        SessionState session = sessions.get(sessionId);
        if(session == null){
            return null;
        }
        
        TimedState state = session.getState();
        if(state == null){
            return null;
        }
        
        // The five-minute rule is checked first, so it wins over the one-minute rule. Example:
        // state 1 set 90 s ago becomes 3, and set 400 s ago becomes 0. The timestamp is left
        // unchanged here.
        if (CommonUtils.isTimeoutExpired(state.getTimestamp(), 300000L)) {
            //older than five minutes: reset to state 0
            state.setState(0);
            return state;
        }

        if(state.getState() == 1){
            //state 1 older than one minute turns into state 3
            if(CommonUtils.isTimeoutExpired(state.getTimestamp(), 60000L)){
                state.setState(3);
            }
        }

        return state;
    }
    
    public static void setState(String sessionId, TimedState state){
        SessionState session = sessions.get(sessionId);
        if(session == null){
            session = new SessionState();
        }
        
        session.setState(state);
        sessions.put(sessionId, session);
    }

    /**
     * True only for state 1 after getState's time rules, so a state 1 older than one minute reads
     * as inactive.
     */
    public static boolean isActive(String sessionId){
        TimedState state = SessionCache.getState(sessionId);
        if(state != null){
            return state.getState() == 1;
        }

        return false;
    }

    public static void deactivate(String sessionId){
        TimedState state = SessionCache.getState(sessionId);
        if(state != null){
            state.setState(2);

            SessionCache.setState(sessionId, state);
        }
    }
}
