/*
 * Manages hotspot vouchers stored in MongoDB: it authenticates guests by voucher code, generates
 * voucher batches, and serves grid, print and delete requests from local or cloud controllers.
 * handleAuthHotspot first checks that the code belongs to the access point's site. It then takes a
 * per-code lock from LockRegistry, rereads the voucher, checks expiry and the traffic flag, and
 * counts a use. Finally it registers the guest through PortalAuthService, possibly after kicking
 * out an offline guest for type 1 vouchers. Every voucher in one batch shares a createdTime
 * second, which later picks out the batch for printing and deletion, and most request handlers
 * scope their work to SiteHolder's thread site.
 */
package com.elranex.eap.monitor.hotspot.service.impl;

import com.elranex.eap.domain.cloud.CloudUser;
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
import com.elranex.eap.service.impl.AbstractFilterService;
import com.elranex.eap.monitor.cloud.clouduser.service.CloudUserService;
import com.elranex.eap.monitor.cloud.network.CloudHelper;
import com.elranex.eap.monitor.hotspot.model.VoucherEntry;
import com.elranex.eap.monitor.hotspot.repo.VoucherRepository;
import com.elranex.eap.monitor.hotspot.service.VoucherServiceI;
import com.elranex.eap.monitor.monitor.event.Eventer;
import com.elranex.eap.monitor.monitor.event.EventerFactory;
import com.elranex.eap.monitor.portal.service.StatCurGuestServiceI;
import com.elranex.eap.monitor.portal.service.GuestService;
import com.elranex.eap.monitor.portal.service.PortalAuthService;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.validation.BeanValidator;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.common.lock.LockRegistry;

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
 * Registered under the bean name voucherService; the grid calls count(grid) and getList(grid) in
 * getGridVouchers resolve to the inherited filter-service methods.
 */
@Component("voucherService")
public class VoucherService extends AbstractFilterService<Voucher> implements VoucherServiceI {
  private final Logger logger = LoggerFactory.getLogger(this.getClass());
  private static final Eventer eventLogger = EventerFactory.getLogEventer();

  /**
   * Shared by all instances and read only by generateCode, which draws every decimal digit of a
   * new code from it.
   */
  private static Random random = new SecureRandom();

  @Autowired
  private VoucherRepository voucherRepository;
  @Autowired
  private GuestService guestQueryService;
  @Autowired
  private StatCurGuestServiceI currentGuestService;
  @Autowired
  private PortalAuthService portalGuestService;
  /**
   * Used for queries combining several fields (code with site, createdTime with site and used) and
   * for bulk removes by query, beyond what the repository calls here offer.
   */
  @Autowired
  private MongoTemplate mongoTemplate;

  /**
   * Checks the VoucherEntry bean built in addVoucher before the amount range and role handling
   * run.
   */
  @Autowired
  private Validator validator;

  @Autowired
  private CloudUserService cloudUserService;


