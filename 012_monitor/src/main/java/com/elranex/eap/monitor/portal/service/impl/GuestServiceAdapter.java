/*
 * Implements GuestService mostly by delegating to GuestServiceI and wrapping its OperationResults
 * with toResponse. The three delAllGuest methods return their OperationResult unchanged. The
 * request handlers read "params" from the JSON and check it before calling these delegates.
 * guestGrid builds a sorted, searched and time-filtered page. extendAuthDuration extends a guest
 * first, then writes an audit event naming the acting user. getAuthInfoAfterTime and addGuests go
 * straight to MongoTemplate and GuestRepository instead of the delegate. The Grid overloads of
 * count and getList that guestGrid calls are inherited, not defined in this class.
 */
package com.elranex.eap.monitor.portal.service.impl;

import com.elranex.eap.domain.cloud.CloudUser;
import com.elranex.eap.domain.eap.Client;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.portal.AuthedUser;
import com.elranex.eap.domain.portal.Guest;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.monitor.cloud.clouduser.service.CloudUserService;
import com.elranex.eap.monitor.cloud.network.CloudHelper;
import com.elranex.eap.monitor.monitor.event.Eventer;
import com.elranex.eap.monitor.monitor.event.EventerFactory;
import com.elranex.eap.monitor.portal.repo.GuestRepository;
import com.elranex.eap.monitor.portal.service.GuestService;
import com.elranex.eap.monitor.portal.service.GuestServiceI;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.service.impl.AbstractFilterService;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;

import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.shiro.SecurityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

/**
 * GuestService, as the device handlers and the dispatcher use it, handed on to the guest service
 * ("guestService"), whose OperationResults are given as OperationResponses. The guest grids, the
 * audited extension and the bulk reads and writes are served here from the same guest records.
 */
@Service("guestServiceAdapter")
public class GuestServiceAdapter extends AbstractFilterService<Guest> implements GuestService {

    private static final Logger logger = LoggerFactory.getLogger(GuestServiceAdapter.class);

    /**
     * Shared audit eventer, written only by extendAuthDuration.
     */
    private static final Eventer auditLog = EventerFactory.getLogEventer();

    /**
     * Most methods delegate to this service.
     */
    @Autowired
    private GuestServiceI guestService;

    /**
     * Used only by addGuests.
     */
    @Autowired
    private GuestRepository guestRepository;

    /**
     * Used only by getAuthInfoAfterTime.
     */
    @Autowired
    private MongoTemplate mongoTemplate;

    /**
     * Used only to find the acting cloud account in extendAuthDuration.
     */
    @Autowired
    private CloudUserService cloudUserService;

    @Override
    public Guest findById(String id) {
        return guestService.findById(id);
    }

    @Override
    public List<Guest> getGuestList(Integer authType, String apMac) {
        return guestService.getGuestList(authType, apMac);
    }

    @Override
    public OperationResponse addGuestInfo(Guest authInfo, String apMac) {
        return toResponse(guestService.addGuestInfo(authInfo, apMac));
    }

    @Override
    public Guest getAuthInfoByRadioId(String site, String clientMac, Integer rid, String ssid, String apMac) {
        return guestService.getAuthInfoByRadioId(site, clientMac, rid, ssid, apMac);
    }

    @Override
    public boolean unAuthorize(String guestId) {
        // Returns the raw boolean, while the Client overload below is wrapped as a response.
        return guestService.unAuthorize(guestId);
    }

    @Override
    public OperationResponse unAuthorize(Client client) {
        return toResponse(guestService.unAuthorize(client));
    }

    @Override
    public OperationResponse extendAuth(String clientMac) {
        return toResponse(guestService.extendAuth(clientMac));
    }

    @Override
    public void authAging() {
        guestService.authAging();
    }

    @Override
    public void mergeAuth(List<AuthedUser> users, String apMac) {
        guestService.mergeAuth(users, apMac);
    }

    @Override
    public void mergeGuest(List<Guest> aps, String apMac) {
        guestService.mergeGuest(aps, apMac);
    }

    @Override
    public void refreshGuest(Map<String, Guest> users) {
        guestService.refreshGuest(users);
    }

    @Override
    public List<Guest> getValidGuestsByVoucherCode(String voucherCode) {
        return guestService.getValidGuestsByVoucherCode(voucherCode);
    }

    @Override
    public List<Guest> getGuestsByLocalUserId(String localUserId) {
        return guestService.getGuestsByLocalUserId(localUserId);
    }

    @Override
    public List<Guest> getValidGuestsByPhoneNumber(String phoneNumber) {
        return guestService.getValidGuestsByPhoneNumber(phoneNumber);
    }

