/*
 * Keeps portal guest authorization records in MongoDB. It creates a record when a client passes
 * portal authentication, finds the valid record for a client on an SSID, and extends, revokes,
 * ages and deletes records. It also pushes authorization lists to access points. Every write to
 * the guest collection that needs to be serialized runs inside the shared "guestglobal" lock from
 * LockManager, and many methods read the site bound to the current thread by SiteHolder, so
 * callers must set that site first. Usage flows in through refreshGuest, which folds session
 * statistics and AP-reported counters into each record and then checks byte quotas. AP-reported
 * authorizations flow in through mergeAuth, which turns them into records and reconciles them with
 * stored ones.
 */
package com.elranex.eap.monitor.portal.service.impl;

import com.elranex.eap.auth.AuthTypeConverter;
import com.elranex.eap.common.lock.LockManager;
import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.device.EventType;
import com.elranex.eap.domain.cloud.CloudUser;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.Client;
import com.elranex.eap.domain.eap.bean.SsidOverride;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.PortalSetting;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.hotspot.LocalUser;
import com.elranex.eap.domain.hotspot.Voucher;
import com.elranex.eap.domain.message.body.AuthorizationBody;
import com.elranex.eap.domain.portal.AuthedUser;
import com.elranex.eap.domain.portal.Guest;
import com.elranex.eap.domain.portal.StatCurrentGuest;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.monitor.cloud.clouduser.service.CloudUserService;
import com.elranex.eap.monitor.cloud.network.CloudHelper;
import com.elranex.eap.monitor.events.MonitorEvents;
import com.elranex.eap.monitor.globalsetting.repo.SsidRepository;
import com.elranex.eap.monitor.globalsetting.service.FacebookAuthService;
import com.elranex.eap.monitor.globalsetting.service.GlobalSettingService;
import com.elranex.eap.monitor.globalsetting.service.SsidService;
import com.elranex.eap.monitor.hotspot.repo.LocalUserRepository;
import com.elranex.eap.monitor.hotspot.repo.VoucherRepository;
import com.elranex.eap.monitor.monitor.event.Eventer;
import com.elranex.eap.monitor.monitor.event.EventerFactory;
import com.elranex.eap.monitor.monitor.service.ApService2;
import com.elranex.eap.monitor.monitor.service.ClientService;
import com.elranex.eap.monitor.portal.repo.GuestRepository;
import com.elranex.eap.monitor.portal.service.StatCurGuestServiceI;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.service.impl.AbstractFilterService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.sf.json.JSONObject;

import org.apache.shiro.SecurityUtils;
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
 * Spring bean registered as "guestService". It implements the portal GuestService interface and
 * extends AbstractFilterService, which supplies the grid paging and filtering used by
 * getGridGuestList and getGridHotSpotGuests.
 */
