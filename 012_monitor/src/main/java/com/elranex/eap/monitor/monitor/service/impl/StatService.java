/*
 * Maintains the monitor's traffic statistics in MongoDB through Spring Data repositories. These
 * cover current per-AP, per-client and per-SSID snapshots, lifetime totals per client, and hourly
 * and daily recent-activity records. Refresh methods reconcile incoming snapshots with stored
 * ones. Each time a current client record is deleted, updateLifeClientStat folds its counters into
 * the client's lifetime record and writes a ClientHistory entry. Handlers taking a ControlType and
 * a JSON body return OperationResponse objects. Adding hourly or daily records runs trimRaStats to
 * cap how many are kept.
 */
package com.elranex.eap.monitor.monitor.service.impl;

import com.elranex.eap.service.impl.AbstractFilterService;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.Client;
import com.elranex.eap.domain.eap.ClientHistory;
import com.elranex.eap.domain.eap.StatCurrentAp;
import com.elranex.eap.domain.eap.StatCurrentClient;
import com.elranex.eap.domain.eap.StatCurrentSsid;
import com.elranex.eap.domain.eap.StatLifeClient;
import com.elranex.eap.domain.eap.StatRADaily;
import com.elranex.eap.domain.eap.StatRAHourly;
import com.elranex.eap.domain.eap.bean.SsidTotalStat;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.monitor.mesh.service.MeshParentService;
import com.elranex.eap.monitor.monitor.cache.TrafficStats;
import com.elranex.eap.monitor.monitor.model.StatLifeClientModel;
import com.elranex.eap.monitor.monitor.repo.ApRepository;
import com.elranex.eap.monitor.monitor.repo.ClientHistoryRepository;
import com.elranex.eap.monitor.monitor.repo.ClientRepository;
import com.elranex.eap.monitor.monitor.repo.StatCurApRepository;
import com.elranex.eap.monitor.monitor.repo.StatCurClientRepository;
import com.elranex.eap.monitor.monitor.repo.StatCurSsidRepository;
import com.elranex.eap.monitor.monitor.repo.StatLifeClientRepository;
import com.elranex.eap.monitor.monitor.repo.StatRADailyRepository;
import com.elranex.eap.monitor.monitor.repo.StatRAHourlyRepository;
import com.elranex.eap.monitor.monitor.service.ApService2;
import com.elranex.eap.monitor.monitor.service.ClientHistoryService;
import com.elranex.eap.monitor.monitor.service.ClientService;
import com.elranex.eap.monitor.monitor.service.ClientStatService;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.time.TimeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Registered as the bean named statService; the getList and count overloads serve filtered, paged
 * queries over lifetime-client records.
 */
@Component(value = "statService")
public class StatService extends AbstractFilterService<StatLifeClient> implements ClientStatService{


	@Autowired
	private StatCurApRepository curApRepository;
	
	@Autowired
	private StatCurClientRepository curClientRepository;
	
	@Autowired
	private StatCurSsidRepository curSsidRepository;
	
	@Autowired
	private StatLifeClientRepository lifeClientRepository;
	
	@Autowired
	private StatRADailyRepository raDailyRepository;
	
	@Autowired
	private StatRAHourlyRepository raHourlyRepository;
	
	@Autowired
	private ApRepository apRepository;
	
	@Autowired
	private ClientRepository clientRepository;
	
	@Autowired 
	private ClientHistoryRepository clientHistoryRepository;
	
	@Autowired
	private ClientHistoryService clientHistoryService;
	
	
	@Autowired
	private ClientService clientService;
	
	@Autowired
	private MeshParentService meshService;
	
	@Autowired
	private ApService2 apService;
	
	@Autowired
	private MongoTemplate mongoTemplate;
	
	private static final Logger logger = LoggerFactory.getLogger(StatService.class);

	@Override
	public Ap getMostActiveAp() {
		StatCurrentAp sca = curApRepository.getTop("totalTraffic");
		if (sca == null) {
			return null;
		}
		Ap ap = apRepository.findByMac(sca.getApMac());
		if (ap == null) {
			return null;
		}
		ap.setSca(sca);
		return ap;
	}
	
	@Override
	public OperationResponse getMostActiveAp(ControlType type, JSONObject reqBody) {
		Ap ap = getMostActiveAp();
		Client client = getMostActiveClient();
		Client alltimeClient = getAllTimeTopClient();
		ActiveStatus status = new ActiveStatus();
		status.setMostActiveApSubInfo(ap);
		status.setMostActiveClientSubInfo(client);
		status.setAlltimeMostActiveClientSubInfo(alltimeClient);
		OperationResponse resp = new OperationResponse(ResErrorCode.SUCCESS, status);
		return resp;
	}

	@Override
	public Client getMostActiveClient() {
		StatCurrentClient scc = curClientRepository.getTop();
		if (scc == null) {
			return null;
		}
		Client client = clientRepository.findByMacAndSite(scc.getMac(), SiteHolder.getThreadSite());
		if (client == null) {
			return null;
		}
		client.setScc(scc);
		return client;
	}

	// slc is the all-time most active client
	@Override
	public Client getAllTimeTopClient() {
		// Returns null when there is no lifetime record or the client no longer exists in the
		// thread's site.
		StatLifeClient slc = lifeClientRepository.getTop();
		if (slc == null) {
			return null;
		}
		Client client = clientRepository.findByMacAndSite(slc.getMac(), SiteHolder.getThreadSite());
		if (client == null) {
			return null;
		}
		client.setSlc(slc);
		return client;
	}