  /**
   * Decides whether the guest in authInfo may log in with its voucher code and, on success,
   * records the guest through portalGuestService.addAuthInfo, with the voucher's endTime as
   * expiry. Rejection reasons: the code is not in the access point's site, the voucher is expired,
   * the traffic flag is false, or the user limit is full.
   */
  @Override
  public OperationResponse handleAuthHotspot(AuthInfo authInfo) {
    String vouCode = authInfo.getVoucherCode();

    // The site check comes before locking, so codes from another site are rejected without
    // touching the lock registry or loading the voucher.
    if (!isVouCodeExistsInSite(vouCode,SiteHolder.getApSite(authInfo.getAp()))) {
      logger.warn("Voucher code is not correct.");
      return new OperationResponse(ResErrorCode.VOUCHER_CODE_INCORRECT);
    }
    // One lock object per code makes concurrent logins on the same voucher run one at a time, so
    // the read, increment and save of used cannot overwrite each other; clearVouchers drops these
    // entries when it deletes vouchers.
    Object obj = LockRegistry.getLock(vouCode);
    synchronized (obj) {
      Voucher voucher = voucherRepository.findByCode(vouCode);
      // Epoch seconds, the same unit as startTime, endTime and createdTime.
      long now = System.currentTimeMillis() / 1000;
      //check validity
      if (voucher.getEndTime() != null && voucher.getEndTime() < now) {
        logger.debug("Voucher is expired.");
        return new OperationResponse(ResErrorCode.VOUCHER_EXPIRED);
      }
      // byteQuotaleft is only a flag here; it is set true on creation in addVoucher, and any false
      // value blocks login regardless of quota.
      if(!voucher.getByteQuotaleft()){
        logger.debug("Voucher Traffic Limit exceeded");
        return new OperationResponse(ResErrorCode.VOUCHER_TRAFFIC_LIMIT_EXCEEDED);
      }
      // check quota
      if (voucher.getUsed() < voucher.getQuota()) {
        logger.debug("handleAuthHotspot multi use.");
        //on first use, start the validity period
        if (voucher.getUsed().equals(0)) {
          voucher.setStartTime(now);
          voucher.setEndTime(now + (voucher.getDuration() * 60L));
        }
        voucher.setUsed(voucher.getUsed() + 1);
        if(voucher.getQuota().equals(voucher.getUsed())){
          // Users have reached the limit
          voucher.setValid(false);
        }
        // The guest is registered before the save, so if addAuthInfo fails, the incremented used
        // count and the new start and end times are never persisted.
        OperationResponse guestInfo = portalGuestService.addAuthInfo(authInfo, voucher.getEndTime());
        if (!guestInfo.success()) {
          logger.debug("updateGuestStat fail.");
          return guestInfo;
        }
        // Saved only after the guest record exists, so the stored used count matches the logins
        // that succeeded.
        voucherRepository.save(voucher);
        return CommonResponses.SUCCESS;

      } else if (voucher.getType() == 1) {
        // quota used up: concurrent-use voucher, limit applies to simultaneous users
        logger.debug("handleAuthHotspot concurrent.");
        // Guests currently online with this code; a type 1 voucher whose uses are spent still
        // admits logins while fewer than quota guests are online.
        List<StatCurrentGuest> currentGuests = currentGuestService.getCurrentGuestsByCode(voucher.getCode());
        if (currentGuests == null || currentGuests.size() < voucher.getQuota()) {
          // there are empty user spots in the code. so we use this one.
        } else {
          // all voucher user spots are busy.
          logger.debug("Reach the limit of users: {}.", voucher.getQuota());
          return new OperationResponse(ResErrorCode.VOUCHER_USER_LIMIT_REACHED, "Reach the limit of users: " + voucher.getQuota() + ".", null);
        }

        // Stored guest records still valid for this code; while there are fewer than quota, the
        // new guest is added without evicting anyone.
        List<Guest> guests = guestQueryService.getValidGuestsByVoucherCode(vouCode);
        if (guests == null || guests.size() < voucher.getQuota()) {
          // there are empty guest spots in guest list. We don't need to kick out any guest.
          OperationResponse guestInfo = portalGuestService.addAuthInfo(authInfo, voucher.getEndTime());
          if (!guestInfo.success()) {
            logger.debug("updateGuestStat fail.");
            return guestInfo;
          } else {
            return CommonResponses.SUCCESS;
          }
        }

        // Every guest slot is taken, so a guest with no online entry is picked to free one; null
        // means every recorded guest is online.
        Guest uselessGuest = findUselessGuest(guests, currentGuests);
        logger.debug("get useless guest: " + uselessGuest);
        if (uselessGuest == null) {
          logger.debug("VoucherService handleAuthHotspot no guest can be kictout.");
          return new OperationResponse(ResErrorCode.VOUCHER_USER_LIMIT_REACHED, "Reach the limit of users: " + voucher.getQuota() + ".", null);
        }

        // kick out a guest that is not currently online
        OperationResponse optResult = portalGuestService.kickoutHotspotGuest(uselessGuest);
        logger.debug("kick out hotspot guest: " + uselessGuest);
        if (optResult.success()) {

          OperationResponse guestInfo = portalGuestService.addAuthInfo(authInfo, voucher.getEndTime());
          if (!guestInfo.success()) {
            logger.debug("updateGuestStat fail.");
            return guestInfo;
          } else {
            return CommonResponses.SUCCESS;
          }
        } else {
          return optResult;
        }
      } else {
        logger.debug("Voucher is expired.");
        return new OperationResponse(ResErrorCode.VOUCHER_EXPIRED);
      }
    }
  }

