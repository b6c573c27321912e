/*
 * Keeps the monitor's current, lifetime and report statistics for APs, SSIDs and clients, and
 * builds the report responses from them. Refresh methods overwrite the current record of each AP
 * or client, keyed by MAC. When a client is no longer reported, its current counters are folded
 * into a lifetime record and into a per-connection history record. Report methods read these back:
 * the most active devices, SSID totals, the top APs, hourly and daily activity series padded with
 * zero points, and filtered client grids. Many calls use the thread's site from SiteHolder, and
 * adding report records trims the oldest ones once their count reaches a limit.
 */
package com.elranex.eap.monitor.monitor.service.impl;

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
import com.elranex.eap.monitor.monitor.cache.ApConnectionCache;
import com.elranex.eap.monitor.monitor.cache.ClientConnection;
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
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.monitor.service.ClientHistoryServiceI;
import com.elranex.eap.monitor.monitor.service.ClientService;
import com.elranex.eap.monitor.monitor.service.ClientStatService;
import com.elranex.eap.monitor.monitor.service.StatServiceI;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.service.impl.AbstractFilterService;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.time.TimeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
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

@Component("statService")
public class StatService extends AbstractFilterService<StatLifeClient> implements StatServiceI, ClientStatService {

	@Autowired
	private StatCurApRepository statCurApRepo;
	@Autowired
	private StatCurClientRepository statCurClientRepo;
	@Autowired
	private StatCurSsidRepository statCurSsidRepo;
	@Autowired
	private StatLifeClientRepository statLifeClientRepo;
	@Autowired
	private StatRADailyRepository statRADailyRepo;
	@Autowired
	private StatRAHourlyRepository statRAHourlyRepo;
	@Autowired
	private ApRepository apRepo;
	@Autowired
	private ClientRepository clientRepo;
	@Autowired
	private ClientHistoryRepository chRepo;
	@Autowired
	private ClientHistoryServiceI clientHistoryService;

	private Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * 查找最活跃ap / client
	 */

	@Override
	public Ap getMostActiveAp() {
		// getTop is asked for the top current-AP record by the totalTraffic field; the answer is
		// null when there is no such record or when no AP matches its MAC.
		StatCurrentAp sca = statCurApRepo.getTop("totalTraffic");
		if (sca == null) {
			return null;
		}
		Ap ap = apRepo.findByMac(sca.getApMac());
		if (ap == null) {
			return null;
		}

		// The counters are attached to the AP, so the caller gets the AP's details and its current
		// statistics in one object.
		ap.setSca(sca);
		return ap;
	}

	@Override
	public Client getMostActiveClient() {
		StatCurrentClient scc = statCurClientRepo.getTop();
		if (scc == null) {
			return null;
		}

		// The client is looked up in the thread's site, so this returns null when the top record's
		// MAC has no client in that site.
		Client client = clientRepo.findByMacAndSite(scc.getMac(), SiteHolder.getThreadSite());
		if (client == null) {
			return null;
		}
		client.setScc(scc);
		return client;
	}

	@Override
	public Client getAllTimeTopClient() {
		StatLifeClient slc = statLifeClientRepo.getTop();
		if (slc == null) {
			return null;
		}

		// Same lookup as for the most active client, but starting from the top lifetime record.
		Client client = clientRepo.findByMacAndSite(slc.getMac(), SiteHolder.getThreadSite());
		if (client == null) {
			return null;
		}
		client.setSlc(slc);
		return client;
	}

	/**
	 * 聚合后的ssid当前状态。
	 */
	@Override
	public List<SsidTotalStat> getSsidTotalStats() {

		// The grouping loop below needs this order: records with the same ssid and band must be
		// adjacent so their values can be summed in one run.
		List<String> orderFields = new ArrayList<String>();
		orderFields.add("ssid");
		orderFields.add("band");

		List<StatCurrentSsid> scss = statCurSsidRepo.getListOrderBy(orderFields);
		if (scss == null || scss.isEmpty()) {
			return null;
		}
		List<SsidTotalStat> stss = new ArrayList<SsidTotalStat>();

		int totalClient = 0;
		long totalDownload = 0;
		long totalUpload = 0;
		String ssid = null;
		String band = null;
		// Consumes the list from the front and emits a group when ssid or band changes, then
		// restarts the totals from the current record. Example: (A,2g,5 clients), (A,2g,3),
		// (A,5g,1) give A/2g with 8 clients and A/5g with 1.
		while (!scss.isEmpty()) {
			StatCurrentSsid scs = scss.remove(0);

			// ssid and band are null only for the first record, so that record never emits an
			// empty group.
			if ((ssid != null && !scs.getSsid().equals(ssid))
					|| (band != null && !scs.getBand().equals(band))) {
				stss.add(new SsidTotalStat(ssid, totalDownload, totalUpload,
						totalClient));
				ssid = scs.getSsid();
				band = scs.getBand();
				totalClient = scs.getClientNum();
				totalDownload = scs.getDownload();
				totalUpload = scs.getUpload();
			} else {
				ssid = scs.getSsid();
				band = scs.getBand();
				totalClient += scs.getClientNum();
				totalDownload += scs.getDownload();
				totalUpload += scs.getUpload();
			}
		}
		// scss不空时此处ssid不会是null，最后一组的ssid做HTML反转义
		stss.add(new SsidTotalStat(StringUtil.unescape(ssid), totalDownload, totalUpload,
				totalClient));
		return stss;
	}

	@Override
	public List<StatRAHourly> getRAHourlyStats(long startTime, long endTime) {
		// The time range is passed unchanged to the repository, scoped to the thread's site.
		return statRAHourlyRepo.get(SiteHolder.getThreadSite(), startTime, endTime);
	}

	/**
	 * Site Daily Report
	 */
	@Override
	public List<StatRADaily> getRADailyStats(long startTime, long endTime) {
		return statRADailyRepo.get(SiteHolder.getThreadSite(), startTime, endTime);
	}

