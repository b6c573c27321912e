/*
 * Declares the hotspot voucher service over Voucher on top of FilterServiceI. It covers creating
 * vouchers in batches, lookup by code or id, site-scoped listing and deletion, printing,
 * authentication through AuthInfo, and clean-up by time. Request-level methods at the end take a
 * ControlType and the request JSON.
 */
package com.elranex.eap.monitor.hotspot.service;

import com.elranex.eap.service.FilterServiceI;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.hotspot.Voucher;
import com.elranex.eap.domain.portal.AuthInfo;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;

import java.util.List;

import net.sf.json.JSONObject;

public interface VoucherServiceI extends FilterServiceI<Voucher> {
    List<Voucher> getAll();
    /**
     * The count argument sets how many vouchers are created from the given template voucher.
     */
    OperationResponse addVouchers(Voucher voucher, int count);
    OperationResponse delVouByCode(String code);
    OperationResult delVoucherById(String id);
    OperationResult delAllVouchersInSite();
    List<Voucher> getAllVouchersInSite();
    List<Voucher> getPrintVouchers(String mac);
    boolean isVouCodeExists(String code);
    boolean isVouCodeExistsInSite(String vouCodesInSite, String vouCode);
    Voucher getVoucherByCode(String code);
    Voucher getVoucherById(String id);
    OperationResponse handleAuthHotspot(AuthInfo authInfo);
    /**
     * The two time-based clean-ups differ in argument type: clearVouchers takes a Long, while
     * delUnusedVouByCreatedTime takes a String.
     */
    OperationResult clearVouchers(Long time);
    OperationResult delUnusedVouByCreatedTime(String time);
    boolean updateVoucher(Voucher voucher);
    long count();
    void deleteAll();


    /**
     * Request-level counterparts of the entity calls above; each returns an OperationResponse.
     */
    OperationResponse getGridVouchers(ControlType controlType, JSONObject param);

    OperationResponse addVoucher(ControlType controlType, JSONObject param);

    OperationResponse deleteVoucher(ControlType controlType, JSONObject param);

    OperationResponse printVoucher(ControlType controlType, JSONObject param);

    OperationResponse printVoucherByCode(ControlType controlType, JSONObject param);

    OperationResponse printVoucherById(ControlType controlType, JSONObject param);

    OperationResponse deleteVoucherById(ControlType controlType, JSONObject param);

    OperationResponse checkVoucherOverLimit(ControlType controlType, JSONObject param);
}
