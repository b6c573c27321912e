/*
 * Manages hotspot vouchers: it creates batches of random numeric codes per site, authenticates
 * hotspot guests against a voucher, purges used and expired vouchers, and answers the
 * multi-control web calls for the voucher grid, deletion and printing. handleAuthHotspot first
 * checks that the code belongs to the access point's site. It then takes a per-code lock from
 * MongodbWriteLockHolder, reloads the voucher, and either counts a use, admits a guest under a
 * concurrency limit by evicting an offline one, or refuses. The web calls and batch operations
 * scope their queries to the thread's site from SiteHolder. addVouchers synchronizes on the
 * service instance so that each batch gets a distinct creation second, which later serves as the
 * batch key for printing and deleting.
 */
package com.elranex.eap.monitor.hotspot.service.impl;

import com.elranex.eap.concurrent.mongo.MongodbWriteLockHolder;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.hotspot.Voucher;
import com.elranex.eap.domain.portal.AuthInfo;
import com.elranex.eap.domain.portal.Guest;
import com.elranex.eap.domain.portal.StatCurrentGuest;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.monitor.hotspot.repo.VoucherRepository;
import com.elranex.eap.monitor.hotspot.service.VoucherServiceI;
import com.elranex.eap.monitor.portal.service.AuthServiceI;
import com.elranex.eap.monitor.portal.service.GuestServiceI;
import com.elranex.eap.monitor.portal.service.StatCurGuestServiceI;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.service.impl.AbstractFilterService;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.web.hotspot.pageinfo.VoucherEntry;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.shiro.SecurityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * 优惠券service层实现
 */
@Component("voucherService")
public class VoucherService extends AbstractFilterService<Voucher> implements VoucherServiceI {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Shared by all instances and read only by generateCode, which draws one decimal digit per
     * call.
     */
    private static Random random = new SecureRandom();
    @Autowired
    private VoucherRepository voucherRepository;
    @Autowired
    private GuestServiceI guestService;
    /**
     * Reports which guests are currently online for a voucher code; handleAuthHotspot compares
     * that count with the quota of a multi-use voucher.
     */
    @Autowired
    private StatCurGuestServiceI guestStatService;

    /**
     * Records a guest's authorization up to the voucher's end time, and kicks out hotspot guests
     * when a slot must be freed.
     */
    @Autowired
    private AuthServiceI authService;
    /**
     * Used directly for criteria queries that combine site, used, createdTime and endTime.
     */
    @Autowired
    private MongoTemplate mongoTemplate;