	@Override
	public boolean refreshCurrentApStat(StatCurrentAp sca) {
		if (sca == null) {
			return false;
		}
		// The client number is the sum of ClientConnection's counts for indices 0 and 1 of this
		// AP, replacing any value the caller set.
		sca.setClientNum(ClientConnection.getApClientNum(sca.getApMac(), 0)
				+ ClientConnection.getApClientNum(sca.getApMac(), 1));
		// The existing record is looked up by MAC so that its id can be reused; saving with that
		// id replaces the record instead of adding a second one for the same AP.
		StatCurrentAp oldApStat = statCurApRepo.findByApMac(sca.getApMac());
		if (oldApStat == null) {
			sca.setTotalTraffic(sca.getDownload() + sca.getUpload());
			statCurApRepo.save(sca);
		} else {
			sca.setId(oldApStat.getId());
			sca.setTotalTraffic(sca.getDownload() + sca.getUpload());
			statCurApRepo.save(sca);
			// 下载量变小说明计数已重置，把旧的总流量记为基数
			if (sca.getDownload() < oldApStat.getDownload()) {
				// Example: the old record has download 900 and total 1200, and the new one has
				// download 50. ApConnectionCache then receives 1200 as the base for this AP.
				ApConnectionCache
				.refreshAddBase(sca.getApMac(), oldApStat.getTotalTraffic());
			}
		}

		return true;
	}

	/**
	 * Client current/life状态刷新
	 * 1、从db读取所有Client当前状态
	 * 2、如果新列表为空，删除所有旧的当前状态，并汇总到Life统计中
	 * 3、如果没有旧的当前状态，直接保存新列表
	 * 4、否则逐个比对旧记录：MAC相同的用新数据更新；找不到的说明Client已离线，删除并汇总到Life统计中
	 * 5、比对后sccs中剩下的是新接入的Client，逐个保存
	 */
	@Override
	public boolean refreshCurrentClientStat(List<StatCurrentClient> sccs) {
		// step1 === get old list from db StatCurrentClient table
		List<StatCurrentClient> oldClientStats = CollectionUtil.toList(statCurClientRepo
				.findAll());

		// A null or empty list means no client is online now, so every stored current record is
		// treated as a client that went offline.
		if (sccs == null || sccs.isEmpty()) {
			// step3 ===如果没有现用户，则直接剔除之前保留的在线用户记录
			if (oldClientStats != null && !oldClientStats.isEmpty()) {
				// The current records are deleted first and only then folded into the lifetime
				// statistics, one record at a time.
				statCurClientRepo.delete(oldClientStats);
				refreshClientLiftStat(oldClientStats);
			}
			return true;
		}
		// With nothing stored yet, every incoming record is new and is saved with its total
		// traffic computed as download plus upload.
		if (oldClientStats == null || oldClientStats.isEmpty()) {
			// step2.1 === 說明客户端首次接入
			for (int i = 0; i < sccs.size(); i++) {
				StatCurrentClient scc = sccs.get(i);
				// sum
				scc.setTotalTraffic(scc.getDownload() + scc.getUpload());
				statCurClientRepo.save(scc);
			}
			return true;
		}
		// step2 === 新旧记录都存在
		for (int i = 0; i < oldClientStats.size(); i++) {
			StatCurrentClient stdStat = oldClientStats.get(i);
			// step2.1 === do a compare loop
			int j = 0;
			for (; j < sccs.size(); j++) {
				StatCurrentClient cpStat = sccs.get(j);
				// step2.2.1 === mac地址相同，用新数据更新
				if (cpStat.getMac().equals(stdStat.getMac())) {
					// Only duration, download, upload and total traffic are copied; the other
					// fields of the stored record stay as they were.
					stdStat.setDuration(cpStat.getDuration());
					stdStat.setDownload(cpStat.getDownload());
					stdStat.setUpload(cpStat.getUpload());
					stdStat.setTotalTraffic(cpStat.getDownload() + cpStat.getUpload());
					statCurClientRepo.save(stdStat);
					break;
				}
			}
			// j reaches the list size only when the inner loop found no entry with this MAC.
			if (j >= sccs.size()) {
				// 该客户端离线，规整数据到数据库
				statCurClientRepo.delete(stdStat);
				refreshClientLifeStat(stdStat);
			} else {
				// Removing at j is sound because the inner loop exits right after the match, and
				// the outer loop walks the stored list, not sccs.
				sccs.remove(j);
			}
		}
		// step2.1 === 保存剩下的新接入客户端
		if (!sccs.isEmpty()) {
			for (int i = 0; i < sccs.size(); i++) {
				StatCurrentClient scc = sccs.get(i);
				scc.setTotalTraffic(scc.getDownload() + scc.getUpload());
				statCurClientRepo.save(scc);
			}
		}

		return true;
	}

	/**
	 * 删除属于apMac的旧ssidStat，并保存新的列表
	 */
	@Override
	public boolean refreshCurrentSsidStat(String apMac, List<StatCurrentSsid> scss) {
		// A null apMac changes nothing. A null or empty scss still deletes the AP's old records,
		// so the AP is left with no SSID statistics.
		if (apMac == null) {
			return false;
		}

		List<StatCurrentSsid> oldSsidStats = statCurSsidRepo.findByApMac(apMac);
		if (oldSsidStats != null) {
			statCurSsidRepo.delete(oldSsidStats);
		}
		if (scss != null && !scss.isEmpty()) {
			for (int i = 0; i < scss.size(); i++) {
				StatCurrentSsid sStat = scss.get(i);
				// The AP's MAC is stamped on each incoming record, so findByApMac can find them on
				// the next refresh or delete.
				sStat.setApMac(apMac);
			}
			statCurSsidRepo.save(scss);
		}
		return true;
	}
	