  /**
   * Deletes every used voucher whose endTime is at least duration seconds in the past, across all
   * sites. Example: with duration 86400, a voucher that ended a day or more ago is removed.
   * Vouchers with used equal to 0 are never matched.
   */
  @Override
  public OperationResult clearVouchers(Long duration) {
    long now = System.currentTimeMillis() / 1000;
    Query query = new Query();
    query.addCriteria(Criteria.where("used").gt(0));
    query.addCriteria(Criteria.where("endTime").lte(now - duration));
    List<Voucher> vouchers = mongoTemplate.find(query, Voucher.class);
    logger.debug("clear vouchers size:" + vouchers.size());
    if (CollectionUtils.isEmpty(vouchers)) {
      return new OperationResult(true, "No vouchers need to be clear.");
    }
    for (Voucher voucher : vouchers) {
      // Each deleted code's lock entry is dropped with the voucher, so the lock registry does not
      // keep growing with codes that no longer exist.
      LockRegistry.removeLock(voucher.getCode());
      voucherRepository.delete(voucher);
    }
    return new OperationResult(true, String.format("Clear %s vouchers totally.", vouchers.size()));
  }

  /**
   * Deletes the never-used vouchers of one batch in the current site; creatTime must be the
   * decimal epoch second stamped on that batch by addVouchers.
   */
  @Override
  public OperationResult delUnusedVouByCreatedTime(String creatTime) {
    String siteId = SiteHolder.getThreadSite();
    if(null == siteId){
      return CommonResponses.SITE_NOT_FOUND;
    }
    if (StringUtil.isEmpty(creatTime)) {
      return CommonResponses.INVALID_ARGUMENT;
    }
    Query query = new Query();
    query.addCriteria(Criteria.where("createdTime").is(Long.parseLong(creatTime)));
    query.addCriteria(Criteria.where("site").is(siteId));
    query.addCriteria(Criteria.where("used").is(0));
    mongoTemplate.remove(query,Voucher.class);
    return new OperationResult(true, "Delete batch vouchers successfully.");
  }


  /**
   * Returns the first guest in authList whose id matches no guestid in currentGuests, which is a
   * guest holding a slot while offline. A null authList gives null, and a null currentGuests list
   * gives the first guest. Example: ids [a, b] with online [a] returns b.
   */
  private Guest findUselessGuest(List<Guest> authList, List<StatCurrentGuest> currentGuests) {
    if (authList == null) {
      return null;
    }
    if (currentGuests == null) {
      return authList.get(0);
    }
    for (Guest auth : authList) {
      int j;
      for (j = 0; j < currentGuests.size(); j++) {
        if (auth.getId().equals(currentGuests.get(j).getGuestid())) {
          break;
        }
      }
      // j reaching the list size means the inner loop finished without a break, so no online entry
      // matched this guest.
      if (j == currentGuests.size()) {
        return auth;
      }
    }
    return null;
  }

  /**
   * Returns null rather than an empty list when the repository holds no vouchers, so callers must
   * check for null.
   */
  @Override
  public List<Voucher> getAll() {
    List<Voucher> voucherList = CollectionUtil.toList(voucherRepository.findAll());
    if (null != voucherList && !voucherList.isEmpty()) {
      return voucherList;
    }
    return null;
  }

  /**
   * Builds a code of decimal digits, each drawn separately, so leading zeros are kept. A length of
   * 0 yields 10 digits and a length of 6 yields six digits.
   */
  private String generateCode(int codelength) {
    int defaultLength = 10;
    if (codelength == 0) {
      codelength = 10;//default code length is 10.
    }
    StringBuilder code = new StringBuilder();
    for (int i = 0; i < codelength; ++i) {
      code.append(random.nextInt(10));
    }
    return code.toString();
  }

