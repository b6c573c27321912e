/*
 * Stores portal guest authorizations as MongoDB documents and manages them through their whole
 * life: creating them, looking them up, expiring, extending, revoking, deleting and merging the
 * authorizations that access points report. An authorization is identified by site, client MAC,
 * SSID id, SSID name and AP MAC. The AP MAC is null for a global SSID and set for an AP-specific
 * SSID override. Every write takes the one lock object returned by MongodbWriteLockHolder for
 * "guestglobal", so check-then-write sequences in these methods do not interleave with each other.
 * Several methods read the site from SiteHolder's thread site, so callers must set it first. New
 * or extended authorizations are pushed to APs as an AuthorizationBody, and refreshGuest
 * reconciles per-session traffic stats with the stored totals and enforces byte quotas.
 */
package com.elranex.eap.monitor.portal.service.impl;

import com.elranex.eap.builder.SettingObjectCoverter;
import com.elranex.eap.concurrent.mongo.MongodbWriteLockHolder;
import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.device.EventType;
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
import com.elranex.eap.domain.portal.bean.RadiusClientInfo;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.monitor.event.PublishEvent;
import com.elranex.eap.monitor.globalsetting.repo.SsidRepository;
import com.elranex.eap.monitor.globalsetting.service.FacebookServiceI;
import com.elranex.eap.monitor.globalsetting.service.GlobalSettingServiceI;
import com.elranex.eap.monitor.globalsetting.service.SsidSettingServiceI;
import com.elranex.eap.monitor.hotspot.repo.LocalUserRepository;
import com.elranex.eap.monitor.hotspot.repo.VoucherRepository;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.monitor.service.ClientServiceI;
import com.elranex.eap.monitor.portal.repo.GuestRepository;
import com.elranex.eap.monitor.portal.service.GuestServiceI;
import com.elranex.eap.monitor.portal.service.StatCurGuestServiceI;
import com.elranex.eap.service.impl.AbstractFilterService;
import com.elranex.eap.util.ConstVar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Spring singleton bean; the Guest filtering support comes from AbstractFilterService and the
 * repository's getByFilters.
 */
@Component
public class GuestService extends AbstractFilterService<Guest> implements GuestServiceI {
	@Autowired
	private GuestRepository guestRepository;
	@Autowired
	private LocalUserRepository localUserRepository;
	@Autowired
	private VoucherRepository voucherRepository;
	@Autowired
	private MongoTemplate mongoTemplate;
	@Autowired
	private ApServiceI apService;
	@Autowired
	private GlobalSettingServiceI globalSettingService;
	@Autowired
	private SsidSettingServiceI ssidSettingService;
	@Autowired
	private StatCurGuestServiceI statCurGuestService;
	@Autowired
	private ClientServiceI clientService;
	@Autowired
	private FacebookServiceI facebookService;
	@Autowired
	private SsidRepository ssidRepository;
	
	/**
	 * Loaded once, when the class is initialised, and shared by all instances.
	 */
	private static final Configuration CONF = ConfigurationLoader.load("netty.properties");
	/**
	 * Parsed at class initialisation, so a non-numeric value stops the class from loading.
	 */
	private static final int THREAD_NUM = Integer.parseInt(CONF.getProperty("portal.sender.thread.num"));
	/**
	 * Shared by every instance and used only by sendAuthInfo to publish to many APs in parallel;
	 * nothing here shuts it down.
	 */
	private static final ExecutorService POOL = Executors.newFixedThreadPool(THREAD_NUM);
	
	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
	 * One day in seconds (24 * 60 * 60 = 86400); the step extendAuth adds to an authorization's
	 * end time.
	 */
	private Long timePerDay = 86400L;
	/**
	 * A 30-day month in seconds (2,592,000); cleanGuests keeps invalid records for two of these.
	 */
	private static final Long TIME_PER_MONTH = 60 * 60 * 24 * 30L;

	@Override
	public Guest findById(String id) {
		// A null id returns null here and is never passed on to the repository.
		if (id == null) {
			return null;
		}
		
		return guestRepository.findOne(id);
	}

	@Override
	public OperationResult addGuestInfo(Guest guest, String apMac) {
		// The site comes from the calling thread, so it must be set before this call; without it
		// nothing is read or written.
		String site = SiteHolder.getThreadSite();
		if (site == null) {
			return ConstVar.PARAM_ERROR_OR;
		}

		// already exist just update from hotspot
		Query query = new Query();
		// These five fields identify one authorization; the branches below add voucher, local-user
		// or validity criteria to them.
		query.addCriteria(Criteria.where("site").is(site));
		query.addCriteria(Criteria.where("clientMac").is(guest.getClientMac()));
		query.addCriteria(Criteria.where("ssidId").is(guest.getSsidId()));
		query.addCriteria(Criteria.where("apMac").is(guest.getApMac()));
		query.addCriteria(Criteria.where("ssidName").is(guest.getSsidName()));
		Voucher v = guest.getVoucher();
		LocalUser u = guest.getLocalUser();
		// A multi-use voucher reuses the existing record for this client and voucher, so traffic
		// counters and the quota keep running across reconnections.
		if (v != null && (v.getType() == ConstVar.VOUCHER_MULTIUSE)) {
			query.addCriteria(Criteria.where("voucherCode").is(v.getCode()));
			// Holding the global lock makes the find and the save a single step with respect to
			// every other write in this class.
			Object lock = MongodbWriteLockHolder.getGuestLock("guestglobal");
			synchronized (lock) {
				Guest g = mongoTemplate.findOne(query, Guest.class);
				if (g != null) {
					// Copying the id makes the save below overwrite the existing document instead
					// of inserting a second one.
					guest.setId(g.getId());
					guest.setUpload(g.getUpload());
					guest.setDownload(g.getDownload());
					guest.setDuration(g.getDuration());
					guest.setUploadTotal(g.getUploadTotal());
					guest.setDownloadTotal(g.getDownloadTotal());
					// add quota check
					if (g.getVoucher().getByteQuotaEnable()
							&& (g.getUploadTotal() + g.getDownloadTotal()) > g.getVoucher().getByteQuota() * 1024L
									* 1024) {
						// Returning here skips the save, the stat entry and the auth message, so
						// the client stays unauthorized.
						return new OperationResult(false, "Voucher Traffic Limit exceeded");
					}
				}

				guest.setIsValid(true);
				guestRepository.save(guest);
			}
		} else if (u != null && (u.getMacType() == ConstVar.LOCALUSER_MACTYPE_NO)) {
			query.addCriteria(Criteria.where("localUserId").is(u.getId()));
			Object lock = MongodbWriteLockHolder.getGuestLock("guestglobal");
			synchronized (lock) {
				Guest g = mongoTemplate.findOne(query, Guest.class);
				if (g != null) {
					guest.setId(g.getId());
					guest.setUpload(g.getUpload());
					guest.setDownload(g.getDownload());
					guest.setDuration(g.getDuration());
					guest.setUploadTotal(g.getUploadTotal());
					guest.setDownloadTotal(g.getDownloadTotal());
					// getQuotaLimit is a Long, so the megabyte-to-byte product is computed in long
					// arithmetic.
					if (g.getLocalUser().getQuotaEnable() && (g.getUploadTotal() + g.getDownloadTotal()) > g.getLocalUser().getQuotaLimit() * 1024
							* 1024) {
						return new OperationResult(false, "Local User Traffic Limit exceeded");
					}
				}
				guest.setIsValid(true);
				guestRepository.save(guest);
			}
		} else {
			// For every other guest, a record with the same identity and the same validity flag
			// counts as a duplicate and is rejected, not overwritten.
			query.addCriteria(Criteria.where("isValid").is(guest.getIsValid()));

			Object lock = MongodbWriteLockHolder.getGuestLock("guestglobal");
			synchronized (lock) {
				if (!mongoTemplate.exists(query, Guest.class)) {
					guestRepository.save(guest);
				} else {
					logger.debug("AUTHORIZATION already existed");
					return new OperationResult(false, "Authorization already existed.");
				}
			}
		}
		
		// Runs after the save so the guest has its id; if a stat entry already exists for that id
		// (the reuse branches above), none is created.
		addStatCurrentGuest(guest);
		
		List<Guest> guests = new ArrayList<Guest>();
		guests.add(guest);
		
		// With a non-null apMac only that AP is told; with null, every connected AP of the
		// thread's site is told.
		sendAuthInfo(guests, apMac);
		
		return new OperationResult(true, "success", guest.getId());
	}
	