	@Override
	public List<SsidTotalStat> getSsidTotalStats(String site) {
		// Ordering by ssid makes rows of one SSID from different APs adjacent, which the grouping
		// loop depends on; null rather than an empty list comes back when nothing is stored.
		List<String> fieldsToOrderBy = new ArrayList<String>();
		fieldsToOrderBy.add("ssid");
		List<StatCurrentSsid> scss = curSsidRepository.getListOrderBy(fieldsToOrderBy, site);
		if (scss == null || scss.isEmpty()) {
			return null;
		}
		List<SsidTotalStat> ssidStats = new ArrayList<SsidTotalStat>();
		String ssid = null;
		int totalClient = 0;
		long download = 0;
		long upload = 0;
		// Consumes the list from the front and sums consecutive rows with equal SSID; a change of
		// SSID closes the running group. Example: rows A(2 clients), A(3), B(1) produce A with 5
		// and, after the loop, B with 1.
		while (!scss.isEmpty()) {
			StatCurrentSsid scs = scss.remove(0);
			if (ssid == null || scs.getSsid().equals(ssid)) {
				ssid = scs.getSsid();
				totalClient += scs.getClientNum();
				download += scs.getDownload();
				upload += scs.getUpload();
			} else {
				SsidTotalStat stat = new SsidTotalStat(ssid, download, upload, totalClient);
				ssidStats.add(stat);
				ssid = scs.getSsid();

				totalClient = scs.getClientNum();
				download = scs.getDownload();
				upload = scs.getUpload();
			}
		}
		// The last group is never closed inside the loop, so it is emitted here.
		SsidTotalStat stat = new SsidTotalStat(ssid, download, upload, totalClient);
		ssidStats.add(stat);
		
		//add active client  count
		for(SsidTotalStat stat1 : ssidStats){
			// The summed client numbers are replaced by ClientService's active-client count, so
			// totalClient in the result reflects that count, not the per-AP sums.
			long activeCount = clientService.countSsidActiveClients(stat1.getSsid());
			stat1.setTotalClient(activeCount);
		}
		return ssidStats;
	}

	@Override
	public List<StatRAHourly> getRAHourlyStats(long begin, long end) {
		// Both range lookups are scoped to the site bound to the current thread.
		return raHourlyRepository.get(SiteHolder.getThreadSite(), begin, end);
	}
	
	@Override
	public List<StatRADaily> getRADailyStats(long begin, long end) {
		return raDailyRepository.get(SiteHolder.getThreadSite(), begin, end);
	}
	

	@Override
	public boolean refreshCurrentApStat(StatCurrentAp sca, int clientNum) {
		// Returns false only for a null record; clientNum always overwrites what the incoming
		// record carried.
		if (sca == null) {
			return false;
		}
		logger.debug("clientNum of ap {} is {}", sca.getApMac(), clientNum);
		sca.setClientNum(clientNum);
		StatCurrentAp originSca = curApRepository.findByApMac(sca.getApMac());
		if (originSca == null) {
			sca.setTotalTraffic(sca.getDownload() + sca.getUpload());
			curApRepository.save(sca);
		} else {
			// Reusing the stored id makes save replace the existing document instead of adding a
			// second one for the same AP.
			sca.setId(originSca.getId());
			sca.setTotalTraffic(sca.getDownload() + sca.getUpload());
			curApRepository.save(sca);
			//ap counters were reset, keep the previous traffic
			if(sca.getDownload() < originSca.getDownload()) {
				// The overwritten total is passed on so it is not lost. Example: stored download
				// 900 with total 1500 and incoming download 100 adds 1500 for this AP's MAC.
				TrafficStats.addApTraffic(sca.getApMac(), originSca.getTotalTraffic()); 
			}
		}
		return true;
	}

	@Override
	public boolean refreshCurrentClientStat(List<StatCurrentClient> sccs) {
		// Reconciles stored current-client records with a fresh snapshot: matched records get new
		// counters, vanished ones are deleted and folded into lifetime stats, and new ones are
		// inserted. The caller's snapshot list is modified, as matched entries are removed from
		// it.
		List<StatCurrentClient> oldClients = CollectionUtil.toList(curClientRepository.findAll());
		// A null or empty snapshot means every stored client has gone, so all are deleted and
		// accumulated.
		if (sccs == null || sccs.isEmpty()) {
			if(oldClients != null && !oldClients.isEmpty()) {
				curClientRepository.delete(oldClients);
				updateLifeClientStats(oldClients);
			}
			return true;
		}
		if(oldClients == null ||oldClients.isEmpty()) {
			// With nothing stored, every snapshot entry is inserted with totalTraffic computed as
			// download plus upload.
			for(int i = 0 ;i < sccs.size(); i++){
				StatCurrentClient scc = sccs.get(i);
				scc.setTotalTraffic(scc.getDownload() + scc.getUpload());
				curClientRepository.save(scc);
			}
		}else{
			// For each stored record the snapshot is scanned for the same MAC; j ends at
			// sccs.size() when none matches. Example: stored A,B and snapshot B,C delete and
			// accumulate A, update B and drop it from the snapshot, leaving C to be inserted
			// below.
			for(int i=0; i < oldClients.size(); i++) {
				StatCurrentClient scc = oldClients.get(i);
				int j = 0;
				for(; j < sccs.size(); j++) {
					StatCurrentClient sccNew = sccs.get(j);
					if(sccNew.getMac().equals(scc.getMac())) {
						// The stored record keeps its id, AP MAC, site and hostname; only duration
						// and counters come from the snapshot.
						scc.setDuration(sccNew.getDuration());
						scc.setDownload(sccNew.getDownload());
						scc.setUpload(sccNew.getUpload());
						scc.setTotalTraffic(sccNew.getDownload() + sccNew.getUpload());
						curClientRepository.save(scc);
						break ;
					}
				}
				if(j >= sccs.size()) {
					curClientRepository.delete(scc);
					updateLifeClientStat(scc);
				}else{
					// Removing the match leaves in the snapshot, after this loop, only clients not
					// stored before.
					sccs.remove(j);
				}
			}
			
			if(!sccs.isEmpty()){
				for(int i = 0 ;i < sccs.size(); i++){
					StatCurrentClient scc = sccs.get(i);
					scc.setTotalTraffic(scc.getDownload() + scc.getUpload());
					curClientRepository.save(scc);
				}
			}
		}
		return true;
	}

