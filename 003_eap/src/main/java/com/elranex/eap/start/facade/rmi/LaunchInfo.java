/*
 * RMI remote object that receives launch messages and passes each one, with its type converted by
 * toString, on to G.sendCommand.
 */
package com.elranex.eap.start.facade.rmi;

import com.elranex.eap.rmi.LaunchInfoBean;
import com.elranex.eap.start.facade.global.G;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public class LaunchInfo extends UnicastRemoteObject implements LaunchInfoBean {

	private static final long serialVersionUID = -8710317718499072135L;

	/**
	 * Exporting happens in the UnicastRemoteObject constructor, so this can throw RemoteException.
	 */
	public LaunchInfo() throws RemoteException {
        super();
    }

    @Override
    public void sendMessage(InfoType type, String msg) throws RemoteException {
        G.sendCommand(type.toString(), msg);
    }

}