	/**
	 * 刷新已离线 Client最终状态持久层数据
	 * stdStat: Client当前状态
	 * 
	 * 1. 根据stdStat中的Client，找到DB中的StatLifeClient，如果为null，则新建
	 * 2. 如果存在，则累加更新
	 */
	private void refreshClientLifeStat(StatCurrentClient stdStat) {
		if (stdStat == null) {
			return;
		}
		boolean isRefresh = false;
		// step1 === 找到旧的汇总记录信息
		StatLifeClient slc = statLifeClientRepo.findByMacAndSite(stdStat.getMac(),
				stdStat.getSite());
		// The Client record is required because it supplies lastSeen and the block, guest and
		// active flags. Without it the lifetime record is neither created nor updated.
		Client c = clientRepo.findByMacAndSite(stdStat.getMac(), stdStat.getSite());
		if (c == null) {
			logger.warn("No client record for mac " + stdStat.getMac() + ", life stat not refreshed");
			return;
		}
		
		// step2 === 复制或者更新信息到Life汇总表中
		if (slc == null) {
			// The first time this MAC and site goes offline, the lifetime record is built from the
			// current record and the client's last seen time.
			slc = new StatLifeClient(stdStat, c.getLastSeen());
		} else {
			isRefresh = true;
			// Otherwise the connection's counters are added to the lifetime totals. Example: a
			// lifetime download of 1000 plus a current download of 200 gives 1200.
			slc.setDownload(slc.getDownload() + stdStat.getDownload());
			slc.setUpload(slc.getUpload() + stdStat.getUpload());
			slc.setDuration(slc.getDuration() + stdStat.getDuration());
			slc.setTotalTraffic(slc.getTotalTraffic() + stdStat.getTotalTraffic());
			// 最新的hostname持久化
			slc.setHostname(stdStat.getHostname());
			slc.setLastSeen(c.getLastSeen());
		}
		// step3 === 刷新客户端历史数据库 
		refreshClientHistory(c, slc);
		
		// step4 === 持久化
		slc.setBlock(c.isBlock());
		slc.setGuest(c.isGuest());
		slc.setActive(c.isActive());
		statLifeClientRepo.save(slc);
		
		// For an updated record, it is read back by id and saved again when the stored duration
		// differs from the in-memory one.
		if (isRefresh) {// 与数据库比对，不一致则再次保存
			StatLifeClient dbSlc = statLifeClientRepo.findOne(slc.getId());
			if (slc.getDuration() != dbSlc.getDuration())
				statLifeClientRepo.save(slc);
		}
	}

	private void refreshClientLiftStat(List<StatCurrentClient> statList) {
		if (statList == null || statList.isEmpty()) {
			return;
		}
		// Each record goes through the single-client path, including its Client lookup and its
		// history update.
		for (int i = 0; i < statList.size(); i++) {
			StatCurrentClient stdStat = statList.get(i);
			refreshClientLifeStat(stdStat);
		}
	}

	@Override
	public StatCurrentAp getStatCurrentApByMac(String apMac) {
		return statCurApRepo.findByApMac(apMac);
	}

	/**
	 * Client Statistic
	 */
	public List<StatLifeClient> getList(QueryPage queryPage) {
		// The getList overloads fill the missing sort or filter arguments with null and pass them
		// to the same repository query.
		return statLifeClientRepo.getByFilters(queryPage, null, null, null);
	}

	public List<StatLifeClient> getList(QueryPage queryPage, QuerySort querySort) {
		return statLifeClientRepo.getByFilters(queryPage, querySort, null, null);
	}

	public List<StatLifeClient> getList(QueryPage queryPage, List<QueryFilter> filters,
			List<QueryFilter> searchFilters) {
		return statLifeClientRepo.getByFilters(queryPage, null, filters, searchFilters);
	}

	public List<StatLifeClient> getList(QueryPage queryPage, QuerySort querySort,
			List<QueryFilter> filters, List<QueryFilter> searchFilters) {

		return statLifeClientRepo.getByFilters(queryPage, querySort, filters, searchFilters);
	}

	public long count(List<QueryFilter> filters, List<QueryFilter> searchFilters) {

		return statLifeClientRepo.countByFilters(filters, searchFilters);
	}

	/**
	 * Top N usage AP
	 * 
	 * @param topN
	 * @param key
	 * @return
	 */
	@Override
	public List<StatCurrentAp> getTopUsage(int topN, String key) {
		// A non-positive topN returns null, not an empty list.
		if (topN <= 0) {
			return null;
		}

		List<StatCurrentAp> scas = statCurApRepo.getTop(topN, key);

		if (!CollectionUtils.isEmpty(scas)) {
			// The percentages are shares of the returned top N only. Example: two APs with 6 and 4
			// clients get client shares of 0.6 and 0.4.
			TopNTotalStat tts = generateTotalStat(scas);
			for (int i = 0; i < scas.size(); i++) {
				StatCurrentAp sca = scas.get(i);
				sca.setClientPercent(((double) sca.getClientNum()) / tts.getTotalClient());
				sca.setTrafficPercent(((double) sca.getTotalTraffic()) / tts.getTotalTraffic());
			}
		}
		return scas;
	}

	/**
	 * Deletes the record in the table {@link StatCurrentAp} according to apMac
	 * 
	 * @param apMac The AP MAC address
	 * @return {@code true} if a record was deleted, {@code false} if none was found
	 */
	@Override
	public boolean deleteSca(String apMac) {
		StatCurrentAp sca = statCurApRepo.findByApMac(apMac);
		if (sca != null) {
			statCurApRepo.delete(sca);
			return true;
		}

		return false;
	}

	/**
	 * Deletes the records in the table {@link StatCurrentSsid} according to apMac
	 * 
	 * @param apMac The AP MAC address
	 * @return {@code true} if records were deleted, {@code false} if none were found
	 */
	@Override
	public boolean deleteScs(String apMac) {
		if (apMac != null) {
			List<StatCurrentSsid> scsList = statCurSsidRepo.findByApMac(apMac);
			if (!CollectionUtils.isEmpty(scsList)) {
				statCurSsidRepo.delete(scsList);
				return true;
			}
		}
		return false;
	}

	private TopNTotalStat generateTotalStat(List<StatCurrentAp> scaList) {
		int totalClient = 0;
		long totalTraffic = 0;

		for (StatCurrentAp sca : scaList) {
			totalClient += sca.getClientNum();
			totalTraffic += sca.getTotalTraffic();
		}
		// avoid division by zero when calculating percentages
		totalClient = totalClient == 0 ? Integer.MAX_VALUE : totalClient;
		totalTraffic = totalTraffic == 0 ? Long.MAX_VALUE : totalTraffic;

		return new TopNTotalStat(totalClient, totalTraffic);
	}

