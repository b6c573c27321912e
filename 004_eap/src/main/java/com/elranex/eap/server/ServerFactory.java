/*
 * Builds the three server types, each either on a fixed port taken from NettyConfig or on a port
 * the caller passes in. It also maps each device EventType to the handler class that DeviceContext
 * should use for it. The create methods only call constructors and return the result.
 * registerEventHandlers passes classes, not instances, so creating the handlers is left to
 * DeviceContext.
 */
package com.elranex.eap.server;

import com.elranex.eap.device.DeviceContext;
import com.elranex.eap.device.EventType;
import com.elranex.eap.net.config.NettyConfig;
import com.elranex.eap.net.event.AuthenticationHandler;
import com.elranex.eap.net.event.AuthorizationHandler;
import com.elranex.eap.net.event.ClearApHandler;
import com.elranex.eap.net.event.ConfigApplyHandler;
import com.elranex.eap.net.event.ConfigPushHandler;
import com.elranex.eap.net.event.ConfigUpdateHandler;
import com.elranex.eap.net.event.DisconnectHandler;
import com.elranex.eap.net.event.ForgetHandler;
import com.elranex.eap.net.event.IpChangeHandler;
import com.elranex.eap.net.event.UpgradeHandler;
import com.elranex.eap.net.server.manage.EapServer;
import com.elranex.eap.startup.transport.http.HttpServer;
import com.elranex.eap.net.netty.server.BroadcastServer;

import java.net.InetSocketAddress;

/**
 * Factory for the server instances; also registers the device event handlers.
 */
public class ServerFactory {

    /**
     * InetSocketAddress built from a port alone uses the wildcard address, so the default TCP
     * server listens on NettyConfig.discoveryPort on every local interface.
     */
    public static BroadcastServer createDefaultTcpServer() {
        return new BroadcastServer(new InetSocketAddress(NettyConfig.discoveryPort));
    }

    public static BroadcastServer createTcpServer(int port) {
        return new BroadcastServer(new InetSocketAddress(port));
    }

    /**
     * The UDP server takes a bare port number rather than a socket address; by default it uses
     * NettyConfig.managePort.
     */
    public static EapServer createDefaultUdpServer() {
        return new EapServer(NettyConfig.managePort);
    }

    public static EapServer createUdpServer(int port) {
        return new EapServer(port);
    }

    /**
     * The HTTP server defaults to NettyConfig.adoptPort.
     */
    public static HttpServer createDefaultHttpServer() {
        return new HttpServer(NettyConfig.adoptPort);
    }

    public static HttpServer createHttpServer(int port) {
        return new HttpServer(port);
    }

    /**
     * Register all device event handlers with the {@link DeviceContext}.
     */
    public static void registerEventHandlers() {
        // Each registration ties one EventType to one handler class.
        DeviceContext.eventRegister(EventType.EVENT_ADOPT, AuthenticationHandler.class);
        DeviceContext.eventRegister(EventType.EVENT_FORGET, ForgetHandler.class);
        DeviceContext.eventRegister(EventType.EVENT_SETTING, ConfigPushHandler.class);
        DeviceContext.eventRegister(EventType.EVENT_INITIAL_SETTING_SYNC, ConfigApplyHandler.class);
        DeviceContext.eventRegister(EventType.EVENT_UPGRADE, UpgradeHandler.class);
        // The pairings do not follow the names: a reboot timeout goes to DisconnectHandler, and
        // EVENT_INFO goes to ConfigUpdateHandler.
        DeviceContext.eventRegister(EventType.EVENT_REBOOT_TIMEOUT, DisconnectHandler.class);
        DeviceContext.eventRegister(EventType.EVENT_INFO, ConfigUpdateHandler.class);
        DeviceContext.eventRegister(EventType.EVENT_PORTAL_AUTH, AuthorizationHandler.class);
        DeviceContext.eventRegister(EventType.EVENT_CLEAR_AP, ClearApHandler.class);
        // LAN setting replies go to IpChangeHandler.
        DeviceContext.eventRegister(EventType.EVENT_LAN_SETTING_REPLY, IpChangeHandler.class);
    }
}
