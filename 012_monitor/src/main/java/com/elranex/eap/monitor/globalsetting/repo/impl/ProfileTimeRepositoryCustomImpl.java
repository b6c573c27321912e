package com.elranex.eap.monitor.globalsetting.repo.impl;

import com.elranex.eap.domain.globalsetting.ProfileTime;
import com.elranex.eap.monitor.globalsetting.repo.ProfileTimeRepositoryCustom;
import com.elranex.eap.repo.filter.FilterRepository;

/**
 * Gives ProfileTime documents the shared FilterRepository query support and declares nothing
 * beyond what the base class provides.
 */
public class ProfileTimeRepositoryCustomImpl extends FilterRepository<ProfileTime> implements ProfileTimeRepositoryCustom {

}
