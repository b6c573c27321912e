package com.elranex.eap.monitor.hotspot.service.impl;

import com.elranex.eap.concurrent.mongo.MongodbWriteLockHolder;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.hotspot.LocalUser;
import com.elranex.eap.domain.portal.AuthInfo;
import com.elranex.eap.domain.portal.Guest;
import com.elranex.eap.domain.portal.StatCurrentGuest;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.monitor.hotspot.repo.LocalUserRepository;
import com.elranex.eap.monitor.hotspot.service.LocalUserServiceI;
import com.elranex.eap.monitor.portal.service.AuthServiceI;
import com.elranex.eap.monitor.portal.service.GuestServiceI;
import com.elranex.eap.monitor.portal.service.StatCurGuestServiceI;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ParamKeys;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.service.impl.AbstractFilterService;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.common.StringUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 本地用户service层实现. Users given by name alone are looked up in the current thread's site
 * when one is set, else by name only.
 */
@Component("localUserService")
public class LocalUserService extends AbstractFilterService<LocalUser> implements LocalUserServiceI {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Guest end time (epoch seconds) given to a user with no expiration time: the largest 32-bit
     * epoch second.
     */
    private static final long NO_EXPIRATION_END = Integer.MAX_VALUE;

    /**
     * Forms accepted for expirationTime besides plain epoch seconds or milliseconds.
     */
    private static final String[] EXPIRATION_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm:ss",
        "yyyy-MM-dd HH:mm", "yyyy/MM/dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd"};

    @Autowired
    private LocalUserRepository localUserRepository;
    @Autowired
    private GuestServiceI guestService;
    @Autowired
    private StatCurGuestServiceI guestStatService;
    @Autowired
    private AuthServiceI authService;

    @Override
    public List<LocalUser> getAll() {
        // Users of every site, not only the thread's site.
        return CollectionUtil.toList(localUserRepository.findAll());
    }

    @Override
    public LocalUser getUser(final String userName) {
        return findInThreadSite(userName);
    }

    /**
     * Adds a user, or updates the one with the same id. A user without site goes to the thread's
     * site; a name may be used only once within a site.
     */
    @Override
    public OperationResult saveUser(LocalUser user) {
        // Without a name the uniqueness check below cannot run.
        if (user == null || StringUtil.isNull(user.getUserName())) {
            return ConstVar.PARAM_ERROR_OR;
        }
        // A user with no site is placed in the thread's site. Without a thread site the save fails
        // rather than storing a user with no site.
        if (StringUtil.isNull(user.getSite())) {
            String site = SiteHolder.getThreadSite();
            if (site == null) {
                return ConstVar.DEFAULT_FAIL_OR;
            }
            user.setSite(site);
        }
        // The same name in the same site under another id is a duplicate. A new user with a null
        // id also counts as another id, so a new user cannot reuse a taken name.
        LocalUser existed = localUserRepository.findByUserNameAndSite(user.getUserName(), user.getSite());
        if (existed != null && !existed.getId().equals(user.getId())) {
            return new OperationResult(false, "LocalUser is already existed.");
        }
        // save gives a new user its id, so the result can carry it.
        localUserRepository.save(user);
        return new OperationResult(true, "Save local user successfully.", user.getId());
    }

    @Override
    public OperationResult delUser(String userName) {
        LocalUser user = findInThreadSite(userName);
        if (user == null) {
            return new OperationResult(false, "UserName is not correct.");
        }
        localUserRepository.delete(user);
        // Removes this user's per-id lock entry together with the user.
        MongodbWriteLockHolder.removeLocalUserIdLock(user.getId());
        return ConstVar.SUCCESS_OR;
    }

    @Override
    public List<LocalUser> getAllBySite(String site) {
        return localUserRepository.findBySiteOrderByIdAsc(site);
    }

    /**
     * Deletes the users of the current thread's site.
     */
    @Override
    public void deleteBySite() {
        // Without a thread site nothing is deleted, rather than deleting across sites.
        String site = SiteHolder.getThreadSite();
        if (site == null) {
            logger.warn("deleteBySite without site.");
            return;
        }
        List<LocalUser> users = localUserRepository.findBySiteOrderByIdAsc(site);
        if (users == null || users.isEmpty()) {
            return;
        }
        localUserRepository.delete(users);
        for (LocalUser user : users) {
            // The users are deleted in one call first, then each user's lock entry is removed.
            MongodbWriteLockHolder.removeLocalUserIdLock(user.getId());
        }
    }

    @Override
    public void insertAll(List<LocalUser> users) {
        if (users == null || users.isEmpty()) {
            return;
        }
        // Saves as given, with no site default or duplicate-name check, unlike saveUser.
        localUserRepository.save(users);
    }

    @Override
    public LocalUser getUserByUserNameAndSite(String userName, String site) {
        if (userName == null || site == null) {
            return null;
        }
        return localUserRepository.findByUserNameAndSite(userName, site);
    }

    /**
     * Switches the user between enabled and disabled.
     */
    @Override
    public OperationResult changeStatus(final String userName) {
        LocalUser user = findInThreadSite(userName);
        if (user == null) {
            return new OperationResult(false, "UserName is not correct.");
        }
        user.setStatus(!user.getStatus());
        localUserRepository.save(user);
        return new OperationResult(true, null, user.getStatus());
    }

    /**
     * Forgets the MAC address that a dynamic-binding user took at its first login, so the next
     * client to log in binds anew.
     */
    @Override
    public OperationResult clearDynamicMac(String userName) {
        LocalUser user = findInThreadSite(userName);
        if (user == null) {
            return new OperationResult(false, "UserName is not correct.");
        }
        if (!ConstVar.LOCALUSER_MACTYPE_DYNAMIC.equals(user.getMacType())) {
            return new OperationResult(false, "MAC binding of the user is not dynamic.");
        }
        user.setMacAddress("");
        localUserRepository.save(user);
        return ConstVar.SUCCESS_OR;
    }

    @Override
    public boolean updateUser(LocalUser user) {
        // Saves as given without checks; returns false only for null.
        if (user == null) {
            return false;
        }
        localUserRepository.save(user);
        return true;
    }

    /**
     * Portal login of a client with a local user of the site its AP belongs to. The checks run
     * in this order: name, password, enabled, expiration, traffic quota, MAC binding, number of
     * users; then the guest is authorized until the user's expiration time.
     */
    @Override
    public OperationResult handleLocalUserAuth(AuthInfo authInfo) {
        // The site is the one of the client's AP, not the thread's site.
        String site = SiteHolder.getApSite(authInfo.getAp());
        LocalUser user = getUserByUserNameAndSite(authInfo.getUsername(), site);
        if (user == null) {
            return new OperationResult(false, "UserName is not correct.");
        }
        // A null stored password never matches, not even a null one that is given.
        if (user.getPassword() == null || !user.getPassword().equals(authInfo.getPassword())) {
            return new OperationResult(false, "Password is not correct.");
        }
        // Checks and updates of one user run under a lock per user id, so two clients logging in
        // at once cannot both take the last free place or both bind a dynamic MAC.
        Object lock = MongodbWriteLockHolder.getLocalUserIdLock(user.getId());
        synchronized (lock) {
            // Re-read under the lock, because the copy fetched above may be stale if another login
            // just saved it. The user may also have been deleted in between.
            user = localUserRepository.findOne(user.getId());
            if (user == null) {
                return new OperationResult(false, "UserName is not correct.");
            }
            if (!user.getStatus()) {
                return new OperationResult(false, "Local User is disabled.");
            }
            // Seconds, the unit parseExpiration returns. An expiration equal to now still passes.
            long timeNow = System.currentTimeMillis() / 1000;
            Long expiration = parseExpiration(user.getExpirationTime());
            if (expiration != null && expiration < timeNow) {
                return new OperationResult(false, "Local User is expired.");
            }
            if (user.getQuotaEnable() && !user.getQuotaLeft()) {
                return new OperationResult(false, "Local User Traffic Limit exceeded");
            }
            // Set only for a dynamic user with no MAC yet. The MAC is stored only after the guest
            // is authorized, so a failed login binds nothing.
            boolean bindMac = false;
            // A user whose macType is neither static nor dynamic skips the MAC check.
            if (ConstVar.LOCALUSER_MACTYPE_STATIC.equals(user.getMacType())) {
                if (!sameMac(user.getMacAddress(), authInfo.getCid())) {
                    return new OperationResult(false, "MacAddress is not correct.");
                }
            } else if (ConstVar.LOCALUSER_MACTYPE_DYNAMIC.equals(user.getMacType())) {
                if (StringUtil.isNull(user.getMacAddress())) {
                    bindMac = true;
                } else if (!sameMac(user.getMacAddress(), authInfo.getCid())) {
                    return new OperationResult(false, "MacAddress is not correct.");
                }
            }
            // With no expiration the guest is given 2147483647 seconds.
            long endTime = expiration == null ? NO_EXPIRATION_END : expiration;

            // A missing maximum allows one client at a time. For example, a maximum of 3 with 3
            // online is refused.
            int maximumUsers = user.getMaximumUsers() == null ? 1 : user.getMaximumUsers();
            List<StatCurrentGuest> stats = guestStatService.getCurrentGuestsByLocalUserId(user.getId());
            if (stats != null && stats.size() >= maximumUsers) {
                return new OperationResult(false, "Reach the limit of users: " + maximumUsers + ".");
            }
            // Valid guests beyond the limit that are not online are kicked out to free a place.
            List<Guest> guests = guestService.getValidGuestsByLocalUserId(user.getId());
            // Here fewer are online than the limit, but there are as many valid guests. For
            // example, with a limit of 2, 1 online and 2 valid, the valid guest that is offline is
            // kicked out.
            if (guests != null && guests.size() >= maximumUsers) {
                Guest uselessGuest = getUselessGuest(guests, stats);
                if (uselessGuest == null) {
                    return new OperationResult(false, "Reach the limit of users: " + maximumUsers + ".");
                }
                // A failed kick stops the login before any auth info is added.
                OperationResult kickResult = new OperationResult(authService.kickoutHotspotGuest(uselessGuest));
                logger.debug("kick out local user guest: " + uselessGuest);
                if (!kickResult.isSuccess()) {
                    return kickResult;
                }
            }
            OperationResult updateResult = new OperationResult(authService.addAuthInfo(authInfo, endTime));
            if (!updateResult.isSuccess()) {
                logger.debug("add local user auth info fail.");
                return updateResult;
            }
            // used counts successful logins; a null count starts from 0.
            user.setUsed((user.getUsed() == null ? 0 : user.getUsed()) + 1);
            if (bindMac) {
                user.setMacAddress(authInfo.getCid());
            }
            localUserRepository.save(user);
            return ConstVar.SUCCESS_OR;
        }
    }

    @Override
    public boolean isUserNameExistsInSite(String userName, String site) {
        return getUserByUserNameAndSite(userName, site) != null;
    }

    /**
     * Deletes the users whose expiration time has passed.
     */
    @Override
    public OperationResult clearLocalUsers() {
        // The same rule as at login: only a time already past is removed. Blank or unreadable
        // times are kept.
        long timeNow = System.currentTimeMillis() / 1000;
        List<LocalUser> expired = new ArrayList<LocalUser>();
        for (LocalUser user : getAll()) {
            Long expiration = parseExpiration(user.getExpirationTime());
            if (expiration != null && expiration < timeNow) {
                expired.add(user);
            }
        }
        logger.debug("clear local users size:" + expired.size());
        if (expired.isEmpty()) {
            return new OperationResult(true, "No local users need to be clear.");
        }
        for (LocalUser user : expired) {
            MongodbWriteLockHolder.removeLocalUserIdLock(user.getId());
            localUserRepository.delete(user);
        }
        return new OperationResult(true, String.format("Clear %s local users totally.", expired.size()));
    }

    @Override
    public void deleteAll() {
        localUserRepository.deleteAll();
    }

    /**
     * These list methods return null instead of an empty list, as the voucher service does.
     */
    public List<LocalUser> getList(QueryPage queryPage) {
        return getList(queryPage, null, null, null);
    }

    public List<LocalUser> getList(QueryPage queryPage, QuerySort querySort) {
        return getList(queryPage, querySort, null, null);
    }

    public List<LocalUser> getList(QueryPage queryPage, List<QueryFilter> filterList,
            List<QueryFilter> searchFilterList) {
        return getList(queryPage, null, filterList, searchFilterList);
    }

    public List<LocalUser> getList(QueryPage queryPage, QuerySort querySort, List<QueryFilter> filterList,
            List<QueryFilter> searchFilterList) {
        // Null instead of an empty list when nothing matches.
        List<LocalUser> users = localUserRepository.getByFilters(queryPage, querySort, filterList, searchFilterList);
        if (null != users && !users.isEmpty()) {
            return users;
        }
        return null;
    }

    public long count(List<QueryFilter> filterList, List<QueryFilter> searchFilterList) {
        // Loads every match with no page and takes the size of the list.
        return localUserRepository.getByFilters(null, null, filterList, searchFilterList).size();
    }

    private LocalUser findInThreadSite(String userName) {
        if (userName == null) {
            return null;
        }
        String site = SiteHolder.getThreadSite();
        if (site == null) {
            return localUserRepository.findByUserName(userName);
        }
        return localUserRepository.findByUserNameAndSite(userName, site);
    }

    /**
     * The expiration time in epoch seconds, or null when the user has none (blank) or it cannot
     * be read. Digits are epoch seconds, or milliseconds when longer than 11 digits.
     */
    private Long parseExpiration(String expirationTime) {
        if (StringUtil.isNull(expirationTime) || expirationTime.trim().isEmpty()) {
            return null;
        }
        String value = expirationTime.trim();
        // Digits only: 11 digits or fewer are seconds, more are milliseconds. For example,
        // 1700000000 (10 digits) stays as it is, and 1700000000000 (13 digits) becomes 1700000000.
        if (value.matches("\\d+")) {
            long number = Long.parseLong(value);
            return value.length() > 11 ? number / 1000 : number;
        }
        // Formats are tried longest first, because parse may stop before the end of the text. If
        // "yyyy-MM-dd" came first, it would accept a value with a time and drop the time.
        for (String format : EXPIRATION_FORMATS) {
            // A new formatter for each try, since SimpleDateFormat is not thread-safe. Times are
            // read in the JVM default time zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.ROOT);
            // Strict parsing rejects values such as day 31 of a 30-day month instead of rolling
            // them into the next month.
            dateFormat.setLenient(false);
            try {
                return dateFormat.parse(value).getTime() / 1000;
            } catch (ParseException e) {
                // try the next format
            }
        }
        // An unreadable value counts as no expiration, both at login and in clearLocalUsers.
        logger.warn("Unreadable expiration time {}", expirationTime);
        return null;
    }

    /**
     * MACs compare without case and separator, so aa:bb:cc:dd:ee:ff matches AA-BB-CC-DD-EE-FF.
     */
    private boolean sameMac(String mac1, String mac2) {
        // A null on either side never matches, so a static user with no stored MAC is always
        // refused.
        if (mac1 == null || mac2 == null) {
            return false;
        }
        return mac1.replaceAll("[^0-9A-Za-z]", "").equalsIgnoreCase(mac2.replaceAll("[^0-9A-Za-z]", ""));
    }

    /**
     * Returns the first guest with no matching online stat entry, or null if every guest is
     * online.
     */
    private Guest getUselessGuest(List<Guest> guests, List<StatCurrentGuest> stats) {
        if (guests == null || guests.isEmpty()) {
            return null;
        }
        // Without stats every guest counts as offline, and the first one is picked.
        if (stats == null) {
            return guests.get(0);
        }
        for (Guest guest : guests) {
            boolean online = false;
            for (StatCurrentGuest stat : stats) {
                if (guest.getId().equals(stat.getGuestid())) {
                    online = true;
                    break;
                }
            }
            if (!online) {
                return guest;
            }
        }
        return null;
    }

    /**
     * Web call (params: a QueryData): one page of the current site's users, newest first unless
     * another sort is given.
     */
    public OperationResponse getGridLocalUsers(ControlType controlType, JSONObject param) {
        // A request without params is refused before anything is read.
        JSONObject params = param.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_PARAMS;
        }
        QueryData data = (QueryData) JSONObject.toBean(params, QueryData.class);
        String originSortName = data.getSortName();
        if (StringUtil.isEmpty(originSortName)) {
            // With no sort given, the newest first by _id.
            data.setSortName("_id");
            data.setSortOrder("desc");
        } else {
            // _id is appended as a tie-breaker, so paging stays stable when the chosen field has
            // equal values. For example, "name" becomes "name,_id".
            data.setSortName(originSortName + ",_id");
        }
        Grid<LocalUser> grid = new Grid<LocalUser>(data);
        // The search key is matched against userName, name and telephone.
        grid.initSearch(data.getSearchKey(), new String[] {"userName", "name", "telephone"});
        grid.setTotalRows(count(grid));
        grid.setData(getList(grid));
        // Restores the requested sort name on data after the queries have used the extended one.
        data.setSortName(originSortName);
        return new OperationResponse(ResErrorCode.SUCCESS, grid);
    }

    /**
     * Web call (params: the user's fields, with its id when editing one): adds or updates a user.
     */
    public OperationResponse saveLocalUser(ControlType controlType, JSONObject param) {
        JSONObject params = param.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_PARAMS;
        }
        // Site default and duplicate-name check are left to saveUser.
        return new OperationResponse(saveUser((LocalUser) JSONObject.toBean(params, LocalUser.class)));
    }

    /**
     * Web call (params: "userNames", an array): deletes these users of the current site.
     */
    public OperationResponse deleteLocalUser(ControlType controlType, JSONObject param) {
        JSONObject params = param.optJSONObject("params");
        JSONArray userNames = params == null ? null : params.optJSONArray(ParamKeys.USER_NAMES);
        if (userNames == null) {
            logger.warn("Invalid request, params or userNames is null.");
            return CommonResponses.INVALID_PARAMS;
        }
        // Stops at the first name that fails, and the users deleted before it stay deleted.
        for (int i = 0; i < userNames.size(); i++) {
            OperationResult result = delUser(userNames.getString(i));
            if (!result.isSuccess()) {
                return new OperationResponse(result);
            }
        }
        return new OperationResponse(ConstVar.SUCCESS_OR);
    }

    /**
     * Web call (params: "id"): the user with this id.
     */
    public OperationResponse getLocalUser(ControlType controlType, JSONObject param) {
        JSONObject params = param.optJSONObject("params");
        // A missing or empty id is refused.
        String id = params == null ? null : params.optString(ParamKeys.ID_3, null);
        if (StringUtil.isEmpty(id)) {
            return CommonResponses.INVALID_PARAMS;
        }
        LocalUser user = localUserRepository.findOne(id);
        String site = SiteHolder.getThreadSite();
        // A user of another site is answered as SUCCESS with no user. Without a thread site, any
        // user is returned.
        if (user != null && site != null && !site.equals(user.getSite())) {
            user = null;
        }
        return new OperationResponse(ResErrorCode.SUCCESS, user);
    }

    /**
     * Web call (params: "userName"): switches the user between enabled and disabled; the result
     * is the new status.
     */
    public OperationResponse changeStatus(ControlType controlType, JSONObject param) {
        JSONObject params = param.optJSONObject("params");
        if (params == null) {
            return CommonResponses.INVALID_PARAMS;
        }
        // A missing userName becomes null, which ends as "UserName is not correct."
        return new OperationResponse(changeStatus(params.optString(ParamKeys.USER_NAME, null)));
    }

    /**
     * Web call (params: "userName"): forgets the MAC address a dynamic-binding user took.
     */
    public OperationResponse clearDynamicMac(ControlType controlType, JSONObject param) {
        JSONObject params = param.optJSONObject("params");
        if (params == null) {
            return CommonResponses.INVALID_PARAMS;
        }
        return new OperationResponse(clearDynamicMac(params.optString(ParamKeys.USER_NAME, null)));
    }
}