    @Override
    public List<Guest> getValidGuestsByLocalUserId(String localUserId) {
        return guestService.getValidGuestsByLocalUserId(localUserId);
    }

    @Override
    public OperationResponse kickOutHotspotGuest(String hotspotGuestId) {
        return toResponse(guestService.kickOutHotspotGuest(hotspotGuestId));
    }

    @Override
    public OperationResult delAllGuestBySsid(String site, String apMac, Integer ssidId) {
        // This and the next two return the OperationResult unwrapped, so callers must check
        // success themselves.
        return guestService.delAllGuestBySsid(site, apMac, ssidId);
    }

    @Override
    public OperationResult delAllGuestByAp(String guestId) {
        return guestService.delAllGuestByAp(guestId);
    }

    @Override
    public OperationResult delAllGuestByOverrideSsid(String apMac, Integer ssidId) {
        return guestService.delAllGuestByOverrideSsid(apMac, ssidId);
    }

    @Override
    public OperationResponse delGuestById(String id) {
        return toResponse(guestService.delGuestById(id));
    }

    @Override
    public void cleanGuests() {
        guestService.cleanGuests();
    }

    @Override
    public void sendAuthInfo(List<Guest> authInfos, String apMac) {
        guestService.sendAuthInfo(authInfos, apMac);
    }

    @Override
    public void deleteBySite() {
        guestService.deleteBySite();
    }

    @Override
    public void setGuestLimitConfigToAuthedUser(AuthedUser authedUser, Guest guest) {
        guestService.setGuestLimitConfigToAuthedUser(authedUser, guest);
    }

    @Override
    public List<Guest> getList(QueryPage queryPage) {
        return guestService.getList(queryPage);
    }

    @Override
    public List<Guest> getList(QueryPage queryPage, QuerySort sort) {
        return guestService.getList(queryPage, sort);
    }

    @Override
    public List<Guest> getList(QueryPage queryPage, List<QueryFilter> andFilters, List<QueryFilter> orFilters) {
        return guestService.getList(queryPage, andFilters, orFilters);
    }

    @Override
    public List<Guest> getList(QueryPage queryPage, QuerySort sort, List<QueryFilter> andFilters,
            List<QueryFilter> orFilters) {
        return guestService.getList(queryPage, sort, andFilters, orFilters);
    }

    @Override
    public long count(List<QueryFilter> andFilters, List<QueryFilter> orFilters) {
        return guestService.count(andFilters, orFilters);
    }

    @Override
    public OperationResponse getGridGuestList(ControlType controlType, JSONObject obj) {
        // Both guest grids are built by guestGrid, so the same params give the same page from
        // either one.
        return guestGrid(obj);
    }

    @Override
    public OperationResponse getGridHotSpotGuests(ControlType controlType, JSONObject obj) {
        return guestGrid(obj);
    }

    /**
     * params: "guestId". Extends the guest's authorization by a day and records who did it: the
     * Shiro subject for local requests, the cloud account of the session otherwise.
     */
    @Override
    public OperationResponse extendAuthDuration(ControlType controlType, JSONObject obj) {
        JSONObject params = obj == null ? null : obj.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        // A null default makes a missing key yield null, and the emptiness check below catches it.
        String guestId = params.optString("guestId", null);
        if (StringUtil.isEmpty(guestId)) {
            return CommonResponses.INVALID_PARAMS;
        }
        // The extension runs before the caller is identified. A later account or cloud-user lookup
        // failure therefore returns an error after the guest has already been extended.
        OperationResponse response = extendAuth(guestId);
        if (!response.success()) {
            return response;
        }
        String role;
        String user;
        // Only these three local control types use the Shiro subject; every other type is resolved
        // as a cloud account.
        if (controlType == ControlType.LOCAL_WEB || controlType == ControlType.LOCAL
                || controlType == ControlType.LOCAL_CLIENT) {
            // Only the "administrator" role is logged as Admin; any other role is logged as
            // Operator.
            role = SecurityUtils.getSubject().hasRole("administrator") ? "Admin" : "Operator";
            user = (String) SecurityUtils.getSubject().getPrincipal();
        } else {
            String accountId = CloudHelper.resolveCloudUser(obj);
            if (StringUtil.isEmpty(accountId)) {
                logger.warn("Failed to find accountId for cloud extendAuthDuration");
                return CommonResponses.ACCOUNT_NOT_FOUND;
            }
            CloudUser cloudUser = cloudUserService.getCloudUserByAccountId(accountId);
            if (cloudUser == null) {
                return new OperationResponse(ResErrorCode.CLOUD_USER_NOT_FOUND);
            }
            user = cloudUser.getAccountName();
            role = "administrator".equals(cloudUser.getRole().getName()) ? "Admin" : "Operator";
        }
        // The guest is read again only to name it in the log. If it is not found, the log shows
        // the guest id instead of the client MAC.
        Guest guest = findById(guestId);
        // Written at warning level, and only after the extension has succeeded.
        auditLog.warning("GT", "Extend", String.format("Guest[%s] was extended by %s[%s]",
                guest == null ? guestId : guest.getClientMac(), role, user));
        return response;
    }