	/**
	 * Store total traffic info of Top N AP, when calculating the percentage
	 */
	class TopNTotalStat {
		private int totalClient;
		private long totalTraffic;

		public int getTotalClient() {
			return totalClient;
		}

		public void setTotalClient(int totalClient) {
			this.totalClient = totalClient;
		}

		public long getTotalTraffic() {
			return totalTraffic;
		}

		public void setTotalTraffic(long totalTraffic) {
			this.totalTraffic = totalTraffic;
		}

		public TopNTotalStat() {
			super();
		}

		public TopNTotalStat(int totalClient, long totalTraffic) {
			super();
			this.totalClient = totalClient;
			this.totalTraffic = totalTraffic;
		}
	}

	/**
	 * Refresh the traffic information when the client data changed
	 * 
	 * 1、Get the client information object
	 * 2、If there is no this client traffic information, create a new client object
	 * 3、Update traffic information object
	 * 4、Update the total traffic of the client object
	 * 5、Save the traffic information
	 * 
	 * @param client A client object
	 * @return {@code true} if refresh success, {@code false} if client is null
	 */
	@Override
	public boolean refreshCurrentClientStat(Client client) {
		if (client == null) {
			return false;
		}

		// The record is found by MAC alone; when none exists, a new one is filled from the client.
		StatCurrentClient oldSca = statCurClientRepo.findByMac(client.getMac());
		if (oldSca == null) {
			oldSca = new StatCurrentClient();
		}
		oldSca.setApMac(client.getApMac());
		oldSca.setMac(client.getMac());
		oldSca.setDuration(client.getDuration());
		oldSca.setDownload(client.getDownload());
		oldSca.setUpload(client.getUpload());
		oldSca.setTotalTraffic(client.getDownload() + client.getUpload());
		oldSca.setSite(client.getSite());
		// The client's name is stored as the hostname that the lifetime record later copies.
		oldSca.setHostname(client.getName());
		statCurClientRepo.save(oldSca);
		
		// 刷新StatLifeClient 其他信息
		refreshLifeClientStatByClientMac(client.getMac(), client.getSite());
		return true;
	}

	/**
	 * 当Client下线后，更新客户端离线消息
	 * 1. get StatCurrentClient:scc from db table StatCurrentClient by client mac
	 * 2. delete from StatCurrentClient db table
	 * 3. refreshClientLifeStat
	 */
	@Override
	public void deleteCurrentClientStat(String clientMac) {
		// Uses the same order as the batch path: delete the current record, then fold it into the
		// lifetime and history records. An unknown MAC does nothing.
		StatCurrentClient scc = statCurClientRepo.findByMac(clientMac);
		if (scc != null) {
			statCurClientRepo.delete(scc);
			refreshClientLifeStat(scc);
		}
	}

	@Override
	public StatCurrentClient getScc(String clientMac) {

		return statCurClientRepo.findByMac(clientMac);
	}

	/**
	 * Deletes the hourly and daily report stats of the current site
	 */
	@Override
	public void deleteBySite() {
		// Only the thread's site is affected; current and lifetime records are kept.
		String site = SiteHolder.getThreadSite();
		List<StatRAHourly> raHourlyList = statRAHourlyRepo.findBySite(site);
		if (!CollectionUtils.isEmpty(raHourlyList)) {
			statRAHourlyRepo.delete(raHourlyList);
		}
		List<StatRADaily> raDailyList = statRADailyRepo.findBySite(site);
		if (!CollectionUtils.isEmpty(raDailyList)) {
			statRADailyRepo.delete(raDailyList);
		}
	}

	/**
	 * Used to refresh state
	 */
	@Override
	public void refreshLifeClientStatByClientMac(String clientMac, String site) {
		// Nothing is saved when either the lifetime record or the Client record is missing.
		StatLifeClient slc = statLifeClientRepo.findByMacAndSite(clientMac, site);
		if (slc != null) {
			Client c = clientRepo.findByMacAndSite(clientMac, site);
			if (c != null) {
				slc.setBlock(c.isBlock());
				slc.setGuest(c.isGuest());
				slc.setActive(c.isActive());
				statLifeClientRepo.save(slc);
			}
		}
	}

	/**
	 * 1. get latest history of client from table 'ClientHistory' by client mac
	 * 2. check if need to override/insert new ClientHistory
	 * 3. when overriding, subtract the old history values from slc
	 * 4. update each variable of latest clientHistory to DB
	 */
	private void refreshClientHistory(Client client, StatLifeClient slc) {
		// Sets the thread's site to the client's site before the history lookups that follow.
		SiteHolder.setThreadSite(client.getSite());
		if(client != null){
			ClientHistory clientLatestHistory = clientHistoryService.getLatestHistory(client.getMac(), client.getSite());
			
			// When the latest history record still covers this connection, it is overwritten;
			// otherwise a new history record is inserted.
			if (needOverrideClientHistory(client, clientLatestHistory)) {
				logger.debug("slc : " + slc);
				logger.debug("old client history : " + clientLatestHistory);
				// 仍属于最新历史记录的同一次连接，用新数据覆盖该记录
				if (slc != null) {
					// 带入更新的下线日期
					slc.setLastSeen(client.getLastSeen());
					// 在总体数据中剔除之前统计的信息
					slc.setDownload(slc.getDownload() - clientLatestHistory.getDownload());
					slc.setUpload(slc.getUpload() - clientLatestHistory.getUpload());
					// Total traffic is recomputed from the corrected download and upload instead
					// of being adjusted separately.
					slc.setTotalTraffic(slc.getDownload() + slc.getUpload());
					slc.setDuration(slc.getDuration() - clientLatestHistory.getDuration());
				} 
				
				// 持久化 Client历史库中的数据
				clientLatestHistory.setDownload(client.getDownload());
				clientLatestHistory.setDuration(client.getDuration());
				clientLatestHistory.setUpload(client.getUpload());
				clientLatestHistory.setLastSeen(client.getLastSeen());
				chRepo.save(clientLatestHistory);

				// check again if update history success
				ClientHistory dbHistory = clientHistoryService.getLatestHistory(client.getMac(),
						client.getSite());
				if (dbHistory != null && dbHistory.getDuration() != clientLatestHistory.getDuration()) {
					chRepo.save(clientLatestHistory);
				}
			} else {
				// 没有历史记录或属于新的连接，插入新的数据
				ClientHistory ch = new ClientHistory();
				ch.setClientMac(client.getMac());
				ch.setDownload(client.getDownload());
				ch.setUpload(client.getUpload());
				ch.setDuration(client.getDuration());
				ch.setLastSeen(client.getLastSeen());
				ch.setSite(client.getSite());
				chRepo.save(ch);
			}
		}
	}
	
