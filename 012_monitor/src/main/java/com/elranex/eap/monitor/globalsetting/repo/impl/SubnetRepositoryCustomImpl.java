/*
 * Gives AccessSubnetGroup documents the shared FilterRepository query support; the class declares
 * no members of its own.
 */
package com.elranex.eap.monitor.globalsetting.repo.impl;

import com.elranex.eap.domain.globalsetting.AccessSubnetGroup;
import com.elranex.eap.monitor.globalsetting.repo.SubnetRepositoryCustom;
import com.elranex.eap.repo.filter.FilterRepository;

public class SubnetRepositoryCustomImpl extends FilterRepository<AccessSubnetGroup> implements SubnetRepositoryCustom{
}