	/**
	 * Returns the valid authorization for this identity or null. A null apMac matches documents
	 * whose apMac is null or missing, which is how global-SSID authorizations are stored.
	 */
	private Guest getAuthInfoBySsidId(String site, String clientMac, Integer ssidId, String ssidName, String apMac) {
		Query query = new Query();
		query.addCriteria(Criteria.where("site").is(site));
		query.addCriteria(Criteria.where("clientMac").is(clientMac));
		query.addCriteria(Criteria.where("ssidId").is(ssidId));
		query.addCriteria(Criteria.where("isValid").is(true));
		query.addCriteria(Criteria.where("apMac").is(apMac));
		query.addCriteria(Criteria.where("ssidName").is(ssidName));

		Guest guest = mongoTemplate.findOne(query, Guest.class);
		if (guest == null) {
			return null;
		}

		// modify isValid when got end < nowtime
		Long now = System.currentTimeMillis() / 1000;
		if (guest.getEnd() < now) {
			guest.setIsValid(false);
			Object lock = MongodbWriteLockHolder.getGuestLock("guestglobal");
			synchronized (lock) {
				guestRepository.save(guest);
			}
			return null;
		}

		return guest;
	}

	@Override
	public Guest getAuthInfoByRadioId(String site, String clientMac, Integer radioId, String ssidName, String apMac) {
		boolean isOverride = false;
		
		Integer ssidId = getSsidId(false, ssidName, radioId, apMac);
		if (ssidId <= 0) {
			ssidId = getSsidId(true, ssidName, radioId, apMac);
			
			isOverride = true;
		}
		
		if (ssidId <= 0) {
			return null;
		}
		
		// Only an override authorization is bound to an AP; for a global SSID the AP MAC is
		// dropped, so one authorization covers the client on any AP in the group.
		return getAuthInfoBySsidId(site, clientMac, ssidId, ssidName, (isOverride? apMac : null));
	}

	@Override
	public boolean unAuthorize(String guestId) {
		Query query = new Query();
		query.addCriteria(Criteria.where("_id").is(guestId));
		Update update = new Update();
		update.set("isValid", false);
		Object lock = MongodbWriteLockHolder.getGuestLock("guestglobal");
		synchronized (lock) {
			// findAndModify returns the document as it was before the update, so the returned
			// guest still shows its old isValid. It is used only for its auth type and client MAC.
			Guest guest = mongoTemplate.findAndModify(query, update, Guest.class);
			if (guest == null) {
				// can not found the guest info.
				logger.debug("findAndModify fail.");
				return false;
			}

			logger.debug("findAndModify success.");

			// 7: facebook authentication
			if (guest.getAuthType().intValue() == 7) {
				facebookService.deleteAuthingDataByClientMac(guest.getClientMac());
			}

			return true;
		}
	}

	@Override
	public OperationResult unAuthorize(Client c) {
		// Used through getAuthInfoByRadioId as the site of the lookup; a client with no matching
		// valid authorization gets a failure result.
		String site = SiteHolder.getThreadSite();
		if (c == null) {
			logger.debug("unAuth client is null.");
			return new OperationResult(false, "Client not found.");
		}
		// Stored client MACs are lower case and colon separated, so "AA-BB-CC-00-11-22" becomes
		// "aa:bb:cc:00:11:22" before the lookup.
		String clientMac = c.getMac().toLowerCase().replace('-', ':');
		
		// find if authed
		Guest guest = getAuthInfoByRadioId(site, clientMac, c.getRadioId(), c.getSsid(), c.getApMac());

		if (guest != null) {
			guest.setIsValid(false);
			// Besides clearing the flag, the end time is cut to now, so the record shows when
			// access was revoked.
			guest.setEnd(System.currentTimeMillis() / 1000);
			
			if (guest.getAuthType().intValue() == 7) {
				facebookService.deleteAuthingDataByClientMac(guest.getClientMac());
			}
			
			// save the info and returns the OperationResult
			Object lock = MongodbWriteLockHolder.getGuestLock("guestglobal");
			synchronized (lock) {
				guestRepository.save(guest);
			}
			
			return ConstVar.SUCCESS_OR;
		}

		return new OperationResult(false, "Authorization information not found.");
	}