  /**
   * Creates count vouchers copied from the template voucher, all stamped with the thread site and
   * one shared createdTime. A null template or a count below 1 gives INVALID_PARAMS. The total
   * store is capped at 50000: with 49990 stored, a request for 20 fails.
   */
  @Override
  public OperationResponse addVouchers(Voucher voucher, int count) {
    if (null != voucher && count > 0) {
      if (voucherRepository.count() + count > 50000) {
        return new OperationResponse(ResErrorCode.VOUCHER_OPERATION_FAILED);
      }
      List<Voucher> vouchers = new ArrayList<>(count);
      Set<String> vouCodes = new HashSet<>(count);
      String siteId = SiteHolder.getThreadSite();
      if(null == siteId){
        return CommonResponses.INVALID_PARAMS;
      }
      // Creation is serialized on this bean, so two concurrent batches in this instance cannot
      // claim the same createdTime second or pick the same new code between the existence check
      // and the save.
      synchronized (this) {
        long now = System.currentTimeMillis() / 1000;
        Query query = new Query();
        query.addCriteria(Criteria.where("createdTime").is(now));
        // Example: if a batch already holds second 1000, this batch moves to 1001, or to a later
        // second if 1001 is also taken.
        while (mongoTemplate.exists(query, Voucher.class)) { //createdTime identifies a batch; move to the next free second
          now = now + 1;
          query = new Query();
          query.addCriteria(Criteria.where("createdTime").is(now));
        }
        for (int i = 0; i < count; i++) {
          Voucher voucherEntity = new Voucher();
          voucherEntity.setDuration(voucher.getDuration());
          voucherEntity.setNote(voucher.getNote());
          voucherEntity.setType(voucher.getType());
          voucherEntity.setQuota(voucher.getQuota());
          voucherEntity.setUsed(0);
          // A fixed starting endTime; handleAuthHotspot replaces it with start plus duration on
          // the first login.
          voucherEntity.setEndTime(9999999999L);
          voucherEntity.setAdminName(voucher.getAdminName());
          voucherEntity.setSite(siteId);
          voucherEntity.setDownLimit(voucher.getDownLimit());
          voucherEntity.setUpLimit(voucher.getUpLimit());
          voucherEntity.setByteQuota(voucher.getByteQuota());
          voucherEntity.setDownLimitEnable(voucher.getDownLimitEnable());
          voucherEntity.setUpLimitEnable(voucher.getUpLimitEnable());
          voucherEntity.setByteQuotaEnable(voucher.getByteQuotaEnable());
          voucherEntity.setByteQuotaleft(voucher.getByteQuotaleft());
          String code;
          // Codes are redrawn until one is absent from the database in every site and not yet used
          // in this batch, since isVouCodeExists searches by code alone.
          do {
            code = generateCode(voucher.getCodeLength());
          } while (isVouCodeExists(code) || vouCodes.contains(code));
          vouCodes.add(code);
          voucherEntity.setCode(code);
          // The alias starts equal to the code; getGridVouchers searches on codeAlias.
          voucherEntity.setCodeAlias(code);
          voucherEntity.setCreatedTime(now);
          vouchers.add(voucherEntity);
        }
        // The whole batch is saved in one repository call only after every code has been
        // generated.
        voucherRepository.save(vouchers);
      }
      return new OperationResponse(ResErrorCode.SUCCESS, "Add vouchers successfully.", null);
    }
    return CommonResponses.INVALID_PARAMS;
  }

  /**
   * Splits codes longer than five characters into two halves joined by a dash, with the first half
   * taking the extra character. Example: 11 digits give center 6, so 12345678901 becomes
   * 123456-78901, while 10 digits split 5 and 5.
   */
  private String formatCode(String code) {
    int maxLength = 5;
    if (code.length() <= 5) {
      return code;
    }
    int center = (code.length() + 1) / 2;
    return code.substring(0, center) + "-" + code.substring(center);
  }

  /**
   * Looks the code up in every site; deleteVoucher checks site membership before calling this.
   */
  @Override
  public OperationResponse delVouByCode(String vouCode) {
    Voucher voucher = voucherRepository.findByCode(vouCode);
    if (null == voucher) {
      return new OperationResponse(ResErrorCode.VOUCHER_OPERATION_FAILED, String.format("Voucher %s not exists.", vouCode), null);
    }
    voucherRepository.delete(voucher);
    return new OperationResponse(ResErrorCode.SUCCESS, String.format("Voucher %s was deleted.", vouCode), null);
  }

  /**
   * Deletes by document id without a site check; deleteVoucherById confirms the site first on its
   * include path.
   */
  @Override
  public OperationResult delVoucherById(String vouId) {
    Voucher voucher = voucherRepository.findOne(vouId);
    if (null == voucher) {
      return new OperationResult(false, String.format("Voucher %s not exists.", vouId));
    }
    voucherRepository.delete(vouId);
    return new OperationResult(true, String.format("Voucher %s was deleted.", vouId));
  }

