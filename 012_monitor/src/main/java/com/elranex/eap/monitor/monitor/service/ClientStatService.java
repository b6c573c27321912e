/*
 * Declares the traffic statistics operations for clients, APs and SSIDs. It covers reads of
 * current figures and of hourly and daily StatRAHourly and StatRADaily records, refreshes and
 * deletions keyed by MAC or site, and bulk reads and inserts by time. Paged, filtered listing of
 * lifetime client statistics comes through the inherited FilterServiceI contract. Methods that
 * take a ControlType and a JSONObject answer a request form with an OperationResponse, while the
 * others take or return domain objects directly.
 */
package com.elranex.eap.monitor.monitor.service;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.Client;
import com.elranex.eap.domain.eap.StatCurrentAp;
import com.elranex.eap.domain.eap.StatCurrentClient;
import com.elranex.eap.domain.eap.StatCurrentSsid;
import com.elranex.eap.domain.eap.StatLifeClient;
import com.elranex.eap.domain.eap.StatRADaily;
import com.elranex.eap.domain.eap.StatRAHourly;
import com.elranex.eap.domain.eap.bean.SsidTotalStat;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.service.FilterServiceI;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;

import java.util.List;

import net.sf.json.JSONObject;

public interface ClientStatService extends FilterServiceI<StatLifeClient> {
    Ap getMostActiveAp();

    OperationResponse getMostActiveAp(ControlType controlType, JSONObject reqObj);

    OperationResponse getRecentActivityStatistics(ControlType controlType, JSONObject reqObj);

    OperationResponse getStatisticsCalendar(ControlType controlType, JSONObject reqObj);

    Client getMostActiveClient();

    Client getAllTimeTopClient();

    List<SsidTotalStat> getSsidTotalStats(String site);

    List<StatRAHourly> getRAHourlyStats(long startTime, long endTime);

    List<StatRADaily> getRADailyStats(long startTime, long endTime);

    List<StatCurrentAp> getTopUsage(int count, String sta);

    OperationResponse getTopUsage(ControlType controlType, JSONObject reqObj);

    /**
     * 刷新Ap过去一段时间内的流量统计
     *
     * @param stat     统计数据
     * @param interval 耗时
     */
    boolean refreshCurrentApStat(StatCurrentAp stat, int interval);

    /**
     * Overloaded: one form takes a batch of StatCurrentClient records and the other a single
     * Client, and both report the outcome as a boolean.
     */
    boolean refreshCurrentClientStat(List<StatCurrentClient> clientStatCurrentList);

    boolean refreshCurrentClientStat(Client client);

    void deleteCurrentClientStat(String clientMac);

    boolean refreshCurrentSsidStat(String site, List<StatCurrentSsid> ssidStatCurrentLandList);

    StatCurrentAp getStatCurrentApByMac(String mac);

    boolean deleteSca(String mac);

    boolean deleteScs(String mac);

    StatCurrentClient getScc(String mac);

    void deleteBySite();

    void refreshLifeClientStatByClientMac(String clientMac, String site);

    /**
     * Takes the same page, sort, filter and search-filter arguments as the inherited filter
     * contract. It pairs with countClientLimited, which takes the same two filter lists without
     * page or sort.
     */
    List<StatLifeClient> getClientLimited(QueryPage queryPage, QuerySort querySort, List<QueryFilter> filters,
                                          List<QueryFilter> searchFilters);

    long countClientLimited(List<QueryFilter> filters, List<QueryFilter> searchFilters);

    void refreshRateLimit(Client client);

    OperationResponse getSsidStats(ControlType controlType, JSONObject reqObj);

    OperationResponse getGridClientStats(ControlType controlType, JSONObject reqObj);

    /**
     * 删除指定时间之前的流量统计数据
     */
    void clearStatBeforeTime(long time);

    /**
     * Time-based reads of hourly, daily and lifetime records, plus inserts with single and list
     * overloads; deleteAll takes no site or time argument.
     */
    List<StatRAHourly> getStatRaHourlyAfterTime(long date);
    List<StatRADaily> getStatRaDailyAfterTime(long time);
    List<StatLifeClient> getStatLifeClientAfterTime(long time);
    void addStatRaHourly(StatRAHourly hourly);
    void addStatRaDaily(StatRADaily daily);
    void addStatRaHourly(List<StatRAHourly> hourly);
    void addStatRaDaily(List<StatRADaily> daily);
    void addStatLifeClient(StatLifeClient client);
    void deleteAll();
}
