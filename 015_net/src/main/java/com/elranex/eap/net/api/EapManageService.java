/*
 * Operations to configure a device by MAC, push firmware to several devices, reply to inform
 * messages and stop an upgrade.
 */
package com.elranex.eap.net.api;

import com.elranex.eap.domain.message.EapMessage;

import java.util.List;

public interface EapManageService {

	void set(String mac, EapMessage eapMessage);

	void upgrade(List<String> macList, byte[] firmware);
	
	void informReply(String key, EapMessage eapMessage);
	
	void stopUpgrade();

}
