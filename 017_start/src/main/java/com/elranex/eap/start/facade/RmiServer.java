/*
 * Starts an RMI registry on the configured port, retrying on random nearby ports when creation
 * fails, and publishes a single LaunchInfo object in it. init stores the launcher, creates the
 * registry, then binds the LaunchInfo. Every name that binds successfully is recorded in a shared
 * static list, so shutdown can unbind them all before unexporting the registry. All state is
 * static, so init must run before bind, shutdown or startNetty, and the port in use afterwards may
 * differ from the configured one.
 */
package com.elranex.eap.start.facade;

import com.elranex.eap.start.EapBootstrap;
import com.elranex.eap.start.facade.config.EapProperties;
import com.elranex.eap.start.facade.events.LaunchEvents;
import com.elranex.eap.start.facade.rmi.LaunchInfo;

import java.rmi.Naming;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RmiServer {
	private static final Logger logger = LoggerFactory.getLogger(RmiServer.class);
	public static int rmiPort = 1099;
	private static int MAX_RETRIES = 5;
	private static Registry registry;
	private static final String HOSTNAME_PROPERTY = "java.rmi.server.hostname";
	private static LaunchInfo launchInfo = null; // 全局唯一
	private static EapBootstrap launcher = null;
	private static ArrayList<String> boundNames = new ArrayList<String>();

	/**
	 * Reads eap.rmi.port through EapProperties; Integer.valueOf throws NumberFormatException if
	 * the key is absent or not numeric, before any registry exists.
	 */
	public static void init(EapBootstrap launcher) {
		logger.debug("Begin to start init RMI.");
		// 设置端口并初始化,初始化hostname
		rmiPort = Integer.valueOf(EapProperties.getProperty("eap.rmi.port"));
		// Set before any object is exported, so stubs handed to clients name localhost as the
		// server host.
		System.setProperty(HOSTNAME_PROPERTY, "localhost");
		RmiServer.launcher = launcher;

		int retries = 0;
		while (retries < MAX_RETRIES) {
			try {
				registry = LocateRegistry.createRegistry(rmiPort);
				break;
			} catch (RemoteException e) {
				Random rand = new Random();
				// rand.nextInt() % 100 lies in -99..99, so each retry shifts the port up or down,
				// e.g. 1099 becomes 1136 or 1051, and the shifts add up across retries.
				rmiPort += rand.nextInt() % 100;
				retries++;
			}
		}

		// True only when all five attempts threw; a success on the fifth attempt breaks out with
		// retries still at 4.
		if (retries >= MAX_RETRIES) {
			LaunchEvents.dispatch("Error", "RMI init error.");
			logger.debug("Failed to init RMI.");
			return;
		}

		// 开启LaunchInfo服务端
		try {
			if (launchInfo == null) {
				launchInfo = new LaunchInfo();
			}
			bind("eap-launch-info", launchInfo);
		} catch (RemoteException e) {
			LaunchEvents.dispatch("Error", "RMI init error.");
		}
		logger.debug("End to init RMI.");
	}

	public static void shutdown() {
		// shutdown
		try {
			unbindAll(boundNames);
			// Passing true unexports the registry even while calls are in progress.
			UnicastRemoteObject.unexportObject(registry, true);
		} catch (Exception e) {
			System.err.println("RMI stop error");
		}
	}
	
	public static void bind(String rmiEndpointName, Remote endpointInstance) {
		try {
			// Naming.bind throws when the name is already bound or the registry cannot be reached;
			// the failure is swallowed and the name is not recorded.
			Naming.bind("rmi://localhost:" + rmiPort + "/" + rmiEndpointName, endpointInstance);
			boundNames.add(rmiEndpointName);
		} catch (Exception e) {
			// ignore
		}
	}

	public static void unbind(String rmiEndpointName) {
		try {
			Naming.unbind("rmi://localhost:" + rmiPort + "/" + rmiEndpointName);
		} catch (Exception e) {
			// ignore
		}
	}

	public static void unbindAll(ArrayList<String> rmiPoints) {
		for (String rmiPoint : rmiPoints) {
			unbind(rmiPoint);
		}
	}

	public static void startNetty() {
		launcher.shutdown();
	}
	
}
