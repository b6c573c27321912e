/*
 * Exposes the scheduler profile features to two kinds of callers. Plain Java callers get query and
 * CRUD methods that pass straight to profileService, and toResponse wraps the OperationResult
 * results. The request dispatcher gets (ControlType, JSONObject) handlers, which read a "params"
 * object, parse and check it, then call this class's own CRUD methods, so the delegate sees the
 * same calls either way. Grid handlers build a Grid from QueryData, set the total row count first
 * and then fetch one page. Time reads check through findProfileInSite that the profile belongs to
 * the thread's current site, the AP grid filters on that site, and new or changed times pass
 * through applyTimeInfo before editProfileTime.
 */
package com.elranex.eap.monitor.globalsetting.service.impl;

import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.Profile;
import com.elranex.eap.domain.globalsetting.ProfileTime;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.monitor.globalsetting.service.ProfileService;
import com.elranex.eap.monitor.globalsetting.service.ProfileServiceI;
import com.elranex.eap.monitor.globalsetting.service.ProfileTimeServiceI;
import com.elranex.eap.monitor.monitor.service.ApService2;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.service.impl.AbstractFilterService;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.web.monitor.globalsetting.pageinfo.ProfileInfo;
import com.elranex.eap.web.monitor.globalsetting.pageinfo.ProfileTimeInfo;
import com.elranex.eap.web.monitor.globalsetting.pageinfo.SchdulerAssociationApInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * ProfileService, as the backup service and the dispatcher use it, handed on to the scheduler
 * profile service ("profileService"), whose OperationResults are given as OperationResponses.
 * Profile times are listed through the profile time service, and the APs of the scheduler grid
 * through the AP service.
 */
@Service("profileServiceAdapter")
public class ProfileServiceAdapter extends AbstractFilterService<Profile> implements ProfileService {

    /**
     * Only written to when a request arrives without its "params" object.
     */
    private static final Logger logger = LoggerFactory.getLogger(ProfileServiceAdapter.class);

    /**
     * The delegate behind every query and CRUD method here; its writes return OperationResult,
     * which toResponse turns into OperationResponse.
     */
    @Autowired
    private ProfileServiceI profileService;

    /**
     * Used only by getGridProfileTime, to count and fetch the page of times for one profile.
     */
    @Autowired
    private ProfileTimeServiceI profileTimeService;

    /**
     * Used only by getGridSchedulerApInfo, to count and fetch the page of APs.
     */
    @Autowired
    private ApService2 apService;

    /**
     * The getList and count overloads hand their arguments on unchanged, so paging, sorting and
     * filter handling are whatever profileService does.
     */
    @Override
    public List<Profile> getList(QueryPage queryPage) {
        return profileService.getList(queryPage);
    }

    @Override
    public List<Profile> getList(QueryPage queryPage, QuerySort sort) {
        return profileService.getList(queryPage, sort);
    }

    @Override
    public List<Profile> getList(QueryPage queryPage, List<QueryFilter> andFilters, List<QueryFilter> orFilters) {
        return profileService.getList(queryPage, andFilters, orFilters);
    }

    @Override
    public List<Profile> getList(QueryPage queryPage, QuerySort sort, List<QueryFilter> andFilters,
            List<QueryFilter> orFilters) {
        return profileService.getList(queryPage, sort, andFilters, orFilters);
    }

    /**
     * getGridSchedulerProfiles calls this with the grid's filters and search filters to fill the
     * total row count before the page is fetched.
     */
    @Override
    public long count(List<QueryFilter> andFilters, List<QueryFilter> orFilters) {
        return profileService.count(andFilters, orFilters);
    }

    @Override
    public List<Profile> getAll() {
        return profileService.getAll();
    }

    @Override
    public List<Profile> getAllWithLazyLoad() {
        return profileService.getAllWithLazyLoad();
    }

    /**
     * No site check here; findProfileInSite adds one for the request handlers that need it.
     */
    @Override
    public Profile getById(Integer id) {
        return profileService.getById(id);
    }

