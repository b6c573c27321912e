/*
 * Keeps a per-AP connection state, INIT, CONNECTING or COMPLETE, in a static map shared by all
 * callers; each refresh method overwrites the entry, and remove deletes it so isExist turns false.
 */
package com.elranex.eap.domain.mesh.bean;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeshState {

	private static Logger logger = LoggerFactory.getLogger(MeshState.class);

	private static ConcurrentHashMap<String, State> stateMap = new ConcurrentHashMap<String, State>();

	public static void refreshInit(String apMac) {
		stateMap.put(apMac, State.INIT);
	}

	public static void refreshConnecting(String apMac) {
		logger.debug("refreshConnecting {}", apMac);
		stateMap.put(apMac, State.CONNECTING);
	}

	public static void refreshComplete(String apMac) {
		logger.debug("refreshComplete {}", apMac);
		stateMap.put(apMac, State.COMPLETE);
	}

	public static boolean isConnecting(String apMac) {
		// An AP with no entry is reported as not connecting, and the debug log notes that no entry
		// exists.
		if (!stateMap.containsKey(apMac)) {
			logger.debug("not exist");
			return false;
		}
		return stateMap.get(apMac) == State.CONNECTING;
	}

	public static boolean isExist(String apMac) {
		return stateMap.containsKey(apMac);
	}

	public static void remove(String apMac) {
		logger.debug("remove {}", apMac);
		stateMap.remove(apMac);
	}

	public enum State {
		INIT, CONNECTING, COMPLETE;
	}
}
