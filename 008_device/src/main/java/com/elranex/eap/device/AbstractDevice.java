/*
 * Base for every managed device: it holds the device id, login IP, AAA credentials, L3 flag, retry
 * count and pending refresh time, and owns a DeviceState built for it in the constructor. Events
 * enter through knock, which flags the device as busy and hands the event to that state machine.
 * The state machine checks the event, moves the state and then calls back handle, which forwards
 * to the subclass's dispatch. All the state queries read that one DeviceState, so they show
 * transitions made during the current knock.
 */
package com.elranex.eap.device;

import com.elranex.eap.device.constants.DeviceConfig;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 设备基础类，所有设备都必须继承该类 */
public abstract class AbstractDevice implements LifeCycle {

    Logger logger = LoggerFactory.getLogger(this.getClass());

    /** 设备状态机 */
    private DeviceState deviceState = null;

    /** 设备mac */
    private String deviceId;

    /** 设备IP */
    private String ip;

    /** 设备是否正在处理报文 */
    private boolean isProcess = false;

    /** Eap Controller向设备发送报文时，发包重试次数 */
    private int retryTimes = 0;

    /** 刷新时间 */
    private volatile long refreshTime;

    /** AAA认证用户名 */
    private String username = "";

    /** AAA认证密码 */
    private String password = "";

    /** 对L3的支持 */
    private boolean isL3Supported = true;

    public AbstractDevice() {
        // The state machine keeps a back reference to this device so it can call handle after a
        // valid transition; every device therefore starts in INIT.
        deviceState = new DeviceState(this);
    }

    /**
     * 处理网络事件，由设备状态机校验并处理
     * 
     * @param event
     */
    public void knock(Event event) {
        // isProcess reads true for the whole time the state machine and the listeners run on this
        // event.
        setProcess(true);

        // Binding the event to this device lets the listeners reached through dispatch find the
        // device from the event itself.
        event.setDevice(this);
        // 处理设备状态
        getDeviceState().handle(event);
        setProcess(false);
    }

    /**
     * 设备事件处理方法
     * 
     * @param event
     */
    public void handle(Event event) {
        // DeviceState calls this only after the event passed its state check and the state was
        // updated, so dispatch sees the new state.
        dispatch(event);
    }

    /**
     * 判断设备是否在线、离线、初始化方法
     * 
     * @return
     */
    public boolean isInit() {
        return getDeviceState().isInit();
    }

    public boolean isConnected() {
        return getDeviceState().isConnected();
    }

    public boolean isConnecting() {
        return getDeviceState().isConnecting();
    }

    public boolean isPending() {
        return getDeviceState().isPending();
    }

    public boolean isDisConnected() {
        return getDeviceState().isDisConnected();
    }

    public DeviceState getDeviceState() {
        return deviceState;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public boolean isProcess() {
        return isProcess;
    }

    public void setProcess(boolean isProcess) {
        this.isProcess = isProcess;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void incRetryTimes() {
        retryTimes += 1;
    }

    public boolean isRetryable() {
        // Retries are allowed while the counter stays below DeviceConfig.MAX_RETRY_TIMES; this
        // class only ever increments it, so once the limit is reached the answer stays false.
        return retryTimes < DeviceConfig.MAX_RETRY_TIMES;
    }

    /**
     * 各个设备具体的业务实现方法
     * 
     * @param event
     */
    public abstract void dispatch(Event event);

    /**
     * 获取pending刷新时间
     * <p/>
     * 未连接的设备收到discovery事件时，会刷新pending时间
     */
    public long getRefreshTime() {
        return refreshTime;
    }

    /**
     * Refreshes the pending time; called when the device receives a discovery message while it isn't in connected
     * state.
     */
    public void refresh() {
        logger.debug("refresh pending time for mac: " + deviceId);
        // Epoch milliseconds; the field is volatile because DeviceContext's cleanup task reads it
        // from its own thread while event handling writes it.
        this.refreshTime = System.currentTimeMillis();
    }

    /**
     * 设备是否超时
     * 
     * @return
     */
    public boolean isTimeout() {
        // The configured timeout is in seconds, so it is multiplied by 1000. For example, with a
        // 60 second limit and a last refresh 61000 ms ago, 61000 > 60000 gives true; a device
        // never refreshed keeps refreshTime 0 and counts as timed out at once.
        return (System.currentTimeMillis() - getRefreshTime()) > DeviceConfig.CLEAN_PENDING_DEVICE_TIMEOUT * 1000;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isL3Supported() {
        return isL3Supported;
    }

    public void setL3Supported(boolean isL3Supported) {
        this.isL3Supported = isL3Supported;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