	/**
	 * Check Client history, if need to update
	 * duration * 1000 > lastSeen - latestHistory.lastSeen
	 */
	private boolean needOverrideClientHistory(Client client, ClientHistory latestHistory){
		if (latestHistory == null) {
			return false;
		}
		// Duration is multiplied by 1000 to compare it with the millisecond gap between last seen
		// times. Example: a duration of 600 gives 600000, so a gap of 300000 ms is the same
		// connection and a gap of 900000 ms is a new one.
		if(client.getDuration() * 1000L > (client.getLastSeen() - latestHistory.getLastSeen())){
			return true;
		}
		return false;
	}

	// ---- ClientStatService (the dispatcher and the 012 monitor layer) ----

	/**
	 * Above this many hourly and daily report records together, the oldest are trimmed.
	 */
	private static final long RA_STAT_LIMIT = 101000;

	/**
	 * Daily records (and the hourly records of their days) removed per trimming pass.
	 */
	private static final int RA_STAT_TRIM_DAYS = 40;

	@Autowired
	private ClientService clientService;
	@Autowired
	private ApServiceI apService;
	@Autowired
	private MongoTemplate mongoTemplate;

	/**
	 * The most active AP and client now, and the client with the most traffic of all time.
	 */
	@Override
	public OperationResponse getMostActiveAp(ControlType controlType, JSONObject reqObj) {
		// Each of the three lookups may return null on its own; the response is still a success
		// and carries the nulls.
		ActiveStatus status = new ActiveStatus();
		status.setMostActiveAp(getMostActiveAp());
		status.setMostActiveClient(getMostActiveClient());
		status.setAlltimeMostActiveClient(getAllTimeTopClient());
		return new OperationResponse(ResErrorCode.SUCCESS, status);
	}

	/**
	 * Traffic and client counts of the site, per hour over the last day ("mode" hours) or per
	 * day over the last month ("mode" days), up to params "calendar" (yyyy-MM-dd HH:mm:ss, now
	 * when missing). Points without a record are 0.
	 */
	@Override
	public OperationResponse getRecentActivityStatistics(ControlType controlType, JSONObject reqObj) {
		JSONObject params = reqObj.optJSONObject("params");
		if (params == null) {
			logger.warn("Invalid request, params is null");
			return CommonResponses.INVALID_PARAMS;
		}
		// A missing or unreadable calendar value falls back to the current time, while an unknown
		// mode is rejected.
		long currentTime = parseCalendarTime(params.optString("calendar"));
		String mode = params.optString("mode");
		if (!"hours".equals(mode) && !"days".equals(mode)) {
			return CommonResponses.INVALID_PARAMS;
		}
		// Real points go in first, so the zero point of the same time is not added after them.
		SortedSet<RAStat> traffics = new TreeSet<RAStat>();
		SortedSet<RAStat> clients = new TreeSet<RAStat>();
		long beginPoint;
		long interval;
		int points;
		if (mode.equals("hours")) {
			// The points start at the hour TimeUtils gives for the current time and are one hour
			// apart.
			beginPoint = TimeUtils.getHourlyStart(currentTime);
			interval = 60 * 60 * 1000L;
			points = 24;
			List<StatRAHourly> stats = getRAHourlyStats(beginPoint, currentTime);
			if (stats != null) {
				for (StatRAHourly srh : stats) {
					// Traffic values are formatted by CommonResponses, while client values are the
					// maximum client count of each hour.
					traffics.add(new RAStat(srh.getDaytime(), CommonResponses.formatTraffic(srh.getTraffic())));
					clients.add(new RAStat(srh.getDaytime(), srh.getMaxClients()));
				}
			}
		} else {
			beginPoint = TimeUtils.getDailyStart(TimeUtils.truncateToDay(currentTime));
			interval = 24 * 60 * 60 * 1000L;
			points = 30;
			List<StatRADaily> stats = getRADailyStats(beginPoint, currentTime);
			if (stats != null) {
				for (StatRADaily srd : stats) {
					// Only records on a day boundary of the window are shown.
					if ((srd.getDaytime() - beginPoint) % interval == 0) {
						traffics.add(new RAStat(srd.getDaytime(), CommonResponses.formatTraffic(srd.getTraffic())));
						clients.add(new RAStat(srd.getDaytime(), srd.getMaxClients()));
					}
				}
			}
		}
		// Using <= gives points + 1 timestamps: 25 hourly points from B to B + 24h, or 31 daily
		// points. The sets ignore a zero point whose timestamp already has a real one.
		for (int i = 0; i <= points; i++) {
			traffics.add(new RAStat(beginPoint + i * interval, 0));
			clients.add(new RAStat(beginPoint + i * interval, 0));
		}
		Map<String, List<RAStat>> deviceStats = new HashMap<String, List<RAStat>>();
		deviceStats.put("traffic", new ArrayList<RAStat>(traffics));
		deviceStats.put("clients", new ArrayList<RAStat>(clients));
		return new OperationResponse(ResErrorCode.SUCCESS, deviceStats);
	}