	@Override
	public OperationResult extendAuth(String id) {
		if (id == null) {
			logger.debug("Portal Extend Authorization id == null");
			return ConstVar.PARAM_ERROR_OR;
		}
		
		// The record is read first because its validity decides how the new end time is computed.
		Guest guest = guestRepository.findOne(id);
		if (guest == null) {
			logger.debug("Portal Extend Authorization can not found Guest with id :" + id);
			return new OperationResult(false, "Extend Guest Fail: Guest Not Found.");
		}
		
		Query query = new Query();
        // For a valid authorization the day is added to the current end: end = 5000 becomes 91400.
        Long extendEnd = guest.getEnd() + timePerDay;
		// An invalid authorization is revived only if no other valid one exists for the same
		// identity; it then runs for one day from now rather than from its old end.
		if (!guest.getIsValid()) {
			query.addCriteria(Criteria.where("site").is(guest.getSite()));
			query.addCriteria(Criteria.where("clientMac").is(guest.getClientMac()));
			query.addCriteria(Criteria.where("ssidId").is(guest.getSsidId()));
			query.addCriteria(Criteria.where("apMac").is(guest.getApMac()));
			query.addCriteria(Criteria.where("ssidName").is(guest.getSsidName()));
			query.addCriteria(Criteria.where("isValid").is(true));
			if (mongoTemplate.exists(query, Guest.class)) {
				logger.debug("Portal Extend Authorization Already Existed a Valid Guest Info :" + id);
				return new OperationResult(false, "Extend Guest Fail: existed other valid guest.");
			}
			extendEnd = System.currentTimeMillis() / 1000 + timePerDay;
		}
		
		query = new Query();
		query.addCriteria(Criteria.where("_id").is(id));
		Update update = new Update();
		update.set("isValid", true);
		update.set("end", extendEnd);
		Object lock = MongodbWriteLockHolder.getGuestLock("guestglobal");
		synchronized (lock) {
			// findAndModify returns the pre-update document, so the record is read again below to
			// send the new end time to the APs.
			guest = mongoTemplate.findAndModify(query, update, Guest.class);
			if (guest == null) {
				logger.debug("Portal Extend Authorization Mongo Update Fail " + id);
				return new OperationResult(false, "Extend Guest Fail.");
			}
			List<Guest> guests = new ArrayList<Guest>();
			guests.add(guestRepository.findOne(id));
			// A null apMac makes sendAuthInfo broadcast to the connected APs of the calling
			// thread's site.
			sendAuthInfo(guests, null);
		}

		return new OperationResult(true, "Extend Guest Success.");
	}

	@Override
	public void authAging() {
		// Expires every valid record whose end is at or before now in one bulk update, without the
		// per-record reads of the lazy check in getAuthInfoBySsidId.
		Long now = System.currentTimeMillis() / 1000;
		Query query = new Query();
		query.addCriteria(Criteria.where("isValid").is(true));
		query.addCriteria(Criteria.where("end").lte(now));
		Update update = new Update();
		update.set("isValid", false);
		Object lock = MongodbWriteLockHolder.getGuestLock("guestglobal");
		synchronized (lock) {
			mongoTemplate.updateMulti(query, update, Guest.class);
		}
	}

	@Override
	public void mergeGuest(List<Guest> guests, String apMac) {
		if (guests == null) {
			logger.debug("mergeAuth Param : null guest list");
			return;
		}
		// One Update, which only clears isValid, is shared by every iteration below.
		Update update = new Update();
		update.set("isValid", false);
		Object lock = MongodbWriteLockHolder.getGuestLock("guestglobal");
		synchronized (lock) {
			for (Guest guest : guests) {
				Ssid ssid = ssidRepository.findByName(guest.getSsidName());
				if (ssid == null) {
					continue;
				}
				PortalSetting ps = globalSettingService.getPortalSetting(ssid.getPortalId());
				if (ps == null) {
					continue;
				}
				Integer authType = SettingObjectCoverter.getAuthType(ps.getAuthType());
				if (authType.equals(ConstVar.AUTHTYPE_HOTSPOT) || 
						authType.equals(ConstVar.AUTHTYPE_EXTPORTALSERVER)) {
					continue;
				}
				// fix the enableAuth info for EAP
				guest.setAuthType(authType);
				
				Query query = new Query();
				query.addCriteria(Criteria.where("site").is(guest.getSite()));
				query.addCriteria(Criteria.where("clientMac").is(guest.getClientMac()));
				query.addCriteria(Criteria.where("ssidId").is(guest.getSsidId()));
				query.addCriteria(Criteria.where("isValid").is(true));
				query.addCriteria(Criteria.where("apMac").is(guest.getApMac()));
				query.addCriteria(Criteria.where("ssidName").is(guest.getSsidName()));
				// Counts valid records for the same identity that end later than the reported one.
				query.addCriteria(Criteria.where("end").gt(guest.getEnd()));
				Long number = mongoTemplate.count(query, Guest.class);
				if (number > 0) {
					// A later valid record already exists, so the reported guest is stored but
					// marked invalid.
					guest.setIsValid(false);
				} else {
					guest.setIsValid(true);
					query = new Query();
					query.addCriteria(Criteria.where("site").is(guest.getSite()));
					query.addCriteria(Criteria.where("clientMac").is(guest.getClientMac()));
					query.addCriteria(Criteria.where("ssidId").is(guest.getSsidId()));
					query.addCriteria(Criteria.where("isValid").is(true));
					query.addCriteria(Criteria.where("apMac").is(guest.getApMac()));
					query.addCriteria(Criteria.where("ssidName").is(guest.getSsidName()));
					
					// The reported guest wins, so one existing valid record for the identity is
					// invalidated before it is saved as the valid one.
					mongoTemplate.updateFirst(query, update, Guest.class);
				}
				logger.debug("merge guest, save " + guest);
				// Saved in both cases, so a superseded report is still kept as an invalid record.
				guestRepository.save(guest);
			}
		}
	}

	@Override
	public void mergeAuth(List<AuthedUser> authedUsers, String apMac) {
		if (authedUsers == null) {
			logger.debug("Merge Auth AuthedUser is null.");
			return;
		}
		
		// The converter returns null when the AP's site or WLAN data is unknown, and mergeGuest
		// then does nothing. It also drops users who already have a valid authorization.
		List<Guest> guests = convertAuthedUsersToGuests(authedUsers, apMac);
		mergeGuest(guests, apMac);
	}