    /**
     * params: "guestId".
     */
    @Override
    public OperationResponse deleteGuest(ControlType controlType, JSONObject obj) {
        JSONObject params = obj == null ? null : obj.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        // The same checks as in extendAuthDuration apply: params must be an object and "guestId"
        // must be non-empty.
        String guestId = params.optString("guestId", null);
        if (StringUtil.isEmpty(guestId)) {
            return CommonResponses.INVALID_PARAMS;
        }
        return delGuestById(guestId);
    }

    /**
     * All guest records whose authorization ends after the given time (seconds).
     */
    @Override
    public List<Guest> getAuthInfoAfterTime(long time) {
        // The comparison is strict, so a guest whose end equals the given time is left out.
        return mongoTemplate.find(Query.query(Criteria.where("end").gt(time)), Guest.class);
    }

    @Override
    public void addGuests(List<Guest> guests) {
        // Saves the whole list in one repository call.
        guestRepository.save(guests);
    }

    /**
     * A page of the site's guests, newest start first by default, searched by client MAC and SSID
     * name; the optional "startTime" filter (hours, 0 for all) keeps guests started since then.
     */
    private OperationResponse guestGrid(JSONObject obj) {
        JSONObject params = obj == null ? null : obj.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        QueryData queryData = JsonUtils.fromJson(params.toString(), QueryData.class);
        if (queryData == null) {
            return CommonResponses.INVALID_PARAMS;
        }
        // The caller's sort name is kept so that it can be put back on queryData after the query,
        // without the tie-breaker suffix.
        String sortName = queryData.getSortName();
        // Without a sort name, the page is ordered by start, descending. The saved sortName stays
        // empty, so that empty value is what gets restored later.
        if (StringUtil.isEmpty(sortName)) {
            queryData.setSortName("start");
            queryData.setSortOrder("desc");
        }
        // _id (after voucherCode for authType) keeps the order stable across pages.
        if ("authType".equals(queryData.getSortName())) {
            // For example, "authType" becomes "authType,voucherCode,_id" and "clientMac" becomes
            // "clientMac,_id".
            queryData.setSortName(queryData.getSortName() + ",voucherCode,_id");
        } else {
            queryData.setSortName(queryData.getSortName() + ",_id");
        }
        Grid<Guest> grid = new Grid<>(queryData);
        grid.initSearch(queryData.getSearchKey(), "clientMac", "ssidName");
        // The value is parsed as whole hours after trimming; a value such as "abc" gives
        // INVALID_PARAMS.
        Object startTime = queryData.getFilters().get("startTime");
        if (startTime != null) {
            long hours;
            try {
                hours = Long.parseLong(String.valueOf(startTime).trim());
            } catch (NumberFormatException e) {
                return CommonResponses.INVALID_PARAMS;
            }
            // Hours are converted to an epoch-seconds cutoff. For example, 24 hours at now =
            // 1,700,000,000 s gives 1,700,000,000 - 86,400 = 1,699,913,600. A value of 0 gives
            // cutoff 0, which keeps every start time of 0 or later.
            long since = hours == 0 ? 0L : System.currentTimeMillis() / 1000 - hours * 3600;
            grid.initFilters("start", since, QueryFilter.FilterType.gte);
        }
        // The total is counted with the same filters before the page is fetched.
        grid.setTotalRows(count(grid));
        List<Guest> guests = getList(grid);
        queryData.setSortName(sortName);
        // A null or empty page leaves the grid's data unset rather than setting it to an empty
        // list.
        if (guests != null && !guests.isEmpty()) {
            grid.setData(guests);
        }
        return new OperationResponse(ResErrorCode.SUCCESS, grid);
    }

    private static OperationResponse toResponse(OperationResult result) {
        // A null result becomes OPERATION_FAILED. Otherwise the response is built from the result
        // itself, with no message matching.
        return result == null ? CommonResponses.OPERATION_FAILED : new OperationResponse(result);
    }
}
