/*
 * Contract shared by devices and their state machine: event handling plus five state checks.
 */
package com.elranex.eap.device;

/**
 * 设备生命周期接口定义,所有内部设备必须实现该接口
 * 
 */
public interface LifeCycle {

    void handle(Event event);

    boolean isInit();

    boolean isPending();

    boolean isConnecting();

    boolean isConnected();

    boolean isDisConnected();
}