@Component("guestService")
public class GuestService extends AbstractFilterService<Guest> implements
    com.elranex.eap.monitor.portal.service.GuestService {

    @Autowired private GuestRepository guestRepository;

    @Autowired private LocalUserRepository localUserRepository;

    @Autowired private VoucherRepository voucherRepository;

    @Autowired private MongoTemplate mongoTemplate;

    @Autowired private ApService2 apService;

    /**
     * Supplies portal settings to mergeGuest, which maps each setting's auth type to a numeric
     * code.
     */
    @Autowired private GlobalSettingService portalSettingService;

    @Autowired private SsidService ssidService;

    @Autowired private StatCurGuestServiceI guestStatService;

    @Autowired ClientService clientService;

    /**
     * Used to delete the authing data kept for auth type 7 when such a guest is unauthorized.
     */
    @Autowired private FacebookAuthService authingDataService;

    @Autowired private SsidRepository ssidRepository;

    @Autowired  private CloudUserService cloudUserService;

    /**
     * Loaded once when the class initializes. portal.sender.thread.num must be present and
     * numeric, or Integer.parseInt throws during class initialization.
     */
    private static final Configuration configuration = ConfigurationLoader.load("netty.properties");

    private static final int portalSenderThreadNum =
        Integer.parseInt(configuration.getProperty("portal.sender.thread.num"));

    /**
     * Shared pool that sendAuthInfo uses to send one GuestAuthTask per connected AP when no single
     * AP is named. Because it is static, every instance shares it and it is never shut down here.
     */
    private static final ExecutorService senderExecutor =
        Executors.newFixedThreadPool(portalSenderThreadNum);

    final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Operation-event logger. extendAuthDuration uses it to record who extended a guest.
     */
    private static final Eventer operationLog = EventerFactory.getLogEventer();

    /**
     * Extension length in seconds: 86400 = 24 × 60 × 60, one day, added to the end time by
     * extendAuth.
     */
    private Long extendDuration = 86400L;


  /**
   * A null id returns null before reaching the repository, so callers get the same result for "no
   * id" and "no record".
   */
  @Override
  public Guest findById(String guestId) {
    if (guestId == null) {
        return null;
    }

    return guestRepository.findOne(guestId);
  }

  @Override
  public List<Guest> getGuestList(Integer authType, String clientMac) {
    // A negative auth type or a null MAC yields a new empty list without querying the database.
    if (authType < 0 || clientMac == null) {
        return new ArrayList<>();
    } else {
        // Results are limited to the site bound to the calling thread.
        String site = SiteHolder.getThreadSite();
        return guestRepository.findBySiteAndAuthTypeAndClientMac(site, authType, clientMac);
    }
  }

  /**
   * Saves a new authorization, creates its live stat entry and pushes it to the AP. There are
   * three paths: a type-1 voucher, a local user with the MAC type, and everything else. The
   * voucher and local-user paths reuse a matching record, taking over its id and counters so usage
   * keeps adding up and the quota can be enforced. The other path refuses an identical record. On
   * success the response carries the saved record's id as "guestId".
   */
  @Override
  public OperationResponse addGuestInfo(Guest guest, String apMac) {
    String site = SiteHolder.getThreadSite();
    // Without a thread site nothing is queried or saved.
    if (site == null) {
        return CommonResponses.FAILURE;
    }
    // Base match on site, client MAC, SSID id, AP MAC and SSID name. Each branch below adds one
    // more criterion.
    Query query = new Query();
    query.addCriteria(Criteria.where("site").is(site));
    query.addCriteria(Criteria.where("clientMac").is(guest.getClientMac()));
    query.addCriteria(Criteria.where("ssidId").is(guest.getSsidId()));
    query.addCriteria(Criteria.where("apMac").is(guest.getApMac()));
    query.addCriteria(Criteria.where("ssidName").is(guest.getSsidName()));
    Voucher voucher = guest.getVoucher();
    LocalUser localuser = guest.getLocalUser();
    // Only vouchers whose type is 1 take this path. Other vouchers fall through to the local-user
    // check or the generic path.
    if (voucher != null && voucher.getType() == 1) {
      query.addCriteria(Criteria.where("voucherCode").is(voucher.getCode()));
      // The lookup and the save share the lock, so two concurrent requests cannot both find no
      // record and insert two documents.
      synchronized (LockManager.getLock("guestglobal")) {
        Guest existed = mongoTemplate.findOne(query, Guest.class);
        if (existed != null) {
          // Copying the existing id makes the save below overwrite that document instead of adding
          // one.
          guest.setId(existed.getId());
          // keep the same stat
          guest.setUpload(existed.getUpload());
          guest.setDownload(existed.getDownload());
          guest.setDuration(existed.getDuration());
          guest.setUploadTotal(existed.getUploadTotal());
          guest.setDownloadTotal(existed.getDownloadTotal());
          // The voucher's byteQuota is scaled by 1048576 (1024 × 1024) before the comparison. With
          // quota 100 the limit is 104,857,600. Totals of 60,000,000 + 50,000,000 = 110,000,000
          // exceed it, so the request is refused with nothing saved, no stat created and nothing
          // sent.
          if (existed.getVoucher().getByteQuotaEnable()
              && (existed.getUploadTotal() + existed.getDownloadTotal()
                  > existed.getVoucher().getByteQuota() * 1048576L)) {
            return new OperationResponse(ResErrorCode.VOUCHER_QUOTA_EXCEEDED);
          }
        }
        // Validity is forced to true whatever the incoming guest carried.
        guest.setIsValid(true);
        guestRepository.save(guest);
      }
      // The stat entry and the AP push run after the lock is released, so they do not hold up
      // other guest writes.
      addCurrentGuestStat(guest);
      List<Guest> authGuests = new ArrayList<>();
      authGuests.add(guest);
      // A non-null apMac sends only to that AP. A null apMac makes sendAuthInfo send to every
      // connected AP of the thread's site.
      sendAuthInfo(authGuests, apMac);
      JSONObject ret = new JSONObject();
      ret.put("guestId", guest.getId());
      return new OperationResponse(ResErrorCode.SUCCESS, "success", ret);
    } else if (localuser != null && CommonResponses.LOCAL_USER_MAC_TYPE.equals(localuser.getMacType())) {
      query.addCriteria(Criteria.where("localUserId").is(localuser.getId()));
      synchronized (LockManager.getLock("guestglobal")) {
        Guest existed = mongoTemplate.findOne(query, Guest.class);
        if (existed != null) {
          guest.setId(existed.getId());
          // keep the same stat
          guest.setUpload(existed.getUpload());
          guest.setDownload(existed.getDownload());
          guest.setDuration(existed.getDuration());
          guest.setUploadTotal(existed.getUploadTotal());
          guest.setDownloadTotal(existed.getDownloadTotal());
          // The (long) cast makes the multiplication 64-bit. A limit of 4096 therefore gives
          // 4,294,967,296 instead of wrapping around.
          if (existed.getLocalUser().getQuotaEnable()
              && (existed.getUploadTotal() + existed.getDownloadTotal()
                  > (long) existed.getLocalUser().getQuotaLimit() * 1048576L)) {
            return new OperationResponse(ResErrorCode.LOCAL_USER_QUOTA_EXCEEDED);
          }
        }
        guest.setIsValid(true);
        guestRepository.save(guest);
      }

      addCurrentGuestStat(guest);
      List<Guest> authGuests = new ArrayList<>();
      authGuests.add(guest);
      sendAuthInfo(authGuests, apMac);
      JSONObject ret = new JSONObject();
      ret.put("guestId", guest.getId());
      return new OperationResponse(ResErrorCode.SUCCESS, "success", ret);
    } else {
      // The generic path also matches on the incoming validity flag, so only a stored record with
      // the same validity blocks the request. A blocked request is answered with
      // AUTHORIZATION_EXISTED.
      query.addCriteria(Criteria.where("isValid").is(guest.getIsValid()));
      synchronized (LockManager.getLock("guestglobal")) {
        if (mongoTemplate.exists(query, Guest.class)) {
          logger.debug("AUTHORIZATION already existed");
          return new OperationResponse(ResErrorCode.AUTHORIZATION_EXISTED);
        } else {
          guestRepository.save(guest);
        }
      }

      addCurrentGuestStat(guest);
      List<Guest> authGuests = new ArrayList<>();
      authGuests.add(guest);
      sendAuthInfo(authGuests, apMac);
      JSONObject ret = new JSONObject();
      ret.put("guestId", guest.getId());
      return new OperationResponse(ResErrorCode.SUCCESS, "success", ret);
    }
  }

  /**
   * Returns the valid record for the exact site, client, SSID id, SSID name and AP tuple, and
   * expires it lazily. A null apMac matches records whose apMac is null or absent, which is how
   * global-SSID records are stored by buildGuest. If the record's end is already past, the record
   * is saved as invalid and null is returned. The find runs outside the lock and only the save is
   * locked.
   */
  private Guest findValidGuest(
      String site, String clientMac, Integer ssidId, String ssidName, String apMac) {
    Query query = new Query();
    query.addCriteria(Criteria.where("site").is(site));
    query.addCriteria(Criteria.where("clientMac").is(clientMac));
    query.addCriteria(Criteria.where("ssidId").is(ssidId));
    query.addCriteria(Criteria.where("isValid").is(true));
    query.addCriteria(Criteria.where("apMac").is(apMac));
    query.addCriteria(Criteria.where("ssidName").is(ssidName));
    Guest ret = mongoTemplate.findOne(query, Guest.class);
    if (ret == null) return null;
    // End times are whole seconds since the epoch. With end = 1,000 and now = 1,001 the record
    // expires. With end = now it is still valid, because the comparison is strict.
    Long currTime = System.currentTimeMillis() / 1000;
    if (ret.getEnd() < currTime) {
      ret.setIsValid(false);
      synchronized (LockManager.getLock("guestglobal")) {
        guestRepository.save(ret);
      }
      return null;
    } else {
      return ret;
    }
  }

  /**
   * Resolves the SSID id first as a global SSID on the AP's WLAN group, and then through the AP's
   * SSID overrides. A global match looks for records with a null AP MAC. An override match looks
   * for records bound to this AP. The result is null when neither resolves.
   */
  @Override
  public Guest getAuthInfoByRadioId(
      String site, String clientMac, Integer radioId, String SSID, String apMac) {
    boolean override = false;
    Integer ssidId = resolveSsidId(false, SSID, radioId, apMac);
    logger.debug("ssidId is {}", ssidId);
    // resolveSsidId returns -1 for a missing AP or SSID and 0 when no override matches. Both
    // values count as "not found" here.
    if (ssidId <= 0) {
        ssidId = resolveSsidId(true, SSID, radioId, apMac);
        override = true;
        logger.debug("override ssidId is {}", ssidId);
    }
    if (ssidId <= 0) {
        return null;
    }
    return findValidGuest(site, clientMac, ssidId, SSID, override?apMac:null);
  }

  /**
   * The invalid flag is set in one atomic findAndModify under the lock. The result is false only
   * when no document has this id. The auth type is read from the returned document, which the
   * isValid change does not alter.
   */
  @Override
  public boolean unAuthorize(String guestId) {
    Query query = new Query();
    query.addCriteria(Criteria.where("_id").is(guestId));
    Update update = new Update();
    update.set("isValid", false);
    synchronized (LockManager.getLock("guestglobal")) {
      Guest findOne = mongoTemplate.findAndModify(query, update, Guest.class);
      if (findOne == null) {
        logger.debug("findAndModify fail.");
        return false;
      }
      logger.debug("findAndModify success.");
      if (findOne.getAuthType() == 7) { // clear the authing data kept for auth type 7
        authingDataService.deleteAuthingDataByClientMacAndSite(findOne.getClientMac(),findOne.getSite());
      }
    }
    return true;
  }

  /**
   * Needs a thread site and a client. The valid record is located through the same SSID resolution
   * as getAuthInfoByRadioId, then marked invalid with its end set to now. A missing site gives
   * SITE_NOT_FOUND, a null client gives INVALID_PARAMS, and no valid record gives
   * AUTHORIZATION_NOT_FOUND.
   */
  @Override
  public OperationResponse unAuthorize(Client client) {
    String site = SiteHolder.getThreadSite();
    if(StringUtil.isEmpty(site)){
        logger.error("Failed to get site in thread");
        return new OperationResponse(ResErrorCode.SITE_NOT_FOUND);
    }
    if (client == null) {
      logger.debug("unAuth client is null.");
      return new OperationResponse(ResErrorCode.INVALID_PARAMS);
    } else {
      Guest ret =
              getAuthInfoByRadioId(
                      site, client.getMac(), client.getRadioId(), client.getSsid(), client.getApMac());
      if (ret != null) {
        Guest guestEdit;
        synchronized (LockManager.getLock("guestglobal")) {
          // The record is re-read by id inside the lock, so the change is applied to the latest
          // stored copy and not to ret, which was read without the lock.
          guestEdit = guestRepository.findOne(ret.getId());
          guestEdit.setIsValid(false);
          guestEdit.setEnd(System.currentTimeMillis() / 1000);
          guestRepository.save(guestEdit);
        }
        if (guestEdit.getAuthType() == 7) { // clear the authing data kept for auth type 7
          authingDataService.deleteAuthingDataByClientMacAndSite(guestEdit.getClientMac(),guestEdit.getSite());
        }
        return CommonResponses.SUCCESS;
      } else {
        return new OperationResponse(ResErrorCode.AUTHORIZATION_NOT_FOUND);
      }
    }
  }

  private static final Long retentionPeriod = 2592000L; // 30 * 24 * 60 * 60 seconds, 30 days

  /**
   * Adds one day to a guest's authorization and re-sends it to every connected AP of the thread
   * site. A still-valid record extends from its current end. An invalid record restarts from now,
   * but only if no other valid record exists for the same tuple. Example: an invalid record with
   * end 1,000 and now 5,000 gets end 91,400, not 87,400.
   */
  @Override
  public OperationResponse extendAuth(String id) {
    if (id == null) {
      logger.debug("Portal Extend Authorization id == null");
      return CommonResponses.FAILURE;
    } else {
      Guest findone = guestRepository.findOne(id);
      if (findone == null) {
        logger.debug("Portal Extend Authorization can not found Guest with id :" + id);
        return new OperationResponse(ResErrorCode.EXTEND_GUEST_NOT_FOUND);
      } else {
        /**do update. extend 24h. if not valid, need check duplicated */
        Query query = new Query();
        // For a valid record the extension adds to the old end: 1,700 becomes 88,100.
        Long end = findone.getEnd() + extendDuration;
        if (!findone.getIsValid()) {
          query.addCriteria(Criteria.where("site").is(findone.getSite()));
          query.addCriteria(Criteria.where("clientMac").is(findone.getClientMac()));
          query.addCriteria(Criteria.where("ssidId").is(findone.getSsidId()));
          query.addCriteria(Criteria.where("apMac").is(findone.getApMac()));
          query.addCriteria(Criteria.where("ssidName").is(findone.getSsidName()));
          query.addCriteria(Criteria.where("isValid").is(true));
          // An expired record is not revived while another valid one covers the same client, SSID
          // and AP. That case is answered with VALID_GUEST_EXISTED.
          if (mongoTemplate.exists(query, Guest.class)) {
            logger.debug("Portal Extend Authorization Already Existed a Valid Guest Info :" + id);
            return new OperationResponse(ResErrorCode.VALID_GUEST_EXISTED);
          }
          end = System.currentTimeMillis() / 1000 + extendDuration;
        }

        Query query2 = new Query();
        query2.addCriteria(Criteria.where("_id").is(id));
        Update update = new Update();
        update.set("isValid", true);
        update.set("end", end);
        synchronized (LockManager.getLock("guestglobal")) {
          // A null result means the document vanished after the findOne above, for example because
          // it was deleted meanwhile.
          Guest result = mongoTemplate.findAndModify(query2, update, Guest.class);
          if (result == null) {
            logger.debug("Portal Extend Authorization Mongo Update Fail " + id);
            return new OperationResponse(ResErrorCode.EXTEND_GUEST_FAILED);
          }
          List<Guest> guests = new ArrayList<Guest>();
          // The record is read again because findAndModify returns the document as it was before
          // the update by default, and the push must carry the new end.
          guests.add(guestRepository.findOne(id));
          // A null AP MAC makes sendAuthInfo fan out to every connected AP of the thread's site
          // through the sender pool.
          sendAuthInfo(guests, null);
          // refresh info to ap
          return new OperationResponse(ResErrorCode.SUCCESS, "Extend Guest Success.", null);
        }
      }
    }
  }

  /**
   * Bulk-invalidates every valid record whose end is at or before now. Unlike findValidGuest,
   * which uses a strict comparison, a record ending exactly now is aged here.
   */
  @Override
  public void authAging() {
    Long now = System.currentTimeMillis() / 1000;
    Query query = new Query();
    query.addCriteria(Criteria.where("isValid").is(true));
    query.addCriteria(Criteria.where("end").lte(now));
    Update update = new Update();
    update.set("isValid", false);
    synchronized (LockManager.getLock("guestglobal")) {
      mongoTemplate.updateMulti(query, update, Guest.class);
    }
  }

    // merge auth to record
  @Override
  public void mergeGuest(List<Guest> guests, String apMac){
      if(guests == null){
          logger.debug("mergeAuth Param : null guest list");
          return;
      }

      // One Update object is reused for every updateFirst in the loop. It only ever sets isValid
      // to false.
      Update update = new Update();
      update.set("isValid", false);

      synchronized (LockManager.getLock("guestglobal")){
          for (Guest guest : guests) {
              Ssid ssid = ssidRepository.findByName(guest.getSsidName());
              if (ssid == null) {
                  return;
              }
              PortalSetting settingInfo = portalSettingService.getPortalSetting(ssid.getPortalId());
              if (settingInfo != null) {
                  Integer authType = AuthTypeConverter.toCode(settingInfo.getAuthType());
                  if(authType == 3 || authType == 4){
                      continue;
                  }
                  guest.setAuthType(authType);
              } else {
                  return;
              }

              Query query = new Query();
              query.addCriteria(Criteria.where("site").is(guest.getSite()));
              query.addCriteria(Criteria.where("clientMac").is(guest.getClientMac()));
              query.addCriteria(Criteria.where("ssidId").is(guest.getSsidId()));
              query.addCriteria(Criteria.where("isValid").is(true));
              query.addCriteria(Criteria.where("apMac").is(guest.getApMac()));
              query.addCriteria(Criteria.where("ssidName").is(guest.getSsidName()));
              // Example: if the stored valid record ends at 2,000 and the AP reports 1,500, the
              // count is 1 and the reported guest is saved as invalid. If the AP reports 2,500,
              // the stored record is invalidated and the reported one is saved as valid.
              query.addCriteria(Criteria.where("end").gt(guest.getEnd()));
              // if end is more than the end of the guest from ap, let the guest invalid
              if(mongoTemplate.count(query,Guest.class) > 0){
                  guest.setIsValid(false);
              } else {
                  // invalidate the record that is currently valid for this client and ssid
                  guest.setIsValid(true);
                  Query query2 = new Query();
                  query2.addCriteria(Criteria.where("site").is(guest.getSite()));
                  query2.addCriteria(Criteria.where("clientMac").is(guest.getClientMac()));
                  query2.addCriteria(Criteria.where("ssidId").is(guest.getSsidId()));
                  query2.addCriteria(Criteria.where("isValid").is(true));
                  query2.addCriteria(Criteria.where("apMac").is(guest.getApMac()));
                  query2.addCriteria(Criteria.where("ssidName").is(guest.getSsidName()));
                  // updateFirst changes a single matching document, the first one found.
                  mongoTemplate.updateFirst(query2, update, Guest.class);
              }

              logger.debug("merge guest, save " + guest);
              guestRepository.save(guest);
          }
      }
  }

  /**
   * A null list is only logged. Otherwise buildGuests converts the AP's users. It returns null
   * when the AP's site or the AP itself is unknown, and mergeGuest ignores that null list.
   */
  @Override
  public void mergeAuth(List<AuthedUser> authedUsers, String apMac) {
    if (authedUsers == null) {
      logger.debug("Merge Auth AuthedUser is null.");
      return;
    } else {
      List<Guest> guests = buildGuests(authedUsers, apMac);
      mergeGuest(guests, apMac);
    }
  }

  /**
   * Creates a live stat entry for a guest only if none exists for its id. Counters start at zero,
   * and the stored record keeps the earlier usage. Returns false for a null guest or an existing
   * entry, and otherwise whatever refreshCurrentGuestStat reports. When addGuestInfo reuses a
   * record id, the existing stat entry is kept unchanged.
   */
  private boolean addCurrentGuestStat(Guest guest) {
    if (guest == null) {
        return false;
    }
    StatCurrentGuest stat = guestStatService.getStatGuestByGuestId(guest.getId());
    if (stat != null) {
        return false;
    }
    StatCurrentGuest current = new StatCurrentGuest();
    current.setGuestid(guest.getId());
    current.setClientMac(guest.getClientMac());
    current.setApMac(guest.getApMac());
    current.setRadioId(guest.getRadioId());
    current.setSsidId(guest.getSsidId());
    current.setSsidName(guest.getSsidName());
    current.setAuthType(guest.getAuthType());
    current.setSite(guest.getSite());
    current.setWlanId(guest.getWlanId());
    current.setStart(guest.getStart());
    current.setEnd(guest.getEnd());
    if (guest.getVoucher() != null) {
        current.setVoucherCode(guest.getVoucher().getCode());
    }
    if (guest.getLocalUser() != null) {
        current.setLocalUserId(guest.getLocalUser().getId());
    }
    if (guest.getSmsToken() != null) {
        current.setPhoneNumber(guest.getSmsToken().getPhoneNumber());
    }
    // refreshGuest later adds these session counters on top of the record's base counters to form
    // the totals.
    current.setDownload(0L);
    current.setUpload(0L);
    current.setDuration(0L);

    return guestStatService.refreshCurrentGuestStat(current);
  }

  /**
   * A null code gives null rather than an empty list. Otherwise the result is every valid record
   * carrying this voucher code, across all sites.
   */
  @Override
  public List<Guest> getValidGuestsByVoucherCode(String voucherCode) {
    if (voucherCode == null) {
      logger.debug("getValidGuestsByVoucherCode voucher code is null.");
      return null;
    }
    Query query = new Query();
    query.addCriteria(Criteria.where("voucherCode").is(voucherCode));
    query.addCriteria(Criteria.where("isValid").is(true));
    return mongoTemplate.find(query, Guest.class);
  }

  /**
   * Returns records of the local user whether valid or not. A null id gives null.
   */
  @Override
  public List<Guest> getGuestsByLocalUserId(String localuserId) {
    if (localuserId == null) {
      logger.debug("getGuestsByLocalUserId localUserId is null.");
      return null;
    }
    Query query = new Query();
    query.addCriteria(Criteria.where("localUserId").is(localuserId));
    return mongoTemplate.find(query, Guest.class);
  }

  /**
   * Same lookup as getGuestsByLocalUserId, limited to valid records.
   */
  @Override
  public List<Guest> getValidGuestsByLocalUserId(String localuserId) {
    if (localuserId == null) {
      logger.debug("getGuestsByLocalUserId localUserId is null.");
      return null;
    }
    Query query = new Query();
    query.addCriteria(Criteria.where("localUserId").is(localuserId));
    query.addCriteria(Criteria.where("isValid").is(true));
    return mongoTemplate.find(query, Guest.class);
  }

  /**
   * Valid records matched by the phoneNumber field across all sites. A null number gives null.
   */
  @Override
  public List<Guest> getValidGuestsByPhoneNumber(String phoneNumber) {
    if (phoneNumber == null) {
      logger.debug("getValidGuestsByPhoneNumber phoneNumber is null.");
      return null;
    }
    Query query = new Query();
    query.addCriteria(Criteria.where("phoneNumber").is(phoneNumber));
    query.addCriteria(Criteria.where("isValid").is(true));
    return mongoTemplate.find(query, Guest.class);
  }

  /**
   * Only flips isValid inside the lock. Unlike unAuthorize(String), it neither clears authing data
   * nor sends anything to APs.
   */
  @Override
  public OperationResponse kickOutHotspotGuest(String guestId) {
    if (guestId == null) {
      logger.debug("GuestService kickOutHotspotGuest guestId is null");
      return CommonResponses.FAILURE;
    } else {
      Query query = new Query();
      query.addCriteria(Criteria.where("_id").is(guestId));
      Update update = new Update();
      update.set("isValid", false);
      synchronized (LockManager.getLock("guestglobal")) {
        Guest findOne = mongoTemplate.findAndModify(query, update, Guest.class);
        if (findOne == null) {
          logger.debug("GuestService kickOutHotspotGuest fail.");
          return CommonResponses.FAILURE;
        } else {
          logger.debug("GuestService kickOutHotspotGuest success.");
          return CommonResponses.SUCCESS;
        }
      }
    }
  }

  /**
   * Resolves the SSID from its name, WLAN id and radio, then removes records by SSID id alone.
   * Records of every AP and site with that id are removed. A null name or radio, or an unknown
   * SSID, removes nothing.
   */
  @Override
  public OperationResult delAllGuestBySsid(String ssidName, String wlanId, Integer radioId) {
    if (ssidName == null || radioId == null) {
      logger.debug("delAllGuestBySsid params error.");
      return CommonResponses.FAILURE_RESULT;
    } else {
      Ssid ssid = ssidService.getSsidByName(ssidName, wlanId, radioId);
      if (ssid == null) {
        logger.debug("delAllGuestBySsid ssid not found.");
        return new OperationResult(false, "delAllGuestBySsid ssid not found.");
      } else {
        Integer ssidId = ssid.getIdInt();
        Query query = new Query();
        query.addCriteria(Criteria.where("ssidId").is(ssidId));
        synchronized (LockManager.getLock("guestglobal")) {
          logger.debug(
              "delAllGuestBySsid ssidName:" + ssidName + " radioId:" + radioId + " ssidId:" + ssidId);
          mongoTemplate.remove(query, Guest.class);
        }
        return CommonResponses.SUCCESS_RESULT;
      }
    }
  }

  /**
   * Removes every record bound to the AP. Records stored with a null AP MAC, which buildGuest uses
   * for global SSIDs, are not matched.
   */
  @Override
  public OperationResult delAllGuestByAp(String apMac) {
    if (apMac == null) {
        logger.debug("delAllGuestByAp apMac is null.");
        return CommonResponses.FAILURE_RESULT;
    } else {
        Query query = new Query();
        query.addCriteria(Criteria.where("apMac").is(apMac));
        synchronized (LockManager.getLock("guestglobal")) {
            logger.debug("delAllGuestByAp apMac:" + apMac);
            mongoTemplate.remove(query, Guest.class);
        }
        return CommonResponses.SUCCESS_RESULT;
    }
  }

  /**
   * Removes the records that one AP holds for one SSID id, the shape that override-SSID guests are
   * stored with.
   */
  @Override
  public OperationResult delAllGuestByOverrideSsid(String apMac, Integer ssidId) {
    if (apMac == null || ssidId == null) {
        logger.debug("delAllGuestByOverrideSsid params error");
        return CommonResponses.FAILURE_RESULT;
    } else {
        Query query = new Query();
        query.addCriteria(Criteria.where("apMac").is(apMac));
        query.addCriteria(Criteria.where("ssidId").is(ssidId));
        synchronized (LockManager.getLock("guestglobal")) {
            logger.debug("delAllGuestByOverrideSsid apMac:" + apMac + " ssidId:" + ssidId);
            mongoTemplate.remove(query, Guest.class);
        }
        return CommonResponses.SUCCESS_RESULT;
    }
  }


  /**
   * The lookup and delete run under the lock. The live stat entry is removed afterwards, outside
   * it. An unknown id gives DELETE_GUEST_NOT_FOUND and leaves the stats alone.
   */
  @Override
  public OperationResponse delGuestById(String id) {
    if (id == null) {
        logger.debug("Delete Guest id == null");
        return CommonResponses.FAILURE;
    } else {
        synchronized (LockManager.getLock("guestglobal")) {
            Guest findone = guestRepository.findOne(id);
            if (findone == null) {
                logger.debug("Delete Guest can not found Guest with id :" + id);
                return new OperationResponse(ResErrorCode.DELETE_GUEST_NOT_FOUND);
            }
            guestRepository.delete(findone);
        }
        StatCurrentGuest current = guestStatService.getStatGuestByGuestId(id);
        if (current != null) {
            guestStatService.removeCurrentGuestStat(current);
        }
        return new OperationResponse(ResErrorCode.SUCCESS, "Delete Guest successfully.", null);
    }
  }

  /**
   * Purges invalid records that ended more than two retention periods ago.
   */
  @Override
  public void cleanGuests() {
    Long now = System.currentTimeMillis() / 1000;
    Query query = new Query();
    query.addCriteria(Criteria.where("isValid").is(false));
    // 2 × 2,592,000 = 5,184,000 seconds, which is 60 days. With now = 10,000,000 the cutoff is
    // 4,816,000, so an invalid record ending at 4,000,000 is removed.
    query.addCriteria(Criteria.where("end").lt(now - 2 * retentionPeriod));
    synchronized (LockManager.getLock("guestglobal")) {
      mongoTemplate.remove(query, Guest.class);
    }
  }

  /**
   * Folds usage into records in three passes, and mutates the caller's cacheGuest map. Pass one
   * pairs each stat entry with a cache entry by key and updates the record. Pass two deals with
   * stats that found no usable cache entry. Pass three creates stats for cache entries that no
   * stat claimed. Paired stats and cache entries are removed as they are handled, so each reaches
   * exactly one pass.
   */
  @Override
  public void refreshGuest(Map<String, Guest> cacheGuest) {
    List<StatCurrentGuest> statGuests = guestStatService.getAll();
      // refresh statGuest  and refresh the guest in guest db
    logger.debug("refresh guests, cache guest size: " + cacheGuest.size());
    if (!CollectionUtils.isEmpty(statGuests)) {
      logger.debug("refresh guests, currentStatGuest size: " + statGuests.size());
      for (int i = 0; i < statGuests.size(); i++) {
        StatCurrentGuest statGuest = statGuests.get(i);
        String key =
            statGuest.getSite() + statGuest.getClientMac() + statGuest.getSsidName() + statGuest.getRadioId();

        Guest cacheGuestObj = cacheGuest.get(key);
        if (cacheGuestObj == null){
            continue;
        }

        Ap ap = apService.getWlanGroupIdByMac(cacheGuestObj.getApMac());
        if(ap == null){
            continue;
        }
        // Radio 0 selects the 2.4 GHz WLAN group. Any other radio id selects the 5 GHz group.
        String wlanGroupId =
            cacheGuestObj.getRadioId() == 0 ? ap.getWlanGroupId2G() :
                ap.getWlanGroupId5G();
        // A stat whose WLAN id no longer matches the AP's current group is not paired. It is
        // handled in pass two.
        if (statGuest.getWlanId() == null || !statGuest.getWlanId().equals(wlanGroupId)) {
          continue;
        }
        Guest original = guestRepository.findOne(statGuest.getGuestid());
        logger.debug("find the Guest, " + original);

        if (original == null) {
          continue;
        }
        if (!Boolean.TRUE.equals(original.getIsValid())){
          logger.debug("statCurrentGuest is useless, merge and delete." );
          // For an invalid record the stat's counters become part of the base. Upload 1,000 plus
          // stat 200 gives 1,200, and uploadTotal is also 1,200. The stat entry is then discarded.
          original.setUpload(original.getUpload() + statGuest.getUpload());
          original.setDownload(original.getDownload() + statGuest.getDownload());
          original.setDuration(original.getDuration() + statGuest.getDuration());
          original.setDownloadTotal(original.getDownload());
          original.setUploadTotal(original.getUpload());
          guestRepository.save(original);
          guestStatService.removeCurrentGuestStat(statGuest);
          // Removing the element shifts the next one into index i, so i-- makes the loop visit it.
          statGuests.remove(i);
          cacheGuest.remove(key);
          i--;
        } else {
          // When the last stat snapshot exceeds the new cache values in both bytes and duration,
          // the cache counters are lower than before. The snapshot is then added to the base
          // before the stat is reset to the cache values. Example: stat 500 bytes/60 s and cache
          // 100 bytes/10 s give base + 500 and + 60.
          if (statGuest.getUpload() + statGuest.getDownload() > cacheGuestObj.getUpload()+cacheGuestObj.getDownload()
                  && statGuest.getDuration() > cacheGuestObj.getDuration() && original != null) {
            original.setUpload(original.getUpload() + statGuest.getUpload());
            original.setDownload(original.getDownload() + statGuest.getDownload());
            original.setDuration(original.getDuration() + statGuest.getDuration());
          }

          statGuest.setUpload(cacheGuestObj.getUpload());
          statGuest.setDownload(cacheGuestObj.getDownload());
          statGuest.setDuration(cacheGuestObj.getDuration());
          guestStatService.refreshCurrentGuestStat(statGuest);

          if (original != null) {
            // Totals are the base plus the live session values, and the base is not changed here.
            // Repeated refreshes therefore do not count the same session twice.
            original.setUploadTotal(original.getUpload() + cacheGuestObj.getUpload());
            original.setDownloadTotal(original.getDownload() + cacheGuestObj.getDownload());
            // The quota is checked against the fresh totals before saving. A kick runs on its own
            // thread.
            enforceQuotaLimit(original);
            guestRepository.save(original);
          }
          logger.debug("refresh statCurrentGuest successfully, " + statGuest);
          statGuests.remove(i);
          cacheGuest.remove(key);
          i--;
        }
      }
    }

    if (!CollectionUtils.isEmpty(statGuests)) {
      logger.debug("refreshGuests, remain statCurrentGuest size:" + statGuests.size());
      for (StatCurrentGuest current : statGuests) {
        // Stats whose start lies less than 30 seconds ago are left for a later refresh. A stat
        // with no start gets no such grace.
        if (current.getStart() != null
            && System.currentTimeMillis() / 1000 - current.getStart() < 30) {continue;}

        Guest guest = guestRepository.findOne(current.getGuestid());
        if (guest != null) {
          guest.setUpload(guest.getUpload() + current.getUpload());
          guest.setDownload(guest.getDownload() + current.getDownload());
          guest.setDuration(guest.getDuration() + current.getDuration());
            guest.setUploadTotal(guest.getUpload());
            guest.setDownloadTotal(guest.getDownload());
          guestRepository.save(guest);
        }
        // The stat is dropped even when its record no longer exists.
        guestStatService.removeCurrentGuestStat(current);
      }
    }
    if (!CollectionUtils.isEmpty(cacheGuest)) {
      logger.debug("Remain cacheGuest size: " + cacheGuest.size());
      for (Guest cache : cacheGuest.values()) {
        // The site context is switched per cached guest because getAuthInfoByRadioId resolves SSIDs
        // through the current site.
        SiteHolder.setThreadSite(cache.getSite());
        // Only a valid record found for the cached client gets a new stat entry. That entry is
        // seeded with the cache counters, and the record's totals become base plus cache.
        Guest val = getAuthInfoByRadioId(cache.getSite(),
                cache.getClientMac(), cache.getRadioId(), cache.getSsidName(), cache.getApMac());
        logger.debug("find guest: " + val);
        if (val != null && Boolean.TRUE.equals(val.getIsValid())) {
          StatCurrentGuest current = new StatCurrentGuest();
          current.setGuestid(val.getId());
          current.setClientMac(val.getClientMac());
          current.setApMac(val.getApMac());
          current.setRadioId(val.getRadioId());
          current.setSsidId(val.getSsidId());
          current.setSsidName(val.getSsidName());
          current.setAuthType(val.getAuthType());
          current.setVoucherCode(val.getVoucherCode());
          current.setLocalUserId(val.getLocalUserId());
          current.setSite(val.getSite());
          current.setWlanId(val.getWlanId());
          current.setStart(val.getStart());
          current.setEnd(val.getEnd());
          current.setDownload(cache.getDownload());
          current.setUpload(cache.getUpload());
          current.setDuration(cache.getDuration());
          guestStatService.refreshCurrentGuestStat(current);

          val.setDownloadTotal(val.getDownload() + current.getDownload());
          val.setUploadTotal(val.getUpload() + current.getUpload());
          guestRepository.save(val);
          logger.debug("guestservice, store remain cache guest :" + current);
        }
      }
    }
  }

  /**
   * Auth type 3 is checked against the voucher's byte quota and auth type 5 against the local
   * user's quota limit. Any other type, a missing voucher or user, or a disabled quota returns
   * without effect.
   */
  private void enforceQuotaLimit(Guest guest) {
    if (guest == null) {
        return ;
    }
    if (guest.getAuthType() == 3) {
        if (guest.getVoucher() == null || !guest.getVoucher().getByteQuotaEnable()) {
            return ;
        }
        enforceByteLimit(guest, guest.getVoucher().getByteQuota());
    } else if (guest.getAuthType() == 5) {
    if (guest.getLocalUser() == null || !guest.getLocalUser().getQuotaEnable()) {
        return ;
    }
    enforceByteLimit(guest, guest.getLocalUser().getQuotaLimit());
    }
  }

  /**
   * The quota is scaled by 1024 × 1024. A quota of 100 allows 104,857,600. Usage must exceed that
   * strictly before the guest is kicked.
   */
  private void enforceByteLimit(Guest guest, long byteQuota) {
    long currentUsage = guest.getUploadTotal() + guest.getDownloadTotal();
    long byteQuotaBytes = byteQuota * 1024 * 1024;
    if (currentUsage > byteQuotaBytes) {
        kickGuest(guest);
    }
 }

  private void kickGuestsByVoucher(Voucher v) {
    List<Guest> guests = guestRepository.findByVoucher(v);
    kickGuests(guests);
  }

  /**
   * Wraps one guest in a list so it goes through the same kick path as several.
   */
  private void kickGuest(Guest g) {
    kickGuests(Collections.singletonList(g));
  }

  private void kickGuestsByLocalUser(LocalUser l) {
    l.setQuotaLeft(false);
    localUserRepository.save(l);
    List<Guest> guests = guestRepository.findByLocalUserId(l.getId());
    kickGuests(guests);
  }

 /**
  * For each guest, sets the thread site so the client lookup runs in that site, then runs a
  * GuestKickTask on a new single-thread executor. Calling shutdown right after still lets that
  * task finish, after which the executor's thread ends.
  */
 private void kickGuests(List<Guest> guests) {
    for (Guest guest : guests) {
      SiteHolder.setThreadSite(guest.getSite());
      String clientId = findClientOfGuest(guest).getId();
      String site = guest.getSite();
      ExecutorService pool = Executors.newSingleThreadExecutor();
      pool.execute(new GuestKickTask(this, site, clientId));
      pool.shutdown();
    }
  }

    /**
     * The MAC is normalized to upper case with dashes before the lookup, so "aa:bb" becomes
     * "AA-BB". Locale.ROOT keeps the case mapping the same on every default locale.
     */
    private Client findClientOfGuest(Guest guest) {
        String clientMac = guest.getClientMac().toUpperCase(Locale.ROOT).replace(":", "-");
        String site = guest.getSite();
        return clientService.getClient(clientMac, site);
    }

  /**
   * Builds one AuthorizationBody for all given guests. A null list sends nothing. With a MAC, the
   * body is broadcast to that AP on the calling thread. Without one, a GuestAuthTask is queued on
   * the sender pool for each AP connected in the thread's site, and all tasks share the same body
   * object.
   */
  @Override
  public void sendAuthInfo(List<Guest> guests, String Mac) {
    AuthorizationBody bodyObj = buildAuthorizationBody(guests);
    if (bodyObj == null) {
        return;
    }
    String site;
    if (Mac != null) { // send to a ap
      MonitorEvents.broadcastEvent(
          EventType.EVENT_PORTAL_AUTH, AuthorizationBody.class, bodyObj, Mac);
    } else { // send to all ap in a site
      if (Mac == null) {
        site = SiteHolder.getThreadSite();
      } else {
        site = SiteHolder.getApSite(Mac);
      }
      List<Ap> apList = apService.getSiteConnectedAps(site);
      if (!CollectionUtils.isEmpty(apList)) {
        for (Ap ap : apList) {
          Mac = ap.getMac();
          senderExecutor.execute(new GuestAuthTask(this, bodyObj, Mac));
        }
      }
    }
  }

  /**
   * Removes every record of the site bound to the current thread, inside the lock.
   */
  @Override
  public void deleteBySite() {
    String site = SiteHolder.getThreadSite();
    Query query = new Query();
    query.addCriteria(Criteria.where("site").is(site));
    synchronized (LockManager.getLock("guestglobal")) {
      mongoTemplate.remove(query, Guest.class);
    }
  }

    /**
     * Converts each guest into an AuthedUser marked with result 1, with times and rate or quota
     * limits copied over. A null list gives null. An empty list gives a body with an empty user
     * list, which sendAuthInfo still sends.
     */
    private AuthorizationBody buildAuthorizationBody(List<Guest> guests) {
        if (guests == null) {
            return null;
        }
        List<AuthedUser> authedUsers = new ArrayList<>();
        for (Guest guest : guests) {
            AuthedUser authedUser = new AuthedUser();
            authedUser.setAuthedResult(1);
            authedUser.setClientMac(guest.getClientMac());
            authedUser.setSsid(guest.getSsidName());
            authedUser.setRadioId(guest.getRadioId());
            authedUser.setStartTime(guest.getStart());
            authedUser.setEndTime(guest.getEnd());
            setGuestLimitConfigToAuthedUser(authedUser, guest);
            authedUsers.add(authedUser);
        }

        AuthorizationBody ret = new AuthorizationBody();
        ret.setAuthedUsers(authedUsers);
        return ret;
    }

    /**
     * A voucher takes precedence over a local user, and a guest with neither gets all zero limits.
     * Each disabled limit is sent as 0. The quota is passed unscaled here, while the quota checks
     * elsewhere multiply it by 1048576.
     */
    @Override
    public void setGuestLimitConfigToAuthedUser(AuthedUser a, Guest g) {
        if (g.getVoucher() != null) {
            if (g.getVoucher().getUpLimitEnable()) {
                a.setUpLimit(g.getVoucher().getUpLimit());
            } else {
                a.setUpLimit(0L);
            }
            if (g.getVoucher().getDownLimitEnable()) {
                a.setDownLimit(g.getVoucher().getDownLimit());
            } else {
                a.setDownLimit(0L);
            }
            if (g.getVoucher().getByteQuotaEnable()) {
                a.setDataUsageLimit(g.getVoucher().getByteQuota());
            } else {
                a.setDataUsageLimit(0L);
            }
        } else if (g.getLocalUser() != null) {
            LocalUser localUser = g.getLocalUser();
            if (localUser.getUploadEnable()) {
                a.setUpLimit(localUser.getUploadLimit());
            } else {
                a.setUpLimit(0L);
            }
            if (localUser.getDownloadEnable()) {
                a.setDownLimit(localUser.getDownloadLimit());
            } else {
                a.setDownLimit(0L);
            }
            if (localUser.getQuotaEnable()) {
                a.setDataUsageLimit(localUser.getQuotaLimit());
            } else {
                a.setDataUsageLimit(0L);
            }
        } else {
            a.setUpLimit(0L);
            a.setDownLimit(0L);
            a.setDataUsageLimit(0L);
        }
    }

  /**
   * Maps an SSID name on one AP radio to a global SSID id. It returns -1 when the AP or the SSID
   * is unknown. With checkOverride set, it returns 0 when the radio has no override list or no
   * override name matches. Otherwise it returns the id of the global SSID that the matching
   * override points to. Radio 0 uses the 2.4 GHz group and overrides, and any other radio uses the
   * 5 GHz ones.
   */
  private Integer resolveSsidId(boolean checkOverride, String ssidName, Integer radio, String apMac){
      Ap ap = apService.getApDetail(apMac);
      String wlanGroupId = null;
      if(ap == null){
          logger.debug("Qeury Info Error: no Ap existed with MAC:" + apMac);
          return -1;
      }
      if(radio == 0) {
          wlanGroupId = ap.getWlanGroupId2G();
      } else {
          wlanGroupId = ap.getWlanGroupId5G();
      }
      if(checkOverride){
          List<SsidOverride> overrides = null;
          if(radio == 0){
              overrides = ap.getSsidOverrides();
          } else {
              overrides = ap.getSsidOverrides5g();
          }

          if(overrides == null){
              return 0;
          }
          for(SsidOverride override : overrides){
              // The first override whose SSID name matches wins, and later matches are never
              // looked at.
              if(ssidName.equals(override.getSsid())){
                  Ssid ssid = ssidService.getSsidByName(override.getGlobalSsid(),wlanGroupId,radio);
                  if(ssid == null){
                      return -1;
                  } else {
                      return ssid.getIdInt();
                  }
              }
          }
          return 0;
      } else {
          Ssid ssid = ssidService.getSsidByName(ssidName,wlanGroupId,radio);
          if(ssid == null){
              return -1;
          }else{
              return ssid.getIdInt();
          }
      }
  }

  /**
   * Resolves the AP's site and its WLAN groups once for all users. Either being unknown gives
   * null. Users for which buildGuest returns null are left out of the list.
   */
  private List<Guest> buildGuests(List<AuthedUser> authedUsers, String apMac) {
    if (authedUsers == null) {
        return null;
    }
    String site = SiteHolder.getApSite(apMac);
    Ap ap = apService.getWlanGroupIdByMac(apMac);
    if ((site == null) || ap == null) {
        return null;
    }
    List<Guest> guests = new ArrayList<>();
    for (AuthedUser user : authedUsers) {
      Guest guest = buildGuest(user, apMac, site, ap);

      if (guest != null) {
        guests.add(guest);
      }
    }
    return guests;
  }

  /**
   * Builds a valid record from one AP-reported user, using the same order as getAuthInfoByRadioId:
   * global SSID first, then overrides. A global-SSID guest gets a null AP MAC so it matches on any
   * AP, and an override guest is bound to this AP. Null is returned when the SSID cannot be
   * resolved or a valid record already exists. The findValidGuest call may, as a side effect,
   * expire a stored record that has run out.
   */
  private Guest buildGuest(AuthedUser user, String apMac, String site, Ap ap){
      Guest guest = new Guest();
      Integer ssidId = null;
      boolean control = false;
      ssidId = resolveSsidId(false, user.getSsid(), user.getRadioId(), apMac);
      if(ssidId <= 0){
          control = true;
          ssidId = resolveSsidId(true, user.getSsid(), user.getRadioId(), apMac);
      }

      if(ssidId <= 0){
          return null;
      }
      if(control){
          Guest result = findValidGuest(site, user.getClientMac(), ssidId,
                  user.getSsid(),apMac);
          if(result != null){
              return null;
          }
          guest.setApMac(apMac);
      } else {
          Guest result = findValidGuest(site, user.getClientMac(), ssidId,
                  user.getSsid(),null);
          if(result != null){
              return null;
          }
          guest.setApMac(null);
      }
      guest.setSsidId(ssidId);
      guest.setClientMac(user.getClientMac());
      guest.setSsidName(user.getSsid());
      guest.setStart(user.getStartTime());
      guest.setEnd(user.getEndTime());
      guest.setRadioId(user.getRadioId());

      // Radio 0 takes the AP's 2.4 GHz WLAN group id and name. Any other radio takes the 5 GHz
      // ones.
      if (user.getRadioId() == 0) {
          guest.setWlanId(ap.getWlanGroupId2G());
          guest.setWlanName(ap.getWlan2g());
      } else {
          guest.setWlanId(ap.getWlanGroupId5G());
          guest.setWlanName(ap.getWlan5g());
      }
      guest.setIsValid(true);
      guest.setSite(site);

      return guest;
  }

    /**
     * Like every getList overload here, it returns null instead of an empty list, so callers must
     * check for null.
     */
    public List<Guest> getList(QueryPage queryPage) {
        List<Guest> list = this.getList(queryPage, null, null, null);
        if (null == list || list.isEmpty()) {
            return null;
        } else {
            return list;
        }
    }

    public List<Guest> getList(QueryPage queryPage, QuerySort querySort) {
        List<Guest> listByFilters = this.getList(queryPage, querySort, null, null);
        if (null == listByFilters || listByFilters.isEmpty()) {
            return null;
        } else {
            return listByFilters;
        }
    }

    public List<Guest> getList(QueryPage queryPage, List<QueryFilter> exactFilters,
        List<QueryFilter> searchFilters) {
        List<Guest> list = this.getList(queryPage, null, exactFilters, searchFilters);
        if (null == list || list.isEmpty()) {
            return null;
        } else {
            return list;
        }
    }

    /**
     * Every overload ends here. The repository applies paging, sorting, exact filters and search
     * filters in one query.
     */
    public List<Guest> getList(QueryPage queryPage, QuerySort querySort,
        List<QueryFilter> exactFilters, List<QueryFilter> searchFilters) {
        List<Guest> listByFilters = guestRepository
            .getByFilters(queryPage, querySort, exactFilters, searchFilters);
        if (null == listByFilters || listByFilters.isEmpty()) {
            return null;
        } else {
            return listByFilters;
        }
    }

    /**
     * Loads every matching record without paging and returns how many there are. The cost grows
     * with the number of matches.
     */
    @Override
    public long count(List<QueryFilter> exactFilters, List<QueryFilter> searchFilters) {
        List<Guest> list = guestRepository.getByFilters(null, null, exactFilters, searchFilters);
        return list.size();
    }

    /**
     * Builds a paged grid of guests from the request's params. With no sort name the default is
     * start, descending. _id is appended as a final tie-breaker, with voucherCode before it when
     * sorting by authType, so "end" becomes "end,_id". The startTime filter is in hours: 0 means
     * no lower bound, and 24 means start ≥ now − 86,400. A missing params object gives FAILURE.
     */
    @Override
    public OperationResponse getGridGuestList(ControlType controlTypeEnum, JSONObject reqObj) {
        JSONObject params = reqObj.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.FAILURE;
        }

        QueryData queryData = JsonUtils.convertValue(params, QueryData.class);

        // The caller's sort name is saved so it can be put back on queryData after the
        // tie-breakers were appended.
        String workedSortName = queryData.getSortName();
        if (StringUtil.isEmpty(queryData.getSortName())) {
            queryData.setSortName("start");
            queryData.setSortOrder("desc");
        }
        if ("authType".equals(queryData.getSortName())) {
            queryData.setSortName(queryData.getSortName() + "," + "voucherCode,_id");
        } else {
            queryData.setSortName(queryData.getSortName() + "," + "_id");
        }

        Grid grid = new Grid(queryData);
        grid.initSearch(queryData.getSearchKey(), "clientMac", "ssidName");
        Object startTimeFilter = queryData.getFilters().get("startTime");
        if (startTimeFilter != null) {
            // String.valueOf accepts the filter value whether it arrived as a number or as a
            // string.
            Long start = Long.parseLong(String.valueOf(startTimeFilter));
            Long startTime = 0L;
            if (start == 0L) {
                startTime = 0L;
            } else {
                startTime = System.currentTimeMillis() / 1000 - start * 60 * 60;
            }
            grid.initFilters("start", startTime, QueryFilter.FilterType.gte);
        }

        grid.setTotalRows(count(grid));
        List<Guest> guestList = this.getList(grid);
        if (null == guestList || guestList.isEmpty()) {
            queryData.setSortName(workedSortName);
            return new OperationResponse(ResErrorCode.SUCCESS, grid);
        } else {
            queryData.setSortName(workedSortName);
            grid.setData(guestList);
            return new OperationResponse(ResErrorCode.SUCCESS, grid);
        }
    }

    /**
     * Same grid logic as getGridGuestList. It differs in converting params with json-lib's
     * JSONObject.toBean, and in casting the startTime filter straight to String.
     */
    @Override
    public OperationResponse getGridHotSpotGuests(ControlType controlTypeEnum, JSONObject reqObj) {
        JSONObject params = reqObj.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.FAILURE;
        }

        QueryData queryData = (QueryData) JSONObject.toBean(params, QueryData.class);
        String workedSortName = queryData.getSortName();
        if (StringUtil.isEmpty(queryData.getSortName())) {
            queryData.setSortName("start");
            queryData.setSortOrder("desc");
        }
        if ("authType".equals(queryData.getSortName())) {
            queryData.setSortName(queryData.getSortName() + "," + "voucherCode,_id");
        } else {
            queryData.setSortName(queryData.getSortName() + "," + "_id");
        }

        Grid grid = new Grid(queryData);
        grid.initSearch(queryData.getSearchKey(), "clientMac", "ssidName");
        Object startTimeFilter = queryData.getFilters().get("startTime");
        if (startTimeFilter != null) {
            Long start = Long.parseLong((String) startTimeFilter);
            Long startTime = 0L;
            if (start == 0L) {
                startTime = 0L;
            } else {
                startTime = System.currentTimeMillis() / 1000 - start * 60 * 60;
            }
            grid.initFilters("start", startTime, QueryFilter.FilterType.gte);
        }

        grid.setTotalRows(count(grid));
        List<Guest> guestList = this.getList(grid);
        if (null == guestList || guestList.isEmpty()) {
            queryData.setSortName(workedSortName);
            return new OperationResponse(ResErrorCode.SUCCESS, grid);
        } else {
            queryData.setSortName(workedSortName);
            grid.setData(guestList);
            return new OperationResponse(ResErrorCode.SUCCESS, grid);
        }
    }

    /**
     * Extends the guest first, then writes an operation log entry naming who did it. A failed
     * extension is returned unchanged. The cloud account checks come after the extension, so if
     * they fail an error is returned even though the extension has already been stored.
     */
    @Override
    public OperationResponse extendAuthDuration(ControlType controlTypeEnum, JSONObject reqObj) {
        JSONObject params = reqObj.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.FAILURE;
        }
        String guestId = params.optString("guestId", null);
        if (StringUtil.isEmpty(guestId)) {
            return CommonResponses.FAILURE;
        }
        OperationResponse oR = this.extendAuth(guestId);
        if (!oR.success()) {
            return oR;
        }
        Guest guest = this.findById(guestId);
        String role = null, user = null;
        if (controlTypeEnum.equals(ControlType.LOCAL_WEB) || controlTypeEnum.equals(ControlType.LOCAL)) {
            // Local callers are identified through the Shiro subject. Only the "administrator"
            // role is logged as Admin, and every other role as Operator.
            role = SecurityUtils.getSubject().hasRole("administrator") ? "Admin" : "Operator";
            user = (String) SecurityUtils.getSubject().getPrincipal();
        } else {
            String accountId = CloudHelper.resolveCloudUser(reqObj);
            if (StringUtil.isEmpty(accountId)) {
                logger.warn("Failed to find accountId for cloud extendAuthDuration");
                return CommonResponses.ACCOUNT_NOT_FOUND;
            }
            CloudUser cloudUser = cloudUserService.getCloudUserByAccountId(accountId);
            if (cloudUser == null) {
                return new OperationResponse(ResErrorCode.CLOUD_USER_NOT_FOUND);
            }
            user = cloudUser.getAccountName();
            role = cloudUser.getRole().getName().equals("administrator") ? "Admin" : "Operator";
        }
        String eventCate = "GT";
        String eventKey = "Extend";
        // The log text looks like "Guest[<client MAC>] was extended by Admin[<user>]".
        String text = String.format("Guest[%s] was extended by %s[%s]", guest.getClientMac(), role, user);
        operationLog.debug(eventCate, eventKey, text);
        return oR;
    }

    /**
     * A missing guestId becomes null, which delGuestById answers with FAILURE.
     */
    @Override
    public OperationResponse deleteGuest(ControlType controlTypeEnum, JSONObject reqObj) {
        JSONObject params = reqObj.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.FAILURE;
        }
        String id = params.optString("guestId", null);
        return this.delGuestById(id);
    }

    /**
     * Returns records from every site, valid or not, whose end is strictly after the given time in
     * seconds.
     */
    @Override
    public List<Guest> getAuthInfoAfterTime(long start){
        Query query = new Query();
        query.addCriteria(Criteria.where("end").gt(start));
        List<Guest> guests = mongoTemplate.find(query,Guest.class);
        return guests;
    }

    /**
     * Saves the given records as they are, without the guestglobal lock and without duplicate
     * checks.
     */
    @Override
    public void addGuests(List<Guest> guests) {
        guestRepository.save(guests);
    }

}
