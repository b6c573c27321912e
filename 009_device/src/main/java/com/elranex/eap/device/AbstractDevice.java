/*
 * Holds the identity, address, login and timing data of one managed device, together with a
 * DeviceStateMachine created in the constructor. Events enter through knock, which passes them to
 * that state machine. When the machine accepts an event it calls back handle, which forwards to
 * the subclass's dispatch. The is-state queries all read the machine. Refresh time and retry count
 * are checked against DeviceConfig limits in isTimeout and isRetryable.
 */
package com.elranex.eap.device;

import com.elranex.eap.device.config.DeviceConfig;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDevice implements DeviceOperations {

    Logger logger = LoggerFactory.getLogger(this.getClass());

    public AbstractDevice() {
        this.deviceState = new DeviceStateMachine(this);
    }
    
    private DeviceStateMachine deviceState = null;
    
    private String deviceId;

    private String ip;

    private boolean isProcess = false;

    private int retryTimes = 0;
    
    /**
     * Written by refresh on event threads and read by isTimeout on the scheduler's thread;
     * volatile makes the latest write visible there.
     */
    private volatile long refreshTime;
    
    // login info, only for adoption. 
    private String username = "";
    private String password = "";
    private boolean isL3Supported = true;
    
    public abstract void dispatch(Event event);
    
    /**
     * Flags the device as in process only for the duration of the state-machine call, and attaches
     * this device to the event before handing it on; DeviceContext calls this while holding the
     * device id's lock.
     */
    public void knock(Event event) {
        this.setProcess(true);
        event.setDevice(this);
        this.getDeviceState().handle(event);
        this.setProcess(false);
    }
    
    /**
     * The state machine calls this only after it has accepted the event and applied any state
     * change, so listeners see the new state.
     */
    @Override
    public void handle(Event event) {
        this.dispatch(event);
    }
    
    @Override
    public boolean isInit() {
        return this.getDeviceState().isInit();
    }
    
    @Override
    public boolean isConnected() {
        return this.getDeviceState().isConnected();        
    }
    
    @Override
    public boolean isConnecting() {        
        return this.getDeviceState().isConnecting();
    }
    
    @Override
    public boolean isPending() {
        return this.getDeviceState().isPending();
    }
    
    @Override
    public boolean isDisConnected() {
        return this.getDeviceState().isDisConnected();
    }

    public DeviceStateMachine getDeviceState() {
        return deviceState;
    }

    // Setter and Getter

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public boolean isProcess() {
        return isProcess;
    }

    public void setProcess(boolean process) {
        isProcess = process;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void incRetryTimes() {
        this.retryTimes++;
    }    
        
    /**
     * True while fewer attempts than DeviceConfig.maxRetryTimes have been counted; with a limit of
     * 3, counts 0, 1 and 2 allow a retry and 3 does not.
     */
    public boolean isRetryable() {
        return this.retryTimes < DeviceConfig.maxRetryTimes ? true : false;
    }
    
    public long getRefreshTime() {
        return refreshTime;
    }
    
    public void refresh() {
        logger.debug("refresh pending time for mac: " + this.deviceId);
        this.refreshTime = System.currentTimeMillis();
    }
    
    /**
     * Compares milliseconds since the last refresh with a timeout given in seconds; with a timeout
     * of 60, a refresh 61,000 ms ago is timed out and one exactly 60,000 ms ago is not. The 1000L
     * keeps the product in long arithmetic.
     */
    public boolean isTimeout() {
        return (System.currentTimeMillis() - this.getRefreshTime()) > DeviceConfig.pendingCleanTimeout * 1000L ? true : false;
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

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    public boolean isL3Supported() {
        return isL3Supported;
    }

    public void setL3Supported(boolean isL3Supported) {
        this.isL3Supported = isL3Supported;
    }
}
