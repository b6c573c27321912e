/*
 * Forwards launch progress messages and heartbeats to one shared LaunchInfoBean, set through
 * setLaunchInfo. Until a bean is set, report and sendHeartbeat do nothing.
 */
package com.elranex.eap.util;

import com.elranex.eap.rmi.LaunchInfoBean;
import com.elranex.eap.rmi.LaunchInfoBean.InfoType;

import java.rmi.RemoteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LaunchInfoReporter {

    private static final Logger logger = LoggerFactory.getLogger(LaunchInfoReporter.class);

    /**
     * Static and shared by all callers. Null means there is no receiver, and passing null to
     * setLaunchInfo turns reporting off again.
     */
    private static LaunchInfoBean launchInfoBean = null;

    public static void setLaunchInfo(LaunchInfoBean launchInfoBean) {
        LaunchInfoReporter.launchInfoBean = launchInfoBean;
    }

    public static void report(InfoType type, String info) {
        if (launchInfoBean != null) {
            try {
            	// A RemoteException from the bean is caught and dropped here, whereas
            	// sendHeartbeat passes it on to its caller.
            	launchInfoBean.sendMessage(type, info);
            } catch (RemoteException e) {
            }
        }
    }

    public static void sendHeartbeat() throws RemoteException {
        if (launchInfoBean != null) {
            logger.debug("send heartbeat...");
        	// A heartbeat carries no info text.
        	launchInfoBean.sendMessage(InfoType.HEARTBEAT, null);
        }
    }

}
