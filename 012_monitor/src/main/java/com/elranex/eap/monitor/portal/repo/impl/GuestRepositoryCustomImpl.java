/*
 * Adds no code of its own, so getByFilters comes from FilterRepository typed to Guest.
 */
package com.elranex.eap.monitor.portal.repo.impl;

import com.elranex.eap.domain.portal.Guest;
import com.elranex.eap.monitor.portal.repo.GuestRepositoryCustom;
import com.elranex.eap.repo.filter.FilterRepository;

public class GuestRepositoryCustomImpl extends FilterRepository<Guest> implements GuestRepositoryCustom {

}