  /**
   * Removes every voucher whose site equals the thread site, with no test on used or endTime.
   */
  @Override
  public OperationResult delAllVouchersInSite(){
    String siteId = SiteHolder.getThreadSite();
    Query query = new Query();
    query.addCriteria(Criteria.where("site").is(siteId));
    mongoTemplate.remove(query,Voucher.class);
    return new OperationResult(true, "Vouchers were deleted.");
  }

  @Override
  public List<Voucher> getAllVouchersInSite(){
    String siteId = SiteHolder.getThreadSite();
    Query query = new Query();
    query.addCriteria(Criteria.where("site").is(siteId));
    return mongoTemplate.find(query,Voucher.class);
  }

  /**
   * Returns the unused vouchers of the current site, limited to one batch when createdTime is
   * given, and capped at 10000 results. An empty createdTime returns every unused voucher in the
   * site, and a missing site returns null.
   */
  @Override
  public List<Voucher> getPrintVouchers(String createdTime){
    String siteId = SiteHolder.getThreadSite();
    if(null==siteId){
      return null;
    }
    Query query = new Query();
    if(!StringUtil.isEmpty(createdTime)){
      query.addCriteria(Criteria.where("createdTime").is(Long.parseLong(createdTime)));
    }
    query.addCriteria(Criteria.where("site").is(siteId));
    query.addCriteria(Criteria.where("used").is(0));
    query.limit(10000);
    return mongoTemplate.find(query, Voucher.class);
  }

  @Override
  public boolean isVouCodeExists(String vouCode) {
    Voucher voucher = voucherRepository.findByCode(vouCode);
    return voucher != null;
  }

  /**
   * Returns false for an empty code or site without querying; otherwise it runs an exists query on
   * both fields together.
   */
  @Override
  public boolean isVouCodeExistsInSite(String vouCode, String siteId) {
    if (StringUtil.isEmpty(vouCode) || StringUtil.isEmpty(siteId)) {
      return false;
    }
    Query query = new Query();
    query.addCriteria(Criteria.where("code").is(vouCode));
    query.addCriteria(Criteria.where("site").is(siteId));
    return mongoTemplate.exists(query, Voucher.class);
  }

  /**
   * Every getList overload turns an empty result into null and routes through the four-argument
   * form, which queries repository getByFilters.
   */
  public List<Voucher> getList(QueryPage queryPage) {
    List<Voucher> result = this.getList(queryPage, null, null, null);
    return null != result && !result.isEmpty() ? result : null;
  }

  public List<Voucher> getList(QueryPage queryPage, QuerySort sortQuery) {
    List<Voucher> result = this.getList(queryPage, sortQuery, null, null);
    return null != result && !result.isEmpty() ? result : null;
  }

  public List<Voucher> getList(QueryPage queryPage, List<QueryFilter> filters, List<QueryFilter> searchFilters) {
    List<Voucher> result = this.getList(queryPage, null, filters, searchFilters);
    return null != result && !result.isEmpty() ? result : null;
  }

  public List<Voucher> getList(QueryPage queryPage, QuerySort sortQuery, List<QueryFilter> filters, List<QueryFilter> searchFilters) {
    List<Voucher> result = voucherRepository.getByFilters(queryPage, sortQuery, filters,searchFilters);
    return null != result && !result.isEmpty() ? result : null;
  }

  /**
   * Loads the full filtered list with no paging or sorting and returns its size.
   */
  @Override
  public long count(List<QueryFilter> filters,List<QueryFilter> searchFilters) {
    return voucherRepository.getByFilters(null, null, filters, searchFilters).size();
  }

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