	/**
	 * The windows that getRecentActivityStatistics shows now: the last 24 hours and 30 days.
	 */
	@Override
	public OperationResponse getStatisticsCalendar(ControlType controlType, JSONObject reqObj) {
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long now = System.currentTimeMillis();
		long raHourBegin = TimeUtils.getHourlyStart(now);
		long raDayBegin = TimeUtils.getDailyStart(TimeUtils.truncateToDay(now));
		JSONObject json = new JSONObject();
		json.put("hourlyStartTime", sdf.format(new Date(raHourBegin)));
		// The end times, begin + 24 hours and begin + 30 days, match the last padding point of the
		// two series in getRecentActivityStatistics.
		json.put("hourlyEndTime", sdf.format(new Date(raHourBegin + 24 * 60 * 60 * 1000L)));
		json.put("dailyStartTime", sdf.format(new Date(raDayBegin)));
		json.put("dailyEndTime", sdf.format(new Date(raDayBegin + 30L * 24 * 60 * 60 * 1000)));
		return new OperationResponse(ResErrorCode.SUCCESS, json);
	}

	/**
	 * Traffic of the site's SSIDs summed per SSID name, with the number of active clients of
	 * each; null when the site has no SSID statistics.
	 */
	@Override
	public List<SsidTotalStat> getSsidTotalStats(String site) {
		List<String> orderFields = new ArrayList<String>();
		orderFields.add("ssid");
		// Unlike the no-argument version, this one groups by SSID name across bands, filters by
		// site in memory and ignores the records' client numbers.
		List<StatCurrentSsid> scss = statCurSsidRepo.getListOrderBy(orderFields);
		Map<String, SsidTotalStat> statMap = new LinkedHashMap<String, SsidTotalStat>();
		if (scss != null) {
			for (StatCurrentSsid scs : scss) {
				// A null site matches no record, so the map stays empty and the method returns
				// null.
				if (site == null || !site.equals(scs.getSite())) {
					continue;
				}
				SsidTotalStat stat = statMap.get(scs.getSsid());
				if (stat == null) {
					// The LinkedHashMap keeps the ssid order from the repository. The client count
					// starts at 0 and is filled in after grouping.
					statMap.put(scs.getSsid(), new SsidTotalStat(scs.getSsid(), scs.getDownload(), scs.getUpload(), 0));
				} else {
					stat.setTotalDownload(stat.getTotalDownload() + scs.getDownload());
					stat.setTotalUpload(stat.getTotalUpload() + scs.getUpload());
					stat.setTotalTraffic(stat.getTotalDownload() + stat.getTotalUpload());
				}
			}
		}
		if (statMap.isEmpty()) {
			return null;
		}
		List<SsidTotalStat> stats = new ArrayList<SsidTotalStat>(statMap.values());
		for (SsidTotalStat stat : stats) {
			// The client count comes from clientService's active clients for the SSID name.
			stat.setTotalClient(clientService.countSsidActiveClients(stat.getSsid()));
		}
		return stats;
	}

	/**
	 * The 10 APs with the most clients (equal counts by traffic), one page of them.
	 */
	@Override
	public OperationResponse getTopUsage(ControlType controlType, JSONObject reqObj) {
		JSONObject params = reqObj.optJSONObject("params");
		if (params == null) {
			logger.warn("Invalid request, params is null");
			return CommonResponses.INVALID_PARAMS;
		}
		QueryData queryData = (QueryData) JSONObject.toBean(params, QueryData.class);
		Grid<StatCurrentAp> grid = new Grid<StatCurrentAp>(queryData);
		// The top 10 APs by clientNum are fetched; their shares come from getTopUsage(int,
		// String).
		List<StatCurrentAp> scas = getTopUsage(10, "clientNum");
		if (scas == null) {
			return new OperationResponse(ResErrorCode.SUCCESS, grid);
		}
		for (StatCurrentAp sca : scas) {
			Ap ap = apService.getApDetail(sca.getApMac());
			// An AP with no details is shown under its MAC.
			sca.setApName(ap == null ? sca.getApMac() : ap.getName());
		}
		// getTop orders by client number only; equal numbers go by traffic, the larger first.
		scas.sort(Comparator.comparingInt(StatCurrentAp::getClientNum).reversed()
				.thenComparing(Comparator.comparingLong(StatCurrentAp::getTotalTraffic).reversed()));
		int pageSize = queryData.getCurrentPageSize();
		List<StatCurrentAp> page;
		// Page 1 gets the first pageSize entries, and any later page gets everything after them.
		// Example: with 10 APs and pageSize 6, page 1 shows 6 and page 2 shows 4; with pageSize
		// 10, page 2 is null.
		if (queryData.getCurrentPage() == 1) {
			page = scas.size() > pageSize ? new ArrayList<StatCurrentAp>(scas.subList(0, pageSize)) : scas;
		} else {
			page = scas.size() <= pageSize ? null : new ArrayList<StatCurrentAp>(scas.subList(pageSize, scas.size()));
		}
		// The total row count is the number of APs fetched, at most 10.
		grid.setTotalRows(scas.size());
		grid.setData(page);
		return new OperationResponse(ResErrorCode.SUCCESS, grid);
	}

	/**
	 * Like refreshCurrentApStat(StatCurrentAp), with the AP's client number given.
	 */
	@Override
	public boolean refreshCurrentApStat(StatCurrentAp sca, int clientNum) {
		if (sca == null) {
			return false;
		}
		// The caller's client number replaces the count that the single-argument version takes
		// from ClientConnection.
		sca.setClientNum(clientNum);
		StatCurrentAp oldApStat = statCurApRepo.findByApMac(sca.getApMac());
		// Total traffic is set before the save whether or not a stored record exists.
		sca.setTotalTraffic(sca.getDownload() + sca.getUpload());
		if (oldApStat != null) {
			sca.setId(oldApStat.getId());
		}
		statCurApRepo.save(sca);
		// The AP's counters were reset: its earlier total is kept as a base.
		if (oldApStat != null && sca.getDownload() < oldApStat.getDownload()) {
			ApConnectionCache.refreshAddBase(sca.getApMac(), oldApStat.getTotalTraffic());
		}
		return true;
	}

