/*
 * Serves POST endpoints under /monitor that return dashboard statistics: the most active AP and
 * clients, a paged top-usage AP table, per-SSID client totals, hourly or daily traffic and client
 * series, and a filtered, paged client history grid. Data comes from the stat, AP and client
 * services and from the ClientConnection SSID cache. SSID and client lookups use the site bound to
 * the current thread through SiteHolder. Results are returned as Grid objects, lists, or the small
 * inner holder classes, which Spring writes out as response bodies.
 */
package com.elranex.eap.web.monitor.monitor;

import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.Client;
import com.elranex.eap.domain.eap.StatCurrentAp;
import com.elranex.eap.domain.eap.StatLifeClient;
import com.elranex.eap.domain.eap.StatRADaily;
import com.elranex.eap.domain.eap.StatRAHourly;
import com.elranex.eap.domain.eap.bean.SsidTotalStat;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.monitor.monitor.cache.ClientConnection;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.monitor.service.ClientHistoryServiceI;
import com.elranex.eap.monitor.monitor.service.ClientServiceI;
import com.elranex.eap.monitor.monitor.service.StatServiceI;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.date.DayTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/monitor")
public class StatController {
	
	@Autowired
	private StatServiceI statService;
	
	@Autowired
	private ApServiceI apService;
	
	@Autowired
	private ClientServiceI clientService;
	
	@Autowired
	private ClientHistoryServiceI chService;
	
	private Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
	 * Builds one response from three separate service queries: the current most active AP, the
	 * current most active client and the all-time top client.
	 */
	@RequestMapping(value = "mostActive", method=RequestMethod.POST)
	public @ResponseBody ActiveStatus getMostActiveAp(){
		ActiveStatus as = new ActiveStatus();
		
		Ap mostActiveAp = statService.getMostActiveAp();
		as.setMostActiveAp(mostActiveAp);
		
		Client mostActiveClient = statService.getMostActiveClient();
		as.setMostActiveClient(mostActiveClient);
		
		Client alltimeMostActiveClient = statService.getAllTimeTopClient();
		as.setAlltimeMostActiveClient(alltimeMostActiveClient);
		
		return as;
	}
	
	@RequestMapping(value = "currentUsage", method=RequestMethod.POST)
	public @ResponseBody Grid<StatCurrentAp> getTopUsage(QueryData data){
		
		//组装数据
		Grid<StatCurrentAp> grid = new Grid<StatCurrentAp>(data);
		
		// Fixes the query to the ten APs ranked by "clientNum", so the paging below works on at
		// most ten rows.
		int topN = 10;
		String key = "clientNum";
		List<StatCurrentAp> scas = statService.getTopUsage(topN, key);
		if(scas == null) return grid;
		// Fills in each AP's display name by looking up its MAC through the AP service.
		for(int i=0;i<scas.size();i++){
			String apMac = scas.get(i).getApMac();
			scas.get(i).setApName(apService.getApDetail(apMac).getName());
		}
		
		//分页，主要操作list
		int page = data.getCurrentPage();
		int pagesize = data.getCurrentPageSize();
		List<StatCurrentAp> scaList = new ArrayList<StatCurrentAp>();
		
		// Reorders the rows so that APs with equal client counts are ranked by traffic.
		scas = sortSca(scas);
		
		// With ten rows and a page size of 5, page 1 gets rows 0 to 4 and any other page gets rows
		// 5 to 9; if the page size is 10 or more, every page but the first gets null data.
		if(page == 1){
			if(scas.size() >pagesize){
				scaList = new ArrayList<StatCurrentAp>(scas.subList(0,data.getCurrentPageSize()));
			} else {
				scaList = scas;
			}
		} else {
			if(scas.size() <= pagesize){
				scaList = null;
			} else {
				scaList = new ArrayList<StatCurrentAp>(scas.subList(data.getCurrentPageSize(), scas.size()));
			}
		}
		
		//分页相关bean
		grid.setTotalRows(scas.size());
		grid.setData(scaList);
		return grid;
	}
	
