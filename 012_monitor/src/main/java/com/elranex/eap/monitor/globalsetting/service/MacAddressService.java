/*
 * Binds the generic FilterServiceI contract to MacAddress and adds no methods of its own.
 */
package com.elranex.eap.monitor.globalsetting.service;

import com.elranex.eap.domain.globalsetting.MacAddress;
import com.elranex.eap.service.FilterServiceI;

public interface MacAddressService extends FilterServiceI<MacAddress> {

}
