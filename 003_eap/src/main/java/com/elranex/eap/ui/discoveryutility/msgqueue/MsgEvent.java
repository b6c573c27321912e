package com.elranex.eap.ui.discoveryutility.msgqueue;

import com.elranex.eap.ui.discoveryutility.model.APModel;

/**
 * One event on the EventQueueManager queue: the AP's mac, what happened to it and its model.
 */
public class MsgEvent {

	private final String mac;

	private final UEventType type;

	/**
	 * Held by reference, so changes made to the model after the event is queued show in the event
	 * too.
	 */
	private final APModel msg;

	public MsgEvent(String mac, UEventType type, APModel msg) {
		this.mac = mac;
		this.type = type;
		this.msg = msg;
	}

	public String getMac() {
		return mac;
	}

	public UEventType getType() {
		return type;
	}

	public APModel getMsg() {
		return msg;
	}
}
