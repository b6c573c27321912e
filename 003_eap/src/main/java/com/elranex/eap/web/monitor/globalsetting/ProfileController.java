/*
 * Serves the JSON endpoints under /globalsetting for scheduler profiles, the time slots inside
 * each profile, and the profile and scheduler action bound to each AP. Each handler checks the
 * bound request data, loads domain objects through the profile, profile-time and AP services, and
 * then either copies them into page-info objects or passes edits back to a service that returns an
 * OperationResult. The list endpoints build a Grid from the client's QueryData, add filters, set
 * the total row count and then fill in the rows for the requested page. Saving an AP association
 * rereads and updates the AP while holding a lock that MongodbWriteLockHolder keys by the AP's
 * MAC.
 */
package com.elranex.eap.web.monitor.globalsetting;

import com.elranex.eap.concurrent.mongo.MongodbWriteLockHolder;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.Profile;
import com.elranex.eap.domain.globalsetting.ProfileTime;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.monitor.globalsetting.service.ProfileServiceI;
import com.elranex.eap.monitor.globalsetting.service.ProfileTimeServiceI;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.util.validator.Validator;
import com.elranex.eap.web.monitor.globalsetting.pageinfo.ProfileInfo;
import com.elranex.eap.web.monitor.globalsetting.pageinfo.ProfileTimeInfo;
import com.elranex.eap.web.monitor.globalsetting.pageinfo.SchdulerAssociationApInfo;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/globalsetting")
public class ProfileController {

	@Autowired
	private ProfileServiceI profileService;
	
	@Autowired
	private ProfileTimeServiceI profileTimeService;
	
	@Autowired
	private ApServiceI apService;
	
	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	@RequestMapping(value = "editProfileName", method = RequestMethod.POST)
	@ResponseBody
	public OperationResult editProfileName(@Valid ProfileInfo entry, BindingResult br){
		
		// Any binding or validation error returns the formatted messages at once, before any
		// service is called.
		if (br.getAllErrors() != null && !br.getAllErrors().isEmpty()){
			return new OperationResult(false,Validator.formatValidateErrorMessage(br.getAllErrors()));
		}
		
		// A missing id means the request creates a new profile through addProfile rather than
		// renaming an existing one.
		if (entry.getId() == null) {
			return profileService.addProfile(entry.getName(),true);
		}
		
		return profileService.editProfileName(entry.getId(), entry.getName());
	}
	
	@RequestMapping(value = "profileList", method = RequestMethod.POST)
	@ResponseBody
	public Grid<ProfileInfo> getProfileList(QueryData data) {

		Grid<ProfileInfo> grid = null;

		// Without query data an empty grid is returned, and no count or lookup runs.
		if (data == null) {
			grid = new Grid<ProfileInfo>(data);
			return grid;
		}

		// A missing or empty sort column falls back to "id", so the query always has an ordering
		// key.
		if (data.getSortName() == null || data.getSortName().equals("")) {
			data.setSortName("id");
		}

		grid = new Grid<ProfileInfo>(data);
		grid.initFilters(data.getFilters());

		// The total is counted with the same filters and search filters used to fetch the page, so
		// the pager total matches the listing.
		long counts = profileService.count(grid.getFilters(),grid.getSearchFilters());
		grid.setTotalRows(counts);

		List<Profile> profileList = profileService.getList(grid);
		
		// When the page has no rows, the grid still carries the total set above.
		if(profileList == null || profileList.isEmpty()) {
			return grid;
		}
		
		ArrayList<ProfileInfo> rows = new ArrayList<>();
		for(Profile tmp : profileList) {
			ProfileInfo info = new ProfileInfo();
			info.setId(tmp.getId());
			info.setName(tmp.getName());
			
			rows.add(info);
		}
		
		grid.setData(rows);
		
		return grid;
	}
	