    @Override
    public OperationResult handleAuthHotspot(AuthInfo authInfo) {
        String voucherCode = authInfo.getVoucherCode();
        //判断voucherCode是否存在
        if (!isVouCodeExistsInSite(voucherCode, SiteHolder.getApSite(authInfo.getAp()))) {
            return new OperationResult(false, "Voucher code is not correct.");
        }
        // Every authentication for the same code synchronizes on this object, so the read, update
        // and save of used, startTime and endTime below cannot interleave for that code within
        // this JVM.
        Object lock = MongodbWriteLockHolder.getVoucherCodeLock(voucherCode);
        synchronized (lock) {
            // Reloaded inside the lock so the counters reflect the last save made by a previous
            // holder.
            Voucher voucher = voucherRepository.findByCode(voucherCode);
            // Epoch seconds, the same unit as startTime, endTime and createdTime.
            long timeNow = System.currentTimeMillis() / 1000;
            // A null endTime skips the expiry test. addVouchers stores 9999999999 until the first
            // use sets a real end.
            if (voucher.getEndTime() != null && voucher.getEndTime() < timeNow) {
                return new OperationResult(false, "Voucher is expired.");
            }
            // False once the voucher's traffic allowance is used up. addVoucher creates vouchers
            // with it set to true.
            if (!voucher.getByteQuotaleft()) {
                return new OperationResult(false, "Voucher Traffic Limit exceeded");
            }
            // While used is below quota, each authentication consumes one use. With quota 3, uses
            // 1 to 3 are accepted, the third marks the voucher invalid, and a fourth attempt falls
            // through to the branches below.
            if (voucher.getUsed() < voucher.getQuota()) {
                logger.debug("handleAuthHotspot multi use.");
                //处理多次使用的优惠券
                if (voucher.getUsed() == 0) {
                    //第一次使用
                    voucher.setStartTime(timeNow);
                    // Duration is in minutes and the clock starts at first use. For example,
                    // duration 60 at timeNow 1000 gives endTime 1000 + 3600 = 4600, which replaces
                    // the far-future value set at creation.
                    voucher.setEndTime(timeNow + voucher.getDuration() * 60L);
                }
                voucher.setUsed(voucher.getUsed() + 1);
                if (voucher.getQuota().equals(voucher.getUsed())) {
                    // Reaching the quota exactly marks the voucher invalid, but the voucher stays
                    // stored until clearVouchers purges it.
                    voucher.setValid(false);
                }
                // The authorization is recorded before the voucher is saved. If it fails, the
                // method returns without saving, so the incremented use is not persisted.
                OperationResult updateResult = new OperationResult(authService.addAuthInfo(authInfo, voucher.getEndTime()));
                if (!updateResult.isSuccess()) {
                    logger.debug("updateGuestStat fail.");
                    return updateResult;
                }
                voucherRepository.save(voucher);
                return ConstVar.SUCCESS_OR;
            } else if (voucher.getType().equals(ConstVar.VOUCHER_MULTIUSE)) {
                logger.debug("handleAuthHotspot concurrent.");
                //处理达到并发上限的优惠券
                List<StatCurrentGuest> stats = guestStatService.getCurrentGuestsByCode(voucher.getCode());
                // A null stats list counts as no guests online.
                if (stats != null && stats.size() >= voucher.getQuota()) {
                    return new OperationResult(false, "Reach the limit of users: " + voucher.getQuota() + ".");
                }
                //找到有效的访客，看访客数量是否小于quota，如果小于quota则直接添加。
                List<Guest> guests = guestService.getValidGuestsByVoucherCode(voucherCode);
                if (guests == null || guests.size() < voucher.getQuota()) {
                    OperationResult updateResult = new OperationResult(authService.addAuthInfo(authInfo, voucher.getEndTime()));
                    if (!updateResult.isSuccess()) {
                        logger.debug("updateGuestStat fail.");
                        return updateResult;
                    }
                    return ConstVar.SUCCESS_OR;
                }
                // All slots are taken by valid guests, so one that is not online is chosen to make
                // room.
                Guest uselessGuest = getUselessGuest(guests, stats);
                logger.debug("get useless guest: " + uselessGuest);
                if (uselessGuest != null) {
                    // The eviction must succeed before the new authorization is added; otherwise
                    // its failure is returned and the new guest is not admitted.
                    OperationResult kickResult = new OperationResult(authService.kickoutHotspotGuest(uselessGuest));
                    logger.debug("kick out hotspot guest: " + uselessGuest);
                    if (!kickResult.isSuccess()) {
                        return kickResult;
                    }
                    OperationResult updateResult = new OperationResult(authService.addAuthInfo(authInfo, voucher.getEndTime()));
                    if (!updateResult.isSuccess()) {
                        logger.debug("updateGuestStat fail.");
                        return updateResult;
                    }
                    return ConstVar.SUCCESS_OR;
                } else {
                    logger.debug("VoucherService handleAuthHotspot no guest can be kictout.");
                    return new OperationResult(false, "Reach the limit of users: " + voucher.getQuota() + ".");
                }
            } else {
                // Any other type with its uses exhausted is reported as expired.
                return new OperationResult(false, "Voucher is expired.");
            }
        }
    }