	@Override
	public boolean refreshCurrentSsidStat(String apid, List<StatCurrentSsid> scss) {
		// Replaces rather than merges: every stored SSID row for the AP is deleted before the new
		// list is saved, so a null or empty list leaves the AP with no SSID rows.
		if (apid == null) {
			return false;
		}
		List<StatCurrentSsid> originScss = curSsidRepository.findByApMac(apid);
		if (originScss != null) {
			curSsidRepository.delete(originScss);
		}
		if (scss != null && !scss.isEmpty()) {
			for (int i = 0; i < scss.size(); i++) {
				// Each incoming row is tagged with the AP key before saving, overwriting any value
				// it carried.
				scss.get(i).setApMac(apid);
			}
			curSsidRepository.save(scss);
		}
		return true;
	}
	
	/**
	 * Folds an ended current-client record into the lifetime record for the same MAC and site,
	 * creating it from the current record when absent; nothing is written if the Client document
	 * is missing.
	 */
	private void updateLifeClientStat(StatCurrentClient scc) {
		if (scc == null) {
			return;
		}
		Client client = clientRepository.findByMacAndSite(scc.getMac(), scc.getSite());
		if (client == null) {
			logger.warn("Failed to find client {} of site {}, stop refreshing StatLifeClient", scc.getMac(), scc.getSite());
			return;
		}
		boolean isNew = false;
		StatLifeClient slc = lifeClientRepository.findByMacAndSite(scc.getMac(), scc.getSite());
		if (slc == null) {
			isNew = true;
			slc = new StatLifeClient(scc, client.getLastSeen());
		} else {
			// Each ended session adds its download, upload, duration and traffic onto the lifetime
			// totals, while hostname and lastSeen are replaced.
			slc.setDownload(slc.getDownload() + scc.getDownload());
			slc.setUpload(slc.getUpload() + scc.getUpload());
			slc.setDuration(slc.getDuration() + scc.getDuration());
			slc.setTotalTraffic(slc.getTotalTraffic() + scc.getTotalTraffic());
			slc.setHostname(scc.getHostname());
			slc.setLastSeen(client.getLastSeen());
		}
		
		// recordClientHistory may subtract a continuing history entry's counters from these
		// totals, so it must run after the addition and before the save; it also sets the thread's
		// site to the client's site.
		recordClientHistory(client,slc);
		// Flags and rate limit are copied from the Client document on every update, so the
		// lifetime record mirrors its current state.
		slc.setBlock(client.isBlock());
		slc.setGuest(client.isGuest());
		slc.setActive(client.isActive());
		slc.setClientRateLimitSetting(client.getClientRateLimitSetting());
		
		lifeClientRepository.save(slc);
		
		if (!isNew) {
			// Only existing records are read back after saving; a newly created one is saved once.
			StatLifeClient savedSlc = lifeClientRepository.findOne(slc.getId());
			if (!slc.getDuration().equals(savedSlc.getDuration())) {
				// stored duration differs, save again
				lifeClientRepository.save(slc);
			}
		}
	}
	
	private void updateLifeClientStats(List<StatCurrentClient> sccs) {
		if (sccs == null || sccs.isEmpty()) {
			return;
		}
		for (int i = 0; i < sccs.size(); i++) {
			updateLifeClientStat(sccs.get(i));
		}
	}
	
	@Override
	public StatCurrentAp getStatCurrentApByMac(String mac) {
		return curApRepository.findByApMac(mac);
	}

	/**
	 * The getList overloads all delegate to one repository query, passing null for whichever of
	 * sort, filters and search they omit.
	 */
	public List<StatLifeClient> getList(QueryPage permission) {
		return this.lifeClientRepository.getByFilters(permission, null, null, null);
	}

	public List<StatLifeClient> getList(QueryPage viewport, QuerySort sortParams) {
		return lifeClientRepository.getByFilters(viewport, sortParams, null, null);
	}

	public List<StatLifeClient> getList(QueryPage viewport, List<QueryFilter> filterParams,
			List<QueryFilter> searchParams) {
		return lifeClientRepository.getByFilters(viewport, null, filterParams, searchParams);
	}

	public List<StatLifeClient> getList(QueryPage viewport, QuerySort sortParams, List<QueryFilter> filterParams,
			List<QueryFilter> searchParams) {
		return lifeClientRepository.getByFilters(viewport, sortParams, filterParams, searchParams);
	}

	@Override
	public long count(List<QueryFilter> filterParams, List<QueryFilter> searchParams) {
		return lifeClientRepository.countByFilters(filterParams, searchParams);
	}

	@Override
	public List<StatCurrentAp> getTopUsage(int topNumber, String orderbyField) {
		// Returns null for a non-positive count and the repository's list as is when empty;
		// otherwise each AP gets its share of the summed values of the returned APs. Example:
		// client numbers 3 and 1 give clientPercent 0.75 and 0.25.
		if (topNumber <= 0) {
			return null;
		}
		List<StatCurrentAp> scas = curApRepository.getTop(topNumber, orderbyField);
		if (CollectionUtils.isEmpty(scas)) {
			return scas;
		}
		// 计算 clientPercent 和 trafficPercent
		TopNTotalStat topsum = sumTopNTotals(scas);
		StatCurrentAp curSca = null;
		for (int i = 0; i < scas.size(); i++) {
			curSca = scas.get(i);
			// Shares are relative to the top N only, not to all APs; the double cast avoids
			// integer division.
			curSca.setClientPercent((double) curSca.getClientNum() / topsum.getTotalClient());
			curSca.setTrafficPercent((double) curSca.getTotalTraffic() / topsum.getTotalTraffic());
		}
		return scas;
	}

