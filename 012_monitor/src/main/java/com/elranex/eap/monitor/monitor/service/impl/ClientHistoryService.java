/*
 * Stores client connection history in MongoDB and serves it as paged grids, per-client latest
 * entries and time-based reads. Lookups, saves and site deletes go through
 * ClientHistoryRepository, while the time query and the collection reset go through MongoTemplate.
 * Each add calls trimToLimit, which removes 1000 records by lastSeen per round until fewer than
 * 201000 remain, unless cleanup is disabled. getLatestHistory sets the thread's site before
 * querying.
 */
package com.elranex.eap.monitor.monitor.service.impl;

import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.eap.ClientHistory;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.monitor.monitor.repo.ClientHistoryRepository;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.common.StringUtil;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component("clientHistoryService")
public class ClientHistoryService extends com.elranex.eap.service.impl.AbstractFilterService<ClientHistory> implements
        com.elranex.eap.monitor.monitor.service.ClientHistoryService,
        com.elranex.eap.monitor.monitor.service.ClientHistoryServiceI {

    @Autowired
    private ClientHistoryRepository repository;

    @Autowired
    private MongoTemplate mongoTemplate;

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Every getList overload passes null for the parts it lacks and goes straight to the
     * repository's filter query.
     */
    public List<ClientHistory> getList(QueryPage queryPage) {
        return repository.getByFilters(queryPage, null, null, null);
    }

    public List<ClientHistory> getList(QueryPage queryPage, QuerySort querySort) {
        return repository.getByFilters(queryPage, querySort, null, null);
    }

    public List<ClientHistory> getList(QueryPage queryPage, List<QueryFilter> filters, List<QueryFilter> searchFilters) {
        return repository.getByFilters(queryPage, null, filters, searchFilters);
    }

    public List<ClientHistory> getList(QueryPage queryPage, QuerySort querySort, List<QueryFilter> filters, List<QueryFilter> searchFilters) {
        return repository.getByFilters(queryPage, querySort, filters, searchFilters);
    }

    @Override
    public long count(List<QueryFilter> filters, List<QueryFilter> searchFilters) {
        return repository.countByFilters(filters, searchFilters);
    }

    @Override
    public List<ClientHistory> getAll() {
        return CollectionUtil.toList(repository.findAll());
    }

    @Override
    public void addHistory(ClientHistory history) {
        // A single add trims before saving, while addHistories trims after, so a batch is counted
        // in the same call.
        trimToLimit();
        repository.save(history);
    }

    @Override
    public void addHistories(List<ClientHistory> histories) {
        repository.save(histories);
        trimToLimit();
    }

    @Override
    public void deleteBySite() {
        // Only the histories of the thread's current site are loaded and deleted, and the delete
        // call is skipped when there are none.
        String site = SiteHolder.getThreadSite();
        List<ClientHistory> clientHistoryList = repository.findBySite(site);
        if (!CollectionUtils.isEmpty(clientHistoryList)) {
            repository.delete(clientHistoryList);
        }
    }

    @Override
    public ClientHistory getLatestHistory(String mac, String site) {
        if (mac == null) {
            return null;
        }
        // The site is stored on the thread before querying and is not restored afterwards, so
        // later calls on this thread see it.
        SiteHolder.setThreadSite(site);
        List<QueryFilter> filters = new ArrayList<>();
        filters.add(new QueryFilter("clientMac", mac, QueryFilter.FilterType.eq));
        // Page 0 of size 1, sorted by lastSeen descending, yields the single newest record for the
        // MAC, or null when the MAC has none.
        List<ClientHistory> histories = getList(new QueryPage(0, 1),
                new QuerySort(QuerySort.SortDirection.desc, "lastSeen"), filters, null);
        if (!CollectionUtils.isEmpty(histories)) {
            return histories.get(0);
        }
        return null;
    }

    @Override
    public ClientHistory getClientHistoryById(String historyId) {
        if (historyId == null) {
            return null;
        }
        return repository.findOne(historyId);
    }

    @Override
    public OperationResponse getClientHistory(ControlType controlType, JSONObject reqObj) {
        JSONObject params = reqObj.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_REQUEST;
        }
        // A missing params object gives INVALID_REQUEST. When the request has no sort name, the
        // grid lists the latest-seen entries first.
        QueryData queryData = (QueryData) JSONObject.toBean(params, QueryData.class);
        if (StringUtil.isEmpty(queryData.getSortName())) {
            // 默认按时间降序
            queryData.setSortName("lastSeen");
            queryData.setSortOrder("desc");
        }
        Grid grid = new Grid(queryData);
        // The clientMac filter applies only when it is non-empty; without it the grid lists
        // histories of all clients.
        String clientMac = (String) queryData.getFilters().get("clientMac");
        if (!StringUtil.isEmpty(clientMac)) {
            grid.initFilters("clientMac", clientMac, QueryFilter.FilterType.eq);
        }
        grid.setTotalRows(count(grid));
        List<ClientHistory> list = getList(grid);
        grid.setData(list);
        return new OperationResponse(ResErrorCode.SUCCESS, grid);
    }

    @Override
    public List<ClientHistory> getClientHistoryAfterTime(long date) {
        Query query = new Query();
        // gte makes the bound inclusive, so a record whose lastSeen equals date is returned; no
        // site criterion is applied.
        query.addCriteria(Criteria.where("lastSeen").gte(date));
        return mongoTemplate.find(query, ClientHistory.class);
    }

    @Override
    public void deleteAll() {
        // Dropping removes the documents along with the collection's indexes, and createCollection
        // then makes an empty collection under the same name.
        String tableName = "clienthistory";
        mongoTemplate.dropCollection(tableName);
        mongoTemplate.createCollection(tableName);
    }

    /**
     * 确保数据库中终端历史总量不超过限制
     */
    private void trimToLimit() {
        if (CommonUtils.isCleanupDisabled()) {
            return;
        }
        long total = repository.count();
        // Example: at 201500 records, one round clears 1000, leaving 200500 and ending the loop.
        while (total != 0 && total >= (201000)) {
            logger.info("client history {} reached maximum", total);
            repository.clearTop(1000, "lastSeen");
            total = repository.count();
            logger.info("after clear num is {}", total);
        }
    }
}
