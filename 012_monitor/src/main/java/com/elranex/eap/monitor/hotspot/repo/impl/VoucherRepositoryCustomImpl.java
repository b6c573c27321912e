/*
 * Empty implementation of VoucherRepositoryCustom whose getByFilters comes from FilterRepository
 * typed to Voucher.
 */
package com.elranex.eap.monitor.hotspot.repo.impl;

import com.elranex.eap.domain.hotspot.Voucher;
import com.elranex.eap.monitor.hotspot.repo.VoucherRepositoryCustom;
import com.elranex.eap.repo.filter.FilterRepository;

public class VoucherRepositoryCustomImpl extends FilterRepository<Voucher> implements VoucherRepositoryCustom {

}