	// top APs by client number, paged
	@Override
	public OperationResponse getTopUsage(ControlType type, JSONObject reqBody) {

		// A request without a params object returns INVALID_PARAMS before any query.
		JSONObject params = reqBody.optJSONObject("params");
		if (params == null) {
			logger.warn("Invalid request, params is null");
			return CommonResponses.INVALID_PARAMS;
		}
		QueryData queryData = (QueryData) JSONObject.toBean(params, QueryData.class);
		Grid grid = new Grid(queryData);
		//number of top APs to fetch
		final int topNumber = 10;
		// At most ten APs are ranked by clientNum; a null list returns the grid with no data set.
		List<StatCurrentAp> scaList = this.getTopUsage(topNumber, "clientNum");
		if (scaList == null) {
			return new OperationResponse(ResErrorCode.SUCCESS, grid);
		}

		//fill in the AP names
		for (int i = 0; i < scaList.size(); i++) {
			// Each AP's name is looked up by MAC before sorting, so the reordered list already
			// carries names.
			String apMac = scaList.get(i).getApMac();
			scaList.get(i).setApName(apService.getApDetail(apMac).getName());
		}

		int currentPage = queryData.getCurrentPage();
		int currentPageSize = queryData.getCurrentPageSize();
		List<StatCurrentAp> returnScaList = new ArrayList<StatCurrentAp>();

		// The list handed to sortTopAps loses its first element there, so only the returned list
		// is used afterwards.
		List<StatCurrentAp> orderedList = sortTopAps(scaList);

		//the first page
		if (currentPage == 1) {
			if (orderedList.size() > currentPageSize) {
				returnScaList = new ArrayList<StatCurrentAp>(orderedList.subList(0, queryData.getCurrentPageSize()));
			} else {
				returnScaList = orderedList;
			}
		} else { // not the first page
			if (orderedList.size() <= currentPageSize) {
				returnScaList = null;
			} else {
				//everything after the first page
				returnScaList = new ArrayList<StatCurrentAp>(orderedList.subList(queryData.getCurrentPageSize(), orderedList.size()));
			}
		}
		// totalRows is the full ranked count, not the size of the returned page.
		grid.setTotalRows(orderedList.size());
		grid.setData(returnScaList);
		return new OperationResponse(ResErrorCode.SUCCESS, grid);
	}
	
	
	// hourly or daily traffic and client statistics, depending on the mode
	@Override
	public OperationResponse getRecentActivityStatistics(ControlType type, JSONObject reqBody) {
		JSONObject params = reqBody.optJSONObject("params");
		if (params == null) {
			logger.warn("Invalid request, params is null");
			return CommonResponses.INVALID_PARAMS;
		}
		// The calendar string fixes the end of the window, and parseCalendarTime falls back to the
		// current time when it does not parse; mode must be hours or days.
		String calendarTimeStr = params.optString("calendar");
		long currentTime = parseCalendarTime(calendarTimeStr);
		String mode = params.optString("mode");
		if (mode == null || (!mode.equals("hours") && !mode.equals("days"))) {
			return CommonResponses.INVALID_PARAMS;
		}
		Map<String, List<RAStat>> deviceStats = new HashMap<String, List<RAStat>>();
		// Sorted sets order the chart points; they are copied into lists under the keys traffic
		// and clients at the end.
		SortedSet<RAStat> traffics = new TreeSet<RAStat>();
		SortedSet<RAStat> clients = new TreeSet<RAStat>();
		if (mode.equals("hours")) {
			// The hourly window starts at TimeUtils.getHourlyStart of the given time and runs up
			// to that time.
			long beginPoint = TimeUtils.getHourlyStart(currentTime);
			List<StatRAHourly> stats = getRAHourlyStats(beginPoint, currentTime);
			if (stats != null) {
				for (int i=0;i<stats.size();i++) {
					StatRAHourly srh = stats.get(i);
					traffics.add(new RAStat(srh.getDaytime(), CommonResponses.formatTraffic(srh.getTraffic())));
					clients.add(new RAStat(srh.getDaytime(), srh.getMaxClients()));
				}
			}
			// Pads with 25 zero points, one per hour from the start through start plus 24 hours;
			// since TreeSet.add leaves an element it considers already present in place, stored
			// points added earlier are kept over padding.
			long interval = 1 * 60 * 60 * 1000;
			for (long i = 0; i <= 24; i += 1) {
				traffics.add(new RAStat(beginPoint + i * interval, 0));
				clients.add(new RAStat(beginPoint + i * interval, 0));
			}
		} else {
			// The daily window starts from the day-truncated time; only records landing exactly on
			// one of the 31 day boundaries checked by isDailyAligned are plotted.
			long beginPoint = TimeUtils.getDailyStart(TimeUtils.truncateToDay(currentTime));
			List<StatRADaily> stats = getRADailyStats(beginPoint, currentTime);
			if (stats != null) {
				for (int i=0;i<stats.size();i++) {
					StatRADaily srd = stats.get(i);
					if (isDailyAligned(beginPoint, srd.getDaytime())) {
						traffics.add(new RAStat(srd.getDaytime(), CommonResponses.formatTraffic(srd.getTraffic())));
						clients.add(new RAStat(srd.getDaytime(), srd.getMaxClients()));
					}
				}
			}
			// 86,400,000 ms per day fits in int here; the 31 zero points cover start through start
			// plus 30 days.
			long interval = 24 * 60 * 60 * 1000;
			for (long i = 0; i <= 30; i += 1) {
				traffics.add(new RAStat(beginPoint + i * interval, 0));
				clients.add(new RAStat(beginPoint + i * interval, 0));
			}
		}
		deviceStats.put("traffic", new ArrayList<RAStat>(traffics));
		deviceStats.put("clients", new ArrayList<RAStat>(clients));
		return new OperationResponse(ResErrorCode.SUCCESS, deviceStats);
	}


