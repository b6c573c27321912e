/*
 * Implements CloudUserRepositoryCustom only by extending FilterRepository bound to CloudUser,
 * adding no members.
 */
package com.elranex.eap.monitor.cloud.clouduser.repo.impl;

import com.elranex.eap.domain.cloud.CloudUser;
import com.elranex.eap.monitor.cloud.clouduser.repo.CloudUserRepositoryCustom;
import com.elranex.eap.repo.filter.FilterRepository;

public class CloudUserRepositoryCustomImpl extends FilterRepository<CloudUser> implements CloudUserRepositoryCustom {

}
