/*
 * Routes device events through one process-wide instance. knock looks up or creates the device for
 * the event's id, then, under that id's lock, copies event data onto the device, runs its state
 * machine and listeners, and removes the device if the event ended its life. Only discovery,
 * upgrade and upgrade-reply events can create a device. Building the instance also starts a
 * scheduler that feeds pending timeouts back through knock.
 */
package com.elranex.eap.device;

import com.elranex.eap.controller.Controller;
import com.elranex.eap.device.config.DeviceConfig;
import com.elranex.eap.domain.eapstats.DeviceInfo;
import com.elranex.eap.domain.mesh.bean.MeshState;
import com.elranex.eap.domain.message.Authentication;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.Message;
import com.elranex.eap.domain.message.TimeoutType;
import com.elranex.eap.domain.message.body.DiscoveryBody;
import com.elranex.eap.device.handler.MessageEventHandler;
import com.elranex.eap.util.ConstVar;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public final class DeviceContext {

	static final Logger log = LoggerFactory.getLogger(DeviceContext.class);

	/**
	 * Built once in the static initializer, so the scheduler starts when this class is first
	 * loaded.
	 */
	private final static DeviceContext instance;

	DeviceStore deviceStore;

	private ListenerRegistrar listenerRegistrar = new ListenerRegistrar();

	static {
		instance = new DeviceContext();
	}

	private DeviceContext() {

		this.deviceStore = new DeviceStore();
		this.startScheduler();
	}

	private void startScheduler() {

		// One thread runs the checker, so runs never overlap; the first check is 10 seconds after
		// start, later ones every DeviceConfig.pendingCleanFrequency seconds.
		ScheduledExecutorService pool = Executors.newSingleThreadScheduledExecutor();

		// PendingTimeoutChecker.
		pool.scheduleAtFixedRate(new PendingTimeoutChecker(this), 10, DeviceConfig.pendingCleanFrequency,
				TimeUnit.SECONDS);

	}

	/**
	 * True as soon as any listed MAC has a stored device in CONNECTING, or has no stored device
	 * and MeshState reports it connecting; a null or empty list gives false. A stored device that
	 * is not connecting never falls back to MeshState.
	 */
	public static boolean existConnectingDevice(List<String> apMacList) {
		if (CollectionUtils.isEmpty(apMacList)) {
			return false;
		}

		for (String apMac : apMacList) {
			log.debug("existConnectingDevice {}", apMac);
			AbstractDevice device = instance.deviceStore.getDevice(apMac);
			if (null != device) {
				if (device.getDeviceState().isConnecting()) {
					log.debug("device is connecting for mac: " + apMac);
					return true;
				}
			} else {
				if (MeshState.isConnecting(apMac)) {
					log.debug("device is mesh connecting for mac: " + apMac);
					return true;
				} else {
					log.debug("device is not mesh connecting for mac: " + apMac);
				}
			}
		}
		return false;
	}

	public static List<AbstractDevice> getDevices() {

		return instance.deviceStore.getAllDevices();
	}

	public static void knock(Event event) {

		// Omada Controller 没准备好
		if (!Controller.isStarted()) {
			log.info("Omada Controller isn't prepared to handle event");
			return;
		}

		// Create device in Context if event is fist message.
		if (!instance.isKnownDevice(event)) {
			instance.createDeviceIfNeeded(event);
		}

		AbstractDevice device = instance.deviceStore.getDevice(event.getDeviceId());
		// Reached when an unknown device sends an event other than discovery, upgrade or upgrade
		// reply; the failure is reported through the event's outbound message, created if absent.
		if (null == device) {
			if (null == event.getOut()) {
				event.setOut(new Message());
			}
			event.getOut().setSuccess(false);
			event.getOut().setMessageContent("can't find or create device for mac :" + event.getDeviceId());
			log.warn("can't find or create device for mac :" + event.getDeviceId() + ", eventType : "
					+ event.getType());
			return;
		}

		// Events for one id are serialized through info update, state handling and cleanup, while
		// different ids run in parallel.
		synchronized (DeviceLockRegistry.getLock(event.getDeviceId())) {

			if (log.isDebugEnabled()) {
				log.debug("before handle " + event.getType() + " event for mac :" + device.getDeviceId()
						+ ", device state is :" + device.getDeviceState().getState());
			}
			// Runs before the state machine, so credentials and discovery data are written even if
			// the machine then rejects the event.
			applyEventInfo(device, event);
			device.knock(event);
			// Runs after the state change, so its checks see the state the event left behind.
			cleanupDevice(device, event);
		}
	}

	private static void applyEventInfo(AbstractDevice device, Event event) {
		if (event.getType() == EventType.EVENT_ADOPT) {
			Authentication auth = (Authentication) event.getIn().getMessageContent();
			device.setUsername(auth.getUserName());
			device.setPassword(auth.getPassword());
		}
		else if(event.getType() == EventType.EVENT_DISCOVERY) {
			updateL3Support(device, event);
			// Each discovery from a device that is not connected restarts its pending timeout; a
			// connected device keeps its old refresh time.
			if (!device.isConnected()) {
				device.refresh();
			}			
			setDeviceIp(device, getDiscoveryIp(event));
		}
	}

	/**
	 * Removes the device when a forget left it DISCONNECTED, a pending timeout found it still
	 * PENDING, a reboot timeout came while CONNECTED, or on any clear-AP event. Example: forget on
	 * a CONNECTED device moves it to DISCONNECTED and removes it; forget on a PENDING device
	 * changes no state, so it stays stored.
	 */
	private static void cleanupDevice(AbstractDevice device, Event event) {
		EventType type = event.getType();

		if ((type == EventType.EVENT_FORGET && device.isDisConnected())
				|| (type == EventType.EVENT_TIMEOUT
						&& event.getIn().getMessageContent() == TimeoutType.PENDING_TIMEOUT && device.isPending())
				|| (type == EventType.EVENT_REBOOT_TIMEOUT && device.isConnected())) {
			instance.deviceStore.removeDevice(device.getDeviceId());
			log.debug("Clean device for mac {}", device.getDeviceId());
		} else if (type == EventType.EVENT_CLEAR_AP) {
			instance.deviceStore.removeDevice(device.getDeviceId());
			log.debug("Clean device for mac {}", device.getDeviceId());
		}
	}

	private static void updateL3Support(AbstractDevice device, Event event) {

		if (event.getType() != EventType.EVENT_DISCOVERY) {
			return;
		}
		// Only discovery events reach this; the inbound content must be an EapMessage with a
		// DiscoveryBody, or the casts fail.
		if (supportsL3((DiscoveryBody) ((EapMessage) event.getIn().getMessageContent()).getBody())) {
			device.setL3Supported(true);
		} else {
			device.setL3Supported(false);
		}
	}

	/**
	 * Missing device info counts as L3-capable; otherwise ConstVar.supportL3 decides from model
	 * and firmware version.
	 */
	private static boolean supportsL3(DiscoveryBody body) {
		DeviceInfo info = body.getDeviceInfo();
		if (info == null) {
			return true;
		}

		String fwVer = info.getFirmwareVersion();
		return ConstVar.supportL3(info.getModel(), fwVer);
	}

	private static void setDeviceIp(AbstractDevice device, String ip) {
		device.setIp(ip);
	}

	/**
	 * The class is instantiated and added to EventListenerRegistry for this type, so
	 * ActiveDevice.dispatch will call it; a failure is only logged.
	 */
	public static void eventRegister(EventType evt, Class<? extends MessageEventHandler> cls) {
		instance.listenerRegistrar.registerListener(evt, cls);
	}

	public static boolean isDeviceConnected(String deviceId) {
		return instance.deviceStore.isDeviceConnected(deviceId);
	}

	public static AbstractDevice getDevice(String deviceId) {

		return instance.deviceStore.getDevice(deviceId);
	}

	/**
	 * 判断一个事件是否来自于已知设备（即之前来过的）
	 */
	private boolean isKnownDevice(Event event) {
		return deviceStore.containsDeviceId(event.getDeviceId());
	}

	/**
	 * Synchronized on the context and re-checking isKnownDevice, so two threads racing on a new id
	 * create one device; the store's putIfAbsent also keeps only the first.
	 */
	private synchronized void createDeviceIfNeeded(Event event) {

		if (!isKnownDevice(event)) {
			// Create device for 3 type event, discovery, upgrade, upgrade reply.
			if (event.getType().equals(EventType.EVENT_DISCOVERY)) {
				AbstractDevice device = new ActiveDevice();

				device.setDeviceId(event.getDeviceId());
				// A discovery-created device takes its IP from the discovery body, which may be
				// null.
				device.setIp(getDiscoveryIp(event));
				deviceStore.addDevice(device);
				log.debug("discovery new device for mac {}", event.getDeviceId());
			}
			if (event.getType().equals(EventType.EVENT_UPGRADE)
					|| event.getType().equals(EventType.EVENT_UPGRADE_REPLY)) {
				// Upgrade-created devices get no IP and stay INIT, since no upgrade event changes
				// state, until a discovery arrives.
				AbstractDevice device = new ActiveDevice();
				device.setDeviceId(event.getDeviceId());
				deviceStore.addDevice(device);
				log.debug("add device for upgrade for mac {}", event.getDeviceId());
			}
		}
	}

	private static String getDiscoveryIp(Event event) {

		Object msgObj = event.getIn().getMessageContent();

		if (msgObj instanceof EapMessage) {
			EapMessage msg = (EapMessage) msgObj;
			if (msg.getBody() instanceof DiscoveryBody) {
				// A discovery body without device info yields null, as does any message that is
				// not a discovery body.
				DeviceInfo info = ((DiscoveryBody) msg.getBody()).getDeviceInfo();
				return info == null ? null : info.getIp();
			}
		}

		return null;
	}

}
