/*
 * Exposes an RMI remote object whose sendMessage call forwards each incoming launch event to
 * LaunchEvents.dispatch by the name of its InfoType, so remote callers drive the local event
 * handling.
 */
package com.elranex.eap.start.facade.rmi;

import com.elranex.eap.rmi.LaunchInfoBean;
import com.elranex.eap.rmi.LaunchInfoBean.InfoType;
import com.elranex.eap.start.facade.events.LaunchEvents;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public class LaunchInfo extends UnicastRemoteObject implements LaunchInfoBean {

	private static final long serialVersionUID = -8710317718499072135L;

	public LaunchInfo() throws RemoteException {

	}

	@Override
	public void sendMessage(InfoType eventType, String message) throws RemoteException {
		LaunchEvents.dispatch(eventType.toString(), message);
	}

}