	/**
	 * Creates the live traffic-stat entry for an authorization, at most once per guest id;
	 * counters start at zero and are filled later by refreshGuest.
	 */
	private boolean addStatCurrentGuest(Guest guest) {
		if (guest == null) {
			return false;
		}
		
		StatCurrentGuest previousCurrGuest = statCurGuestService.getStatGuestByGuestId(guest.getId());
		if (previousCurrGuest != null) {
			return false;
		}
		
		StatCurrentGuest scg = new StatCurrentGuest();
		scg.setGuestid(guest.getId());
		scg.setClientMac(guest.getClientMac());
		scg.setApMac(guest.getApMac());
		scg.setRadioId(guest.getRadioId());
		scg.setSsidId(guest.getSsidId());
		scg.setSsidName(guest.getSsidName());
		scg.setAuthType(guest.getAuthType());
		scg.setSite(guest.getSite());
		scg.setWlanId(guest.getWlanId());
		scg.setStart(guest.getStart());
		scg.setEnd(guest.getEnd());
		if (guest.getVoucher() != null) {
			scg.setVoucherCode(guest.getVoucher().getCode());
		}
		if (guest.getLocalUser() != null) {
			scg.setLocalUserId(guest.getLocalUser().getId());
		}
		if (guest.getSmsToken() != null) {
			scg.setPhoneNumber(guest.getSmsToken().getPhoneNumber());
		}
		scg.setDownload(0L);
		scg.setUpload(0L);
		scg.setDuration(0L);

		return statCurGuestService.refreshCurrentGuestStat(scg);
	}

	@Override
	public List<Guest> getGuestList(Integer authType, String clientMac) {
		// Invalid input gives an empty list here, while the getValid... and getGuests... lookups
		// below return null for a null argument.
		if (authType == null || authType < 0 || clientMac == null) {
			return new ArrayList<Guest>();
		}
		return guestRepository.findBySiteAndAuthTypeAndClientMac(SiteHolder.getThreadSite(), authType, clientMac);
	}

	@Override
	public List<Guest> getValidGuestsByVoucherCode(String voucherCode) {
		if (voucherCode == null) {
			logger.debug("getValidGuestsByVoucherCode voucher code is null.");
			return null;
		}
		
		Query query = new Query();
		query.addCriteria(Criteria.where("voucherCode").is(voucherCode));
		query.addCriteria(Criteria.where("isValid").is(true));
		List<Guest> guests = mongoTemplate.find(query, Guest.class);
		
		return guests;
	}

	@Override
	public List<Guest> getGuestsByLocalUserId(String localUserId) {
		if (localUserId == null) {
			logger.debug("getGuestsByLocalUserId localUserId is null.");
			return null;
		}
		
		Query query = new Query();
		query.addCriteria(Criteria.where("localUserId").is(localUserId));
		List<Guest> guests = mongoTemplate.find(query, Guest.class);
		
		return guests;
	}
	
	@Override
	public List<Guest> getValidGuestsByLocalUserId(String localUserId) {
		if (localUserId == null) {
			logger.debug("getGuestsByLocalUserId localUserId is null.");
			return null;
		}
		
		Query query = new Query();
		query.addCriteria(Criteria.where("localUserId").is(localUserId));
		query.addCriteria(Criteria.where("isValid").is(true));
		
		List<Guest> guests = mongoTemplate.find(query, Guest.class);
		
		return guests;
	}
	
	@Override
	public List<Guest> getValidGuestsByPhoneNumber(String phoneNumber) {
		if (phoneNumber == null) {
			logger.debug("getValidGuestsByPhoneNumber phoneNumber is null.");
			return null;
		}
		
		Query query = new Query();
		query.addCriteria(Criteria.where("phoneNumber").is(phoneNumber));
		query.addCriteria(Criteria.where("isValid").is(true));
		
		List<Guest> guests = mongoTemplate.find(query, Guest.class);
		
		return guests;
	}

	@Override
	public OperationResult kickOutHotspotGuest(String guestId) {
		if (guestId == null) {
			logger.debug("GuestService kickOutHotspotGuest guestId is null");
			return ConstVar.PARAM_ERROR_OR;
		}
		
		Query query = new Query();
		query.addCriteria(Criteria.where("_id").is(guestId));
		Update update = new Update();
		update.set("isValid", false);
		Object lock = MongodbWriteLockHolder.getGuestLock("guestglobal");
		synchronized (lock) {
			Guest g = mongoTemplate.findAndModify(query, update, Guest.class);
			if (g == null) {
				logger.debug("GuestService kickOutHotspotGuest fail.");
				return ConstVar.PARAM_ERROR_OR;
			} else {
				logger.debug("GuestService kickOutHotspotGuest success.");
				return ConstVar.SUCCESS_OR;
			}
		}
	}
	
	@Override
	public OperationResult delAllGuestBySsid(String ssidName, String wlanId, Integer radioId) {
		if (ssidName == null || radioId == null) {
			logger.debug("delAllGuestBySsid params error.");
			return ConstVar.PARAM_ERROR_OR;
		} else {
			// The SSID name is resolved to its numeric id within the given WLAN group and radio.
			Ssid ssid = ssidSettingService.getSsidByName(ssidName, wlanId, radioId);
			if (ssid == null) {
				logger.debug("delAllGuestBySsid ssid not found.");
				return new OperationResult(false, "delAllGuestBySsid ssid not found.");
			}
			Integer ssidId = ssid.getIdInt();
			Query query = new Query();
			// Matches on SSID id alone, so every guest record with this id is removed whatever its
			// site or AP; stat entries are not touched.
			query.addCriteria(Criteria.where("ssidId").is(ssidId));
			Object lock = MongodbWriteLockHolder.getGuestLock("guestglobal");
			synchronized (lock) {
				logger.debug("delAllGuestBySsid ssidName:" + ssidName + " radioId:" + radioId + " ssidId:" + ssidId);
				mongoTemplate.remove(query, Guest.class);
			}
			
			return ConstVar.SUCCESS_OR;
		}
	}