    /**
     * 根据优惠券失效时间删除优惠券
     * @param expiredSeconds 优惠券过期后时间上限的秒数 ：0 代表不留 过期的即时删除
     */
    @Override
    public OperationResult clearVouchers(Long expiredSeconds) {
        // Selects vouchers from every site that were used at least once and whose endTime is at
        // least expiredSeconds in the past. With expiredSeconds 3600 and now 10000, it removes
        // those with endTime ≤ 6400.
        long timeNow = System.currentTimeMillis() / 1000;
        Query query = new Query();
        // Unused vouchers keep used 0 and are never cleared here, whatever their endTime.
        query.addCriteria(Criteria.where("used").gt(0));
        query.addCriteria(Criteria.where("endTime").lte(timeNow - expiredSeconds));
        List<Voucher> vouchers = mongoTemplate.find(query, Voucher.class);
        logger.debug("clear vouchers size:" + vouchers.size());
        if (CollectionUtils.isEmpty(vouchers)) {
            return new OperationResult(true, "No vouchers need to be clear.");
        }
        for (Voucher v : vouchers) {
            // The per-code lock entry is dropped together with the voucher.
            MongodbWriteLockHolder.removeVoucherCodeLock(v.getCode());
            voucherRepository.delete(v);
        }
        return new OperationResult(true, String.format("Clear %s vouchers totally.", vouchers.size()));
    }

    /**
     * 删除未使用的一批优惠券
     * @param time 批次的创建时间
     */
    @Override
    public OperationResult delUnusedVouByCreatedTime(String time) {
        // Scoped to the calling thread's site; without one the call fails before any query runs.
        String site = SiteHolder.getThreadSite();
        if (null == site) {
            return ConstVar.DEFAULT_FAIL_OR;
        }
        if (StringUtil.isNull(time)) {
            return ConstVar.PARAM_ERROR_OR;
        }
        Query query = new Query();
        // A non-numeric time makes Long.parseLong throw NumberFormatException.
        query.addCriteria(Criteria.where("createdTime").is(Long.parseLong(time)));
        query.addCriteria(Criteria.where("site").is(site));
        // Only never-used vouchers of the batch are removed; used ones stay.
        query.addCriteria(Criteria.where("used").is(0));
        mongoTemplate.remove(query, Voucher.class);
        // Reports success whether or not any voucher matched.
        return new OperationResult(true, "Delete batch vouchers successfully.");
    }

    /**
     * Returns the first guest whose id matches no online stat's guestid. For example, guests A and
     * B with stats [A] give B. When stats is null, every guest counts as offline and the first is
     * returned.
     */
    private Guest getUselessGuest(List<Guest> guests, List<StatCurrentGuest> stats) {
        if (guests == null) {
            return null;
        }
        if (stats == null) {
            return guests.get(0);
        }
        // The index is declared outside the inner loop: after the loop, i equal to stats.size()
        // means no break happened, so no match was found.
        int i = 0;
        for (Guest guest : guests) {
            //检测当前guest是否在线，找到不在线的就可以kickout了。
            for (i = 0; i < stats.size(); i++) {
                if (guest.getId().equals(stats.get(i).getGuestid())) {
                    break;
                }
            }
            if (i == stats.size()) {
                return guest;
            }
        }
        return null;
    }

    @Override
    public List<Voucher> getAll() {
        // An empty store yields null, not an empty list.
        List<Voucher> vouchers = CollectionUtil.toList(voucherRepository.findAll());
        if (null != vouchers && !vouchers.isEmpty()) {
            return vouchers;
        }
        return null;
    }