	@RequestMapping(value = "ssidStats", method=RequestMethod.POST)
	public @ResponseBody List<SsidTotalStat> getSsidTotalStats(){
		// Reads the cached per-SSID totals for the current thread's site.
		List<SsidTotalStat> stss = ClientConnection.getSsidStats(SiteHolder.getThreadSite());
		if(stss !=null){
			for(int i=0;i<stss.size();i++){
				SsidTotalStat sts = stss.get(i);
				logger.debug("************sts:************{}",sts);
				// SSID names are unescaped before they are returned.
				sts.setSsid(StringUtil.unescape(sts.getSsid()));
				if(sts.getTotalClient()==0){
					// Entries with zero clients are dropped, and i is stepped back so the element
					// that shifts into slot i is checked next.
					stss.remove(i);
					i--;
				}
			}
			// An empty result becomes null rather than an empty list.
			if(stss.isEmpty()){
				stss = null;
			}
		}
		if(stss!=null) {
			// Sorts the remaining SSIDs by total client count, highest first.
			Collections.sort(stss,new SortByClientNum());
		}
		logger.debug("*************stss***********{}",stss);
		return stss;
	}
	
	/**
	 * Accepts only the modes "hours" and "days" and returns null for any other value.
	 */
	@RequestMapping(value = "rastats", method=RequestMethod.POST)
	public @ResponseBody List<List<RAStat>> getRAStats(long timeStamp,String mode){
		// Returns two series sharing the same time points: index 0 is traffic converted by
		// ConstVar.transferTraffic and index 1 is the maximum client count. If the service returns
		// null, the outer list is empty.
		if(mode != null && (mode.equals("hours") || mode.equals("days"))){
			List<List<RAStat>> rastatList = new ArrayList<List<StatController.RAStat>>();
			List<RAStat> rhTraffic = new ArrayList<RAStat>();
			List<RAStat> rhClients = new ArrayList<RAStat>();
			if(mode.equals("hours")){
				// Hourly mode covers the span from DayTime.getLastDay(timeStamp) up to timeStamp.
				long start = DayTime.getLastDay(timeStamp);
				List<StatRAHourly> hourStats = statService.getRAHourlyStats(start, timeStamp);
				if(hourStats != null){
					for (int i=0;i<hourStats.size();i++) {
						StatRAHourly sh = hourStats.get(i);
						rhTraffic.add(new RAStat(sh.getDaytime(), ConstVar.transferTraffic(sh.getTraffic())));
						rhClients.add(new RAStat(sh.getDaytime(), sh.getMaxClients()));
					}
					rastatList.add(rhTraffic);
					rastatList.add(rhClients);
				}	
			} else {
				// Daily mode covers the span from DayTime.getLastMonth(timeStamp) up to timeStamp.
				long start = DayTime.getLastMonth(timeStamp);
				List<StatRADaily> dayStats=statService.getRADailyStats(start, timeStamp);
				if(dayStats != null){
					for (int i=0;i<dayStats.size();i++) {
						StatRADaily sd = dayStats.get(i);
						rhTraffic.add(new RAStat(sd.getDaytime(), ConstVar.transferTraffic(sd.getTraffic())));
						rhClients.add(new RAStat(sd.getDaytime(), sd.getMaxClients()));
					}
					rastatList.add(rhTraffic);
					rastatList.add(rhClients);
				}
			}
			return rastatList;
		}
		return null;
	}
	
	@RequestMapping(value = "hourlyStats", method=RequestMethod.POST)
	public @ResponseBody List<StatRAHourly> getHourlyStats(long start, long end){
		return statService.getRAHourlyStats(start, end);
	}
	
	@RequestMapping(value = "allClientStats", method=RequestMethod.POST)
	public @ResponseBody Grid<StatLifeClient> getClientStatList(QueryData data){

		Grid<StatLifeClient> grid = new Grid<StatLifeClient>(data);
		// The search key is matched against the mac and hostname columns.
		grid.initSearch(data.getSearchKey(), new String[]{"mac","hostname"});
		Map<String,Object> filters = data.getFilters();
		if(filters != null){
			Object v = filters.get("clientType");
			if(v !=null){
				String val = (String)v;
				// Maps the clientType filter: Guest and User both filter on isGuest, Blocked
				// filters on isBlock, and any other value adds no filter.
				if(val.equals("Guest")){
					grid.initFilters("isGuest", true, QueryFilter.FilterType.eq);
				} else if(val.equals("User")){
					grid.initFilters("isGuest", false, QueryFilter.FilterType.eq);
				} else if(val.equals("Blocked")){
					grid.initFilters("isBlock", true, QueryFilter.FilterType.eq);
				}
			}
			
			v = filters.get("lastSeen");
			if(v != null){
				// lastSeen is a count of hours sent as a String; it must parse as a long.
				Long val = Long.parseLong((String)v);
				Long filterTime = 0L;
				if(val == 0){
					//gte 0
					filterTime = 0L;
				} else {
					// For "24" the cutoff is now minus 24 × 1000 × 3600 = 86,400,000 ms, so only
					// clients seen in the last day match. A value of 0 gives a cutoff of 0, which
					// matches every client.
					filterTime = System.currentTimeMillis() - val * 1000 * 3600;
				}
				grid.initFilters("lastSeen", filterTime , QueryFilter.FilterType.gte);
			}
			
			
			v = filters.get("offline");
			if(v != null){
				String val = (String)v;
				// Only the value "Offline" adds a filter; any other value leaves online and
				// offline clients together.
				if(val.equals("Offline")){
					grid.initFilters("isActive", false, QueryFilter.FilterType.eq);
				}
			}
		}
		
		// The count and the page query use the same filters, so the total row count agrees with
		// the paged data.
		long total = statService.count(grid.getFilters(),grid.getSearchFilters());
		grid.setTotalRows(total);
		List<StatLifeClient> clientLiftStatList = statService.getList(grid);
		
		if(!CollectionUtils.isEmpty(clientLiftStatList)){
			for(StatLifeClient slc : clientLiftStatList){
				// The block flag on each row is replaced by the client service's current value for
				// this site.
				slc.setBlock(clientService.getClient(slc.getMac(),SiteHolder.getThreadSite()).isBlock());
			}
		}
		grid.setData(clientLiftStatList);
		return grid;
	}
	
