/*
 * Mutable pair holding a session's TimedFlag and TimedState; the getters return the stored objects
 * themselves.
 */
package com.elranex.eap.model;

public class SessionState {
    private TimedFlag flag;
    private TimedState state;

    public TimedFlag getFlag() {
        return flag;
    }

    public void setFlag(TimedFlag flag) {
        this.flag = flag;
    }

    public TimedState getState() {
        return state;
    }

    public void setState(TimedState state) {
        this.state = state;
    }
}
