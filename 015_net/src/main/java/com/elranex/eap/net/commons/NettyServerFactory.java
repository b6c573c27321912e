/*
 * Creates the network servers and connects the network layer to the device event system. Each
 * getter builds a new server on every call, using the port from TransportConfig unless one is
 * passed, so the caller owns the returned server and starts it. eventListenerRegister maps each
 * device event type to its network listener class in DeviceContext. prepare runs that
 * registration, then starts a NetTimer, and is guarded so it completes at most once per process.
 */
package com.elranex.eap.net.commons;

import com.elranex.eap.device.DeviceContext;
import com.elranex.eap.device.EventType;
import com.elranex.eap.net.constants.TransportConfig;
import com.elranex.eap.net.context.NetTimer;
import com.elranex.eap.net.event.NetAdoptEventListener;
import com.elranex.eap.net.event.NetClearApEventListener;
import com.elranex.eap.net.event.NetForgetEventListener;
import com.elranex.eap.net.event.NetInfoEventListener;
import com.elranex.eap.net.event.NetInitialSettingSyncEventListener;
import com.elranex.eap.net.event.NetPortalAuthEventListener;
import com.elranex.eap.net.event.NetRebootTimeoutEventListener;
import com.elranex.eap.net.event.NetSettingEventListener;
import com.elranex.eap.net.event.NetUpgradeEventListener;
import com.elranex.eap.net.server.adopt.EapAdoptServer;
import com.elranex.eap.net.server.discovery.EapDiscoveryServer;
import com.elranex.eap.net.server.manage.EapManageServer;

import java.net.InetSocketAddress;

/**
 * netty服务端的一个简单工厂
 * 
 * TODO 子服务数量多可以采用反射实现，或者使用spring、guice等容器管理
 *
 */
public class NettyServerFactory {

	/**
	 * 获取一个默认端口的AP发现服务
	 * 
	 * @return
	 */
	public static EapDiscoveryServer getEapDiscoveryServer() {
		return new EapDiscoveryServer(new InetSocketAddress(TransportConfig.EAP_DISCOVERY_PORT));
	}

	/**
	 * 获取一个端口可指定的Eap发现服务
	 * 
	 * @param port
	 * @return
	 */
	public static EapDiscoveryServer getEapDiscoveryServer(int port) {
		return new EapDiscoveryServer(new InetSocketAddress(port));
	}

	/**
	 * 获取一个管理服务
	 * 
	 * @return
	 */
	public static EapManageServer getEapManageServer() {
		return new EapManageServer(TransportConfig.EAP_MANAGE_PORT);
	}

	/**
	 * 获取一个管理服务
	 * 
	 * @return
	 */
	public static EapManageServer getEapManageServer(int port) {
		return new EapManageServer(port);
	}

	/**
	 * 获取一个AP接纳服务
	 * 
	 * @return
	 */
	public static EapAdoptServer getEapAdoptServer() {
		return new EapAdoptServer(TransportConfig.EAP_ADOPT_PORT);
	}

	/**
	 * 获取一个端口可指定AP接纳服务
	 * 
	 * @param port
	 * @return
	 */
	public static EapAdoptServer getEapAdoptServer(int port) {
		return new EapAdoptServer(port);
	}

	/**
	 * 注册事件监听器
	 */
	public static void eventListenerRegister() {
		// Listeners are registered as classes, not instances. This method has no guard of its own,
		// so each call repeats every registration call; prepare is the guarded path.
		DeviceContext.eventRegister(EventType.EVENT_ADOPT, NetAdoptEventListener.class);
		DeviceContext.eventRegister(EventType.EVENT_FORGET, NetForgetEventListener.class);
		DeviceContext.eventRegister(EventType.EVENT_SETTING, NetSettingEventListener.class);
		DeviceContext.eventRegister(EventType.EVENT_INITIAL_SETTING_SYNC, NetInitialSettingSyncEventListener.class);
		DeviceContext.eventRegister(EventType.EVENT_UPGRADE, NetUpgradeEventListener.class);
		DeviceContext.eventRegister(EventType.EVENT_REBOOT_TIMEOUT, NetRebootTimeoutEventListener.class);
		DeviceContext.eventRegister(EventType.EVENT_INFO, NetInfoEventListener.class);
		DeviceContext.eventRegister(EventType.EVENT_PORTAL_AUTH, NetPortalAuthEventListener.class);
		DeviceContext.eventRegister(EventType.EVENT_CLEAR_AP, NetClearApEventListener.class);
	}

	/**
	 * 启动前的准备：注册事件监听器并启动连接超时检查；每个进程只执行一次
	 */
	public static synchronized void prepare() {
		// The flag is checked and set inside this synchronized method, so two concurrent callers
		// cannot both pass the check.
		if (prepared) {
			return;
		}
		eventListenerRegister();
		new NetTimer().start();
		// The flag is set only after both steps return, so if registration or the timer start
		// throws, a later call starts again from the beginning.
		prepared = true;
	}

	/**
	 * Read and written only under prepare's class lock, so it needs no volatile.
	 */
	private static boolean prepared = false;
}