	@Override
	public List<StatLifeClient> getClientLimited(QueryPage queryPage, QuerySort querySort, List<QueryFilter> filters,
			List<QueryFilter> searchFilters) {
		return statLifeClientRepo.getClientLimited(queryPage, querySort, filters, searchFilters);
	}

	@Override
	public long countClientLimited(List<QueryFilter> filters, List<QueryFilter> searchFilters) {
		return statLifeClientRepo.countClientLimited(filters, searchFilters);
	}

	@Override
	public void refreshRateLimit(Client client) {
		// Only the rate-limit setting is copied, and only into an existing lifetime record of the
		// client's MAC and site.
		StatLifeClient slc = statLifeClientRepo.findByMacAndSite(client.getMac(), client.getSite());
		if (slc != null) {
			slc.setClientRateLimitSetting(client.getClientRateLimitSetting());
			statLifeClientRepo.save(slc);
		}
	}

	/**
	 * The site's SSIDs that have clients, the most clients first.
	 */
	@Override
	public OperationResponse getSsidStats(ControlType controlType, JSONObject reqObj) {
		String site = SiteHolder.getThreadSite();
		// Without a site on the thread, the request fails before any statistics are read.
		if (StringUtil.isEmpty(site)) {
			logger.warn("Failed to get site for getSsidStats");
			return CommonResponses.SITE_ERROR;
		}
		List<SsidTotalStat> ssidList = new ArrayList<SsidTotalStat>();
		List<SsidTotalStat> stats = getSsidTotalStats(site);
		if (stats != null) {
			for (SsidTotalStat stat : stats) {
				// SSIDs with no active clients are left out of the list.
				if (stat.getTotalClient() != 0) {
					ssidList.add(stat);
				}
			}
		}
		ssidList.sort(Comparator.comparingLong(SsidTotalStat::getTotalClient).reversed());
		JSONObject resData = new JSONObject();
		resData.put("ssidList", ssidList);
		return new OperationResponse(ResErrorCode.SUCCESS, resData);
	}

	/**
	 * One page of the clients' lifetime statistics. Filters: "clientType" (Guest, User, Blocked,
	 * Rate Limited), "lastSeen" (within that many hours, 0 for any time), "offline" (Offline).
	 */
	@Override
	public OperationResponse getGridClientStats(ControlType controlType, JSONObject reqObj) {
		JSONObject params = reqObj.optJSONObject("params");
		if (params == null) {
			logger.warn("Invalid request, params is null");
			return CommonResponses.INVALID_PARAMS;
		}
		// The params are parsed into paging, sort, search and filter data; a null result means the
		// params could not be read.
		QueryData queryData = JsonUtils.fromJson(params.toString(), QueryData.class);
		if (queryData == null) {
			return CommonResponses.INVALID_PARAMS;
		}
		Grid<StatLifeClientModel> grid = new Grid<StatLifeClientModel>(queryData);
		// The search key is matched against the mac and hostname fields.
		grid.initSearch(queryData.getSearchKey(), new String[] { "mac", "hostname" });
		boolean rateLimited = false;
		Map<String, Object> filters = queryData.getFilters();
		if (filters != null) {
			Object clientType = filters.get("clientType");
			// Only one client type applies. Rate Limited adds no filter but switches the count and
			// the fetch to the repository's rate-limited queries.
			if ("Guest".equals(clientType)) {
				grid.initFilters("isGuest", true, QueryFilter.FilterType.eq);
			} else if ("User".equals(clientType)) {
				grid.initFilters("isGuest", false, QueryFilter.FilterType.eq);
			} else if ("Blocked".equals(clientType)) {
				grid.initFilters("isBlock", true, QueryFilter.FilterType.eq);
			} else if ("Rate Limited".equals(clientType)) {
				rateLimited = true;
			}
			Object lastSeenHours = filters.get("lastSeen");
			if (lastSeenHours != null) {
				// The value must read as a whole number, or Long.parseLong throws. Example: 24
				// gives now minus 86400000 ms, and 0 gives a lower bound of 0, which keeps any
				// non-negative lastSeen.
				long hours = Long.parseLong(String.valueOf(lastSeenHours));
				long lastSeen = hours == 0L ? 0L : System.currentTimeMillis() - hours * 3600000L;
				grid.initFilters("lastSeen", lastSeen, QueryFilter.FilterType.gte);
			}
			if ("Offline".equals(filters.get("offline"))) {
				grid.initFilters("isActive", false, QueryFilter.FilterType.eq);
			}
		}

		List<StatLifeClient> lifeClients;
		if (rateLimited) {
			// The count and the page fetch use the same filters and search filters, so the total
			// matches the rows paged through.
			grid.setTotalRows(countClientLimited(grid.getFilters(), grid.getSearchFilters()));
			lifeClients = getClientLimited(grid.getQueryPage(), grid.getQuerySort(), grid.getFilters(),
					grid.getSearchFilters());
		} else {
			grid.setTotalRows(count(grid.getFilters(), grid.getSearchFilters()));
			lifeClients = getList(grid);
		}
		List<StatLifeClientModel> models = new ArrayList<StatLifeClientModel>();
		if (!CollectionUtils.isEmpty(lifeClients)) {
			String site = SiteHolder.getThreadSite();
			for (StatLifeClient slc : lifeClients) {
				// The block state is the client's current one.
				Client client = clientService.getClient(slc.getMac(), site);
				if (client != null) {
					slc.setBlock(client.isBlock());
				}
				StatLifeClientModel model = new StatLifeClientModel();
				BeanUtils.copyProperties(slc, model);
				// Only active clients with a Client record get a signal level; all others get 0.
				Integer snr = (slc.isActive() && client != null) ? client.getSnr() : null;
				model.setSignalLevel(snr == null ? 0 : CommonUtils.toLevelIndex(snr));
				// The device type is derived from the hostname by CommonUtils.
				model.setClientType(CommonUtils.detectDeviceType(slc.getHostname()));
				models.add(model);
			}
		}
		grid.setData(models);
		return new OperationResponse(ResErrorCode.SUCCESS, grid);
	}

