/*
 * Stores, lists and deletes log entries in MongoDB through a repository and a MongoTemplate, and
 * ties several operations to the site held for the current thread. New entries come in through
 * addLog or addLogs, which also call a trim that holds the collection under a fixed size cap
 * unless that cap is turned off. Grid requests from the JSON control channel become paged, sorted
 * and filtered queries over a time window. Deletions work by id, by site, by device MAC, by date
 * or on the whole collection, and the request-facing forms report the outcome as OperationResponse
 * codes.
 */
package com.elranex.eap.monitor.monitor.service.impl;

import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.eap.LogInfo;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryFilter.FilterType;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.service.impl.AbstractFilterService;
import com.elranex.eap.monitor.monitor.repo.LogRepository;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.time.TimeUtils;

import java.util.Date;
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

@Component("logService")
public class LogService extends AbstractFilterService<LogInfo> implements com.elranex.eap.monitor.monitor.service.LogService,
        com.elranex.eap.monitor.monitor.service.LogServiceI {

    private static final Logger logger = LoggerFactory
            .getLogger(LogService.class);

    @Autowired
    private LogRepository logRepository;

    @Autowired
    private MongoTemplate mongoTemplate;

    @Override
    public List<LogInfo> getLogs() {
        // Reads the whole collection with no site criterion, so entries from every site are
        // returned.
        return CollectionUtil.toList(logRepository.findAll());
    }

    @Override
    public boolean addLog(final LogInfo logInfo) {
        if (null == logInfo) {
            return false;
        }
        // The entry is stamped with the thread's site before saving. The trim runs before the
        // save, so the cap sees the count without this entry: at 10999 no trim happens, the save
        // makes 11000, and the next add trims.
        logInfo.setSite(SiteHolder.getThreadSite());
        trimExcessLogs();

        logRepository.save(logInfo);
        return true;
    }

    @Override
    public boolean addLogs(final List<LogInfo> list) {
        if (null == list || list.isEmpty()) {
            return false;
        }
        // Unlike addLog, the entries keep whatever site they already carry, and the save comes
        // before the trim.
        logRepository.save(list);
        trimExcessLogs();
        return true;
    }

    @Override
    public boolean refreshLogs(final String apMac, final List<LogInfo> list) {
        if (null == list || list.isEmpty() || null == apMac) {
            return false;
        }

        // apMac only has to be non-null. The entries are appended as they are, and true is
        // returned once the input checks pass, whatever addLogs returns.
        addLogs(list);

        return true;
    }

    @Override
    public List<LogInfo> getList(final QueryPage queryPage,
            final QuerySort querySort) {
        return getList(queryPage, querySort, null, null);
    }

    @Override
    public List<LogInfo> getList(final QueryPage queryPage,
            final List<QueryFilter> filters,
            final List<QueryFilter> searchFilters) {
        return getList(queryPage, null, filters, searchFilters);
    }

    @Override
    public List<LogInfo> getList(final QueryPage queryPage,
            final QuerySort querySort, final List<QueryFilter> filters,
            final List<QueryFilter> searchFilters) {
        // Each getList overload ends here, passing null for the sort or filter parts it lacks.
        return logRepository.getByFilters(queryPage, querySort, filters, searchFilters);
    }

    @Override
    public List<LogInfo> getList(QueryPage queryPage) {
        return getList(queryPage, null, null, null);
    }

    @Override
    public long count(final List<QueryFilter> filters,
            final List<QueryFilter> searchFilters) {
        return logRepository.countByFilters(filters, searchFilters);
    }

    private OperationResponse deleteLogById(final String id) {
        // An empty id gives INVALID_PARAMS, and any exception from the repository delete is
        // reported as FAILED.
        if (StringUtil.isEmpty(id)) {
            return CommonResponses.INVALID_PARAMS;
        }
        try {
            logRepository.delete(id);
            return CommonResponses.SUCCESS;
        } catch (Exception e) {
            return CommonResponses.FAILED;
        }
    }

    @Override
    public OperationResponse deleteLog(final ControlType type,
            final JSONObject param) {
        // The request must look like {"params":{"logId":...}}. A missing params object gives
        // INVALID_PARAMS, and an empty logId gives an INVALID_PARAMETER response.
        JSONObject params = param.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        String id = params.optString("logId");
        if (StringUtil.isEmpty(id)) {
            return new OperationResponse(
                    ResErrorCode.INVALID_PARAMETER);
        }
        return deleteLogById(id);
    }

    private OperationResponse deleteAllSiteLogs() {
        try {
            // All of the thread site's entries are loaded and then deleted together. Any exception
            // on the way gives FAILED.
            final List<LogInfo> logList = logRepository.findBySite(SiteHolder.getThreadSite());
            logRepository.delete(logList);
            return CommonResponses.SUCCESS;
        } catch (Exception e) {
            return CommonResponses.FAILED;
        }
    }

    @Override
    public OperationResponse clearLogs(ControlType type,
            JSONObject param) {
        return deleteAllSiteLogs();
    }

    @Override
    public OperationResult clearLogs(final Date date) {
        final Query query = new Query();
        // Removes entries whose time is strictly before the date, across all sites, and reports
        // success without checking the outcome of the removal.
        query.addCriteria(Criteria.where("time").lt(date));
        mongoTemplate.remove(query, LogInfo.class);
        return CommonResponses.RESULT_SUCCESS;
    }

    @Override
    public List<LogInfo> getLogsAfterDate(final Date date) {
        final Query query = new Query();
        // Strictly after the date. Entries stamped exactly at the date are left out.
        query.addCriteria(Criteria.where("time").gt(date));
        return mongoTemplate.find(query, LogInfo.class);
    }

    @Override
    public boolean deleteLogs(final String mac) {
        String site = SiteHolder.getThreadSite();
        // Only entries matching both the MAC and the thread's site are deleted. The method returns
        // true even when nothing matched.
        List<LogInfo> list = logRepository.findByApMacAndSite(mac, site);
        if (!CollectionUtils.isEmpty(list)) {
            logRepository.delete(list);
        }
        return true;
    }

    @Override
    public void deleteAllLogs() {
        logRepository.deleteAll();
    }

    @Override
    public OperationResponse getGridLogs(ControlType type,
            JSONObject param) {
        JSONObject params = param.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        QueryData qd = JsonUtils.toBean(params, QueryData.class);
        // With no sort column given, the newest entries come first.
        if (StringUtil.isEmpty(qd.getSortName())) {
            qd.setSortName("time");
            qd.setSortOrder("desc");
        }
        Grid grid = new Grid(qd);
        // The search key is matched against the MAC, level and content fields.
        grid.initSearch(qd.getSearchKey(), new String[] { "apMac", "level",
                "logContent" });
        Integer day = 0;
        try {
            // The filter value may arrive as a number or as a string such as "7". A missing value
            // or one that is not an integer throws NumberFormatException, and the default window
            // then applies.
            day = Integer.valueOf(String.valueOf(qd.getFilters().get("reserve")));
        } catch (NumberFormatException e) {
            logger.debug("log filter, reserve days number format exception");
        } finally {
            // Runs after a parse failure as well, so a missing, zero or negative value becomes 90.
            // For example "7" gives 7, "0" gives 90 and "abc" gives 90.
            day = day == null || day <= 0 ? 90 : day;
        }
        // These two filters bound time to the window from day days ago up to now. For example,
        // with day 7 only the last week's entries match.
        grid.initFilters("time", new Date(), FilterType.lte);
        grid.initFilters("time", TimeUtils.getDateBeforeDays(day), FilterType.gte);
        // The total is counted with the same filters and search before the page of data is
        // fetched, so the grid reports matches across all pages.
        grid.setTotalRows(count(grid.getFilters(), grid.getSearchFilters()));
        grid.setData(getList(grid));
        return new OperationResponse(ResErrorCode.SUCCESS, grid);
    }

    // Removes the oldest logs in batches while the total is at or above the cap
    private void trimExcessLogs() {
        if (CommonUtils.isLogLimitDisabled()) {
            return;
        }
        long count = logRepository.count();
        // Cap and batch size are fixed. For example, a count of 11500 loses 1000 entries, drops to
        // 10500 and the loop ends. A count of 12500 takes two passes.
        long maximum = 11000;
        long backedDeleteNum  = 1000;
        while (count != 0 && count >= maximum) {
            logger.info("log num {} has reached maximum", count);
            logRepository.clearTop((int)backedDeleteNum, "time");
            // The count is read again after each batch instead of being reduced by 1000, so the
            // loop ends on the stored total.
            count = logRepository.count();
            logger.info("after clear, log num is {}", count);
        }

    }

    /**
     * The web pages' forms of deleteLog and clearLogs: they act as the request forms do and give
     * the outcome as an OperationResult.
     */
    @Override
    public OperationResult deleteLog(final String id) {
        // An empty id yields a result wrapping INVALID_PARAMS, just as in the request form.
        return new OperationResult(deleteLogById(id));
    }

    @Override
    public OperationResult clearLogs() {
        return new OperationResult(deleteAllSiteLogs());
    }
}
