package com.elranex.eap.util;

import com.elranex.eap.multicontrol.ControlType;

public class ControlTypeUtils {
	
	/**
	 * Only the two app control types count; null yields false.
	 */
	public static boolean isAppType(ControlType controlType) {
		if (ControlType.LOCAL_APP.equals(controlType) || ControlType.REMOTE_PROXY_APP.equals(controlType)) {
			return true;
		}
		return false;
	}
}
