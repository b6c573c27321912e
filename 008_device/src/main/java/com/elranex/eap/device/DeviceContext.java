/*
 * Singleton entry point that turns network events into device work. knock checks that the
 * controller has started and creates a device in the DeviceStore on a first DISCOVERY or upgrade
 * event. Under a per-device lock from DeviceLock it then runs preKnockEvent, the device's own
 * knock and postKnockEvent, in that order. Pre-processing copies adopt credentials, L3 support,
 * pending refresh time and remote IP onto the device before the state machine sees the event;
 * post-processing removes devices whose event and resulting state mean they are finished. A task
 * scheduled by the private constructor feeds PENDING_TIMEOUT events for stale pending devices back
 * through knock.
 */
package com.elranex.eap.device;

import com.elranex.eap.controller.Controller;
import com.elranex.eap.device.constants.DeviceConfig;
import com.elranex.eap.device.listener.AbstractListener;
import com.elranex.eap.domain.eapstats.DeviceInfo;
import com.elranex.eap.domain.message.Authentication;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.Message;
import com.elranex.eap.domain.message.MessageBody;
import com.elranex.eap.domain.message.TimeoutType;
import com.elranex.eap.domain.message.body.DiscoveryBody;
import com.elranex.eap.util.ConstVar;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * EapDeviceContext提供设备上下文和业务处理
 * <p>
 * EapDeviceContext为Eap Controller设备管理；DeviceLock为设备锁，维护者deviceID与一把锁的关系，获取设备锁；
 * DeviceState为设备状态，维护设备状态转换；DeviceStore为设备列表，维护设备列表；
 * 
 * 
 */
public final class DeviceContext {

    private static final Logger logger = LoggerFactory.getLogger(DeviceContext.class);

    /**
     * Built during class initialization, so the cleanup schedule starts the first time any static
     * member of DeviceContext is used.
     */
    private static final DeviceContext DEVICE_CONTEXT = new DeviceContext();

    private DeviceStore deviceStore = new DeviceStore();

    private EventLoopRegister eventLoopRegister = new EventLoopRegister();

    private DeviceContext() {
        scanProcessor();
    }

    private void scanProcessor() {
        // A single thread means cleanup runs never overlap one another.
        ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
        // The first run comes after 10 seconds, then one every CLEAN_PENDING_DEVICE_FREQUENCY
        // seconds.
        service.scheduleAtFixedRate(new CleanPendingDeviceTask(), 10, DeviceConfig.CLEAN_PENDING_DEVICE_FREQUENCY,
                TimeUnit.SECONDS);
    }

    /** 清理Pending Device */
    class CleanPendingDeviceTask implements Runnable {

        public void run() {
            // Works on a snapshot; a device picked here may change state before its event runs,
            // and DeviceState then drops the timeout because the device is no longer pending.
            List<AbstractDevice> pendingDevices = deviceStore.getPendingDevices();
            if (null != pendingDevices && pendingDevices.size() > 0) {
                for (AbstractDevice device : pendingDevices) {
                    if (device.isTimeout()) {
                        logger.debug("Pending device time out for mac : " + device.getDeviceId());

                        // create timeout event for pending device, device will be cleared after handle the event
                        Event e = new Event(EventType.EVENT_TIMEOUT, device.getDeviceId(), new Message(TimeoutType.class,
                                TimeoutType.PENDING_TIMEOUT));
                        // Catching here keeps one device's failure from ending the loop and from
                        // escaping run, which would cancel all later scheduled runs.
                        try {
                            knock(e);
                        } catch (RuntimeException ex) {
                            logger.error("Failed to handle pending timeout for mac : " + device.getDeviceId(), ex);
                        }
                    }
                }
            }
        }
    }

    /**
     * 判断所有AP中是否有正在连接的
     * 
     * @param apMacList
     * @return
     */
    public static boolean existConnectingDevice(List<String> apMacList) {
        // A null or empty list cannot hold a connecting device.
        if (CollectionUtils.isEmpty(apMacList))
            return false;
        for (String mac : apMacList) {
            AbstractDevice device = DEVICE_CONTEXT.deviceStore.getDevice(mac);
            // Macs that are not in the store are skipped, not counted.
            if (null != device && device.getDeviceState().isConnecting())
                return true;
        }

        return false;
    }

    public static List<AbstractDevice> getDevices() {
        return DEVICE_CONTEXT.deviceStore.getDevices();
    }

