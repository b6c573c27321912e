package com.elranex.eap.device;

/**
 * 业务处理接口
 * 
 */
public interface EventListener {

    /**
     * 事件处理
     * 
     * @param event
     */
    void handle(Event event);
}
