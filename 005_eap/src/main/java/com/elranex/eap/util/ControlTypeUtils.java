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
