/*
 * Service contract for hotspot vouchers. It covers adding an amount of vouchers from one Voucher,
 * lookup and existence checks by code (optionally within a site), deletion by code or creation
 * time, per-site print lists and handling an AuthInfo request. The creation time is a Long for
 * clearVouchers but a String for delUnusedVouByCreatedTime.
 */
package com.elranex.eap.monitor.hotspot.service;

import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.hotspot.Voucher;
import com.elranex.eap.domain.portal.AuthInfo;
import com.elranex.eap.service.FilterServiceI;

import java.util.List;

public interface VoucherServiceI extends FilterServiceI<Voucher> {
    List<Voucher> getAll();

    OperationResult addVouchers(Voucher voucher, int amount);

    OperationResult delVouByCode(String code);

    List<Voucher> getPrintVouchers(String site);

    boolean isVouCodeExists(String code);

    boolean isVouCodeExistsInSite(String code, String site);

    Voucher getVoucherByCode(String code);

    OperationResult handleAuthHotspot(AuthInfo authInfo);

    OperationResult clearVouchers(Long createdTime);

    OperationResult delUnusedVouByCreatedTime(final String createdTime);
}