    /**
     * To process net event
     * 
     * @param event
     */
    public static void knock(Event event) {
        // Events that arrive before the controller has started are dropped without touching the
        // store or the event's out message.
        if (!Controller.isStarted()) {
            logger.info("Eap Controller isn't prepared to handle event");
            return;
        }
        // add the device first if it isn't in the store yet
        if (!DEVICE_CONTEXT.check(event)) {
            // The unlocked check is a fast path; addDevice repeats it under the instance monitor
            // so two first events arriving together for one mac create only one device.
            DEVICE_CONTEXT.addDevice(event);
        }

        // The store is read again because addDevice only creates devices for DISCOVERY, UPGRADE
        // and UPGRADE_REPLY; any other event for an unknown mac finds null here.
        AbstractDevice device = DEVICE_CONTEXT.deviceStore.getDevice(event.getDeviceId());

        if (null == device) {
            // The failure is reported in the event's out message, created if absent, so the caller
            // can see why nothing was handled.
            if (null == event.getOut()) {
                event.setOut(new Message());
            }
            event.getOut().setSuccess(false);
            event.getOut().setMessageContent("can't find or create device for mac :" + event.getDeviceId());
            logger.warn("can't find or create device for mac :" + event.getDeviceId() + ", eventType : "
                    + event.getType());
        } else {
            // synchronized according to the Eap device id
            synchronized (DeviceLock.getLock(event.getDeviceId())) {
                logger.debug("before handle " + event.getType() + " event for mac :" + device.getDeviceId()
                        + ", device state is :" + device.getDeviceState().getState());
                // Holding the mac's lock across all three steps makes events for one device,
                // including timeouts from the cleanup thread, run one at a time, while other
                // devices proceed in parallel.
                preKnockEvent(device, event);
                device.knock(event);
                postKnockEvent(device, event);
            }
        }
    }

    /**
     * 各类Event处理前，针对需要任务的Event进行预处理
     * 
     * @param device
     * @param event
     */
    private static void preKnockEvent(AbstractDevice device, Event event) {
        EventType type = event.getType();

        // 根据事件类型将相关信息设置到event对应的设备中
        if (type == EventType.EVENT_ADOPT) {
            // ADOPT events must carry an Authentication as inbound content; its credentials are
            // stored before the state machine moves the device to CONNECTING.
            Authentication auth = (Authentication) event.getIn().getMessageContent();
            device.setUsername(auth.getUserName());
            device.setPassword(auth.getPassword());
        } else if (event.getType() == EventType.EVENT_DISCOVERY) {
            // 判断设备对L3的支持情况
            decideL3Support(device, event);
            // Reads the state from before this event's transition, so a new INIT device is
            // refreshed here and its pending timer starts now rather than from refreshTime 0.
            if (!device.isConnected()) { // refresh pending time
                device.refresh();
            }
            // set remote ip
            String remoteIp = getRemoteIp(event);
            // The IP becomes null when the discovery carries no device info.
            updateRemoteIp(device, remoteIp);
        }
    }

    /**
     * 在Event处理后,判断是否可以清除Device
     * 
     * @param device
     * @param event
     */
    private static void postKnockEvent(AbstractDevice device, Event event) {
        // Removal is decided after the state machine ran: a FORGET that left the device
        // DISCONNECTED, a PENDING_TIMEOUT while still PENDING, a REBOOT_TIMEOUT while CONNECTED,
        // or a CLEAR_AP in any state. For example, a FORGET on a CONNECTED device moves it to
        // DISCONNECTED inside knock and is removed here; a later DISCOVERY for that mac creates a
        // fresh device in INIT.
        EventType type = event.getType();
        // 根据事件类型判断该设备是否需要在Eap Controller中清除
        if ((type == EventType.EVENT_FORGET && device.isDisConnected())
                || (type == EventType.EVENT_TIMEOUT && event.getIn().getMessageContent() == TimeoutType.PENDING_TIMEOUT && device
                        .isPending()) || (type == EventType.EVENT_REBOOT_TIMEOUT && device.isConnected())
                || (type == EventType.EVENT_CLEAR_AP)) {
            // clean device
            DEVICE_CONTEXT.deviceStore.removeDevice(device.getDeviceId());
            logger.debug("Clean device for mac :" + device.getDeviceId());
        }
    }