  /**
   * The 50000 cap applies only when the code is not yet stored in the voucher's site, so edits to
   * existing vouchers are always saved. Example: with 50000 stored, editing a stored voucher
   * succeeds while saving a new one returns false.
   */
  @Override
  public boolean updateVoucher(Voucher voucher) {
    if (!(isVouCodeExistsInSite(voucher.getCode(), voucher.getSite())) && (voucherRepository.count() >= 50000)) {
      return false;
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

  /**
   * Builds a paged grid of vouchers from the request's params. It searches the key in codeAlias
   * and note, and it keeps only vouchers whose endTime is later than now, so expired ones are
   * hidden.
   */
  @Override
  public OperationResponse getGridVouchers(ControlType type, JSONObject reqObj) {
    JSONObject params = reqObj.optJSONObject("params");
    if (params == null) {
      logger.warn("Invalid request, params is null");
      return CommonResponses.INVALID_PARAMS;
    }
    QueryData queryData = (QueryData) JSONObject.toBean(params, QueryData.class);
    String originalSortName = queryData.getSortName();
    if (StringUtil.isEmpty(originalSortName)) {
      // With no client sort, the newest documents by _id come first.
      queryData.setSortName("_id");
      queryData.setSortOrder("desc");
    } else {
      // _id is appended as a tiebreaker so that rows with equal sort values keep a stable order
      // across pages.
      queryData.setSortName(originalSortName+",_id");
    }
    Grid grid = new Grid(queryData);
    String[] sortColumn = {"codeAlias", "note"};
    grid.initSearch(queryData.getSearchKey(), sortColumn);
    List<QueryFilter> filters = new ArrayList<>();
    filters.add(new QueryFilter("endTime", System.currentTimeMillis()/1000, QueryFilter.FilterType.gt));
    grid.setFilters(filters);

    grid.setTotalRows(this.count(grid));
    List<Voucher> list = this.getList(grid);
    if (null != list && !list.isEmpty()) {
      // Puts back the client's sort name so the response echoes it rather than the name with _id
      // appended; this happens only when rows were found.
      queryData.setSortName(originalSortName);
      grid.setData(list);
      return new OperationResponse(ResErrorCode.SUCCESS, grid);
    } else {
      return new OperationResponse(ResErrorCode.SUCCESS, grid);
    }
  }

  /**
   * Validates the request bean and requires an amount from 1 to 10000, then resolves the operator
   * name and role and builds a template voucher with byteQuotaleft true. It delegates batch
   * creation to addVouchers and logs a creation event only on success, with type 0 reported as
   * single-use and any other type as multi-use.
   */
  @Override
  public OperationResponse addVoucher(ControlType type, JSONObject reqObj) {
    JSONObject params = reqObj.optJSONObject("params");
    if (params == null) {
      logger.warn("Invalid request, params is null");
      return CommonResponses.INVALID_PARAMS;
    }
    VoucherEntry voucherEntry = (VoucherEntry) JSONObject.toBean(params, VoucherEntry.class);
    OperationResponse res = BeanValidator.validate(validator, voucherEntry);
    if(!res.success()){
      return res;
    }
    if (null == voucherEntry) {
      return CommonResponses.INVALID_PARAMS;
    }
    if (voucherEntry.getAmount() > 10000 || voucherEntry.getAmount() <= 0) {
      return CommonResponses.INVALID_PARAMS;
    }
    Voucher voucher = new Voucher();
    voucher.setNote(voucherEntry.getNote());
    voucher.setType(voucherEntry.getType());
    voucher.setQuota(voucherEntry.getQuota());
    voucher.setDuration(voucherEntry.getDuration());
    String role = null;
    String adminName = null;
    // local controller: admin name and role come from shiro
    if (type.equals(ControlType.LOCAL_WEB) || type.equals(ControlType.LOCAL)) {
      adminName = (String) SecurityUtils.getSubject().getPrincipal();
      role = SecurityUtils.getSubject().hasRole("administrator") ? "Admin" : "Operator";
    } else {// cloud
      String accountId = CloudHelper.resolveCloudUser(reqObj);
      if (StringUtil.isEmpty(accountId)) {
        logger.warn("Failed to find accountId for cloud addVoucher");
        return CommonResponses.ACCOUNT_ID_MISSING;
      }
      CloudUser cloudUser = cloudUserService.getCloudUserByAccountId(accountId);
      if (cloudUser == null) {
        return new OperationResponse(ResErrorCode.CLOUD_USER_NOT_FOUND);
      }
      adminName = cloudUser.getAccountName();
      role = cloudUser.getRole().getName().equals("administrator") ? "Admin" : "Operator";
    }

    voucher.setAdminName(adminName);
    voucher.setUpLimitEnable(voucherEntry.getUpLimitEnable());
    voucher.setDownLimitEnable(voucherEntry.getDownLimitEnable());
    voucher.setByteQuotaEnable(voucherEntry.getByteQuotaEnable());
    voucher.setUpLimit(voucherEntry.getUpLimitRate());
    voucher.setDownLimit(voucherEntry.getDownLimitRate());
    voucher.setByteQuota(voucherEntry.getByteQuota());
    voucher.setCodeLength(voucherEntry.getCodeLength());
    voucher.setByteQuotaleft(true);
    OperationResponse result = this.addVouchers(voucher, voucherEntry.getAmount());

    if (result.success()) {

      eventLogger.info("HS", "VoucherCreated", String.format("%s[%s] created %d %s voucher(s)"
        , role, voucher.getAdminName(), voucherEntry.getAmount(), voucher.getType() == 0 ? "single-use" : "multi-use"));
    }
    return result;
  }

  /**
   * Deletes the codes listed in selectedVouchers one by one and stops at the first code that is
   * not in the current site or fails to delete. Codes deleted before that point stay deleted, and
   * each deletion logs its own warning event.
   */
  @Override
  public OperationResponse deleteVoucher(ControlType type, JSONObject reqObj) {
    JSONObject params = reqObj.optJSONObject("params");
    if (params == null) {
      logger.warn("Invalid request, params is null");
      return CommonResponses.INVALID_PARAMS;
    }
    String role = null;
    String name = null;//operator name
    if (type.equals(ControlType.LOCAL_WEB) || type.equals(ControlType.LOCAL)) {
      name = (String) SecurityUtils.getSubject().getPrincipal();
      role = SecurityUtils.getSubject().hasRole("administrator") ? "Admin" : "Operator";
    } else {// cloud
      String accountId = CloudHelper.resolveCloudUser(reqObj);
      if (StringUtil.isEmpty(accountId)) {
        logger.warn("Failed to find accountId for cloud deleteVoucher");
        return CommonResponses.ACCOUNT_ID_MISSING;
      }
      CloudUser cloudUser = cloudUserService.getCloudUserByAccountId(accountId);
      if (cloudUser == null) {
        return new OperationResponse(ResErrorCode.CLOUD_USER_NOT_FOUND);
      }
      name = cloudUser.getAccountName();
      role = cloudUser.getRole().getName().equals("administrator") ? "Admin" : "Operator";
    }
    JSONArray selectedVouchers = params.getJSONArray("selectedVouchers");
    String siteId = SiteHolder.getThreadSite();
    for (int i = 0; i < selectedVouchers.size(); ++i) {
      String code = selectedVouchers.getString(i);
      if (!isVouCodeExistsInSite(code, siteId)) {
        return new OperationResponse(ResErrorCode.VOUCHER_OPERATION_FAILED, String.format("Voucher %s not exists.", code), null);
      }
      OperationResponse response = this.delVouByCode(code);
      if (!response.success()) {
        return response;
      }
      eventLogger.warning("HS", "VoucherDeleted", String.format("Voucher[%s] was deleted by %s[%s]",
        code, role, name));
    }
    return new OperationResponse(ResErrorCode.SUCCESS, "Voucher was deleted.", null);
  }

  /**
   * Uses the first entry of times as the batch createdTime; a missing times array returns SUCCESS
   * with no grid, and an empty first entry prints every unused voucher in the site.
   */
  @Override
  public OperationResponse printVoucher(ControlType type, JSONObject reqObj) {
    JSONObject params = reqObj.optJSONObject("params");
    if (params == null) {
      logger.warn("Invalid request, params is null");
      return CommonResponses.INVALID_PARAMS;
    }
    JSONArray time = params.optJSONArray("times");
    if (time == null) {
      return CommonResponses.SUCCESS;
    } else {
      Grid gridRes = new Grid();
      gridRes.setData(this.getPrintVouchers(time.optString(0, null)));
      return new OperationResponse(ResErrorCode.SUCCESS, gridRes);
    }
  }

  /**
   * The grid always holds exactly one element, which is null when the code is not in the current
   * site.
   */
  @Override
  public OperationResponse printVoucherByCode(ControlType controlType, JSONObject reqObj) {
    JSONObject params = reqObj.optJSONObject("params");
    if (params == null) {
      logger.warn("Invalid request, params is null");
      return CommonResponses.INVALID_PARAMS;
    }
    String voucherCode = params.optString("voucherCode");
    Voucher voucher = isVouCodeExistsInSite(voucherCode, SiteHolder.getThreadSite())
        ? this.getVoucherByCode(voucherCode) : null;

    Grid grid = new Grid();
    grid.setData(new ArrayList<>(Arrays.asList(voucher)));
    return new OperationResponse(ResErrorCode.SUCCESS, grid);
  }

  /**
   * Selects vouchers to print by the type param. all takes every voucher in the site, exclude
   * takes the site's vouchers minus the listed ids, and include takes listed ids that belong to
   * the current site; any other type yields an empty grid.
   */
  @Override
  public OperationResponse printVoucherById(ControlType controlType, JSONObject reqObj) {
    JSONObject params = reqObj.optJSONObject("params");
    if (params == null) {
      logger.warn("Invalid request, params is null");
      return CommonResponses.INVALID_PARAMS;
    }
    String type = params.optString("type", null);
    JSONArray ids = params.optJSONArray("id");
    List<Voucher> list = new ArrayList<>();
    if (type.equalsIgnoreCase("all")) {
      list = this.getAllVouchersInSite();
    } else if (type.equalsIgnoreCase("exclude")) {
      list = this.getAllVouchersInSite();
      for (int i = 0; i < ids.size(); i++) {
        for (Voucher voucher : list) {
          if (voucher.getId().equals(ids.optString(i))) {
            // The break after the remove is required, because continuing a for-each over the
            // modified ArrayList would throw ConcurrentModificationException.
            list.remove(voucher);
            break;
          }
        }
      }
    } else if (type.equalsIgnoreCase("include")) {
      for (int i = 0; i < ids.size(); i++) {
        Voucher voucher = this.getVoucherById(ids.optString(i));
        if (isInCurrentSite(voucher)) {
          list.add(voucher);
        }
      }
    }

    Grid grid = new Grid();
    grid.setData(list);
    return new OperationResponse(ResErrorCode.SUCCESS, grid);
  }

  /**
   * Deletes by the same all, exclude and include selection as printVoucherById; the id array is
   * required even for all, and an unknown type returns INVALID_PARAMS. exclude deletes every site
   * voucher whose id is not listed.
   */
  @Override
  public OperationResponse deleteVoucherById(ControlType type, JSONObject reqObj) {
    JSONObject params = reqObj.optJSONObject("params");
    if (params == null) {
      logger.warn("Invalid request, params is null");
      return CommonResponses.INVALID_PARAMS;
    }
    String selectAll = params.optString("type");
    JSONArray ids = params.optJSONArray("id");
    if (ids == null) {
      return CommonResponses.INVALID_PARAMS;
    }
    List<String> list = new ArrayList<>();
    for (int i = 0; i < ids.size(); i++) {
      list.add(ids.optString(i, null));
    }
    if (selectAll.equalsIgnoreCase("all")) {
      this.delAllVouchersInSite();
    } else if (selectAll.equalsIgnoreCase("exclude")) {
      List<String> updateList = list;
      List<Voucher> vouchers = this.getAllVouchersInSite();
      for (Voucher voucher : vouchers) {
        String id = voucher.getId();
        if (!updateList.contains(id)) {
          this.delVoucherById(id);
        }
      }
    } else if (selectAll.equalsIgnoreCase("include")) {
      for (String id : list) {
        if (isInCurrentSite(this.getVoucherById(id))) {
          this.delVoucherById(id);
        }
      }
    } else {
      return CommonResponses.INVALID_PARAMS;
    }
    return CommonResponses.SUCCESS;
  }

  /**
   * False when the voucher is null or no site is bound to the thread, so lookups of missing ids
   * are skipped by the include paths.
   */
  private boolean isInCurrentSite(Voucher voucher) {
    String siteId = SiteHolder.getThreadSite();
    return voucher != null && siteId != null && siteId.equals(voucher.getSite());
  }

  /**
   * Reports true in data once the stored count across all sites reaches 50000, the same cap that
   * addVouchers and updateVoucher enforce.
   */
  @Override
  public OperationResponse checkVoucherOverLimit(ControlType type, JSONObject reqObj) {
    Map<String, Boolean> result = new HashMap<>();
    result.put("data", this.count() >= 50000);
    return new OperationResponse(ResErrorCode.SUCCESS, result);
  }
}
