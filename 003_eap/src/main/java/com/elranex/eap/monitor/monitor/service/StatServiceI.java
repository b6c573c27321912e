/*
 * Declares statistics operations: most active AP and client, all-time top client, SSID totals,
 * hourly and daily series over a time range, and top AP usage ordered by a named field. It also
 * refreshes or deletes current AP, client and SSID statistics, and updates lifetime client
 * statistics.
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
import com.elranex.eap.service.FilterServiceI;

import java.util.List;

public interface StatServiceI extends FilterServiceI<StatLifeClient> {

    Ap getMostActiveAp();

    Client getMostActiveClient();

    Client getAllTimeTopClient();

    List<SsidTotalStat> getSsidTotalStats();

    /**
     * Hourly stats take begin and end values, while the daily variant below takes day-based
     * bounds, per its parameter names.
     */
    List<StatRAHourly> getRAHourlyStats(long begin, long end);

    List<StatRADaily> getRADailyStats(long beginDay, long endDay);

    /**
     * The count and the ordering field are passed through together, so num = 5 with a traffic
     * field asks for five rows ranked on that field.
     */
    List<StatCurrentAp> getTopUsage(int num, String orderBy);

    boolean refreshCurrentApStat(StatCurrentAp statCurrentAp);

    boolean refreshCurrentClientStat(List<StatCurrentClient> list);

    /**
     * One overload refreshes from a batch of current-client stats; the other refreshes from one
     * live Client.
     */
    boolean refreshCurrentClientStat(Client currentClient);

    /**
     * The cutoff is passed as a String, not a number.
     */
    void deleteCurrentClientStat(String time);

    boolean refreshCurrentSsidStat(String ssidId, List<StatCurrentSsid> ssidList);

    StatCurrentAp getStatCurrentApByMac(String mac);

    boolean deleteSca(String mac);

    boolean deleteScs(String ssid);

    StatCurrentClient getScc(String mac);

    void deleteBySite();

    /**
     * Updates lifetime statistics for the client with this MAC, passing a name along with it.
     */
    void refreshLifeClientStatByClientMac(String mac, String name);
}