    /**
     * 通过discovery中包含的L3信息设置设备对L3是否支持
     * 
     * @param device
     * @param event
     */
    private static void decideL3Support(AbstractDevice device, Event event) {
        // For DISCOVERY the inbound content must be an EapMessage whose body is a DiscoveryBody,
        // or the casts below throw.
        if (event.getType() != EventType.EVENT_DISCOVERY) {
            return;
        }
        Message message = event.getIn();
        EapMessage eapMessage = (EapMessage) message.getMessageContent();
        DiscoveryBody discoveryBody = (DiscoveryBody) eapMessage.getBody();
        boolean isL3Supported = isL3Supported(discoveryBody);
        // Each discovery overwrites the flag set by the one before it.
        if (isL3Supported) {
            device.setL3Supported(true);
        } else {
            device.setL3Supported(false);
        }
    }

    /**
     * 通过设备discovery中的版本和型号信息判断设备是否支持L3的特性
     * 
     * @param body
     * @return
     */
    private static boolean isL3Supported(DiscoveryBody body) {
        DeviceInfo di = body.getDeviceInfo();
        // Missing device info counts as supported; otherwise ConstVar.supportL3 decides from the
        // model and firmware version.
        if (di == null) {
            return true;
        }
        String version = di.getFirmwareVersion();
        String model = di.getModel();
        return ConstVar.supportL3(model, version);
    }

    // update device login ip according to remoteIp from event
    private static void updateRemoteIp(AbstractDevice device, String remoteIp) {
        device.setIp(remoteIp);
    }

    public static void eventRegister(EventType eventType, Class<? extends AbstractListener> listener) {
        // Failures to build or add the listener are logged and swallowed inside EventLoopRegister.
        DEVICE_CONTEXT.eventLoopRegister.register(eventType, listener);
    }

    public static boolean isDeviceConnected(String deviceId) {
        // Unknown devices give false.
        return DEVICE_CONTEXT.deviceStore.isDeviceConnected(deviceId);
    }

    /**
     * 通过设备Mac，获取设备
     * 
     * @param deviceId
     * @return
     */
    public static AbstractDevice getDevice(String deviceId) {
        return DEVICE_CONTEXT.deviceStore.getDevice(deviceId);
    }

    /**
     * 判断设备是否已在Eap Controller中
     * 
     * @param event
     * @return
     */
    private boolean check(Event event) {
        // Checks presence by device id only; the device's state is not considered.
        return deviceStore.isExist(event.getDeviceId());
    }

    /**
     * 设备首次上线，将设备添加到设备列表中
     * 
     * @param event
     */
    private synchronized void addDevice(Event event) {

        // Checked again under this method's lock, because knock's first check ran without it.
        if (!check(event)) {
            if (event.getType().equals(EventType.EVENT_DISCOVERY)) {// discovery
                AbstractDevice device = new ActiveDevice();
                device.setDeviceId(event.getDeviceId());
                // set device login ip
                String remoteIp = getRemoteIp(event);
                device.setIp(remoteIp);
                deviceStore.addDevice(device);
                logger.debug("discovery new device , mac : " + event.getDeviceId());
            }
            if (event.getType().equals(EventType.EVENT_UPGRADE)
                    || event.getType().equals(EventType.EVENT_UPGRADE_REPLY)) {// upgrading
                // Upgrade events can register a device that was never discovered; no IP is set,
                // since only discovery bodies carry one.
                AbstractDevice device = new ActiveDevice();
                device.setDeviceId(event.getDeviceId());
                deviceStore.addDevice(device);
                logger.debug("add device for upgrade for mac : " + event.getDeviceId());
            }
        }
    }

    private static String getRemoteIp(Event event) {
        // Returns null unless the inbound content is an EapMessage with a DiscoveryBody that
        // includes DeviceInfo.
        Object messageContent = event.getIn().getMessageContent();
        if (messageContent instanceof EapMessage) {
            EapMessage inMessage = (EapMessage) messageContent;
            MessageBody body = inMessage.getBody();
            if (body instanceof DiscoveryBody) {
                DiscoveryBody discoveryBody = (DiscoveryBody) inMessage.getBody();
                DeviceInfo deviceInfo = discoveryBody.getDeviceInfo();
                return deviceInfo == null ? null : deviceInfo.getIp();
            }

        }
        return null;
    }
}