	/**
	 * Removes the first element of the input list. It then collects runs of adjacent entries with
	 * equal clientNum and sorts each run by traffic, highest first. Only adjacent equal values are
	 * grouped. For example, clientNum [5,5,3] with traffic [10,20,7] becomes 5/20, 5/10, 3/7.
	 * Empty or null input returns an empty list.
	 */
	private List<StatCurrentAp> sortSca(List<StatCurrentAp> unsortScaList){
		List<StatCurrentAp> sortedList = new ArrayList<StatCurrentAp>();
		
		if(CollectionUtils.isEmpty(unsortScaList)){
			return sortedList;
		}
		
		//同一个maxclientNum的，按照流量排一下序
		List<StatCurrentAp> sameClientList = new ArrayList<StatCurrentAp>();
		
		//找出带比较对象和之后的
		StatCurrentAp baseSca = unsortScaList.remove(0);
		sameClientList.add(baseSca);
		
		for(int i=0;i<unsortScaList.size();i++){
			
			if(unsortScaList.get(i).getClientNum() == baseSca.getClientNum()){
				sameClientList.add(unsortScaList.get(i));
			} else {
				Collections.sort(sameClientList, new SortByTraffic());
				//清空same集合，并把当前对象挪过去
				sortedList.addAll(sameClientList);
				sameClientList.clear();
				baseSca = unsortScaList.get(i);
				sameClientList.add(baseSca);
			}
		}
		// Flushes the last run, which the loop never reaches through its else branch.
		if(!sameClientList.isEmpty()){
			Collections.sort(sameClientList, new SortByTraffic());
			sortedList.addAll(sameClientList);
		}
		
		return sortedList;
	}
	
	/**
	 * One time point in a chart series. The value holds converted traffic or a client count,
	 * depending on which series it belongs to.
	 */
	class RAStat {
		private long timeStamp;
		private Object value;
	
		public long getTimeStamp() {
			return timeStamp;
		}
		public void setTimeStamp(long timeStamp) {
			this.timeStamp = timeStamp;
		}
		public Object getValue() {
			return value;
		}
		public void setValue(Object value) {
			this.value = value;
		}
		
		public RAStat() {
		}
		
		public RAStat(long timeStamp,Object value){
			this.timeStamp = timeStamp;
			this.value = value;
		}
		
		}
	
	/**
	 * Response body for mostActive; any of its three fields may be whatever the service returned,
	 * including null.
	 */
	class ActiveStatus{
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
	
	/**
	 * Orders APs by total traffic, highest first.
	 */
	class SortByTraffic implements Comparator<StatCurrentAp>{

		@Override
		public int compare(StatCurrentAp o1, StatCurrentAp o2) {
			if(o1.getTotalTraffic() >= o2.getTotalTraffic()){
				return -1;
			}else {
				return 1;
			}
		}
		
	}
	
	/**
	 * Orders SSID stats by total client count, highest first.
	 */
	class SortByClientNum implements Comparator<SsidTotalStat>{

		@Override
		public int compare(SsidTotalStat o1, SsidTotalStat o2) {
			if(o1.getTotalClient()>=o2.getTotalClient()){
				return -1;
			}else {
				return 1;
			}
		}
		
	}
	
}