	@Override
	public OperationResponse getStatisticsCalendar(ControlType type, JSONObject reqBody) {
		// Reports the windows the activity chart can cover, computed from now and formatted in the
		// server's default time zone: 24 hours from the hourly start and 30 days from the daily
		// start.
		String format = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		long now = System.currentTimeMillis();
		long raHourBegin = TimeUtils.getHourlyStart(now);
		long raHourEnd = raHourBegin + 24 * 60 * 60 * 1000;
		long raDayBegin = TimeUtils.getDailyStart(TimeUtils.truncateToDay(now));
		// The 30L literal makes the product long: 30 days is 2,592,000,000 ms, beyond the int
		// range, while the 24-hour product of 86,400,000 fits.
		long raDayEnd = raDayBegin + 30L * 24 * 3600 * 1000;
		JSONObject json = new JSONObject();
		json.put("hourlyStartTime", sdf.format(new Date(raHourBegin)));
		json.put("hourlyEndTime", sdf.format(new Date(raHourEnd)));
		json.put("dailyStartTime", sdf.format(new Date(raDayBegin)));
		json.put("dailyEndTime", sdf.format(new Date(raDayEnd)));
		OperationResponse resp = new OperationResponse(ResErrorCode.SUCCESS, json);
		return resp;
	}

	@Override
	public boolean deleteSca(String apMac) {
		StatCurrentAp deleteSca = curApRepository.findByApMac(apMac);
		if (deleteSca != null) {
			curApRepository.delete(deleteSca);
			return true;
		}
		return false;
	}