    private String generateCode(int codeLength) {
        int DEFAULT_CODE_LENGTH = 10;
        // A length of 0 means 10 digits. Codes are strings, so leading zeros are kept, as in
        // "0071234567".
        codeLength = codeLength == 0 ? DEFAULT_CODE_LENGTH : codeLength;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < codeLength; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    @Override
    public OperationResult addVouchers(Voucher voucherInfo, int num) {
        // A missing template or a non-positive count is rejected before the site is read.
        if (null == voucherInfo || num <= 0) {
            return new OperationResult(false, "Illegal parameter.");
        }
        List<Voucher> vouchers = new ArrayList<>(num);
        Set<String> codes = new HashSet<>(num);
        String site = SiteHolder.getThreadSite();
        if (null == site) {
            return ConstVar.PARAM_ERROR_OR;
        }
        // Serializes batch creation in this bean so that two concurrent calls cannot claim the
        // same creation second.
        synchronized (this) {
            long createTime = System.currentTimeMillis() / 1000;
            Query query = new Query();
            query.addCriteria(Criteria.where("createdTime").is(createTime));
            // The createdTime query has no site criterion, so batch times are unique across all
            // sites. If two batches are created in second 1000, the second batch becomes 1001.
            while (mongoTemplate.exists(query, Voucher.class)) {
                // 批次时间被使用了，将创建时间的时间+1
                createTime++;
                //重新检验批次
                query = new Query();
                query.addCriteria(Criteria.where("createdTime").is(createTime));
            }
            for (int i = 0; i < num; i++) {
                Voucher temp = new Voucher();
                temp.setDuration(voucherInfo.getDuration());
                temp.setNote(voucherInfo.getNote());
                temp.setType(voucherInfo.getType());
                temp.setQuota(voucherInfo.getQuota());
                temp.setUsed(0);
                // A far-future end keeps unused vouchers past the expiry check and the grid's
                // endTime > now filter until first use sets a real end.
                temp.setEndTime(9999999999L);
                temp.setAdminName(voucherInfo.getAdminName());
                temp.setSite(site);
                temp.setDownLimit(voucherInfo.getDownLimit());
                temp.setUpLimit(voucherInfo.getUpLimit());
                temp.setByteQuota(voucherInfo.getByteQuota());
                temp.setDownLimitEnable(voucherInfo.getDownLimitEnable());
                temp.setUpLimitEnable(voucherInfo.getUpLimitEnable());
                temp.setByteQuotaEnable(voucherInfo.getByteQuotaEnable());
                temp.setByteQuotaleft(voucherInfo.getByteQuotaleft());
                // Each code is redrawn until it is new both in the store, checked across all
                // sites, and in this batch, whose vouchers are not saved yet and are tracked in
                // the codes set.
                String code = null;
                do {
                    code = generateCode(voucherInfo.getCodeLength());
                } while (isVouCodeExists(code) || codes.contains(code));
                codes.add(code);
                temp.setCode(code);
                temp.setCodeAlias(createCodeAlias(code));
                temp.setCreatedTime(createTime);
                vouchers.add(temp);
            }
            // The whole batch is saved in one call after all codes are chosen.
            voucherRepository.save(vouchers);
        }
        return new OperationResult(true, String.format("Add vouchers successfully."));
    }

    private String createCodeAlias(String code) {
        int CODE_LENGTH_CAP = 5;
        // Codes of five characters or fewer are returned unchanged.
        if (code.length() <= 5) {
            return code;
        } else {
            // For odd lengths the first half gets the extra character: 10 digits give
            // "12345-67890" and 7 digits give "1234-567".
            int middle = (code.length() + 1) / 2;
            return code.substring(0, middle) + "-" + code.substring(middle);
        }
    }

    @Override
    public OperationResult delVouByCode(String code) {
        // The lookup is by code alone, with no site restriction; deleteVoucher performs the site
        // check before calling this.
        Voucher voucher = voucherRepository.findByCode(code);
        if (null == voucher) {
            return new OperationResult(false, String.format("Voucher %s not exists.", code));
        }
        voucherRepository.delete(voucher);
        return new OperationResult(true, String.format("Voucher %s was deleted.", code));
    }

    @Override
    public List<Voucher> getPrintVouchers(String time) {
        // Without a thread site the result is null rather than an empty list.
        String site = SiteHolder.getThreadSite();
        if (null == site) {
            return null;
        }
        Query query = new Query();
        // An empty time selects the unused vouchers of every batch of the site, capped at 10000.
        if (!StringUtil.isNull(time)) {
            query.addCriteria(Criteria.where("createdTime").is(Long.parseLong(time)));
        }
        query.addCriteria(Criteria.where("site").is(site));
        query.addCriteria(Criteria.where("used").is(0));
        query.limit(10000);
        return mongoTemplate.find(query, Voucher.class);
    }

    @Override
    public boolean isVouCodeExists(String code) {
        // Checks across all sites, which keeps generated codes globally unique.
        Voucher voucher = voucherRepository.findByCode(code);
        return voucher != null;
    }

    @Override
    public boolean isVouCodeExistsInSite(String code, String site) {
        // An empty code or site returns false without a query.
        if (StringUtil.isNull(code) || StringUtil.isNull(site)) {
            return false;
        }
        Query query = new Query();
        query.addCriteria(Criteria.where("code").is(code));
        query.addCriteria(Criteria.where("site").is(site));
        return mongoTemplate.exists(query, Voucher.class);
    }

    /**
     * Each getList overload delegates to the four-argument form, and an empty result becomes null.
     */
    public List<Voucher> getList(QueryPage queryPage) {
        List<Voucher> vouchers = getList(queryPage, null, null, null);
        if (null != vouchers && !vouchers.isEmpty()) {
            return vouchers;
        }
        return null;
    }

    public List<Voucher> getList(QueryPage queryPage, QuerySort querySort) {
        List<Voucher> vouchers = getList(queryPage, querySort, null, null);
        if (null != vouchers && !vouchers.isEmpty()) {
            return vouchers;
        }
        return null;
    }

    public List<Voucher> getList(QueryPage queryPage, List<QueryFilter> filterList, List<QueryFilter> searchFilterList) {
        List<Voucher> vouchers = getList(queryPage, null, filterList, searchFilterList);
        if (null != vouchers && !vouchers.isEmpty()) {
            return vouchers;
        }
        return null;
    }

    public List<Voucher> getList(QueryPage queryPage, QuerySort querySort, List<QueryFilter> filterList, List<QueryFilter> searchFilterList) {
        List<Voucher> vouchers = voucherRepository.getByFilters(queryPage, querySort, filterList, searchFilterList);
        if (null != vouchers && !vouchers.isEmpty()) {
            return vouchers;
        }
        return null;
    }

    public long count(List<QueryFilter> filterList, List<QueryFilter> searchFilterList) {
        // Loads every matching voucher unpaged and returns the size of that list.
        return voucherRepository.getByFilters(null, null, filterList, searchFilterList).size();
    }

    @Override
    public Voucher getVoucherByCode(String code) {
        // A null code returns null without a repository call.
        if (code == null) {
            return null;
        }
        return voucherRepository.findByCode(code);
    }

    /**
     * The unexpired vouchers' grid of the multi-control API ({method, params}), as the voucher
     * page's list: newest first, searched by code and note.
     */
    public OperationResponse getGridVouchers(ControlType controlType, JSONObject request) {
        JSONObject params = request.optJSONObject("params");
        if (params == null) {
            return CommonResponses.INVALID_PARAMS;
        }
        QueryData data = (QueryData) JSONObject.toBean(params, QueryData.class);
        String sortName = data.getSortName();
        // With no sort requested, the grid shows newest first by _id. Otherwise _id is appended as
        // a secondary key so that rows with equal values keep a stable order, for example "note"
        // becomes "note,_id".
        if (StringUtil.isNull(sortName)) {
            data.setSortName("_id");
            data.setSortOrder("desc");
        } else {
            data.setSortName(sortName + "," + "_id");
        }
        Grid<Voucher> grid = new Grid<Voucher>(data);
        grid.initSearch(data.getSearchKey(), new String[] {"codeAlias", "note"});
        List<QueryFilter> filters = new ArrayList<QueryFilter>();
        // Only vouchers whose endTime is still in the future are listed and counted.
        filters.add(new QueryFilter("endTime", System.currentTimeMillis() / 1000, QueryFilter.FilterType.gt));
        grid.setFilters(filters);
        // The total is counted with the same search and filters before the page is fetched.
        grid.setTotalRows(count(grid));
        List<Voucher> vouchers = getList(grid);
        if (vouchers != null && !vouchers.isEmpty()) {
            // After the query, data's sort name goes back to what the caller sent; this happens
            // only when rows were found.
            data.setSortName(sortName);
            grid.setData(vouchers);
        }
        return new OperationResponse(ResErrorCode.SUCCESS, grid);
    }

    /**
     * Creates params.amount vouchers of the voucher form's fields through the multi-control API,
     * in the logged-in user's name, as the voucher page does.
     */
    public OperationResponse addVoucher(ControlType controlType, JSONObject request) {
        JSONObject params = request.optJSONObject("params");
        if (params == null) {
            return CommonResponses.INVALID_PARAMS;
        }
        VoucherEntry entry = (VoucherEntry) JSONObject.toBean(params, VoucherEntry.class);
        Voucher voucher = new Voucher();
        voucher.setNote(entry.getNote());
        voucher.setType(entry.getType());
        voucher.setQuota(entry.getQuota());
        voucher.setDuration(entry.getDuration());
        // The Shiro subject's principal, cast to String, is recorded as the creator.
        voucher.setAdminName((String) SecurityUtils.getSubject().getPrincipal());
        voucher.setUpLimitEnable(entry.getUpLimitEnable());
        voucher.setDownLimitEnable(entry.getDownLimitEnable());
        voucher.setByteQuotaEnable(entry.getByteQuotaEnable());
        voucher.setUpLimit(entry.getUpLimitRate());
        voucher.setDownLimit(entry.getDownLimitRate());
        voucher.setByteQuota(entry.getByteQuota());
        voucher.setCodeLength(entry.getCodeLength());
        // New vouchers start with traffic left, so handleAuthHotspot's traffic check passes.
        voucher.setByteQuotaleft(true);
        // A non-positive amount returns addVouchers' "Illegal parameter." failure.
        return new OperationResponse(addVouchers(voucher, entry.getAmount()));
    }

    /**
     * Web call (params: "selectedVouchers", codes): deletes these vouchers of the current site,
     * stopping at the first code the site does not hold.
     */
    public OperationResponse deleteVoucher(ControlType controlType, JSONObject request) {
        JSONObject params = request.optJSONObject("params");
        // A missing params object and a missing selectedVouchers array are both rejected.
        JSONArray codes = params == null ? null : params.optJSONArray("selectedVouchers");
        if (codes == null) {
            return CommonResponses.INVALID_PARAMS;
        }
        // Codes are deleted one by one, so deletions made before a failing code remain in effect.
        for (int i = 0; i < codes.size(); i++) {
            String code = codes.getString(i);
            // delVouByCode matches by code across all sites, so site membership is checked first.
            if (!isVouCodeExistsInSite(code, SiteHolder.getThreadSite())) {
                return new OperationResponse(ResErrorCode.VOUCHER_OPERATION_FAILED,
                        String.format("Voucher %s not exists.", code), null);
            }
            OperationResult result = delVouByCode(code);
            if (!result.isSuccess()) {
                return new OperationResponse(result);
            }
        }
        return new OperationResponse(ResErrorCode.SUCCESS, "Voucher was deleted.", null);
    }

    /**
     * Web call (params: "type" and "id", see getSelectedVouchers): deletes the selected vouchers.
     */
    public OperationResponse deleteVoucherById(ControlType controlType, JSONObject request) {
        JSONObject params = request.optJSONObject("params");
        // A missing params object or an unknown selection type yields null and is rejected.
        List<Voucher> vouchers = params == null ? null
                : getSelectedVouchers(params.optString("type"), params.optJSONArray("id"));
        if (vouchers == null) {
            return CommonResponses.INVALID_PARAMS;
        }
        // An empty selection deletes nothing and still returns success.
        voucherRepository.delete(vouchers);
        return CommonResponses.SUCCESS;
    }

    /**
     * Web call (params: "times", batch creation times): the unused vouchers of the first batch
     * to print, or of every batch of the site when its time is empty.
     */
    public OperationResponse printVoucher(ControlType controlType, JSONObject request) {
        JSONObject params = request.optJSONObject("params");
        if (params == null) {
            return CommonResponses.INVALID_PARAMS;
        }
        JSONArray times = params.optJSONArray("times");
        // With no times array, success is returned without any data.
        if (times == null) {
            return CommonResponses.SUCCESS;
        }
        Grid<Voucher> grid = new Grid<Voucher>();
        // Only the first time is used. An empty array gives null, which selects every batch of the
        // site.
        grid.setData(getPrintVouchers(times.optString(0, null)));
        return new OperationResponse(ResErrorCode.SUCCESS, grid);
    }

    /**
     * Web call (params: "voucherCode"): the voucher to print; a null entry when the current site
     * has no voucher of this code.
     */
    public OperationResponse printVoucherByCode(ControlType controlType, JSONObject request) {
        JSONObject params = request.optJSONObject("params");
        if (params == null) {
            return CommonResponses.INVALID_PARAMS;
        }
        // An absent key gives an empty string, which fails the site check and so yields the null
        // entry.
        String code = params.optString("voucherCode");
        Grid<Voucher> grid = new Grid<Voucher>();
        grid.setData(Collections.singletonList(
                isVouCodeExistsInSite(code, SiteHolder.getThreadSite()) ? getVoucherByCode(code) : null));
        return new OperationResponse(ResErrorCode.SUCCESS, grid);
    }

    /**
     * Web call (params: "type" and "id", see getSelectedVouchers): the selected vouchers to print.
     */
    public OperationResponse printVoucherById(ControlType controlType, JSONObject request) {
        JSONObject params = request.optJSONObject("params");
        List<Voucher> vouchers = params == null ? null
                : getSelectedVouchers(params.optString("type"), params.optJSONArray("id"));
        if (vouchers == null) {
            return CommonResponses.INVALID_PARAMS;
        }
        Grid<Voucher> grid = new Grid<Voucher>();
        grid.setData(vouchers);
        return new OperationResponse(ResErrorCode.SUCCESS, grid);
    }

    /**
     * Web call: whether 50000 vouchers, the most there may be in all sites, are stored.
     */
    public OperationResponse checkVoucherOverLimit(ControlType controlType, JSONObject request) {
        // Counts the vouchers of every site, not only the current one.
        return new OperationResponse(ResErrorCode.SUCCESS,
                Collections.singletonMap("data", voucherRepository.count() >= 50000));
    }

    /**
     * The current site's vouchers as the voucher grid selects them: type "all", "exclude" (all
     * but the ids) or "include" (only the ids); null for another type.
     */
    private List<Voucher> getSelectedVouchers(String type, JSONArray ids) {
        // The type is matched case-insensitively.
        boolean all = "all".equalsIgnoreCase(type);
        boolean exclude = "exclude".equalsIgnoreCase(type);
        if (!all && !exclude && !"include".equalsIgnoreCase(type)) {
            return null;
        }
        List<Voucher> selected = new ArrayList<Voucher>();
        // Loads all of the site's vouchers and filters them in memory by their ids.
        Query query = new Query(Criteria.where("site").is(SiteHolder.getThreadSite()));
        for (Voucher voucher : mongoTemplate.find(query, Voucher.class)) {
            // A voucher is kept when exclude differs from its membership in ids. With site
            // vouchers a and b and ids [a], "include" yields [a] and "exclude" yields [b]. With
            // null ids, "include" yields nothing and "exclude" yields everything.
            if (all || exclude != (ids != null && ids.contains(voucher.getId()))) {
                selected.add(voucher);
            }
        }
        return selected;
    }
}