    /**
     * Looks a time up by its own id alone; modifyProfileTime uses it to load the stored time it
     * then edits.
     */
    @Override
    public ProfileTime getTimeById(Integer timeId) {
        return profileService.getTimeById(timeId);
    }

    /**
     * A null result from the delegate becomes OPERATION_FAILED; any other result is wrapped as it
     * is.
     */
    @Override
    public OperationResponse addProfile(String profileName, boolean doneSendEap) {
        return toResponse(profileService.addProfile(profileName, doneSendEap));
    }

    @Override
    public OperationResponse editProfileName(Integer id, String name) {
        return toResponse(profileService.editProfileName(id, name));
    }

    @Override
    public OperationResponse delProfile(Integer id) {
        return toResponse(profileService.delProfile(id));
    }

    @Override
    public OperationResponse delProfileTime(Integer profileId, Integer timeId) {
        return toResponse(profileService.delProfileTime(profileId, timeId));
    }

    @Override
    public OperationResponse editProfileTime(Integer profileId, ProfileTime profileTime, boolean doneSendEap) {
        return toResponse(profileService.editProfileTime(profileId, profileTime, doneSendEap));
    }

    /**
     * Returns the delegate's boolean directly, without conversion to a response.
     */
    @Override
    public boolean deleteAll() {
        return profileService.deleteAll();
    }

    /**
     * The delegate answers with a boolean here, so a false result can only be reported as
     * INVALID_PARAMETER, with no further detail.
     */
    @Override
    public OperationResponse saveProfile(Profile profile, boolean doneSendEap) {
        return profileService.saveProfile(profile, doneSendEap) ? CommonResponses.SUCCESS
                : new OperationResponse(ResErrorCode.INVALID_PARAMETER);
    }

    /**
     * Takes no site argument; which site's profiles are removed is left to profileService.
     */
    @Override
    public void deleteBySite() {
        profileService.deleteBySite();
    }

    @Override
    public List<Profile> getAllBySite(String siteId) {
        return profileService.getAllBySite(siteId);
    }

