/*
 * Callback that handles a forget request, given the device and its message.
 */
package com.elranex.eap.net.api;

import com.elranex.eap.device.AbstractDevice;
import com.elranex.eap.domain.message.EapMessage;

public interface EapForgetService {

	void forget(AbstractDevice device, EapMessage eapMessage);
	
}
