/*
 * Gives MacAddress documents the shared FilterRepository query support without adding any methods
 * of its own.
 */
package com.elranex.eap.monitor.globalsetting.repo.impl;

import com.elranex.eap.domain.globalsetting.MacAddress;
import com.elranex.eap.monitor.globalsetting.repo.MacAddressRepositoryCustom;
import com.elranex.eap.repo.filter.FilterRepository;

public class MacAddressRepositoryCustomImpl extends FilterRepository<MacAddress> implements MacAddressRepositoryCustom{

}
