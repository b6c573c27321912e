/*
 * State machine kept by each device over INIT, PENDING, CONNECTING, CONNECTED and DISCONNECTED.
 * handle first drops events that do not fit the current state, then applies at most one
 * transition, then passes the event to the owning device for listener dispatch, so a dropped event
 * never reaches listeners. The usual path is INIT to PENDING on discovery, PENDING to CONNECTING
 * on adopt, CONNECTING to CONNECTED on adopt success, and CONNECTED to DISCONNECTED on forget or
 * timeout; an adopt failure or timeout sends CONNECTING back to PENDING.
 */
package com.elranex.eap.device;

import com.elranex.eap.domain.message.TimeoutType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EAP 设备的状态机类
 */
public class DeviceState implements LifeCycle {
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /** 设备状态, 默认初始态 */
    private State state = State.INIT;
    private AbstractDevice device;

    public DeviceState(AbstractDevice device) {
        this.device = device;
    }

    /**
     * Validates the event against the current state, updates the state and then lets the device handle the event
     * 
     * @param event
     */
    @Override
    public void handle(Event event) {
        String mac = event.getDeviceId();
        logger.debug("handling " + event.getType() + " event for mac :" + mac);
        // 状态是否变更
        State beforeState = this.state;

        // first validate the state , if invalid , drop the event
        if (!check(event)) {
            // A dropped event leaves the state as it was and skips device.handle entirely.
            logger.debug("invalid event state : " + this.state + " for mac: " + mac);
            return;
        }

        // 处理设备状态变化
        stateRuleEngine(event.getType());
        // The earlier state is compared only to log a transition.
        if (beforeState != this.state) {
            logger.debug("change device state from " + beforeState.name() + " to " + state.name() + " for device :"
                    + mac);
        }

        // 执行具体业务
        device.handle(event);
    }

    /**
     * 判断状态和事件是否匹配
     * 
     * @param event
     * @return
     */
    private boolean check(Event event) {
        EventType type = event.getType();

        // discory事件到达时，设备应该处于 初始化,未绑定和pending状态
        if (type == EventType.EVENT_DISCOVERY && !isInit() && !isDisConnected() && !isPending()) {
            return false;
        }

        // adopt事件到达时，设备应该处于pending状态
        if (type == EventType.EVENT_ADOPT && !isPending()) {
            return false;
        }

        // setting info 事件到达时，设备应在线
        if ((type == EventType.EVENT_SETTING || type == EventType.EVENT_INFO
                || type == EventType.EVENT_INITIAL_SETTING_SYNC || type == EventType.EVENT_PORTAL_AUTH || type == EventType.EVENT_PORTAL_QUERY)
                && !isConnected()) {
            return false;
        }

        // timeout事件到达时，超时类型应与设备当前状态匹配
        if (type == EventType.EVENT_TIMEOUT) {
            // TIMEOUT events must carry a TimeoutType; each listed type passes only in its
            // matching state, and any other type passes this check.
            TimeoutType tt = (TimeoutType) event.getIn().getMessageContent();
            if ((tt == TimeoutType.PENDING_TIMEOUT && !isPending())
                    || (tt == TimeoutType.ADOPT_TIMEOUT && !isConnecting())
                    || (tt == TimeoutType.CONNECTED_TIMEOUT && !isConnected())) {
                return false;
            }

        }

        // success or fail事件到达时，设备应处于connecting状态
        if ((type == EventType.EVENT_ADOPT_FAIL || type == EventType.EVENT_ADOPT_SUCCESS) && !isConnecting()) {
            return false;
        }

        // Types not named above, such as FORGET, UPGRADE or REBOOT_TIMEOUT, are accepted in every
        // state.
        return true;
    }

    /**
     * 根据event类型来变更设备状态
     * 
     * @param eventType
     */
    private void stateRuleEngine(EventType eventType) {
        // && binds tighter than ||, so each event is paired with its own state test. An
        // ADOPT_TIMEOUT that passed check while CONNECTING returns the device to PENDING; a
        // CONNECTED_TIMEOUT while CONNECTED falls to the last branch and gives DISCONNECTED. A
        // discovery or PENDING_TIMEOUT on a PENDING device changes nothing.
        if (eventType == EventType.EVENT_DISCOVERY && (isInit() || isDisConnected())
                || (eventType == EventType.EVENT_ADOPT_FAIL) && isConnecting()
                || (eventType == EventType.EVENT_TIMEOUT && isConnecting())) {
            this.state = State.PENDING;
        } else if (eventType == EventType.EVENT_ADOPT && isPending()) {
            this.state = State.CONNECTING;
        } else if (eventType == EventType.EVENT_ADOPT_SUCCESS && isConnecting()) {
            this.state = State.CONNECTED;
        } else if ((eventType == EventType.EVENT_FORGET || eventType == EventType.EVENT_TIMEOUT) && isConnected()) {
            this.state = State.DISCONNECTED;
        }
    }

    @Override
    public boolean isPending() {
        return state == State.PENDING;
    }

    @Override
    public boolean isConnecting() {
        return state == State.CONNECTING;
    }

    @Override
    public boolean isConnected() {
        return state == State.CONNECTED;
    }

    @Override
    public boolean isDisConnected() {
        return state == State.DISCONNECTED;
    }

    @Override
    public boolean isInit() {
        return state == State.INIT;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        // Sets the state directly, without check or the transition rules.
        this.state = state;
    }

    /** 设备状态类型 */
    public static enum State {
        INIT(0) // 默认初始态
        , PENDING(1), CONNECTED(3), CONNECTING(2), DISCONNECTED(4), CONNECTFAIL(5);

        int stateIntValue;

        State(int theStateIntValue) {
            stateIntValue = theStateIntValue;
        }
    }

    @Override
    public String toString() {
        return "state is:" + state;
    }

}
