/*
 * Returns connect, read and idle timeouts, using larger values when CommonUtils reports a software
 * controller. Each is a base value plus 1000, e.g. connect is 1200*1000+1000 = 1,201,000 there and
 * 41,000 otherwise.
 */
package com.elranex.eap.util;

public class TimeoutConfig {

	public static long getConnectTimeout(){
		if(CommonUtils.isSoftwareController()){
			return 1200*1000+1000;
		}else{
			return 40*1000 + 1000;
		}
	}

	public static long getReadTimeout(){
		if(CommonUtils.isSoftwareController()){
			return 6000*1000 + 1000;
		}else{
			return 200*1000+1000;
		}
	}

	public static long getIdleTimeout(){
		if(CommonUtils.isSoftwareController()){
			return 1200*1000 + 1000;
		}else{
			return 40*1000 + 1000;
		}
	}
}
