/*
 * Binds the generic FilterServiceI contract to MacAddress entries and adds no members of its own.
 */
package com.elranex.eap.monitor.globalsetting.service;

import com.elranex.eap.domain.globalsetting.MacAddress;
import com.elranex.eap.service.FilterServiceI;

public interface MacAddressServiceI extends FilterServiceI<MacAddress> {
}
