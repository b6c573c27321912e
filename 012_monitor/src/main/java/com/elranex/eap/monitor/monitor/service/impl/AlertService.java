/*
 * Stores alert records in MongoDB and serves the alert page: adding, archiving, deleting and paged
 * grid listing. Single records are read and written through AlertRepository, while bulk updates
 * and removals by criteria go through MongoTemplate. Bulk archive and delete-archived act only on
 * the site that SiteHolder holds for the calling thread, whereas clearAlerts, getAlertsAfterDate
 * and deleteAll span all sites. Each add calls trimToLimit, and each request-form method shares
 * one private helper with its OperationResult counterpart.
 */
package com.elranex.eap.monitor.monitor.service.impl;

import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.eap.AlertInfo;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.monitor.monitor.repo.AlertRepository;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;

import java.util.Date;
import java.util.List;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * 警报服务
 */
@Component("alertService")
public class AlertService extends com.elranex.eap.service.impl.AbstractFilterService<AlertInfo> implements
        com.elranex.eap.monitor.monitor.service.AlertService, com.elranex.eap.monitor.monitor.service.AlertServiceI {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private AlertRepository alertRepository;

    @Autowired
    private MongoTemplate mongoTemplate;

    @Override
    public List<AlertInfo> getAll() {
        return CollectionUtil.toList(alertRepository.findAll());
    }

    @Override
    public boolean addAlert(AlertInfo alert) {
        // A null alert is rejected before any trim or write, so nothing is saved and false is
        // returned.
        if (null == alert) {
            return false;
        }
        // Trimming runs before the save here but after the save in addAlerts, so a batch counts
        // toward the limit within the same call.
        trimToLimit();
        // The site comes from the AP's MAC when the alert has one and otherwise from the thread's
        // current site, overwriting any site already set on the alert.
        if (alert.getApMac() != null) {
            alert.setSite(SiteHolder.getApSite(alert.getApMac()));
        } else {
            alert.setSite(SiteHolder.getThreadSite());
        }
        alertRepository.save(alert);
        return true;
    }

    @Override
    public boolean addAlerts(List<AlertInfo> alertInfoList) {
        // An empty or null list returns false. Unlike addAlert, this path does not set each
        // alert's site, so records keep whatever site they carry.
        if (CollectionUtils.isEmpty(alertInfoList)) {
            return false;
        }
        alertRepository.save(alertInfoList);
        trimToLimit();
        return true;
    }

    /**
     * 按ID归档指定警报
     */
    private OperationResponse archiveAlertById(String id) {
        // A null id gives INVALID_REQUEST and an id with no stored alert gives ALERT_NOT_FOUND;
        // the request form never reaches here with an empty id, but archive(String) can pass null.
        if (null == id) {
            return CommonResponses.INVALID_REQUEST;
        }
        AlertInfo alertTemp = alertRepository.findOne(id);
        if (null == alertTemp) {
            return new OperationResponse(ResErrorCode.ALERT_NOT_FOUND);
        }
        // Archiving only sets the flag and saves the record back; the alert stays stored until a
        // delete, deleteAllArchived or clearAlerts removes it.
        alertTemp.setArchived(true);
        alertRepository.save(alertTemp);
        return new OperationResponse(ResErrorCode.SUCCESS, "Archive successfully.", null);
    }

    @Override
    public OperationResponse archiveAlert(ControlType controlType, JSONObject reqObj) {
        // A request without a params object gets INVALID_REQUEST. An alertId that is missing or
        // empty inside params gets PARAMS_ERROR, because optString yields an empty string for a
        // missing key.
        JSONObject params = reqObj.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_REQUEST;
        }
        String alertId = params.optString("alertId");
        if (StringUtil.isEmpty(alertId)) {
            return new OperationResponse(ResErrorCode.PARAMS_ERROR);
        }
        return archiveAlertById(alertId);
    }

    /**
     * 归档所有的警报
     */
    private OperationResponse archiveAllAlerts() {
        Query query = new Query();
        // 当前站点未被归档的警报
        query.addCriteria(Criteria.where("archived").is(false));
        query.addCriteria(Criteria.where("site").is(SiteHolder.getThreadSite()));
        Update update = new Update();
        update.set("archived", true);
        // updateMulti changes every matching document in one call, and success is reported without
        // checking how many matched, so an empty match also succeeds.
        mongoTemplate.updateMulti(query, update, AlertInfo.class);
        return new OperationResponse(ResErrorCode.SUCCESS, "Archive all successfully.", null);
    }

    @Override
    public OperationResponse archiveAllAlert(ControlType controlType, JSONObject reqObj) {
        return archiveAllAlerts();
    }

    /**
     * 按ID删除警报
     */
    private OperationResponse deleteAlertById(String alertId) {
        if (null == alertId) {
            return CommonResponses.INVALID_REQUEST;
        }
        // Any exception from the repository delete becomes OPERATION_FAILED; otherwise success is
        // reported whether or not the id existed in the collection.
        try {
            alertRepository.delete(alertId);
            return new OperationResponse(ResErrorCode.SUCCESS, "Delete alert message successfully.", null);
        } catch (Exception e) {
            return CommonResponses.OPERATION_FAILED;
        }
    }

    @Override
    public OperationResponse deleteAlert(ControlType controlType, JSONObject reqObj) {
        JSONObject params = reqObj.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_REQUEST;
        }
        String alertId = params.optString("alertId");
        if (StringUtil.isEmpty(alertId)) {
            return new OperationResponse(ResErrorCode.PARAMS_ERROR);
        }
        return deleteAlertById(alertId);
    }

    /**
     * 删除所有被归档的警报
     */
    private OperationResponse deleteAllArchivedAlerts() {
        // Only archived alerts of the thread's site are removed; unarchived alerts and other
        // sites' alerts stay.
        Query query = new Query();
        query.addCriteria(Criteria.where("archived").is(true));
        query.addCriteria(Criteria.where("site").is(SiteHolder.getThreadSite()));
        mongoTemplate.remove(query, AlertInfo.class);
        return new OperationResponse(ResErrorCode.SUCCESS, "Delete all archived alerts successfully.", null);
    }

    @Override
    public OperationResponse deleteAllArchivedAlert(ControlType controlType, JSONObject reqObj) {
        return deleteAllArchivedAlerts();
    }

    /**
     * 按site删除警报
     */
    @Override
    public void deleteBySite() {
        // Loads the thread site's alerts and deletes them as entities, skipping the delete call
        // when there are none.
        String site = SiteHolder.getThreadSite();
        List<AlertInfo> infos = alertRepository.findBySite(site);
        if (!CollectionUtils.isEmpty(infos)) {
            alertRepository.delete(infos);
        }
    }

    /**
     * 按ap和site删除警报
     */
    @Override
    public void deleteByApAndSite(String apMac, String site) {
        List<AlertInfo> infos = alertRepository.findByApMacAndSite(apMac, site);
        if (!CollectionUtils.isEmpty(infos)) {
            alertRepository.delete(infos);
        }
    }

    /**
     * 清除超过规定时间的归档警报
     */
    @Override
    public OperationResult clearAlerts(Date date) {
        // Both criteria must hold, and no site is applied. Example: with date at noon, an archived
        // alert from 11:00 is removed, but an archived one from 13:00 or an unarchived one from
        // 11:00 stays.
        Query query = new Query();
        query.addCriteria(Criteria.where("time").lt(date));
        query.addCriteria(Criteria.where("archived").is(true));
        mongoTemplate.remove(query, AlertInfo.class);
        return CommonResponses.OPERATION_SUCCESS;
    }

    /**
     * 获取某一时间之后的警报记录
     */
    @Override
    public List<AlertInfo> getAlertsAfterDate(Date date) {
        Query query = new Query();
        // gt is strict, so an alert stamped exactly at date is left out; no site criterion is
        // added.
        query.addCriteria(Criteria.where("time").gt(date));
        return mongoTemplate.find(query, AlertInfo.class);
    }

    @Override
    public void deleteAll() {
        alertRepository.deleteAll();
    }

    /**
     * Every getList overload fills the parts it lacks with null and ends in the repository's
     * filter query.
     */
    public List<AlertInfo> getList(QueryPage queryPage) {
        return getList(queryPage, null, null, null);
    }

    public List<AlertInfo> getList(QueryPage queryPage, QuerySort querySort) {
        return getList(queryPage, querySort, null, null);
    }

    public List<AlertInfo> getList(QueryPage queryPage, List<QueryFilter> filters, List<QueryFilter> searchFilters) {
        return getList(queryPage, null, filters, searchFilters);
    }

    public List<AlertInfo> getList(QueryPage queryPage, QuerySort querySort, List<QueryFilter> filters, List<QueryFilter> searchFilters) {
        return alertRepository.getByFilters(queryPage, querySort, filters, searchFilters);
    }

    @Override
    public long count(List<QueryFilter> filters, List<QueryFilter> searchFilters) {
        return alertRepository.countByFilters(filters, searchFilters);
    }

    /**
     * 获取警报信息列表
     */
    @Override
    public OperationResponse getGridAlerts(ControlType controlType, JSONObject reqObj) {
        JSONObject params = reqObj.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_REQUEST;
        }
        QueryData queryData = JsonUtils.toBean(params, QueryData.class);
        // Without a sort name, the grid shows the newest alerts first by time.
        if (StringUtil.isEmpty(queryData.getSortName())) {
            // 默认按照时间从大到小展示
            queryData.setSortName("time");
            queryData.setSortOrder("desc");
        }
        Grid grid = new Grid(queryData);
        // The archived filter is read from the request's filters map and applied as an equality
        // filter only when present, so omitting it lists archived and unarchived alerts together.
        Boolean archived = (Boolean) queryData.getFilters().get("archived");
        if (archived != null) {
            grid.initFilters("archived", archived, QueryFilter.FilterType.eq);
        }
        // The search key is matched against the apMac, model and msg fields.
        grid.initSearch(queryData.getSearchKey(), new String[]{"apMac", "model", "msg"});
        // The total is counted with the grid's filters before the page is fetched, so paging
        // reflects the whole filtered set rather than one page.
        grid.setTotalRows(count(grid));
        List<AlertInfo> alertInfoList = getList(grid);
        grid.setData(alertInfoList);
        return new OperationResponse(ResErrorCode.SUCCESS, grid);
    }

    /**
     * 确保数据库中alerts总量不超过限制
     */
    private void trimToLimit() {
        // When cleanup is disabled, nothing is removed and the collection can grow past the limit.
        if (CommonUtils.isCleanupDisabled()) {
            return;
        }
        long total = alertRepository.count();
        // Removes 1000 records by time per round until fewer than 11000 remain. Example: at 11500
        // records, one round leaves 10500 and ends the loop; at 12200 the first round leaves
        // 11200, still at or above 11000, so a second round runs.
        while (total != 0 && total >= (11000)) {
            logger.info("alert num {} has reached maximum", total);
            alertRepository.clearTop(1000, "time");
            total = alertRepository.count();
            logger.info("after clear, alert num is {}", total);
        }
    }

    /**
     * The web pages' forms of the alert operations: each acts as its request form does and gives
     * the outcome as an OperationResult.
     */
    @Override
    public OperationResult archive(String id) {
        return new OperationResult(archiveAlertById(id));
    }

    @Override
    public OperationResult archiveAll() {
        return new OperationResult(archiveAllAlerts());
    }

    @Override
    public OperationResult delete(String id) {
        return new OperationResult(deleteAlertById(id));
    }

    @Override
    public OperationResult deleteAllArchived() {
        return new OperationResult(deleteAllArchivedAlerts());
    }
}
