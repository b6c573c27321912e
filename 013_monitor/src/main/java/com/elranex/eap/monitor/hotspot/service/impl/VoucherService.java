/*
 * Manages hotspot vouchers stored in MongoDB: it creates batches of random digit codes for a site,
 * authenticates guests against a code, and lists, prints, deletes and periodically purges
 * vouchers. handleAuthHotspot is the authentication path. It checks that the code belongs to the
 * access point's site, then loads the voucher under a per-code lock from LockRegistry, checks
 * expiry and byte quota, and either consumes a use or, for type 1, admits guests concurrently up
 * to the quota, kicking out an inactive guest when full. Admin operations take the site from
 * SiteHolder's thread site, and the JSON command methods read a "params" object. Batch creation is
 * serialized on the service instance and gives each batch a distinct createdTime, which printing
 * and batch deletion use as the batch key.
 */
package com.elranex.eap.monitor.hotspot.service.impl;

import com.elranex.eap.service.impl.AbstractFilterService;
import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.domain.cloud.CloudUser;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.hotspot.Voucher;
import com.elranex.eap.domain.portal.AuthInfo;
import com.elranex.eap.domain.portal.Guest;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.monitor.cloud.crypto.AccountIdCodec;
import com.elranex.eap.monitor.cloud.clouduser.service.CloudUserService;
import com.elranex.eap.monitor.hotspot.model.VoucherEntry;
import com.elranex.eap.monitor.hotspot.repo.VoucherRepository;
import com.elranex.eap.monitor.hotspot.service.VoucherServiceI;
import com.elranex.eap.monitor.kickout.GuestUtils;
import com.elranex.eap.monitor.portal.service.AuthServiceI;
import com.elranex.eap.monitor.portal.service.GuestServiceI;
import com.elranex.eap.monitor.portal.service.StatCurGuestServiceI;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.validation.BeanValidator;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.validation.Validator;

import org.apache.shiro.SecurityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Spring bean named voucherService. The repository is autowired, while the other collaborators
 * arrive only through the setters below and must be wired before the methods that use them run.
 */
