/*
 * Treats a ControlType as an app type only when it equals LOCAL_APP or REMOTE_PROXY_APP, so null
 * yields false.
 */
package com.elranex.eap.util;

import com.elranex.eap.multicontrol.ControlType;

public class ControlTypeUtils {
	
	public static boolean isAppType(ControlType type){
		if(ControlType.LOCAL_APP.equals(type) || ControlType.REMOTE_PROXY_APP.equals(type)) {
			return true;
		}
		return false;
	}
}
