/*
 * Starts the network side: main switches debug output on, then init registers the event listeners
 * before starting the discovery server and then the manage server on their default ports.
 */
package com.elranex.eap.net;

import com.elranex.eap.debug.Debug;
import com.elranex.eap.net.commons.NettyServerFactory;

public class Bootstrap {

	/**
	 * 初始化各个服务
	 * 
	 * @throws InterruptedException
	 */
	public void init() throws InterruptedException {
		NettyServerFactory.eventListenerRegister();
		NettyServerFactory.getEapDiscoveryServer().run();
		NettyServerFactory.getEapManageServer().run();
	}

	public static void main(String[] args) {
		Debug.setDebug(true);
		
		Bootstrap b = new Bootstrap();
		try {
			b.init();
		} catch (InterruptedException e) {
			// An interrupt during start-up is only printed, and main then returns without
			// retrying.
			System.err.println("Init failed: " + e.getMessage());
			e.printStackTrace();
		}
	}
}