	@Override
	public OperationResult delAllGuestByAp(String apMac) {
		if (apMac == null) {
			logger.debug("delAllGuestByAp apMac is null.");
			return ConstVar.PARAM_ERROR_OR;
		} else {
			Query query = new Query();
			// Only AP-bound records match; global-SSID records keep a null apMac and survive this
			// removal.
			query.addCriteria(Criteria.where("apMac").is(apMac));
			Object lock = MongodbWriteLockHolder.getGuestLock("guestglobal");
			synchronized (lock) {
				logger.debug("delAllGuestByAp apMac:" + apMac);
				mongoTemplate.remove(query, Guest.class);
			}
			return ConstVar.SUCCESS_OR;
		}
	}
	
	@Override
	public OperationResult delAllGuestByOverrideSsid(String apMac, Integer ssidId) {
		if (apMac == null || ssidId == null) {
			logger.debug("delAllGuestByOverrideSsid params error");
			return ConstVar.PARAM_ERROR_OR;
		}
		
		Query query = new Query();
		// Removes the AP-bound records of one override SSID on one AP.
		query.addCriteria(Criteria.where("apMac").is(apMac));
		query.addCriteria(Criteria.where("ssidId").is(ssidId));
		Object lock = MongodbWriteLockHolder.getGuestLock("guestglobal");
		synchronized (lock) {
			logger.debug("delAllGuestByOverrideSsid apMac:" + apMac + " ssidId:" + ssidId);
			mongoTemplate.remove(query, Guest.class);
		}
		
		return ConstVar.SUCCESS_OR;
	}

	@Override
	public OperationResult delGuestById(String guestId) {
		if (guestId == null) {
			logger.debug("Delete Guest id == null");
			return new OperationResult(false, "Delete Guest Fail: Param Error.");
		}
		
		// The record is fetched first so a missing id gives a "not found" result instead of a
		// silent no-op.
		Guest guest = guestRepository.findOne(guestId);
		if (guest == null) {
			logger.debug("Delete Guest can not found Guest with id :" + guestId);
			return new OperationResult(false, "Delete Guest Fail: Guest Not Found.");
		}
		
		Object lock = MongodbWriteLockHolder.getGuestLock("guestglobal");
		synchronized (lock) {
			guestRepository.delete(guest);
		}

		// The matching live stat entry is removed after the record, outside the lock.
		StatCurrentGuest scg = statCurGuestService.getStatGuestByGuestId(guestId);
		if (scg != null) {
			statCurGuestService.removeCurrentGuestStat(scg);
		}

		return new OperationResult(true, "Delete Guest successfully.");
	}

	@Override
	public void cleanGuests() {
		Long now = System.currentTimeMillis() / 1000;
		Query query = new Query();
		query.addCriteria(Criteria.where("isValid").is(false));
		// Only invalid records whose end is more than two 30-day months old are removed: now -
		// 5,184,000 seconds.
		query.addCriteria(Criteria.where("end").lt(now - 2 * TIME_PER_MONTH));

		Object lock = MongodbWriteLockHolder.getGuestLock("guestglobal");
		synchronized (lock) {
			mongoTemplate.remove(query, Guest.class);
		}
		
	}

