/*
 * Binds FilterServiceI to ProfileTime and declares nothing further.
 */
package com.elranex.eap.monitor.globalsetting.service;

import com.elranex.eap.domain.globalsetting.ProfileTime;
import com.elranex.eap.service.FilterServiceI;

public interface ProfileTimeService extends FilterServiceI<ProfileTime> {
}