	@RequestMapping(value = "profileTimeList", method = RequestMethod.POST)
	@ResponseBody
	public Grid<ProfileTimeInfo> getProfileTimeList(QueryData data) {

		// The grid is built before parsing so that every early return still yields a well-formed
		// empty grid.
		Grid<ProfileTimeInfo> grid = new Grid<ProfileTimeInfo>(data);
		
		Integer profileId = null;
		try {
			// The profileId filter is parsed from its string form and written back as an Integer,
			// so the filter compares against a number. If the data, its filters map or the key is
			// missing, or the value is not numeric, the exception is caught and an empty grid is
			// returned.
			profileId = Integer.parseInt(data.getFilters().get("profileId").toString());
		}catch(Exception e) {
			return grid;
		}
		data.getFilters().put("profileId",profileId);
		
		grid.initFilters(data.getFilters());
		
		// The count is taken before the profile's existence is checked, and it is only applied to
		// the grid once the profile has been found.
		Long counts = profileTimeService.count(grid);
		
		if (profileId == null) {
			return grid;
		}
		
		Profile profile = profileService.getById(profileId);
		if (profile == null) {
			return grid;
		}
		
		grid.setTotalRows(counts);
		
		List<ProfileTime> profileTimeList = profileTimeService.getList(grid);

		if (profileTimeList == null) {
			return grid;
		}
		grid.setTotalRows(counts);
		
		ArrayList<ProfileTimeInfo> rows = new ArrayList<>();
		
		int pageNum = data.getCurrentPage();
		int pageSize = data.getCurrentPageSize();
		
		// Row numbers continue across pages. On page 3 with a page size of 10 the offset is 20, so
		// the first row gets index 21.
		int idoffset = (pageNum - 1) * pageSize;
		
		for (int i = 0; i < profileTimeList.size(); i++) {
			ProfileTime time = profileTimeList.get(i);
			
			ProfileTimeInfo info = new ProfileTimeInfo();
			
			info.setIndex(i + 1 + idoffset);
			info.setId(time.getId());
			info.setProfileName(profile.getName());
			String endTimeStr = "";
			// Hours and minutes are zero-padded to two digits: hour 9 and minute 5 give "09:05",
			// while 14 and 30 give "14:30".
			endTimeStr += (time.getEndTimeH() < 10)?("0" + time.getEndTimeH()):time.getEndTimeH();
			endTimeStr += ":";
			endTimeStr += (time.getEndTimeM() < 10)?("0" + time.getEndTimeM()):time.getEndTimeM();
			
			info.setEndTime(endTimeStr);
			
			String startTimeStr = "";
			startTimeStr += (time.getStartTimeH() < 10)?("0" + time.getStartTimeH()):time.getStartTimeH();
			startTimeStr += ":";
			startTimeStr += (time.getStartTimeM() < 10)?("0" + time.getStartTimeM()):time.getStartTimeM();
			info.setStartTime(startTimeStr);
			
			// The stored day types "Everyday" and "Select Days" are shown as "Daily" and "Custom".
			// Any other type, such as "Weekend", is passed through unchanged.
			if (time.getDayType().equals("Everyday")) {
				info.setDayType("Daily");
			} else if (time.getDayType().equals("Select Days")) {
				info.setDayType("Custom");
			} else {
				info.setDayType(time.getDayType());
			}
			
			rows.add(info);
		}
		grid.setData(rows);

		return grid;
	}
	
	
	
	@RequestMapping(value = "getProfileTime", method = RequestMethod.POST)
	@ResponseBody
	public ProfileTimeInfo getProfileTime(@RequestParam("data[]") List<String> data) {
		
		Integer profileId = null,id = null;
		try {
			// data[] must hold the profile id first and the slot id second, and each remove(0)
			// takes the next one. Fewer than two entries, or a non-numeric entry, gives a null
			// response.
			profileId = Integer.parseInt(data.remove(0));
			id = Integer.parseInt(data.remove(0));
		}catch(Exception e) {
			return null;
		}
		
		if (profileId == null || id == null) {
			return null;
		}
		
		Profile profile = profileService.getById(profileId);
		if (profile == null) {
			return null;
		}
		
		// The slot is searched for only within this profile's own time list, so an id that belongs
		// to another profile gives null.
		List<ProfileTime> profileTimes = profile.getTimeList();
		if (profileTimes == null) {
			return null;
		}
		for(ProfileTime time : profileTimes) {
			if (time.getId().equals(id)) {
				ProfileTimeInfo info = new ProfileTimeInfo();
				// Unlike the list view, the edit form gets the raw day flags and the hour and
				// minute numbers rather than formatted strings.
				info.setAllDay(time.getAllDay());
				info.setDayFri(time.getDayFri());
				info.setDayMon(time.getDayMon());
				info.setDaySat(time.getDaySat());
				info.setDaySun(time.getDaySun());
				info.setDayThu(time.getDayThu());
				info.setDayTue(time.getDayTue());
				info.setDayWed(time.getDayWed());
				info.setDayType(time.getDayType());
				info.setEndTimeH(time.getEndTimeH());
				info.setEndTimeM(time.getEndTimeM());
				info.setStartTimeH(time.getStartTimeH());
				info.setStartTimeM(time.getStartTimeM());
				
				return info;
			}
		}
		
		return null;
	}
	