    /**
     * One page of the profiles, as ids and names.
     */
    @Override
    public OperationResponse getGridSchedulerProfiles(ControlType controlType, JSONObject requestJson) {
        // A request without a "params" object is rejected before anything is parsed.
        JSONObject params = requestJson.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_REQUEST;
        }
        // JSONObject.toBean copies the matching keys of params into a new QueryData bean.
        QueryData queryData = (QueryData) JSONObject.toBean(params, QueryData.class);
        if (queryData == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETERS);
        }
        // With no sort column from the client the page is ordered by id, so each page has a
        // defined order.
        if (StringUtil.isEmpty(queryData.getSortName())) {
            queryData.setSortName("id");
        }
        Grid<ProfileInfo> grid = new Grid<>(queryData);
        grid.initFilters(queryData.getFilters());
        // The total is counted with the same filters before the page is fetched, so it covers
        // every matching profile, not just the rows on this page.
        grid.setTotalRows(count(grid.getFilters(), grid.getSearchFilters()));
        List<Profile> profiles = getList(grid);
        // A null list still answers success, with the grid carrying its total but no rows.
        if (profiles != null) {
            List<ProfileInfo> rows = new ArrayList<>();
            for (Profile profile : profiles) {
                rows.add(toInfo(profile));
            }
            grid.setData(rows);
        }
        return new OperationResponse(ResErrorCode.SUCCESS, grid);
    }

    @Override
    public OperationResponse addSchedulerProfile(ControlType controlType, JSONObject requestJson) {
        JSONObject params = requestJson.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_REQUEST;
        }
        // The name is taken as given, without trimming; a name that StringUtil.isNull rejects
        // gives INVALID_PARAMETERS.
        String name = params.optString("name");
        if (StringUtil.isNull(name)) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETERS);
        }
        // Profiles added from requests always pass doneSendEap as true.
        return addProfile(name, true);
    }

    @Override
    public OperationResponse modifySchedulerProfile(ControlType controlType, JSONObject requestJson) {
        JSONObject params = requestJson.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_REQUEST;
        }
        // Both an id and a name must come through the bean mapping; only the name is changed.
        ProfileInfo info = (ProfileInfo) JSONObject.toBean(params, ProfileInfo.class);
        if (info == null || info.getId() == null || StringUtil.isNull(info.getName())) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETERS);
        }
        return editProfileName(info.getId(), info.getName());
    }

    @Override
    public OperationResponse deleteSchedulerProfile(ControlType controlType, JSONObject requestJson) {
        JSONObject params = requestJson.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_REQUEST;
        }
        // intParam accepts a number or a numeric string, so 12 and "12" both give 12, while "abc"
        // or a missing key gives null and the request is rejected.
        Integer profileId = intParam(params, "profileId");
        if (profileId == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETERS);
        }
        return delProfile(profileId);
    }

    /**
     * One page of the times of profile filter "profileId" (of the current site), with times as
     * "HH:mm" and the day types "Everyday" and "Select Days" shown as "Daily" and "Custom"; an
     * empty grid when the profile is not given or not found.
     */
    @Override
    public OperationResponse getGridProfileTime(ControlType controlType, JSONObject requestJson) {
        JSONObject params = requestJson.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_REQUEST;
        }
        // queryData is not checked for null here; the grid is built from it and stays empty when
        // no profile id can be found.
        QueryData queryData = (QueryData) JSONObject.toBean(params, QueryData.class);
        Grid<ProfileTimeInfo> grid = new Grid<>(queryData);
        Integer profileId = null;
        // The profile id arrives inside the grid filters, possibly as a string; toInteger turns "
        // 7" into 7 and a non-number into null.
        if (queryData != null && queryData.getFilters() != null && queryData.getFilters().get("profileId") != null) {
            profileId = toInteger(queryData.getFilters().get("profileId"));
        }
        // A missing profile and one from another site give the same answer: success with an empty
        // grid.
        Profile profile = findProfileInSite(profileId);
        if (profile == null) {
            return new OperationResponse(ResErrorCode.SUCCESS, grid);
        }

        // Reaching this line means profileId was non-null, which required queryData and its
        // filters to be non-null, so the put never meets a null map. The parsed Integer replaces
        // the raw filter value before the filters go into the grid.
        queryData.getFilters().put("profileId", profileId);
        grid.initFilters(queryData.getFilters());
        // Count and page come from profileTimeService using the grid itself, which now holds the
        // profile id filter.
        grid.setTotalRows(profileTimeService.count(grid));
        List<ProfileTime> times = profileTimeService.getList(grid);
        if (times == null) {
            return new OperationResponse(ResErrorCode.SUCCESS, grid);
        }

        List<ProfileTimeInfo> rows = new ArrayList<>();
        // Row numbers continue across pages: page 3 with page size 10 gives offset 20, so the
        // first row is numbered 21; page 0 or 1 gives offset 0.
        int offset = Math.max(queryData.getCurrentPage() - 1, 0) * queryData.getCurrentPageSize();
        for (int i = 0; i < times.size(); i++) {
            ProfileTime time = times.get(i);
            ProfileTimeInfo info = new ProfileTimeInfo();
            info.setIndex(i + 1 + offset);
            info.setId(time.getId());
            info.setProfileId(profileId);
            info.setProfileName(profile.getName());
            // Hours and minutes are zero-padded, so 9 and 5 become "09:05".
            info.setStartTime(String.format("%02d:%02d", time.getStartTimeH(), time.getStartTimeM()));
            info.setEndTime(String.format("%02d:%02d", time.getEndTimeH(), time.getEndTimeM()));
            // Only these two stored day types are renamed for display; any other value, such as
            // "Weekend", is shown unchanged.
            if ("Everyday".equals(time.getDayType())) {
                info.setDayType("Daily");
            } else if ("Select Days".equals(time.getDayType())) {
                info.setDayType("Custom");
            } else {
                info.setDayType(time.getDayType());
            }
            rows.add(info);
        }
        grid.setData(rows);
        return new OperationResponse(ResErrorCode.SUCCESS, grid);
    }

    /**
     * Time "timeId" of profile "profileId" (of the current site); success without data when it is
     * not found.
     */
    @Override
    public OperationResponse getProfileTime(ControlType controlType, JSONObject requestJson) {
        JSONObject params = requestJson.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_REQUEST;
        }
        // The profile is looked up through findProfileInSite, so a profile of another site is
        // treated as not found.
        Integer timeId = intParam(params, "timeId");
        Profile profile = findProfileInSite(intParam(params, "profileId"));
        // Every missing piece answers success with no data rather than an error, so callers must
        // check the data themselves.
        if (profile == null || timeId == null || profile.getTimeList() == null) {
            return CommonResponses.SUCCESS;
        }
        // Only the profile's own time list is searched, so a timeId belonging to another profile
        // is not returned.
        for (ProfileTime time : profile.getTimeList()) {
            if (timeId.equals(time.getId())) {
                // Unlike the grid rows, this keeps hours and minutes as separate numbers, the day
                // type unrenamed, and each single day flag.
                ProfileTimeInfo info = new ProfileTimeInfo();
                info.setAllDay(time.getAllDay());
                info.setDayMon(time.getDayMon());
                info.setDayTue(time.getDayTue());
                info.setDayWed(time.getDayWed());
                info.setDayThu(time.getDayThu());
                info.setDayFri(time.getDayFri());
                info.setDaySat(time.getDaySat());
                info.setDaySun(time.getDaySun());
                info.setDayType(time.getDayType());
                info.setStartTimeH(time.getStartTimeH());
                info.setStartTimeM(time.getStartTimeM());
                info.setEndTimeH(time.getEndTimeH());
                info.setEndTimeM(time.getEndTimeM());
                return new OperationResponse(ResErrorCode.SUCCESS, info);
            }
        }
        return CommonResponses.SUCCESS;
    }

    @Override
    public OperationResponse addProfileTime(ControlType controlType, JSONObject requestJson) {
        JSONObject params = requestJson.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_REQUEST;
        }
        // The request must carry a profileId; the time's own fields are checked afterwards by
        // applyTimeInfo.
        ProfileTimeInfo info = (ProfileTimeInfo) JSONObject.toBean(params, ProfileTimeInfo.class);
        if (info == null || info.getProfileId() == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETERS);
        }
        // A time without an id is added to the profile.
        ProfileTime time = new ProfileTime();
        // applyTimeInfo both validates and fills the new time; its failure response is returned
        // unchanged.
        OperationResponse applied = applyTimeInfo(info, time);
        if (!applied.success()) {
            return applied;
        }
        // The profile id comes from the request, and doneSendEap is passed as true.
        return editProfileTime(info.getProfileId(), time, true);
    }

    @Override
    public OperationResponse modifyProfileTime(ControlType controlType, JSONObject requestJson) {
        JSONObject params = requestJson.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_REQUEST;
        }
        ProfileTimeInfo info = (ProfileTimeInfo) JSONObject.toBean(params, ProfileTimeInfo.class);
        // Edits need both the profile id and the time id.
        if (info == null || info.getProfileId() == null || info.getId() == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETERS);
        }
        // The stored time keeps its id, so it is replaced in the profile.
        ProfileTime time = getTimeById(info.getId());
        // A time id the delegate does not know is reported as INVALID_PARAMETERS.
        if (time == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETERS);
        }
        // applyTimeInfo may already have changed the day type and days of the loaded time when it
        // rejects the hours; the time is then not passed to editProfileTime.
        OperationResponse applied = applyTimeInfo(info, time);
        if (!applied.success()) {
            return applied;
        }
        return editProfileTime(info.getProfileId(), time, true);
    }

    @Override
    public OperationResponse deleteProfileTime(ControlType controlType, JSONObject requestJson) {
        JSONObject params = requestJson.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_REQUEST;
        }
        Integer profileId = intParam(params, "profileId");
        Integer timeId = intParam(params, "timeId");
        // Either id missing or not a number rejects the request before the delegate is called.
        if (profileId == null || timeId == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETERS);
        }
        return delProfileTime(profileId, timeId);
    }

    /**
     * Ids and names of the current site's profiles, as {"data": [...]}.
     */
    @Override
    public OperationResponse getSchedulerProfileList(ControlType controlType, JSONObject requestJson) {
        List<ProfileInfo> infos = new ArrayList<>();
        // The whole list is loaded without paging; toInfo reduces each profile to its id and name.
        List<Profile> profiles = getAllWithLazyLoad();
        if (profiles != null) {
            for (Profile profile : profiles) {
                infos.add(toInfo(profile));
            }
        }
        // The list is wrapped under a "data" key rather than returned bare.
        Map<String, Object> data = new HashMap<>();
        data.put("data", infos);
        return new OperationResponse(ResErrorCode.SUCCESS, data);
    }

    /**
     * One page of the current site's connected and pending APs (status below 2) with the profile
     * each one follows, searched by name and MAC.
     */
    @Override
    public OperationResponse getGridSchedulerApInfo(ControlType controlType, JSONObject requestJson) {
        JSONObject params = requestJson.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_REQUEST;
        }
        QueryData queryData = (QueryData) JSONObject.toBean(params, QueryData.class);
        // Unlike getGridSchedulerProfiles, an unparsable request here answers success with an
        // empty grid, not INVALID_PARAMETERS.
        if (queryData == null) {
            return new OperationResponse(ResErrorCode.SUCCESS, new Grid<SchdulerAssociationApInfo>(queryData));
        }
        if (StringUtil.isEmpty(queryData.getSortName())) {
            queryData.setSortName("id");
        }
        Grid<SchdulerAssociationApInfo> grid = new Grid<>(queryData);
        // Client filters are loaded first; the site and status filters are then added to the same
        // grid.
        grid.initFilters(queryData.getFilters());
        grid.initFilters("site", SiteHolder.getThreadSite(), QueryFilter.FilterType.eq);
        // Only APs whose status is below 2 are listed.
        grid.initFilters("status", Integer.valueOf(2), QueryFilter.FilterType.lt);
        // The search key is matched against both the AP name and its MAC.
        grid.initSearch(queryData.getSearchKey(), "name", "mac");
        grid.setTotalRows(apService.count(grid.getFilters(), grid.getSearchFilters()));
        List<Ap> aps = apService.getList(grid);
        if (aps == null) {
            return new OperationResponse(ResErrorCode.SUCCESS, grid);
        }

        List<SchdulerAssociationApInfo> rows = new ArrayList<>();
        // index is pre-incremented per row, so page 2 with page size 20 starts at 20 and numbers
        // the first row 21.
        int index = Math.max(queryData.getCurrentPage() - 1, 0) * queryData.getCurrentPageSize();
        for (Ap ap : aps) {
            SchdulerAssociationApInfo info = new SchdulerAssociationApInfo();
            info.setId(ap.getId());
            info.setIndex(++index);
            info.setMac(ap.getMac());
            info.setName(ap.getName());
            // The AP's scheduler id is shown as the profile it follows, next to its scheduler
            // action.
            info.setProfileId(ap.getSchedulerId());
            info.setSchedulerAction(ap.getSchedulerAction());
            rows.add(info);
        }
        grid.setData(rows);
        return new OperationResponse(ResErrorCode.SUCCESS, grid);
    }

    /**
     * Null from the delegate means OPERATION_FAILED.
     */
    private static OperationResponse toResponse(OperationResult result) {
        return result == null ? CommonResponses.OPERATION_FAILED : new OperationResponse(result);
    }

    /**
     * Only id and name are copied; the profile's times are not included.
     */
    private static ProfileInfo toInfo(Profile profile) {
        ProfileInfo info = new ProfileInfo();
        info.setId(profile.getId());
        info.setName(profile.getName());
        return info;
    }

    /**
     * value must be non-null, and both callers check that first. Strings are trimmed, so " 15 "
     * gives 15, and anything that does not parse gives null instead of throwing.
     */
    private static Integer toInteger(Object value) {
        try {
            return Integer.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** An integer request parameter, or null when it is missing or not a number. */
    private static Integer intParam(JSONObject params, String key) {
        // JSONObject.opt gives null for a missing key, which maps to null without parsing.
        Object value = params.opt(key);
        return value == null ? null : toInteger(value);
    }

    /** The profile, or null when it is not given or belongs to another site. */
    private Profile findProfileInSite(Integer profileId) {
        // A null id skips the lookup.
        Profile profile = (profileId == null) ? null : getById(profileId);
        // The profile's site must equal the thread's current site as compared by
        // StringUtil.isEqual; otherwise the caller sees the profile as not found.
        if (profile == null || !StringUtil.isEqual(profile.getSite(), SiteHolder.getThreadSite())) {
            return null;
        }
        return profile;
    }

    /**
     * Copies the request's day type, days and times: "Weekend", "Weekday" and "Everyday" set the
     * days themselves, other types take the request's days (unset ones off); an all-day time runs
     * 00:00 to 23:59, any other must end after it starts on the same day.
     */
    private static OperationResponse applyTimeInfo(ProfileTimeInfo info, ProfileTime time) {
        // Both checks run before the time is touched, so a request missing either leaves the time
        // unchanged.
        if (StringUtil.isNull(info.getDayType()) || info.getAllDay() == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETERS);
        }
        // The day type is stored as given, including values the switch does not know.
        time.setDayType(info.getDayType());
        switch (info.getDayType()) {
            case "Weekend":
                setDays(time, false, false, false, false, false, true, true);
                break;
            case "Weekday":
                setDays(time, true, true, true, true, true, false, false);
                break;
            case "Everyday":
                setDays(time, true, true, true, true, true, true, true);
                break;
            // "Select Days" and any other type take the request's seven flags; isOn turns a
            // missing flag into off, so a request naming only Monday gives a Monday-only time.
            default:
                setDays(time, isOn(info.getDayMon()), isOn(info.getDayTue()), isOn(info.getDayWed()),
                        isOn(info.getDayThu()), isOn(info.getDayFri()), isOn(info.getDaySat()),
                        isOn(info.getDaySun()));
                break;
        }

        // For an all-day time the request's hours and minutes are ignored and replaced by the
        // fixed 00:00 to 23:59 range.
        time.setAllDay(info.getAllDay());
        if (info.getAllDay()) {
            time.setStartTimeH(0);
            time.setStartTimeM(0);
            time.setEndTimeH(23);
            time.setEndTimeM(59);
            return CommonResponses.SUCCESS;
        }

        Integer startH = info.getStartTimeH();
        Integer startM = info.getStartTimeM();
        Integer endH = info.getEndTimeH();
        Integer endM = info.getEndTimeM();
        // Every hour must be 0 to 23 and every minute 0 to 59; a missing value fails the same way
        // as an out-of-range one.
        if (startH == null || startM == null || endH == null || endM == null
                || startH < 0 || startH > 23 || endH < 0 || endH > 23
                || startM < 0 || startM > 59 || endM < 0 || endM > 59) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETERS);
        }
        // The end must be strictly later on the same day: 08:30 to 08:31 passes, while 08:30 to
        // 08:30 and 22:00 to 01:00 give INVALID_TIME_RANGE. Equal hours are compared with equals,
        // since both are Integer objects.
        if (endH < startH || (endH.equals(startH) && endM <= startM)) {
            return new OperationResponse(ResErrorCode.INVALID_TIME_RANGE);
        }
        // Hours are written only after every check passes, so a rejected range leaves the old
        // hours in place.
        time.setStartTimeH(startH);
        time.setStartTimeM(startM);
        time.setEndTimeH(endH);
        time.setEndTimeM(endM);
        return CommonResponses.SUCCESS;
    }

    /**
     * Null counts as off.
     */
    private static boolean isOn(Boolean day) {
        return day != null && day;
    }

    /**
     * Arguments run Monday to Sunday, in the order the setters are called.
     */
    private static void setDays(ProfileTime time, boolean mon, boolean tue, boolean wed, boolean thu, boolean fri,
            boolean sat, boolean sun) {
        time.setDayMon(mon);
        time.setDayTue(tue);
        time.setDayWed(wed);
        time.setDayThu(thu);
        time.setDayFri(fri);
        time.setDaySat(sat);
        time.setDaySun(sun);
    }
}