@Component("voucherService")
@KeepClass
public class VoucherService
        extends AbstractFilterService<Voucher>
        implements VoucherServiceI {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * One SecureRandom is shared by every instance and call; generateDigitCode draws each code
     * digit from it.
     */
    private static Random random = new SecureRandom();

    @Autowired
    private VoucherRepository voucherRepository;

    /**
     * Used only by the concurrent (type 1) branch of handleAuthHotspot, to list the guests
     * currently valid on a code.
     */
    private GuestServiceI guestService;
    private StatCurGuestServiceI guestStatService;
    /**
     * Records a guest authorization together with the voucher's end time, and kicks out hotspot
     * guests.
     */
    private AuthServiceI authService;
    /**
     * Runs the criteria queries on site, code, createdTime, used and endTime that the repository
     * methods here do not cover.
     */
    private MongoTemplate mongoTemplate;
    /**
     * Used by addVoucher to check the incoming VoucherEntry before any voucher is built.
     */
    private Validator validator;
    /**
     * Resolves the acting cloud account for commands that do not come from local control.
     */
    private CloudUserService cloudUserService;

    /**
     * The setter can replace the autowired repository, for example when wiring by hand.
     */
    public void setVoucherRepository(VoucherRepository voucherRepository) {
        this.voucherRepository = voucherRepository;
    }

    public void setGuestService(GuestServiceI guestService) {
        this.guestService = guestService;
    }

    public void setGuestStatService(StatCurGuestServiceI guestStatService) {
        this.guestStatService = guestStatService;
    }

    public void setAuthService(AuthServiceI authService) {
        this.authService = authService;
    }

    public void setMongoTemplate(MongoTemplate mongoTemplate) {
        this.mongoTemplate = mongoTemplate;
    }

    public void setValidator(Validator validator) {
        this.validator = validator;
    }

    public void setCloudUserService(CloudUserService cloudUserService) {
        this.cloudUserService = cloudUserService;
    }

    /**
     * Returns a success response only after the guest's authorization has been recorded through
     * authService; every refusal is returned as an error code, with no exception.
     */
    @Override
    public OperationResponse handleAuthHotspot(AuthInfo authInfo) {

        String voucherCode = authInfo.getVoucherCode();
        // The site comes from the guest's access point, not the thread site, so a valid code that
        // belongs to another site is refused as incorrect.
        String siteId = SiteHolder.getApSite(authInfo.getAp());
        if (!isVouCodeExistsInSite(voucherCode, siteId)) {
            logger.warn("Voucher code is not correct.");
            return new OperationResponse(ResErrorCode.VOUCHER_CODE_INCORRECT);
        }

        // Auths on the same code run one at a time, so the read, increment and save of the used
        // counter cannot lose updates. Auths on different codes do not block each other.
        // clearVouchers removes a code's lock entry together with its voucher.
        synchronized (LockRegistry.getLock(voucherCode)) {
            // The existence check above ran outside the lock; this reload inside it gives the
            // state that all the decisions below are based on.
            Voucher voucher = voucherRepository.findByCode(voucherCode);
            // Epoch seconds, the unit used by endTime, startTime and createdTime throughout this
            // class.
            long currentTime = System.currentTimeMillis() / 1000;

            // validate voucher
            if (voucher.getEndTime() != null && voucher.getEndTime() < currentTime) {
                logger.debug("Voucher is expired.");
                return new OperationResponse(ResErrorCode.VOUCHER_EXPIRED);
            }

            // addVoucher creates vouchers with this flag set to true. Once it is false, the
            // voucher is refused no matter how many uses remain.
            if (!voucher.getByteQuotaleft()) {
                logger.debug("Voucher Traffic Limit exceeded");
                return new OperationResponse(ResErrorCode.VOUCHER_TRAFFIC_EXCEEDED);
            }

            // 常规验证通过
            if (voucher.getUsed() < voucher.getQuota()) {
                logger.debug("handleAuthHotspot multi use.");

                // first auth, update start time and end time
                if (voucher.getUsed() == 0) {
                    voucher.setStartTime(currentTime);
                    // 多用户Voucher认证时间有效期=开始认证时间+初始设置时间
                    voucher.setEndTime(currentTime + voucher.getDuration() * 60L);
                }

                voucher.setUsed(voucher.getUsed() + 1);
                // valid is cleared exactly when the last use is consumed.
                if (voucher.getQuota().equals(voucher.getUsed())) {
                    voucher.setValid(false);
                }

                // The authorization is recorded before the save. If it fails, the method returns
                // before saving, so the incremented counter and the new times stay only on this
                // in-memory object.
                OperationResponse operationResponse = authService.addAuthInfo(authInfo, voucher.getEndTime());
                if (!operationResponse.success()) {
                    logger.debug("updateGuestStat fail.");
                    return operationResponse;
                }

                voucherRepository.save(voucher);

                return CommonResponses.SUCCESS;
            } else if(voucher.getType() == 1) {
                logger.debug("handleAuthHotspot concurrent.");

                // check whether guests are out of quota
                List<Guest> guestsByVoucherCode = guestService.getValidGuestsByVoucherCode(voucherCode);
                // A null guest list is treated as no guests, so the new guest is admitted
                // directly.
                if (guestsByVoucherCode == null || guestsByVoucherCode.size() < voucher.getQuota()) {
                    OperationResponse operationResponse = authService.addAuthInfo(authInfo, voucher.getEndTime());
                    if (!operationResponse.success()) {
                        logger.debug("updateGuestStat fail.");
                        return operationResponse;
                    }

                    return CommonResponses.SUCCESS;
                }

                // guests are out of quota, kickout a guest
                Guest guest = GuestUtils.findInactiveGuest(null, guestsByVoucherCode);
                if (guest == null) {
                    logger.debug("VoucherService handleAuthHotspot no guest can be kickout.");
                    return new OperationResponse(ResErrorCode.NO_GUEST_TO_KICKOUT);
                }

                // kick out the guest
                OperationResponse ro = authService.kickoutHotspotGuest(guest);
                if (!ro.success()) {
                    logger.warn("Failed to kick out hotspot guest {}", guest.getClientMac());
                    return ro;
                }

                logger.info("kick out hotspot guest {} success", guest.getClientMac());

                // The new guest gets the same endTime as the earlier guests, so admitting guests
                // concurrently never extends the voucher's window.
                OperationResponse operationResponse = authService.addAuthInfo(authInfo, voucher.getEndTime());
                if (!operationResponse.success()) {
                    logger.debug("updateGuestStat fail.");
                    return operationResponse;
                }

                return CommonResponses.SUCCESS;
            } else {
                // All uses are consumed and the type is not 1, so the voucher is reported as
                // expired.
                logger.debug("Voucher is expired.");
                return new OperationResponse(ResErrorCode.VOUCHER_EXPIRED);
            }

        }
    }

    @Override
    public OperationResult clearVouchers(Long outdateTime) {
        long currentTime = System.currentTimeMillis() / 1000;
        Query query = new Query();
        query.addCriteria(Criteria.where("used").gt(0));

        // clear used vouchers whose end time is at least outdateTime seconds ago
        query.addCriteria(Criteria.where("endTime").lte(currentTime - outdateTime));
        List<Voucher> vouchers = mongoTemplate.find(query, Voucher.class);
        logger.debug("clear vouchers size:" + vouchers.size());

        if (CollectionUtils.isEmpty(vouchers)) {
            return new OperationResult(true, "No vouchers need to be clear.");
        }

        for (Voucher voucher : vouchers) {
            // The code's entry in LockRegistry is removed along with the voucher.
            LockRegistry.removeLock(voucher.getCode());
            voucherRepository.delete(voucher);
        }

        return new OperationResult(true, String.format("Clear %s vouchers totally.", vouchers.size()));
    }

    @Override
    public OperationResult delUnusedVouByCreatedTime(String createdTime) {
        String site = SiteHolder.getThreadSite();
        if (null == site) {
            return CommonResponses.SITE_NOT_FOUND_RESULT;
        }
        if (StringUtil.isEmpty(createdTime)) {
            return CommonResponses.INVALID_PARAM_RESULT;
        }
        Query query = new Query();
        query.addCriteria(Criteria.where("createdTime").is(Long.parseLong(createdTime)));
        query.addCriteria(Criteria.where("site").is(site));
        query.addCriteria(Criteria.where("used").is(0));
        mongoTemplate.remove(query, Voucher.class);

        return new OperationResult(true, "Delete batch vouchers successfully.");
    }


    /**
     * <b>Description:</b>获取系统所有Voucher
     *
     * @return Voucher列表
     */
    @Override
    public List<Voucher> getAll() {
        // Covers every site. An empty repository yields null rather than an empty list, so callers
        // must check for null.
        List<Voucher> vouchers = CollectionUtil.toList(voucherRepository.findAll());
        if (null == vouchers || vouchers.isEmpty()) {
            return null;
        }
        return vouchers;
    }

    /**
     * <b>Description:</b>产生voucher验证码
     *
     * @param codeLength Voucher长度
     * @return voucher
     */
    private String generateDigitCode(int codeLength) {
        // A codeLength of 0 selects the default length of 10, and any other value is used as
        // given. Each digit is drawn independently from 0–9, and since the result is a string,
        // leading zeros are kept.
        final int DEFAULT_VOUCHER_LENGTH = 10;

        int voucherLength = (codeLength == 0) ? DEFAULT_VOUCHER_LENGTH : codeLength;

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < voucherLength; i++) {
            sb.append(Integer.toString(random.nextInt(10)));
        }
        return sb.toString();
    }

    /**
     * <b>Description:</b>添加Voucher
     *
     * @param voucher 待添加的Voucher
     * @param amount  添加的Voucher数量
     * @return 操作结果
     */
    @Override
    public OperationResponse addVouchers(Voucher voucher, int amount) {
        // The 50000 cap counts vouchers in all sites. With 49990 stored, an amount of 20 gives
        // 50010 and is refused, while an amount of 10 reaches exactly 50000 and is allowed.
        if ((null == voucher) || (amount <= 0)) {
            return CommonResponses.INVALID_PARAMS;
        }
        if (voucherRepository.count() + amount > 50000) {
            return new OperationResponse(ResErrorCode.VOUCHER_OPERATION_FAILED);
        }
        List<Voucher> voucherList = new ArrayList<Voucher>(amount);
        Set<String> generatedVouchers = new HashSet<String>(amount);

        // Every voucher in the batch belongs to the thread's site; without one, nothing is
        // created.
        String siteName = SiteHolder.getThreadSite();
        if (null == siteName) {
            return CommonResponses.INVALID_PARAMS;
        }

        // Serializes batch creation on this instance, so two concurrent batches cannot pick the
        // same createdTime or generate the same code in between each other's checks.
        synchronized (this) {
            // createdTime is increased until no stored voucher in any site has it, which gives
            // each batch a distinct key. If two batches start in second 5000, the first takes 5000
            // and the second finds it taken and uses 5001.
            long createdTime = System.currentTimeMillis() / 1000;

            Query query = new Query();
            query.addCriteria(Criteria.where("createdTime").is(createdTime));

            while (mongoTemplate.exists(query, Voucher.class)) {
                createdTime++;
                query = new Query();
                query.addCriteria(Criteria.where("createdTime").is(createdTime));
            }


            //  add one Voucher
            for (int i = 0; i < amount; i++) {
                // Each voucher copies the template's settings but starts with used = 0 and its own
                // code.
                Voucher adding = new Voucher();
                adding.setDuration(voucher.getDuration());
                adding.setNote(voucher.getNote());
                adding.setType(voucher.getType());
                adding.setQuota(voucher.getQuota());
                adding.setUsed(0);
                // This fixed endTime keeps an unused voucher past the expiry check in
                // handleAuthHotspot and inside the endTime > now filters of getPrintVouchers and
                // getGridVouchers. The first authentication overwrites it.
                adding.setEndTime(9999999999L);
                adding.setAdminName(voucher.getAdminName());
                adding.setSite(siteName);
                adding.setDownLimit(voucher.getDownLimit());
                adding.setUpLimit(voucher.getUpLimit());
                adding.setByteQuota(voucher.getByteQuota());
                adding.setDownLimitEnable(voucher.getDownLimitEnable());
                adding.setUpLimitEnable(voucher.getUpLimitEnable());
                adding.setByteQuotaEnable(voucher.getByteQuotaEnable());
                adding.setByteQuotaleft(voucher.getByteQuotaleft());

                // generate voucher code
                String vouchercode = generateDigitCode(voucher.getCodeLength());
                while (isVouCodeExists(vouchercode) || generatedVouchers.contains(vouchercode)) {
                    vouchercode = generateDigitCode(voucher.getCodeLength());
                }
                generatedVouchers.add(vouchercode);

                adding.setCode(vouchercode);
                // The alias starts out equal to the code; getGridVouchers searches on codeAlias,
                // not code.
                adding.setCodeAlias(vouchercode);
                adding.setCreatedTime(createdTime);
                voucherList.add(adding);
            }
            // The whole batch is saved in one call, still inside the lock, so the uniqueness
            // checks stay valid until the codes are stored.
            voucherRepository.save(voucherList);
        }

        return new OperationResponse(ResErrorCode.SUCCESS, "Add vouchers successfully.", null);
    }

    /**
     * Codes of up to 5 characters are returned unchanged. Longer codes are split in two with a
     * dash, and the first part takes the extra character when the length is odd: length 7 gives
     * slipPos 4, as in 1234-567, and length 10 gives 5, as in 12345-67890.
     */
    private String formatCodeWithDash(String code) {
        if (code.length() <= 5) {
            return code;
        }
        int slipPos = (code.length() + 1) / 2;
        return code.substring(0, slipPos) + "-" + code.substring(slipPos);
    }

    /**
     * <b>Description:</b>删除Voucher
     *
     * @param voucherCode Voucher
     * @return 操作结果
     */
    @Override
    public OperationResponse delVouByCode(String voucherCode) {
        Voucher voucher = voucherRepository.findByCode(voucherCode);
        if (null == voucher) {
            return new OperationResponse(ResErrorCode.VOUCHER_OPERATION_FAILED, String.format("Voucher %s not exists.", voucherCode), null);
        }
        voucherRepository.delete(voucher);
        return new OperationResponse(ResErrorCode.SUCCESS, String.format("Voucher %s was deleted.", voucherCode), null);
    }

    /**
     * <b>Description:</b>删除Voucher
     *
     * @param Id 待删除的Voucher
     * @return 操作结果
     */
    @Override
    public OperationResult delVoucherById(String Id) {
        Voucher voucher = voucherRepository.findOne(Id);
        if (null == voucher) {
            return new OperationResult(false, String.format("Voucher %s not exists.", Id));
        }
        voucherRepository.delete(Id);

        return new OperationResult(true, String.format("Voucher %s was deleted.", Id));
    }

    /**
     * <b>Description:</b>删除所有Voucher
     *
     * @return 操作结果
     */
    @Override
    public OperationResult delAllVouchersInSite() {
        String siteName = SiteHolder.getThreadSite();
        Query query = new Query();
        query.addCriteria(Criteria.where("site").is(siteName));
        mongoTemplate.remove(query, Voucher.class);

        return new OperationResult(true, "Vouchers were deleted.");
    }

    /**
     * <b>Description:</b>获取所有Voucher
     *
     * @return 所有的Voucher的列表
     */
    @Override
    public List<Voucher> getAllVouchersInSite() {
        // Returns the thread site's vouchers with no paging or filtering.
        String siteName = SiteHolder.getThreadSite();
        Query query = new Query();
        query.addCriteria(Criteria.where("site").is(siteName));
        return mongoTemplate.find(query, Voucher.class);
    }

    /**
     * * <b>Description:</b>打印Voucher
     *
     * @param createdTime createdTime
     * @return 待打印的的列表
     */
    @Override
    public List<Voucher> getPrintVouchers(String createdTime) {
        String siteName = SiteHolder.getThreadSite();
        if (null == siteName) {
            return null;
        }
        Query query = new Query();
        if (!StringUtil.isEmpty(createdTime)) {
            query.addCriteria(Criteria.where("createdTime").is(Long.parseLong(createdTime)));
        }
        query.addCriteria(Criteria.where("site").is(siteName));
        query.addCriteria(Criteria.where("used").is(0));
        query.addCriteria(Criteria.where("endTime").gt(System.currentTimeMillis() / 1000));
        query.limit(10000);

        return mongoTemplate.find(query, Voucher.class);
    }

    @Override
    public boolean isVouCodeExists(String Vouchercode) {
        return voucherRepository.findByCode(Vouchercode) != null;
    }

    @Override
    public boolean isVouCodeExistsInSite(String code, String siteId) {
        if (StringUtil.isEmpty(code) || StringUtil.isEmpty(siteId)) {
            return false;
        }

        Query query = new Query();
        query.addCriteria(Criteria.where("code").is(code));
        query.addCriteria(Criteria.where("site").is(siteId));

        return mongoTemplate.exists(query, Voucher.class);
    }


    /**
     * This and the two overloads below pass null for the missing sort or filters to the
     * four-argument form; like it, they return null instead of an empty list.
     */
    public List<Voucher> getList(QueryPage queryPage) {
        List<Voucher> result = getList(queryPage, (QuerySort) null, (List<QueryFilter>) null, (List<QueryFilter>) null);
        if (null == result || result.isEmpty()) {
            return null;
        }
        return result;
    }

    public List<Voucher> getList(QueryPage queryPage, QuerySort querySort) {
        List<Voucher> result = getList(queryPage, querySort, (List<QueryFilter>) null, (List<QueryFilter>) null);
        if (null == result || result.isEmpty()) {
            return null;
        }
        return result;
    }

    public List<Voucher> getList(QueryPage queryPage, List<QueryFilter> queryFilterConditions,
                                 List<QueryFilter> queryFilter) {
        List<Voucher> result = getList(queryPage, (QuerySort) null, queryFilterConditions, queryFilter);
        if (null == result || result.isEmpty()) {
            return null;
        }
        return result;
    }

    /**
     * All listing paths end in the repository's filter query; an empty result is turned into null.
     */
    public List<Voucher> getList(QueryPage queryPage, QuerySort querySort, List<QueryFilter> queryFilterConditions,
                                 List<QueryFilter> queryFilter) {
        List<Voucher> result = voucherRepository.getByFilters(queryPage, querySort, queryFilterConditions, queryFilter);
        if (null == result || result.isEmpty()) {
            return null;
        }
        return result;
    }

    @Override
    public long count(List<QueryFilter> queryFilterConditions, List<QueryFilter> queryFilter) {
        return voucherRepository.countByFilters(queryFilterConditions, queryFilter);
    }

    /**
     * <b>Description:</b>获取Voucher
     *
     * @param code Voucher
     * @return voucher Voucher
     */
    @Override
    public Voucher getVoucherByCode(String code) {
        if (code == null) {
            return null;
        }
        return voucherRepository.findByCode(code);
    }

    @Override
    public Voucher getVoucherById(String id) {
        if (id == null) {
            return null;
        }
        return voucherRepository.findOne(id);
    }

    @Override
    public boolean updateVoucher(Voucher voucher) {
        if ((!this.isVouCodeExistsInSite(voucher.getCode(), voucher.getSite()))) {
            // check if has enough space
            if (voucherRepository.count() >= 50000) {
                return false;
            }
        }

        voucherRepository.save(voucher);

        return true;
    }

    @Override
    public long count() {
        return voucherRepository.count();
    }

    @Override
    public void deleteAll() {
        voucherRepository.deleteAll();
    }

    @Override
    public void deleteBySite(String siteName) {
        voucherRepository.deleteBySite(siteName);
    }

    @Override
    public OperationResponse getGridVouchers(ControlType controlType, JSONObject cmd) {
        JSONObject params = cmd.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }

        QueryData queryPage = JsonUtils.fromJson(params.toString(), QueryData.class);
        String sortName = queryPage.getSortName();
        if (StringUtil.isEmpty(sortName)) {
            queryPage.setSortName("_id");
            queryPage.setSortOrder("desc");
        } else {
            queryPage.setSortName(sortName + ",_id");
        }

        Grid<Voucher> grid = new Grid<Voucher>(queryPage);
        // The search key is matched against codeAlias and note.
        grid.initSearch(queryPage.getSearchKey(), new String[]{"codeAlias", "note"});

        List<QueryFilter> queryFilterConditions = new ArrayList<QueryFilter>();
        // Hides vouchers whose endTime has passed. Unused vouchers stay visible because of their
        // fixed creation endTime.
        queryFilterConditions.add(new QueryFilter("endTime", System.currentTimeMillis() / 1000,
                QueryFilter.FilterType.gt));
        grid.setFilters(queryFilterConditions);

        // The total row count comes from the same filters as the page, before the page itself is
        // fetched.
        long gridVoucherCount = count(grid);
        grid.setTotalRows(gridVoucherCount);

        List<Voucher> gridVouchers = getList(grid);
        if (null == gridVouchers || gridVouchers.isEmpty()) {
            return new OperationResponse(ResErrorCode.SUCCESS, grid);
        }

        // The client's own sort name is restored on queryPage after the query that used the
        // extended one.
        queryPage.setSortName(sortName);
        grid.setData(gridVouchers);

        return new OperationResponse(ResErrorCode.SUCCESS, grid);
    }

    @Override
    public OperationResponse addVoucher(ControlType controlType, JSONObject cmd) {
        JSONObject params = cmd.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }

        VoucherEntry voucherData = (VoucherEntry) JsonUtils.fromJson(params.toString(), VoucherEntry.class);

        // check parameters
        OperationResponse response = BeanValidator.validate(validator, voucherData);
        if (!response.success()) {
            return response;
        }

        if (voucherData == null) {
            return CommonResponses.INVALID_PARAMS;
        }
        // Only amounts between 1 and 10000 inclusive pass, matching the print limit of one batch.
        if (voucherData.getAmount() > 10000 || voucherData.getAmount() <= 0) {
            return CommonResponses.INVALID_PARAMS;
        }

        String adminName = null;
        String role = null;
        Voucher voucher = new Voucher();
        voucher.setNote(voucherData.getNote());
        voucher.setType(voucherData.getType());
        voucher.setQuota(voucherData.getQuota());
        voucher.setDuration(voucherData.getDuration());

        // Local control takes the admin name from the Shiro subject's principal; other control
        // types resolve a cloud user from the account id carried in the command.
        if (controlType.equals(ControlType.LOCAL_APP) || controlType.equals(ControlType.LOCAL)) {
            adminName = (String) SecurityUtils.getSubject().getPrincipal();
            role = (SecurityUtils.getSubject().hasRole("administrator")) ? "Admin" : "Operator";
        } else {
            String currentCloudUserAccountId = AccountIdCodec.getAccountId(cmd);
            // Without an account id, no cloud user can be looked up, so the request stops here.
            if (StringUtil.isEmpty(currentCloudUserAccountId)) {
                logger.warn("Failed to find accountId for cloud addVoucher");
                return CommonResponses.ACCOUNT_ID_NOT_FOUND;
            }
            CloudUser currentCloudUser = cloudUserService.getCloudUserByAccountId(currentCloudUserAccountId);
            if (currentCloudUser == null) {
                return new OperationResponse(ResErrorCode.CLOUD_USER_NOT_FOUND);
            }
            adminName = currentCloudUser.getAccountName();
            role = (currentCloudUser.getRole().getName().equals("administrator")) ? "Admin" : "Operator";
        }

        voucher.setAdminName(adminName);

        voucher.setUpLimitEnable(voucherData.getUpLimitEnable());
        voucher.setDownLimitEnable(voucherData.getDownLimitEnable());
        voucher.setByteQuotaEnable(voucherData.getByteQuotaEnable());

        voucher.setUpLimit(voucherData.getUpLimitRate());
        voucher.setDownLimit(voucherData.getDownLimitRate());
        voucher.setByteQuota(voucherData.getByteQuota());

        voucher.setCodeLength(voucherData.getCodeLength());

        // New vouchers always start with byte quota left, whatever the request says.
        voucher.setByteQuotaleft(true);

        OperationResponse operationResponse = addVouchers(voucher, voucherData.getAmount());

        return operationResponse;
    }

    @Override
    public OperationResponse deleteVoucher(ControlType controlType, JSONObject cmd) {
        JSONObject params = cmd.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }

        String adminName = null;
        String role = null;
        if (controlType.equals(ControlType.LOCAL_APP) || controlType.equals(ControlType.LOCAL)) {
            adminName = (String) SecurityUtils.getSubject().getPrincipal();
            role = (SecurityUtils.getSubject().hasRole("administrator")) ? "Admin" : "Operator";
        } else {
            String currentAccountId = AccountIdCodec.getAccountId(cmd);
            if (StringUtil.isEmpty(currentAccountId)) {
                logger.warn("Failed to find accountId for cloud deleteVoucher");
                return CommonResponses.ACCOUNT_ID_NOT_FOUND;
            }
            CloudUser currentCloudUser = cloudUserService.getCloudUserByAccountId(currentAccountId);
            if (currentCloudUser == null) {
                return new OperationResponse(ResErrorCode.CLOUD_USER_NOT_FOUND);
            }
            adminName = currentCloudUser.getAccountName();
            role = (currentCloudUser.getRole().getName().equals("administrator")) ? "Admin" : "Operator";
        }

        // getJSONArray throws JSONException when selectedVouchers is missing or is not an array.
        JSONArray selectedVoucher = params.getJSONArray("selectedVouchers");
        String siteName = SiteHolder.getThreadSite();

        for (int i = 0; i < selectedVoucher.length(); i++) {
            String selectedCode = selectedVoucher.getString(i);
            if (!isVouCodeExistsInSite(selectedCode, siteName)) {
                return new OperationResponse(ResErrorCode.VOUCHER_OPERATION_FAILED, String.format("Voucher %s not exists.", selectedCode), null);
            }
            OperationResponse delRes = this.delVouByCode(selectedCode);
            if (!delRes.success()) {
                return delRes;
            }
        }
        return new OperationResponse(ResErrorCode.SUCCESS, "Voucher was deleted.", null);
    }

    @Override
    public OperationResponse printVoucher(ControlType controlType, JSONObject cmd) {
        JSONObject params = cmd.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }

        JSONArray time = params.optJSONArray("times");
        if (time == null) {
            return CommonResponses.SUCCESS;
        }

        Grid<Voucher> grid = new Grid<Voucher>();
        List<Voucher> printVouchers = getPrintVouchers(time.optString(0, null));
        grid.setData(printVouchers);

        return new OperationResponse(ResErrorCode.SUCCESS, grid);
    }

    @Override
    public OperationResponse printVoucherByCode(ControlType controlType, JSONObject cmd) {
        JSONObject params = cmd.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }

        String voucherCode = params.optString("voucherCode");
        Grid<Voucher> grid = new Grid<Voucher>();
        Voucher voucher = getVoucherByCode(voucherCode);
        String siteName = SiteHolder.getThreadSite();
        if (voucher != null && (siteName == null || !siteName.equals(voucher.getSite()))) {
            voucher = null;
        }
        List<Voucher> printVouchers = new ArrayList<Voucher>(Arrays.asList(voucher));
        grid.setData(printVouchers);

        return new OperationResponse(ResErrorCode.SUCCESS, grid);
    }

    @Override
    public OperationResponse printVoucherById(ControlType controlType, JSONObject cmd) {
        JSONObject params = cmd.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }

        String type = params.optString("type", null);
        String searchKey = params.optString("searchKey");
        JSONArray idss = params.optJSONArray("id");
        if (idss == null) {
            return CommonResponses.INVALID_PARAMS;
        }
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < idss.length(); i++) {
            ids.add(idss.optString(i));
        }

        String siteName = SiteHolder.getThreadSite();
        List<Voucher> vouchers = voucherRepository.getSelectedVouchers(siteName, type, ids, searchKey);
        Grid<Voucher> grid = new Grid<Voucher>();
        grid.setData(vouchers);

        return new OperationResponse(ResErrorCode.SUCCESS, grid);
    }

    @Override
    public OperationResponse deleteVoucherById(ControlType controlType, JSONObject cmd) {
        JSONObject params = cmd.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }

        String type = params.optString("type");
        String searchKey = params.optString("searchKey");
        JSONArray idss = params.optJSONArray("id");
        if (idss == null) {
            return CommonResponses.INVALID_PARAMS;
        }
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < idss.length(); i++) {
            ids.add(idss.optString(i));
        }

        String siteName = SiteHolder.getThreadSite();
        voucherRepository.deleteSelectedVouchers(siteName, type, ids, searchKey);

        return CommonResponses.SUCCESS;
    }

    @Override
    public OperationResponse checkVoucherOverLimit(ControlType controlType, JSONObject cmd) {
        Map<String, Boolean> result = new HashMap<>();
        result.put("data", count() >= 50000);
        return new OperationResponse(ResErrorCode.SUCCESS, result);
    }
}