	@RequestMapping(value = "saveProfileTime",method = RequestMethod.POST)
	@ResponseBody
	public OperationResult saveProfileTime(@Valid ProfileTimeInfo entry,BindingResult br) {

		if (br.getAllErrors() != null && !br.getAllErrors().isEmpty()){
			return new OperationResult(false,Validator.formatValidateErrorMessage(br.getAllErrors()));
		}
		
		if(entry == null){
			return ConstVar.PARAM_ERROR_OR;
		}
		
		Integer profileId = entry.getProfileId();
		
		if(profileId == null){
			return ConstVar.PARAM_ERROR_OR;
		}
		
		Profile profile = profileService.getById(profileId);
		if(profile == null){
			return ConstVar.PARAM_ERROR_OR;
		}
		
		ProfileTime time = null;
		// A null id creates a new slot. Otherwise the stored slot is loaded and edited in place,
		// and an unknown id is rejected.
		if(entry.getId() == null){
			time = new ProfileTime();
		} else {
			time = profileService.getTimeById(entry.getId());

			if (time == null) {
				return ConstVar.PARAM_ERROR_OR;
			}
		}
		
		time.setDayType(entry.getDayType());
		
		// The day type decides the seven day flags. "Weekend" sets only Saturday and Sunday,
		// "Weekday" sets Monday to Friday, and "Everyday" sets all seven. Any other type copies
		// the submitted flags, with null read as false.
		switch (entry.getDayType()){
			case "Weekend":
				time.setDaySat(true);
				time.setDaySun(true);
				time.setDayFri(false);
				time.setDayMon(false);
				time.setDayThu(false);
				time.setDayTue(false);
				time.setDayWed(false);
				break;
			case "Weekday":
				time.setDaySat(false);
				time.setDaySun(false);
				time.setDayFri(true);
				time.setDayMon(true);
				time.setDayThu(true);
				time.setDayTue(true);
				time.setDayWed(true);
				break;
			case "Everyday":
				time.setDayFri(true);
				time.setDayMon(true);
				time.setDaySat(true);
				time.setDaySun(true);
				time.setDayThu(true);
				time.setDayTue(true);
				time.setDayWed(true);
				break;
			default:
				time.setDayFri(entry.getDayFri() == null?false:entry.getDayFri());
				time.setDayMon(entry.getDayMon() == null?false:entry.getDayMon());
				time.setDaySat(entry.getDaySat() == null?false:entry.getDaySat());
				time.setDaySun(entry.getDaySun() == null?false:entry.getDaySun());
				time.setDayThu(entry.getDayThu() == null?false:entry.getDayThu());
				time.setDayTue(entry.getDayTue() == null?false:entry.getDayTue());
				time.setDayWed(entry.getDayWed() == null?false:entry.getDayWed());
				break;
		}
		
		time.setAllDay(entry.getAllDay());
		
		// An all-day slot is forced to 00:00–23:59, and any submitted times are ignored.
		if(entry.getAllDay()){
			time.setStartTimeH(0);
			time.setStartTimeM(0);
			time.setEndTimeH(23);
			time.setEndTimeM(59);
		} else {
			int teh = entry.getEndTimeH();
			int tem = entry.getEndTimeM();
			int tsh = entry.getStartTimeH();
			int tsm = entry.getStartTimeM();
			// Times are compared as (hour, minute) pairs, and the end must be strictly later than
			// the start on the same day. 08:30–08:30 and 09:00–08:59 are rejected, 08:30–08:31 is
			// accepted, so a slot cannot cross midnight.
			if (teh < tsh || (teh == tsh && tem <= tsm)) {
				return new OperationResult(false,"End time should be later than start time.");
			}
			time.setStartTimeH(entry.getStartTimeH());
			time.setStartTimeM(entry.getStartTimeM());
			time.setEndTimeH(entry.getEndTimeH());
			time.setEndTimeM(entry.getEndTimeM());
		}
		
		return profileService.editProfileTime(profileId, time, true);
	}
	