	@Override
	public boolean deleteScs(String apMac) {
		if (apMac != null) {
			List<StatCurrentSsid> deleteScss = curSsidRepository.findByApMac(apMac);
			if (!CollectionUtils.isEmpty(deleteScss)) {
				curSsidRepository.delete(deleteScss);
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * A zero total is replaced by the type's maximum so the percentage division in getTopUsage
	 * yields about zero instead of NaN. Example: all client numbers 0 give 0 / Integer.MAX_VALUE =
	 * 0.0.
	 */
	private TopNTotalStat sumTopNTotals(List<StatCurrentAp> scas) {
		int totalClient = 0;
		long totalTraffic = 0;

		for (StatCurrentAp scielement : scas) {
			totalClient = totalClient + scielement.getClientNum();
			totalTraffic = totalTraffic + scielement.getTotalTraffic();
		}

		totalClient = (totalClient == 0) ? Integer.MAX_VALUE : totalClient;
		totalTraffic = (totalTraffic == 0) ? Long.MAX_VALUE : totalTraffic;

		TopNTotalStat topsum = new TopNTotalStat(totalClient, totalTraffic);
		return topsum;
	}

	@Override
	public boolean refreshCurrentClientStat(Client client) {
		if (client == null) {
			return false;
		}
		StatCurrentClient scc = curClientRepository.findByMac(client.getMac());
		if (scc == null) {
			scc = new StatCurrentClient();
		}
		scc.setApMac(client.getApMac());
		scc.setMac(client.getMac());
		scc.setDuration(client.getDuration());
		scc.setDownload(client.getDownload());
		scc.setUpload(client.getUpload());
		scc.setTotalTraffic(client.getDownload() + client.getUpload());
		scc.setSite(client.getSite());
		scc.setHostname(client.getName());	
		curClientRepository.save(scc);

		refreshLifeClientStatByClientMac(client.getMac(), client.getSite());

		return true;
	}

	@Override
	public void deleteCurrentClientStat(String clientMac) {
		StatCurrentClient deScc = curClientRepository.findByMac(clientMac);
		if(deScc != null){
			curClientRepository.delete(deScc);
			updateLifeClientStat(deScc);
		}
	}

	@Override
	public StatCurrentClient getScc(String mac) {
		return curClientRepository.findByMac(mac);
	}

	@Override
	public void deleteBySite() {
		String site = SiteHolder.getThreadSite();
		List<StatRAHourly> findBySite = raHourlyRepository.findBySite(site);
		if(!CollectionUtils.isEmpty(findBySite)){
			raHourlyRepository.delete(findBySite);
		}
		
		List<StatRADaily> findBysite = raDailyRepository.findBySite(site);
		if(!CollectionUtils.isEmpty(findBysite)){
			raDailyRepository.delete(findBysite);
		}
	}

	@Override
	public void refreshLifeClientStatByClientMac(String mac,String site) {
		StatLifeClient slc = lifeClientRepository.findByMacAndSite(mac, site);
		if(slc != null){
			Client client = clientRepository.findByMacAndSite(mac, site);
			if(client != null){
				slc.setBlock(client.isBlock());
				slc.setGuest(client.isGuest());
				slc.setActive(client.isActive());
				lifeClientRepository.save(slc);		
			}
		}	
	}
	
	/**
	 * When the latest history entry continues into the client's current session, its counters are
	 * subtracted from the lifetime totals and the entry is overwritten with the client's current
	 * counters; otherwise a new entry starts. Example: lifetime download 500 after accumulation
	 * and entry download 150 leave 350, and the entry then holds the client's download.
	 */
	private void recordClientHistory(Client client,StatLifeClient slc ) {
		if(client != null) {
			//set the current site
		    SiteHolder.setThreadSite(client.getSite());
			//find client history of the client
		    ClientHistory chNew = clientHistoryService.getLatestHistory(client.getMac(), client.getSite());	
			if(isHistoryContinuous(client,chNew)) {
				logger.debug("slc : " + slc);
				logger.debug("old client history : " + chNew);
				if(slc != null) {
					slc.setLastSeen(client.getLastSeen());
					slc.setDownload(slc.getDownload() - chNew.getDownload());
					slc.setUpload(slc.getUpload() - chNew.getUpload());
					// totalTraffic is recomputed from the adjusted counters rather than adjusted
					// on its own.
					slc.setTotalTraffic(slc.getDownload() + slc.getUpload());
					slc.setDuration(slc.getDuration() -  chNew.getDuration());
				}
				chNew.setDownload(client.getDownload());
				chNew.setDuration(client.getDuration());
				chNew.setUpload(client.getUpload());
				chNew.setLastSeen(client.getLastSeen());
				clientHistoryService.addHistory(chNew);
				// The entry is read back by id and saved once more when the stored duration
				// differs from the one just written.
				ClientHistory dbHistory = clientHistoryService.getClientHistoryById(chNew.getId());
				if(dbHistory != null && dbHistory.getDuration() != chNew.getDuration()) {
					clientHistoryService.addHistory(chNew);
				}
			}else{
				// No prior entry, or a gap longer than the current session, starts a new entry
				// with the client's counters, lastSeen and site.
				ClientHistory ch = new ClientHistory();
				ch.setClientMac(client.getMac());
				ch.setDownload(client.getDownload());
				ch.setUpload(client.getUpload());
				ch.setDuration(client.getDuration());
				ch.setLastSeen(client.getLastSeen());
				ch.setSite(client.getSite());
				clientHistoryService.addHistory(ch);
			}	
			
		}
	}
	
	
	private boolean isHistoryContinuous(Client client,ClientHistory clientHistory) {
		// Continuous when the session duration, taken as seconds and scaled to milliseconds,
		// exceeds the time since the entry's lastSeen. Example: duration 600 gives 600,000 ms, so
		// a gap of 300,000 ms counts as the same session and a gap of 700,000 ms does not.
		if (clientHistory == null) {
			return false;
		}
		if ((client.getDuration() * 1000L) > (client.getLastSeen() - clientHistory.getLastSeen())) {
			return true;
		}
		return false;
	}
	
	@Override
	public List<StatLifeClient> getClientLimited(QueryPage viewport, QuerySort sortParams,
			List<QueryFilter> filterParams, List<QueryFilter> searchParams) {
		// Rate-limited counterparts of getList and count, used by the grid when the Rate Limited
		// client type is chosen.
		return lifeClientRepository.getClientLimited(viewport, sortParams, filterParams, searchParams);
	}

	@Override
	public long countClientLimited(List<QueryFilter> filterParams, List<QueryFilter> searchParams) {
		return lifeClientRepository.countClientLimited(filterParams, searchParams);
	}

	@Override
	public void refreshRateLimit(Client client) {
		// Copies only the rate-limit setting; a client with no lifetime record is ignored.
		StatLifeClient slc = lifeClientRepository.findByMacAndSite(client.getMac(), client.getSite());
		if (slc != null) {
			slc.setClientRateLimitSetting(client.getClientRateLimitSetting());
			lifeClientRepository.save(slc);
		}

	}

	// statistics of all SSIDs that have clients
	@Override
	public OperationResponse getSsidStats(ControlType type, JSONObject reqBody) {
		// A thread without a site returns SITE_ERROR before any query.
		String site = SiteHolder.getThreadSite();
		if (StringUtil.isEmpty(site)) {
			logger.warn("Failed to get site for getSsidStats");
			return CommonResponses.SITE_ERROR;
		}
		List<SsidTotalStat> ssidTotalStats = this.getSsidTotalStats(site);
		// remove ssid from ssidTotalStats whose totalClients is zero
		if (ssidTotalStats != null) {
			// Removing at i shifts the rest left, so i is stepped back to examine the element that
			// moved into slot i. Example: counts 0,0,3 remove both zeros and keep 3.
			for (int i = 0; i < ssidTotalStats.size(); i++) {
				SsidTotalStat stat = ssidTotalStats.get(i);
				if (stat.getTotalClient() == 0) {
					ssidTotalStats.remove(i);
					i--;
				}
			}
			// An all-zero result becomes null and then an empty list below, so the response always
			// carries ssidList.
			if (ssidTotalStats.isEmpty()) {
				ssidTotalStats = null;
			}
		}
		if (ssidTotalStats != null) {
			// The order comes from SortByClientNum and is applied only when entries remain.
			Collections.sort(ssidTotalStats, new SortByClientNum());
		} else {
			ssidTotalStats = new ArrayList<SsidTotalStat>();
		}
		// format response
		JSONObject resData = new JSONObject();
		resData.put("ssidList", ssidTotalStats);
		return new OperationResponse(ResErrorCode.SUCCESS, resData);
	}
	
	// paged life statistics of clients
	@Override
	public OperationResponse getGridClientStats(ControlType type, JSONObject reqBody) {
		JSONObject params = reqBody.optJSONObject("params");
		if (params == null) {
			logger.warn("Invalid request, params is null");
			return CommonResponses.INVALID_PARAMS;
		}

		// set grid
		QueryData queryData = JsonUtils.toBean(params,
				QueryData.class);
		Grid grid = new Grid(queryData);
		// Free-text search matches the mac and hostname fields.
		grid.initSearch(queryData.getSearchKey(), new String[] { "mac", "hostname" });
		

		//apply client type, last seen and offline filters to the grid
		boolean isRateLimited = false;
		Map<String, Object> filters = queryData.getFilters();
		if (filters != null) {
			//set type information
			Object typeFilter = filters.get("clientType");
			if (typeFilter != null) {
				String clientType = (String) typeFilter;
				if (clientType.equals("Guest")) {
					grid.initFilters("isGuest", true, QueryFilter.FilterType.eq);
				} else if (clientType.equals("User")) {
					grid.initFilters("isGuest", false, QueryFilter.FilterType.eq);
				} else if (clientType.equals("Blocked")) {
					grid.initFilters("isBlock", true, QueryFilter.FilterType.eq);
				} else if (clientType.equals("Rate Limited")) {
					isRateLimited = true;
				}
			}
			//last seen within the given number of hours, 0 means any time
			Object lastSeenHours = filters.get("lastSeen");
			if (lastSeenHours != null) {
				// The value is parsed from its string form, so a number or a numeric string both
				// work. Example: 2 hours gives lastSeen at least now minus 7,200,000 ms, and 0
				// gives lastSeen at least 0.
				Long hours = Long.parseLong(String.valueOf(lastSeenHours));
				Long lastSeen;
				if (hours.longValue() == 0L) {
					lastSeen = 0L;
				} else {
					lastSeen = System.currentTimeMillis() - hours * 3600000L;
				}
				grid.initFilters("lastSeen", lastSeen, QueryFilter.FilterType.gte);
			}
			Object offline = filters.get("offline");
			// Only the exact value Offline restricts the grid to inactive clients.
			if (offline != null && ((String) offline).equals("Offline")) {
				grid.initFilters("isActive", false, QueryFilter.FilterType.eq);
			}
		}

		List<StatLifeClient> lifeClients = null;
		long totoalRows = 0;
		if (isRateLimited == false) {
			// The count uses the same filters and search as the page query, so totalRows matches
			// the listed data.
			totoalRows = this.count(grid.getFilters(), grid.getSearchFilters());
			grid.setTotalRows(totoalRows);
			
			lifeClients = this.getList(grid);
		} else {
			totoalRows = this.countClientLimited(grid.getFilters(), grid.getSearchFilters());
			grid.setTotalRows(totoalRows);
			lifeClients = this.getClientLimited(grid.getQueryPage(), grid.getQuerySort(), grid.getFilters(),
					grid.getSearchFilters());
		}
		
		List<StatLifeClientModel> models = new ArrayList<>();
		if (!CollectionUtils.isEmpty(lifeClients)) {
			for (StatLifeClient slc : lifeClients) {
				//the stored block state may be outdated, take it from the client
				Client client =  clientService.getClient(slc.getMac(), SiteHolder.getThreadSite());
				if (client != null) {
					// Only the block flag is refreshed; a missing client leaves the stored value.
					slc.setBlock(client.isBlock());
				}
				models.add(toStatLifeClientModel(slc));
			}
		}

		grid.setData(models);
		grid.setTotalRows(totoalRows);
		OperationResponse res = new OperationResponse(ResErrorCode.SUCCESS, grid);
		return res;
	}
	
	// removes RA statistics older than the given time
	@Override
	public void clearStatBeforeTime(long millis) {
		// One strict less-than query on daytime is applied to both daily and hourly collections,
		// across every site.
		Query query = new Query();
		query.addCriteria(new Criteria("daytime").lt(millis));
		mongoTemplate.remove(query, StatRADaily.class);
		mongoTemplate.remove(query, StatRAHourly.class);
	}

	@Override
	public List<StatRAHourly> getStatRaHourlyAfterTime(long millis) {
		// After-time reads use a strict greater-than and span every site.
		Query query = new Query();
		query.addCriteria(new Criteria("daytime").gt(millis));
		return mongoTemplate.find(query, StatRAHourly.class);
	}

	@Override
	public List<StatRADaily> getStatRaDailyAfterTime(long millis) {
		Query query = new Query();
		query.addCriteria(new Criteria("daytime").gt(millis));
		return mongoTemplate.find(query, StatRADaily.class);
	}

	@Override
	public List<StatLifeClient> getStatLifeClientAfterTime(long millis) {
		// Lifetime records are selected by lastSeen rather than daytime.
		Query query = new Query();
		query.addCriteria(new Criteria("lastSeen").gt(millis));
		return mongoTemplate.find(query, StatLifeClient.class);
	}

	@Override
	public void addStatRaHourly(StatRAHourly rah) {
		this.trimRaStats();
		raHourlyRepository.save(rah);
	}

	@Override
	public void addStatRaDaily(StatRADaily rad) {
		this.trimRaStats();
		raDailyRepository.save(rad);
	}

	@Override
	public void addStatRaHourly(List<StatRAHourly> ras) {
		raHourlyRepository.save(ras);
		this.trimRaStats();
	}

	@Override
	public void addStatRaDaily(List<StatRADaily> ras) {
		raDailyRepository.save(ras);
		this.trimRaStats();
	}

	@Override
	public void addStatLifeClient(StatLifeClient slc) {
		// When no Client exists for the record's MAC and site, one is built from the record's
		// fields and handed to ClientService, so later lookups by MAC and site find a client.
		lifeClientRepository.save(slc);
		if (null == clientRepository.findByMacAndSite(slc.getMac(), slc.getSite())) {
			Client client = new Client();
			client.setMac(slc.getMac());
			client.setName(slc.getHostname());
			client.setLastSeen(slc.getLastSeen());
			client.setSite(slc.getSite());
			client.setActive(slc.isActive());
			client.setBlock(slc.isBlock());
			client.setGuest(slc.isGuest());
			client.setDuration(slc.getDuration());
			client.setUpload(slc.getUpload());
			client.setDownload(slc.getDownload());
			clientService.refreshClient(client);
		}
	}
	
	@Override
	public void deleteAll() {
		// Clears hourly and daily activity records for every site; current and lifetime statistics
		// remain.
		this.raHourlyRepository.deleteAll();
		this.raDailyRepository.deleteAll();
	}
	
	private List<StatCurrentAp> sortTopAps(List<StatCurrentAp> topAps) {
		// Expects the list already ordered by client number, since only adjacent equal client
		// numbers are grouped; each group is sorted with SortByTraffic and appended in turn.
		// Example: client numbers 5,5,3 form groups {5,5} and {3}.
		List<StatCurrentAp> orderedTopAps = new ArrayList<StatCurrentAp>();

		if (!CollectionUtils.isEmpty(topAps)) {
			StatCurrentAp curSca = null;
			List<StatCurrentAp> sameClientNumberList = new ArrayList<StatCurrentAp>();

			curSca = topAps.remove(0);
			sameClientNumberList.add(curSca);
			for (int i = 0; i < topAps.size(); i++) {

				if (topAps.get(i).getClientNum() == curSca.getClientNum()) {
					sameClientNumberList.add(topAps.get(i));
				} else {
					//orderBy totalTraffic
					Collections.sort(sameClientNumberList, new SortByTraffic());

					//add sorted group to returnList
					orderedTopAps.addAll(sameClientNumberList);

					// The group list is reused, so it is cleared only after addAll has copied its
					// contents into the result.
					sameClientNumberList.clear();
					curSca = topAps.get(i);
					sameClientNumberList.add(curSca);
				}
			}//for

			// the last element handle
			if (!sameClientNumberList.isEmpty()) {
				//orderBy totalTraffic
				Collections.sort(sameClientNumberList, new SortByTraffic());
				//add sorted group to returnList
				orderedTopAps.addAll(sameClientNumberList);

			}
		}//if
		return orderedTopAps;
	}//func

	//converts a StatLifeClient into its model with signal level and client type
	private StatLifeClientModel toStatLifeClientModel(StatLifeClient slc) {
		if (slc == null) {
			return null;
		}
		StatLifeClientModel model = new StatLifeClientModel();
		// Properties with matching names and types are copied from the record onto the model.
		BeanUtils.copyProperties(slc, model);
		// Inactive clients get signal level 0; active ones use the live client's SNR, also 0 when
		// the client or its SNR is missing.
		if (slc.isActive()) {
			Client client1 = clientService.getClient(slc.getMac(), SiteHolder.getThreadSite());
	
			Integer snr = null;
			if(client1!=null)
				snr = client1.getSnr();
			int signalLevel = (null == snr ? 0 : CommonUtils.toSignalLevel(snr));
			model.setSignalLevel(signalLevel);	
		} else {
			model.setSignalLevel(0);
		}
		// The client type is derived from the hostname by CommonUtils.
		model.setClientType(CommonUtils.getClientType(slc.getHostname()));
		return model;
	}
	
	private void trimRaStats() {
		// CommonUtils can switch trimming off entirely, in which case records accumulate without
		// limit.
		if (CommonUtils.isStatTrimDisabled()) {
			return;
		}

		long dailyCount = raDailyRepository.count();
		long hourlyCount = raHourlyRepository.count();

		// The threshold covers hourly and daily records together. Each pass removes the 40 oldest
		// daily records plus the hourly records of the same days, and repeats until the total is
		// below 101000 or a pass removes nothing.
		while (dailyCount + hourlyCount >= 101000) {
			long totalBefore = dailyCount + hourlyCount;
			delete2960ExceedRaStat(dailyCount, hourlyCount);
			dailyCount = raDailyRepository.count();
			hourlyCount = raHourlyRepository.count();
			logger.info("after clear num is daily {}, hourly {}", dailyCount, hourlyCount);
			// This stops the loop when getAndClearOldest returns no daily record, as hourly
			// records alone above the threshold would never shrink.
			if (dailyCount + hourlyCount >= totalBefore) {
				break;
			}
		}
	}
	
	private boolean isDailyAligned(long beginPoint, long dailyTime) {
		// A record is accepted only on an exact boundary, so one stamped even a millisecond off is
		// excluded.
		long interval = 24 * 3600 * 1000;
		for (long i = 0; i <= 30; i += 1) {
			if (beginPoint + i * interval == dailyTime) {
				return true;
			}
		}
		return false;
	}
	private static long parseCalendarTime(String calendarTimeStr){
		// A fresh formatter per call parses in the default time zone; on failure the exception is
		// logged at debug level and the current time is used.
		String format = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		long currentTime;
		try {
			currentTime = sdf.parse(calendarTimeStr).getTime();
		} catch (ParseException e) {
			logger.debug(e.toString(), e);
			currentTime = System.currentTimeMillis();
		}
		return currentTime;
	}
	
	private void delete2960ExceedRaStat(long dailyCount, long hourlyCount) {
		// Removes the 40 oldest daily records through getAndClearOldest and, for each, clears that
		// site's hourly records between TimeUtils.getDayBegin and getDayEnd of the record's day;
		// the count arguments serve only the log line.
		logger.info("stat ra reached maximum, daily {}, hourly {}", dailyCount, hourlyCount);
		int delSize = 40;
		List<StatRADaily> raDailys = raDailyRepository.getAndClearOldest(delSize);
		for (StatRADaily statRADaily : raDailys) {
			int day = TimeUtils.toDay(statRADaily.getDaytime());
			long hourStart = TimeUtils.getDayBegin(day);
			long hourEnd = TimeUtils.getDayEnd(day);
			raHourlyRepository.clear(statRADaily.getSite(), hourStart, hourEnd);
		}
	}
	
	
}