	@Override
	public void refreshGuest(Map<String, Guest> guests) {
		List<StatCurrentGuest> currentGuests = statCurGuestService.getAll();
		logger.debug("refresh guests, cache guest size: " + guests.size());
		if (!CollectionUtils.isEmpty(currentGuests)) {
			logger.debug("refresh guests, currentStatGuest size: " + currentGuests.size());
			// Indexing with remove(i) and i-- is needed because removing shifts the next element
			// into position i; a for-each loop would throw and a plain i++ would skip it.
			for (int i = 0; i < currentGuests.size(); i++) {
				StatCurrentGuest currentGuest = currentGuests.get(i);
				// Same key layout as the caller's map: site "s1", MAC "aa:bb:cc:00:11:22", SSID
				// "Guest", radio 0 gives "s1aa:bb:cc:00:11:22Guest0".
				String key = currentGuest.getSite() + currentGuest.getClientMac() + currentGuest.getSsidName()
						+ currentGuest.getRadioId();
				Guest cacheGuest = guests.get(key);
				if (cacheGuest != null) {
					Ap ap = apService.getWlanGroupIdByMac(cacheGuest.getApMac());
					if (ap != null) {
						// Radio 0 is matched against the AP's 2.4G WLAN group and any other radio
						// against the 5G group; the stat entry only matches if its stored WLAN id
						// equals that group.
						String cacheGuestWlanId = cacheGuest.getRadioId().intValue() == 0 ? ap.getWlanGroupId2G() : ap.getWlanGroupId5G();
						if (currentGuest.getWlanId() != null && currentGuest.getWlanId().equals(cacheGuestWlanId)) {
							Guest g = guestRepository.findOne(currentGuest.getGuestid());
							logger.debug("find the Guest, " + g);
							if (g != null) {
								// The authorization has ended, so the session's counters are added
								// to the record's base counters, the totals are reset to that base
								// and the stat entry is dropped.
								if (!Boolean.TRUE.equals(g.getIsValid())) {
									logger.debug("statCurrentGuest is useless, merge and delete.");
									g.setUpload(g.getUpload() + currentGuest.getUpload());
									g.setDownload(g.getDownload() + currentGuest.getDownload());
									g.setDuration(g.getDuration() + currentGuest.getDuration());
									g.setDownloadTotal(g.getDownload());
									g.setUploadTotal(g.getUpload());
									guestRepository.save(g);
									statCurGuestService.removeCurrentGuestStat(currentGuest);
									currentGuests.remove(i);
									guests.remove(key);
									i--;
								} else {
									// Only when the stat entry shows both more traffic and a
									// longer duration than the cache is its session added to the
									// record's base. Example: stat 500 bytes over 60 s, cache 300
									// bytes over 40 s, so 500 is added to the base and the stat
									// then takes the cache's 300.
									if (currentGuest.getUpload() + currentGuest.getDownload() > (cacheGuest.getUpload() + cacheGuest.getDownload())
										&& currentGuest.getDuration() > cacheGuest.getDuration()) {
										if (g != null) {
											g.setUpload(g.getUpload() + currentGuest.getUpload());
											g.setDownload(g.getDownload() + currentGuest.getDownload());
											g.setDuration(g.getDuration() + currentGuest.getDuration());
										}
									}
									// The stat entry always ends up mirroring the AP's latest
									// counters for the session.
									currentGuest.setUpload(cacheGuest.getUpload());
									currentGuest.setDownload(cacheGuest.getDownload());
									currentGuest.setDuration(cacheGuest.getDuration());
									statCurGuestService.refreshCurrentGuestStat(currentGuest);
									if (g != null) {
										// Totals are base plus the live session: base download
										// 1000 and cached 200 give a total of 1200, which is what
										// the quota check compares.
										g.setUploadTotal(g.getUpload() + cacheGuest.getUpload());
										g.setDownloadTotal(g.getDownload() + cacheGuest.getDownload());
										// Runs before the save; when over quota it schedules the
										// client's unauthorization but still saves the updated
										// counters.
										checkByteQuota(g);
										guestRepository.save(g);
									}
									logger.debug("refresh statCurrentGuest successfully, " + currentGuest);
									currentGuests.remove(i);
									guests.remove(key);
									i--;
								}
							}
						}
					}
				}
			}
		}
		
		// statCurrentGuests that got no matching cache guest
		if (!CollectionUtils.isEmpty(currentGuests)) {
			logger.debug("refreshGuests, remain statCurrentGuest size:" + currentGuests.size());
			for (StatCurrentGuest scg : currentGuests) {
				// during 30 second, we do not delete the guest
				if (scg.getStart() == null || (System.currentTimeMillis() / 1000 - scg.getStart() >= 30)) {
					Guest guest = guestRepository.findOne(scg.getGuestid());
					if (guest != null) {
						guest.setUpload(guest.getUpload() + scg.getUpload());
						guest.setDownload(guest.getDownload() + scg.getDownload());
						guest.setDuration(guest.getDuration() + scg.getDuration());
						guest.setUploadTotal(guest.getUpload());
						guest.setDownloadTotal(guest.getDownload());
						guestRepository.save(guest);
					}
					statCurGuestService.removeCurrentGuestStat(scg);
				}
			}
		}
		
		if (!CollectionUtils.isEmpty(guests)) {
			logger.debug("Remain cacheGuest size: " + guests.size());
			// cache guests without a statCurrentGuest: create one for a valid authorization
			for (Guest guest : guests.values()) {
				SiteHolder.cloneApSiteToThreadSite(guest.getApMac());
				// Only an unexpired valid authorization gets a new stat entry; otherwise the cache
				// entry is simply dropped.
				Guest authGuest = getAuthInfoByRadioId(guest.getSite(), guest.getClientMac(), guest.getRadioId(), guest.getSsidName(), guest.getApMac());
				logger.debug("find guest: " + authGuest);
				if (authGuest != null && Boolean.TRUE.equals(authGuest.getIsValid())) {
					StatCurrentGuest scg = new StatCurrentGuest();
					scg.setGuestid(authGuest.getId());
					scg.setClientMac(authGuest.getClientMac());
					scg.setApMac(authGuest.getApMac());
					scg.setRadioId(authGuest.getRadioId());
					scg.setSsidId(authGuest.getSsidId());
					scg.setSsidName(authGuest.getSsidName());
					scg.setAuthType(authGuest.getAuthType());
					scg.setVoucherCode(authGuest.getVoucherCode());
					scg.setLocalUserId(authGuest.getLocalUserId());
					scg.setSite(authGuest.getSite());
					scg.setWlanId(authGuest.getWlanId());
					scg.setStart(authGuest.getStart());
					scg.setEnd(authGuest.getEnd());
					// The new stat entry starts from the AP's current counters rather than zero,
					// and the totals below add them to the record's base.
					scg.setDownload(guest.getDownload());
					scg.setUpload(guest.getUpload());
					scg.setDuration(guest.getDuration());

					statCurGuestService.refreshCurrentGuestStat(scg);
					authGuest.setDownloadTotal(authGuest.getDownload() + scg.getDownload());
					authGuest.setUploadTotal(authGuest.getUpload() + scg.getUpload());
					guestRepository.save(authGuest);
					logger.debug("guestservice, store remain cache guest :" + scg);
				}
			}
		}
	}
	
	/**
	 * Checks only the totals written by refreshGuest. The branches follow the existing voucher and
	 * local-user comments, with quotas in megabytes as in addGuestInfo. Only this guest's client
	 * is unauthorized when it goes over.
	 */
	private void checkByteQuota(Guest g) {
		if (g != null) {
			// voucher Quota
			if (g.getAuthType().intValue() == 3) {
				if (g.getVoucher() != null && g.getVoucher().getByteQuotaEnable()) {
					int byteQuota = g.getVoucher().getByteQuota();
					// byteQuota is an int, so 1024L forces long arithmetic: 2048 MB gives
					// 2,147,483,648 bytes, past the int range.
					if (g.getUploadTotal() + g.getDownloadTotal() > byteQuota * 1024L * 1024) {
						handleGuestQuotaOverflow(g);
					}
				}
			} else if (g.getAuthType().intValue() == 5) {
				// local user quota
				if (g.getLocalUser() != null && g.getLocalUser().getQuotaEnable()) {
					Long byteQuota = g.getLocalUser().getQuotaLimit();
					if (g.getUploadTotal() + g.getDownloadTotal() > byteQuota * 1024 * 1024) {
						handleGuestQuotaOverflow(g);
					}
				}
			}
		}
	}
	
	/**
	 * Marks the voucher's quota as used up, saves it and unauthorizes every client holding a
	 * record for that voucher.
	 */
	private void handleVoucherQuotaOverflow(Voucher voucher) {
		voucher.setByteQuotaleft(false);
		voucherRepository.save(voucher);
		List<Guest> guestList = guestRepository.findByVoucher(voucher);
		unauthorizeGuests(guestList);
	}

	private void handleGuestQuotaOverflow(Guest guest) {
		List<Guest> guestList = Collections.singletonList(guest);
		unauthorizeGuests(guestList);
	}

	/**
	 * Marks the local user's quota as used up, saves it and unauthorizes every client with a
	 * record for that user.
	 */
	private void handleLocalUserQuotaOver(LocalUser user) {
		user.setQuotaLeft(false);
		localUserRepository.save(user);
		List<Guest> guestList = guestRepository.findByLocalUserId(user.getId());
		unauthorizeGuests(guestList);
	}