	@RequestMapping(value = "getProfileList",method = RequestMethod.GET)
	@ResponseBody
	public List<ProfileInfo> getProfileList() {
		
		List<ProfileInfo> infos = new ArrayList<>();
		
		// Only the id and name of each profile are copied. A null list gives a null response,
		// while an empty list gives an empty array.
		List<Profile> profileList = profileService.getAllWithLazyLoad();

		if (profileList == null) {
			return null;
		}

		for (Profile profile : profileList) {
			ProfileInfo info = new ProfileInfo();
			info.setId(profile.getId());
			info.setName(profile.getName());
			infos.add(info);
		}

		return infos;
	}
	
	@RequestMapping(value = "deleteProfile",method = RequestMethod.POST)
	@ResponseBody
	public OperationResult deleteProfile(Integer id) {
		
		// A null id is rejected before the service is asked to delete anything.
		if (id == null) {
			return ConstVar.PARAM_ERROR_OR;
		}
		
		return profileService.delProfile(id);
	}
	
	@RequestMapping(value = "deleteProfileTime",method = RequestMethod.POST)
	@ResponseBody
	public OperationResult deleteProfileTime(@Valid @RequestBody ProfileTimeInfo entry) {
		
		if (entry == null) {
			return ConstVar.PARAM_ERROR_OR;
		}
		
		return profileService.delProfileTime(entry.getProfileId(),entry.getId());
	}
	
	@RequestMapping(value = "saveSchedulerAssociationAp",method = RequestMethod.POST)
	@ResponseBody
	public OperationResult saveSchedulerAssociationAp(@Valid SchdulerAssociationApInfo entry,BindingResult br) {
		if (br.getAllErrors() != null && !br.getAllErrors().isEmpty()){
			return new OperationResult(false,Validator.formatValidateErrorMessage(br.getAllErrors()));
		}

		if(entry == null) {
			return ConstVar.PARAM_ERROR_OR;
		}
		// The AP is looked up by id only to get its MAC, which keys the write lock.
		Ap ap = apService.getAp(entry.getId());
		if(ap == null){
			return ConstVar.PARAM_ERROR_OR;
		}
		String mac = ap.getMac();
		Object lock = MongodbWriteLockHolder.getLock(mac);
		// Inside the lock the AP detail is reread by MAC, so the scheduler fields are applied to
		// the latest stored record. Any writer that takes the same MAC lock cannot run in between.
		synchronized (lock){
			ap = apService.getApDetail(mac);
			ap.setSchedulerId(entry.getProfileId());
			ap.setSchedulerAction(entry.getSchedulerAction());
			return apService.saveAssociationAp(ap,false);
		}
	}
	
	@RequestMapping(value = "getApList",method = RequestMethod.POST)
	@ResponseBody
	public Grid<SchdulerAssociationApInfo> getApList(QueryData queryData){
		
		Grid<SchdulerAssociationApInfo> grid = new Grid<>(queryData);
		
		if(queryData == null){
			return grid;
		}
		
		if(queryData.getSortName() == null || queryData.getSortName().equals("")){
			queryData.setSortName("id");
		}
		
		grid.initFilters(queryData.getFilters());
		// On top of the client's filters, results are limited to the current thread's site and to
		// status values below 2.
		grid.initFilters("site", SiteHolder.getThreadSite(), QueryFilter.FilterType.eq);
		
		grid.initFilters("status", Integer.valueOf(2), QueryFilter.FilterType.lt);

		// The search key is matched against both the AP name and its MAC.
		grid.initSearch(queryData.getSearchKey(), new String[]{"name","mac"});
		
		long apCounts = apService.count(grid.getFilters(),grid.getSearchFilters());
		
		grid.setTotalRows(apCounts);
		
		List<Ap> apList = apService.getList(grid);
		if(apList == null || apList.isEmpty()){
			return grid;
		}
		
		ArrayList<SchdulerAssociationApInfo> apInfos = new ArrayList<>();
		
		int pageNum = queryData.getCurrentPage();
		int pageSize = queryData.getCurrentPageSize();
		// Row indexes use the same page offset as the time list: page 2 of size 20 starts at 21.
		int idoffset = (pageNum - 1) * pageSize;
		
		int index = 1;
		for(Ap ap : apList) {
			SchdulerAssociationApInfo info = new SchdulerAssociationApInfo();
			info.setId(ap.getId());
			info.setIndex(idoffset + index++);
			info.setMac(ap.getMac());
			info.setName(ap.getName());
			// The page's profileId field carries the AP's scheduler id.
			info.setProfileId(ap.getSchedulerId());
			info.setSchedulerAction(ap.getSchedulerAction());

			apInfos.add(info);
		}
		
		grid.setData(apInfos);
		
		
		return grid;
	}
}
