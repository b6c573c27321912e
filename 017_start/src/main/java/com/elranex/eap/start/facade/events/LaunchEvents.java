/*
 * Maps launch event type strings to their effects: a heartbeat records the current time in shared
 * static state, and a stop restarts the server facade. Other types are accepted and ignored.
 */
package com.elranex.eap.start.facade.events;

import com.elranex.eap.start.facade.RmiServer;

public class LaunchEvents {
	public static final String EAP_PROPERTIES_FILE = "eap.properties";
	public static final String PROPERTIES_SUFFIX = "properties";
	public static final String MESSAGE_EVENT = "Message";
	public static final String ERROR_EVENT = "Error";
	public static final String STOP_EVENT = "Stop";
	public static final String STARTED_EVENT = "Started";
	public static final String HEARTBEAT_EVENT = "Heartbeat";
	
	public static final String LAUNCH_INFO_FILE = "eap-launch-info";
	
	/**
	 * Epoch milliseconds of the latest heartbeat; stays 0 until the first one arrives.
	 */
	public static long lastHeartbeatTime = 0L; 
	public static void dispatch(String eventType, String message){
		// eventType must be non-null, and no branch reads the message argument.
		if(eventType.equals(HEARTBEAT_EVENT)){
			lastHeartbeatTime = System.currentTimeMillis();
		}else if(eventType.equals(MESSAGE_EVENT)){
			
		}else if(eventType.equals(ERROR_EVENT)){
			
		}else if(eventType.equals(STOP_EVENT)){
			RmiServer.shutdown();
			RmiServer.startNetty();
			
		}else if(eventType.equals(STARTED_EVENT)){
		}
	}
}
