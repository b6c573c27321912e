/*
 * Implements the custom privilege queries by inheriting them from FilterRepository typed to
 * Privilege; it adds no code of its own.
 */
package com.elranex.eap.user.repo.impl;

import com.elranex.eap.domain.site.Privilege;
import com.elranex.eap.repo.filter.FilterRepository;
import com.elranex.eap.user.repo.PrivilegeRepositoryCustom;

public class PrivilegeRepositoryCustomImpl extends FilterRepository<Privilege>
        implements PrivilegeRepositoryCustom {

}