	/**
	 * For each guest it sets the calling thread's site, and that setting stays on the caller's
	 * thread afterwards. The client is then unauthorized on a new single-thread executor so the
	 * caller does not wait.
	 */
	private void unauthorizeGuests(List<Guest> guestList) {
		for (final Guest guest : guestList) {
			SiteHolder.setThreadSite(guest.getSite());
			final Client client = getClientFromGuest(guest);
			final String clientId = client.getId();
			final String site = guest.getSite();
			ExecutorService executor = Executors.newSingleThreadExecutor();
			executor.execute(new Runnable() {
				@Override
				public void run() {
					// SiteHolder's site is held per thread, so the worker sets it again before
					// calling the client service.
					SiteHolder.setThreadSite(site);
					OperationResult or = clientService.unauthorize(clientId);
					if (!or.isSuccess()) {
						logger.error("Failed to unauthorized: " + clientId);
					}
				}
			});
			// shutdown lets the one queued task finish, after which the executor's thread ends.
			executor.shutdown();
		}
	}

	private Client getClientFromGuest(Guest guest) {
		
		// Converts the stored form back to the client service's form: "aa:bb:cc:00:11:22" becomes
		// "AA-BB-CC-00-11-22".
		String mac = guest.getClientMac().toUpperCase().replace(":", "-");
		String site = guest.getSite();
		return clientService.getClient(mac, site);
	}
	
	@Override
	public void sendAuthInfo(List<Guest> guests, String apMac) {
		// A null list means no message; an empty list still gives a body with no users.
		AuthorizationBody ab = buildAuthMessage(guests);
		if (ab == null) {
			return;
		}
		
		if (apMac != null) {
			// With a known AP the message is published once, on the calling thread.
			PublishEvent.publishEvent(EventType.EVENT_PORTAL_AUTH, AuthorizationBody.class, ab, apMac);
		} else {
			String site;
			if (apMac == null) {
				site = SiteHolder.getThreadSite();
			} else {
				site = SiteHolder.getApSite(apMac);
			}
			
			// Each connected AP of the thread's site gets its own publish task on POOL, all
			// sharing one body, so the call returns before the messages go out.
			List<Ap> connectedAps = apService.getSiteConnectedAps(site);
			if (!CollectionUtils.isEmpty(connectedAps)) {
				for (Ap ap : connectedAps) {
					final String fApMac = ap.getMac();
					POOL.execute(new Runnable() {
						@Override
						public void run() {
							PublishEvent.publishEvent(EventType.EVENT_PORTAL_AUTH, AuthorizationBody.class, ab, fApMac);
						}
					});
				}
			}
		}
	}
	
	/**
	 * 此方法删除当前线程站点下的所有Guest信息
	 */
	@Override
	public void deleteBySite() {
		String site = SiteHolder.getThreadSite();
		Query query = new Query();
		query.addCriteria(Criteria.where("site").is(site));
		// Removes every record of the thread's site under the same write lock as the other bulk
		// removals.
		Object lock = MongodbWriteLockHolder.getGuestLock("guestglobal");
		synchronized (lock) {
			mongoTemplate.remove(query, Guest.class);
		}
	}

	private AuthorizationBody buildAuthMessage(List<Guest> guests) {
		if (guests == null) {
			return null;
		}
		
		List<AuthedUser> users = new ArrayList<AuthedUser>();
		for (Guest g : guests) {
			AuthedUser u = new AuthedUser();
			// Every user in the message is marked with authedResult 1; the traffic limits are
			// added by setGuestLimitConfigToAuthedUser.
			u.setAuthedResult(1);
			u.setClientMac(g.getClientMac());
			u.setSsid(g.getSsidName());
			u.setRadioId(g.getRadioId());
			u.setStartTime(g.getStart());
			u.setEndTime(g.getEnd());
			setGuestLimitConfigToAuthedUser(u, g);
			users.add(u);
		}
		
		AuthorizationBody ab = new AuthorizationBody();
		ab.setAuthedUsers(users);
		return ab;
	}
	
	@Override
	public void setGuestLimitConfigToAuthedUser(AuthedUser u, Guest g){
		// user mode
		if (g.getVoucher() != null){
			// up limit config
			if(g.getVoucher().getUpLimitEnable()){
				u.setUpLimit(g.getVoucher().getUpLimit().longValue());
			}else{
				u.setUpLimit(0L);
			}
			
			// down limit config
			if(g.getVoucher().getDownLimitEnable()){
				u.setDownLimit(g.getVoucher().getDownLimit().longValue());
			}else{
				u.setDownLimit(0L);
			}
			
			// bytequota config
			if (g.getVoucher().getByteQuotaEnable()) {
				u.setDataUsageLimit(g.getVoucher().getByteQuota().longValue());
			} else {
				u.setDataUsageLimit(0L);
			}
		}else if(g.getLocalUser() != null){
			LocalUser temp = g.getLocalUser();
			// up limit config
			if(temp.getUploadEnable()){
				u.setUpLimit(temp.getUploadLimit().longValue());
			}else{
				u.setUpLimit(0L);
			}
			
			// down limit config
			if(temp.getDownloadEnable()){
				u.setDownLimit(temp.getDownloadLimit().longValue());
			}else{
				u.setDownLimit(0L);
			}
			
			// byte quota config
			if (temp.getQuotaEnable()) {
				u.setDataUsageLimit(temp.getQuotaLimit().longValue());
			} else {
				u.setDataUsageLimit(0L);
			}
		}else{
			u.setUpLimit(0L);
			u.setDownLimit(0L);
			u.setDataUsageLimit(0L);
		}
	}

	private Integer getSsidId(boolean isOverride, String ssidName, Integer radioId, String apMac) {
		// get the right wlanGroupId for the guest
		Ap ap = apService.getApDetail(apMac);
		if (ap == null) {
			logger.debug("Qeury Info Error: no Ap existed with MAC:" + apMac);
			return -1;
		}
		
		// find the ssid with global setting in the ap's wlanGroup and return its id
		String wlanId = null;
		if (radioId.intValue() == 0) {
			wlanId = ap.getWlanGroupId2G();
		} else {
			wlanId = ap.getWlanGroupId5G();
		}
		
		// In override mode the reported SSID name is looked up in the AP's per-radio override list
		// and mapped to its global SSID. For example, override "Lobby" pointing at global "Guest"
		// resolves "Guest" in the AP's group.
		if (isOverride) {
			List<SsidOverride> overrides = null;
			if (radioId.intValue() == 0) {
				overrides = ap.getSsidOverrides();
			} else {
				overrides = ap.getSsidOverrides5g();
			}
			if (overrides == null) {
				// Override failures return 0 and global failures return -1; callers treat both as
				// "not found" through their <= 0 checks.
				return 0;
			}
			
			for (SsidOverride o : overrides) {
				if (ssidName.equals(o.getSsid())) {
					Ssid ssid = ssidSettingService.getSsidByName(o.getGlobalSsid(), wlanId, radioId);
					if (ssid == null) {
						return 0;
					}
					return ssid.getIdInt();
				}
			}
			return 0;
		} else {
			Ssid ssid = ssidSettingService.getSsidByName(ssidName, wlanId, radioId);
			if (ssid == null) {
				return -1;
			}
			
			return ssid.getIdInt();
		}
	}
	
