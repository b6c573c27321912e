/*
 * Binds the generic FilterServiceI contract to ProfileTime entries and adds no members of its own.
 */
package com.elranex.eap.monitor.globalsetting.service;

import com.elranex.eap.domain.globalsetting.ProfileTime;
import com.elranex.eap.service.FilterServiceI;

public interface ProfileTimeServiceI extends FilterServiceI<ProfileTime> {

}
