/*
 * Tracks one device's lifecycle state and filters the events it sees. handle checks the event
 * against the current state and drops it silently if not allowed. Otherwise it applies any
 * transition and only then calls back the owning device, so listeners run with the new state in
 * place. Leaving CONNECTING also marks an existing mesh entry as refresh-complete.
 */
package com.elranex.eap.device;

import com.elranex.eap.domain.mesh.bean.MeshState;
import com.elranex.eap.domain.message.TimeoutType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceStateMachine implements DeviceOperations {

	private Logger logger = LoggerFactory.getLogger(this.getClass());

	private DeviceStatus state = DeviceStatus.INIT; // init

	private AbstractDevice device;

	public DeviceStateMachine(AbstractDevice device) {
		this.device = device;
	}

	@Override
	public void handle(Event event) {
		String deviceId = event.getDeviceId();
		logger.debug("handling {} event for mac {}", event.getType(), deviceId);
		DeviceStatus prevState = this.state;
		if (!this.isEventAllowed(event)) {
			logger.debug("invalid event state {} for mac {}", this.state, deviceId);
			return;
		}
		this.updateState(event.getType());
		if (prevState != this.state) {
			logger.debug("change device state from " + prevState.name() + " to " + this.state.name() + " for device :"
					+ deviceId);
			// Example: adopt success moving CONNECTING to CONNECTED, or an adopt timeout moving it
			// back to PENDING, both notify MeshState when the device has a mesh entry.
			if (prevState == DeviceStatus.CONNECTING && MeshState.isExist(deviceId)) {

				MeshState.refreshComplete(deviceId);
			}
		}

		device.handle(event);
	}

	/**
	 * Discovery is rejected unless the state is INIT, DISCONNECTED, PENDING or CONNECTED; adopt
	 * needs PENDING; setting, info, initial-sync and portal events need CONNECTED; each timeout
	 * reason must match its state; adopt replies need CONNECTING. Other event types pass.
	 */
	private boolean isEventAllowed(Event event) {
		EventType type = event.getType();

		if (type == EventType.EVENT_DISCOVERY) {
			if (!isInit() && !isDisConnected() && !isPending() && !isConnected()) {
				return false;
			}
		}

		if (type == EventType.EVENT_ADOPT && !isPending()) {
			return false;
		}

		if ((type == EventType.EVENT_SETTING || type == EventType.EVENT_INFO
				|| type == EventType.EVENT_INITIAL_SETTING_SYNC || (type == EventType.EVENT_PORTAL_AUTH)
				|| type == EventType.EVENT_PORTAL_QUERY) && !isConnected()) {
			return false;
		}

		if (type == EventType.EVENT_TIMEOUT) {
			// The reason travels as the inbound message content and must be a TimeoutType, or the
			// cast fails.
			TimeoutType reason = (TimeoutType) event.getIn().getMessageContent();
			if ((reason == TimeoutType.PENDING_TIMEOUT && !isPending())
					|| (reason == TimeoutType.ADOPT_TIMEOUT && !isConnecting())
					|| (reason == TimeoutType.CONNECTED_TIMEOUT && !isConnected())) {
				return false;
			}
		}

		if ((type == EventType.EVENT_ADOPT_FAIL || type == EventType.EVENT_ADOPT_SUCCESS) && !isConnecting()) {
			return false;
		}

		return true;
	}

	/**
	 * INIT or DISCONNECTED on discovery, and CONNECTING on adopt failure or timeout, go to
	 * PENDING; PENDING on adopt goes to CONNECTING; CONNECTING on adopt success goes to CONNECTED;
	 * CONNECTED on forget or timeout goes to DISCONNECTED. Anything else, such as discovery while
	 * PENDING or a pending timeout, keeps the state.
	 */
	private void updateState(EventType type) {
		if ((type == EventType.EVENT_DISCOVERY && (isInit() || isDisConnected()))
				|| (type == EventType.EVENT_ADOPT_FAIL && isConnecting())
				|| (type == EventType.EVENT_TIMEOUT && isConnecting())) {
			this.state = DeviceStatus.PENDING;
		} else if (type == EventType.EVENT_ADOPT && isPending()) {
			this.state = DeviceStatus.CONNECTING;
		} else if (type == EventType.EVENT_ADOPT_SUCCESS && isConnecting()) {
			this.state = DeviceStatus.CONNECTED;
		} else if ((type == EventType.EVENT_FORGET || type == EventType.EVENT_TIMEOUT) && isConnected()) {
			this.state = DeviceStatus.DISCONNECTED;
		}
	}

	@Override
	public boolean isPending() {
		return this.state == DeviceStatus.PENDING;
	}

	@Override
	public boolean isConnecting() {
		return this.state == DeviceStatus.CONNECTING;
	}

	@Override
	public boolean isConnected() {
		return this.state == DeviceStatus.CONNECTED;
	}

	@Override
	public boolean isDisConnected() {
		return this.state == DeviceStatus.DISCONNECTED;
	}

	@Override
	public boolean isInit() {
		return this.state == DeviceStatus.INIT;
	}

	public DeviceStatus getState() {
		return state;
	}

	public void setState(DeviceStatus state) {
		this.state = state;
	}

	@Override
	public String toString() {
		return "state is:" + state;
	}
}