	private List<Guest> convertAuthedUsersToGuests(List<AuthedUser> authedUsers, String apMac) {
		if (authedUsers == null) {
			return null;
		}
		
		// Both the AP's site and its WLAN data are needed for every converted guest; without
		// either, the whole list is rejected.
		String site = SiteHolder.getApSite(apMac);
		Ap wlanAp = apService.getWlanGroupIdByMac(apMac);
		if (site == null || wlanAp == null) {
			return null;
		}
		
		List<Guest> guests = new ArrayList<Guest>();
		for (AuthedUser u : authedUsers) {
			Guest g = convertAuthedUserToGuest(u, apMac, site, wlanAp);
			if (g != null) {
				guests.add(g);
			}
		}
		
		return guests;
	}
	
	/**
	 * Builds a new valid Guest from an AP report, or returns null when the SSID cannot be resolved
	 * or a valid authorization already exists. In that case mergeGuest only sees authorizations
	 * this server does not already hold.
	 */
	private Guest convertAuthedUserToGuest(AuthedUser u, String apMac, String site, Ap wlanAp) {
		Guest g = new Guest();
		boolean isOverride = false;
		Integer ssidId = getSsidId(false, u.getSsid(), u.getRadioId(), apMac);
		if (ssidId <= 0) {
			isOverride = true;
			ssidId = getSsidId(true, u.getSsid(), u.getRadioId(), apMac);
		}
		if (ssidId <= 0) {
			return null;
		}
		
		// The existing-authorization check uses the same AP binding that getAuthInfoByRadioId
		// uses: the AP MAC for an override, null for a global SSID.
		if (isOverride) {
			Guest temp = getAuthInfoBySsidId(site, u.getClientMac(), ssidId, u.getSsid(), apMac);
			if (temp != null) {
				return null;
			}
			g.setApMac(apMac);
		} else {
			Guest temp = getAuthInfoBySsidId(site, u.getClientMac(), ssidId, u.getSsid(), null);
			if (temp != null) {
				return null;
			}
			g.setApMac(null);
		}
		
		g.setSsidId(ssidId);
		g.setClientMac(u.getClientMac());
		g.setSsidName(u.getSsid());

		g.setStart(u.getStartTime());
		g.setEnd(u.getEndTime());
		g.setRadioId(u.getRadioId());
		// Radio 0 takes the AP's 2.4G WLAN group id and name and any other radio the 5G ones,
		// matching the grouping used by getSsidId.
		if (u.getRadioId().intValue() == 0) {
			g.setWlanId(wlanAp.getWlanGroupId2G());
			g.setWlanName(wlanAp.getWlan2g());
		} else {
			g.setWlanId(wlanAp.getWlanGroupId5G());
			g.setWlanName(wlanAp.getWlan5g());
		}
		g.setIsValid(true);
		g.setSite(site);
		return g;
	}

	//query
	public List<Guest> getList(QueryPage queryPage) {
		// Like the other getList overloads, an empty result comes back as null, not as an empty
		// list.
		List<Guest> guests = getList(queryPage, null, null, null);
		if(null == guests || guests.isEmpty()){
			return null;
		}
		return guests;
	}

	public List<Guest> getList(QueryPage queryPage, QuerySort querySort) {
		List<Guest> guests = getList(queryPage, querySort, null, null);
		if(null == guests || guests.isEmpty()){
			return null;
		}
		return guests;
	}

	public List<Guest> getList(QueryPage queryPage, List<QueryFilter> filters, List<QueryFilter> searchFilters) {
		List<Guest> guests = getList(queryPage, null, filters, searchFilters);
		if(null == guests || guests.isEmpty()){
			return null;
		}
		return guests;
	}

	public List<Guest> getList(QueryPage queryPage, QuerySort querySort, List<QueryFilter> filters,
			List<QueryFilter> searchFilters) {
		// Every overload funnels into this repository call, with nulls for the sort, filter or
		// page criteria it omits.
		List<Guest> guests =  guestRepository.getByFilters(queryPage, querySort, filters, searchFilters);
		if(null == guests || guests.isEmpty()){
			return null;
		}
		return guests;
	}

	public long count(List<QueryFilter> filters, List<QueryFilter> searchFilters) {
		// Counts by loading every matching document with no paging and taking the list size.
		return guestRepository.getByFilters(null, null, filters, searchFilters).size();
	}

	private Query radAcctGuestQuery() {
		// Selects guests whose nested radiusClientInfo has accounting enabled; shared by the count
		// and the paged list so both see the same set.
		return new Query(Criteria.where("radiusClientInfo.acctEnable").is(true));
	}

	@Override
	public long countRadAcctGuests() {
		return guestRepository.countByQuery(radAcctGuestQuery());
	}

	@Override
	public List<Guest> getRadAcctGuestList(Pageable pageable) {
		// The Pageable adds skip, limit and sort to the same criteria used by countRadAcctGuests.
		return guestRepository.getByQuery(radAcctGuestQuery().with(pageable));
	}

	@Override
	public void stopRadAcct(List<Guest> guests, long now) {
		for (Guest guest : guests) {
			RadiusClientInfo info = guest.getRadiusClientInfo();
			Update update = new Update();
			update.set("radiusClientInfo.acctEnable", false);
			update.set("radiusClientInfo.acctPhase", RadiusClientInfo.AccountingPhase.STOP.getPhase());
			// A stop time already recorded (non-zero) is kept; otherwise the caller's now is used,
			// so one batch can share a single timestamp.
			update.set("radiusClientInfo.stopTime", info.getStopTime() != 0 ? info.getStopTime() : now);
			// Each guest gets its own update, which turns accounting off and sets the STOP phase,
			// so the guests leave the radAcctGuestQuery set.
			guestRepository.update(new Query(Criteria.where("id").is(guest.getId())), update);
		}
	}
}
