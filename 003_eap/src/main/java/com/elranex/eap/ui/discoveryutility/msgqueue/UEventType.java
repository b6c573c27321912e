/*
 * Kinds of AP events passed through the queue to EventProcessService.
 */
package com.elranex.eap.ui.discoveryutility.msgqueue;

/**
 * 消息中转队列事件类型
 * 
 */
public enum UEventType {
	DISCOVER,
	UPDATE,
	DELETE;
}