	/**
	 * Removes the hourly and daily report records before the time (milliseconds).
	 */
	@Override
	public void clearStatBeforeTime(long time) {
		// The same condition removes records strictly older than the time from both collections,
		// across all sites.
		Query query = new Query(new Criteria("daytime").lt(time));
		mongoTemplate.remove(query, StatRADaily.class);
		mongoTemplate.remove(query, StatRAHourly.class);
	}

	@Override
	public List<StatRAHourly> getStatRaHourlyAfterTime(long date) {
		// The after-time queries use a strict greater-than and are not limited to a site.
		return mongoTemplate.find(new Query(new Criteria("daytime").gt(date)), StatRAHourly.class);
	}

	@Override
	public List<StatRADaily> getStatRaDailyAfterTime(long time) {
		return mongoTemplate.find(new Query(new Criteria("daytime").gt(time)), StatRADaily.class);
	}

	@Override
	public List<StatLifeClient> getStatLifeClientAfterTime(long time) {
		return mongoTemplate.find(new Query(new Criteria("lastSeen").gt(time)), StatLifeClient.class);
	}

	@Override
	public void addStatRaHourly(StatRAHourly hourly) {
		// A single record is trimmed for before it is saved, while a list is saved first and
		// trimmed for afterwards.
		trimRaStats();
		statRAHourlyRepo.save(hourly);
	}

	@Override
	public void addStatRaDaily(StatRADaily daily) {
		trimRaStats();
		statRADailyRepo.save(daily);
	}

	@Override
	public void addStatRaHourly(List<StatRAHourly> hourly) {
		statRAHourlyRepo.save(hourly);
		trimRaStats();
	}

	@Override
	public void addStatRaDaily(List<StatRADaily> daily) {
		statRADailyRepo.save(daily);
		trimRaStats();
	}

	/**
	 * Saves the lifetime statistics; a client not known in its site is added from them.
	 */
	@Override
	public void addStatLifeClient(StatLifeClient slc) {
		// The lifetime record is saved first; a Client built from its fields is handed to
		// clientService only when that MAC has none in the record's site.
		statLifeClientRepo.save(slc);
		if (null == clientRepo.findByMacAndSite(slc.getMac(), slc.getSite())) {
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

	/**
	 * Removes the hourly and daily report records of all sites.
	 */
	@Override
	public void deleteAll() {
		// Unlike deleteBySite, this removes the report records of every site.
		statRAHourlyRepo.deleteAll();
		statRADailyRepo.deleteAll();
	}

	/**
	 * While the report records reach RA_STAT_LIMIT, removes the oldest daily records and the
	 * hourly records of their days (unless trimming is turned off, see CommonUtils).
	 */
	private void trimRaStats() {
		// When CommonUtils reports cleanup as disabled, the records are kept whatever their count.
		if (CommonUtils.isCleanupDisabled()) {
			return;
		}
		long dailyCount = statRADailyRepo.count();
		long hourlyCount = statRAHourlyRepo.count();
		// Each pass takes up to RA_STAT_TRIM_DAYS of the oldest daily records through
		// getAndClearOldest and clears the same day's hourly records of each one's site, then
		// counts again. It stops once no daily records come back, even if the hourly records alone
		// still reach the limit.
		while (dailyCount + hourlyCount >= RA_STAT_LIMIT) {
			logger.info("stat ra reached maximum, daily {}, hourly {}", dailyCount, hourlyCount);
			List<StatRADaily> oldest = statRADailyRepo.getAndClearOldest(RA_STAT_TRIM_DAYS);
			if (CollectionUtils.isEmpty(oldest)) {
				break;
			}
			for (StatRADaily daily : oldest) {
				// The day number of each removed daily record gives the begin and end times of
				// that day for clearing its hourly records.
				int day = TimeUtils.toDay(daily.getDaytime());
				statRAHourlyRepo.clear(daily.getSite(), TimeUtils.getDayBegin(day), TimeUtils.getDayEnd(day));
			}
			dailyCount = statRADailyRepo.count();
			hourlyCount = statRAHourlyRepo.count();
		}
	}

	/**
	 * The time of a yyyy-MM-dd HH:mm:ss string, or now when it cannot be read.
	 */
	private long parseCalendarTime(String calendarTime) {
		try {
			// Any string that does not start with the pattern throws ParseException and falls back
			// to now; the failure is logged only at debug level.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(calendarTime).getTime();
		} catch (ParseException e) {
			logger.debug(e.toString(), e);
			return System.currentTimeMillis();
		}
	}

	/**
	 * One point of a report series, ordered by time.
	 */
	public static class RAStat implements Comparable<RAStat> {
		private long timeStamp;
		/**
		 * value is an Object because traffic points carry CommonResponses' formatted value, while
		 * client points and padding use numbers.
		 */
		private Object value;

		public RAStat(long timeStamp, Object value) {
			this.timeStamp = timeStamp;
			this.value = value;
		}

		public long getTimeStamp() {
			return timeStamp;
		}

		public Object getValue() {
			return value;
		}

		@Override
		public int compareTo(RAStat other) {
			// Points compare by timestamp only, so two points at the same time count as equal and
			// a sorted set keeps the first one added.
			return Long.compare(timeStamp, other.timeStamp);
		}
	}

	/**
	 * The most active AP and client now, and the most active client of all time.
	 */
	public static class ActiveStatus {
		/**
		 * Any of the three fields may be null when its lookup found nothing.
		 */
		private Ap mostActiveAp;
		private Client mostActiveClient;
		private Client alltimeMostActiveClient;

		public Ap getMostActiveAp() {
			return mostActiveAp;
		}

		public void setMostActiveAp(Ap mostActiveAp) {
			this.mostActiveAp = mostActiveAp;
		}

		public Client getMostActiveClient() {
			return mostActiveClient;
		}

		public void setMostActiveClient(Client mostActiveClient) {
			this.mostActiveClient = mostActiveClient;
		}

		public Client getAlltimeMostActiveClient() {
			return alltimeMostActiveClient;
		}

		public void setAlltimeMostActiveClient(Client alltimeMostActiveClient) {
			this.alltimeMostActiveClient = alltimeMostActiveClient;
		}
	}
}
