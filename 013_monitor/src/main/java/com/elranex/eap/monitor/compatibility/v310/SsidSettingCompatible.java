/*
 * Migrates every site's SSIDs: band numbers become band bit info, the VLAN and new RADIUS fields
 * are filled in, and out-of-range security values are replaced with defaults. An SSID whose radio
 * id maps to no band is deleted along with its guest state. For each site, execute holds the lock
 * object that LockRegistry returns for the site name while upgradeSiteSsids passes the SSIDs to
 * upgradeSsid in ascending id order.
 */
package com.elranex.eap.monitor.compatibility.v310;

import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.globalsetting.bean.RadiusAccounting;
import com.elranex.eap.domain.globalsetting.bean.RadiusMacAuth;
import com.elranex.eap.domain.site.Site;
import com.elranex.eap.monitor.compatibility.CompatContext;
import com.elranex.eap.monitor.compatibility.UpgradeTask;
import com.elranex.eap.monitor.globalsetting.repo.SsidRepository;
import com.elranex.eap.monitor.portal.repo.GuestRepository;
import com.elranex.eap.monitor.portal.repo.StatCurGuestRepository;
import com.elranex.eap.repo.site.SiteRepository;
import com.elranex.eap.util.band.BandUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.List;

import org.apache.shiro.util.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.web.context.WebApplicationContext;

public class SsidSettingCompatible extends UpgradeTask {
	private SsidRepository ssidRepository;
	private SiteRepository siteRepository;
	private GuestRepository guestRepository;
	private StatCurGuestRepository statCurGuestRepository;
	private static final Logger log = LoggerFactory.getLogger(SsidSettingCompatible.class);

	public SsidSettingCompatible(CompatContext context) {
		super(context);
	}

	@Override
	protected void init() {
		WebApplicationContext applicationContext = WebApplicationContextHolder.getWebApplicationContext();
		ssidRepository = (SsidRepository) applicationContext.getBean("ssidRepository");
		siteRepository = (SiteRepository) applicationContext.getBean("siteRepository");
		guestRepository = (GuestRepository) applicationContext.getBean("guestRepository");
		statCurGuestRepository = (StatCurGuestRepository) applicationContext.getBean("statCurGuestRepository");
	}

	@Override
	public void execute() {
		// 1.convert band number to band bit info
		// 2.delete ssid which has no radio info, and invalidate its guests
		// 3.set vlanEnable true if vlanId exists
		// 4.add new fields to the old data
		// 5.fix security info
		log.info("Upgrade ssid setting to v3.1 ...");
		List<Site> allSites = siteRepository.findAll();
		if(CollectionUtils.isEmpty(allSites)) {
			log.error("Failed to find any site");
			return;
		}
		
		for(Site site:allSites) {
			// The lock is keyed by getSiteName, the same value that is used to query that site's
			// SSIDs.
			synchronized(LockRegistry.getLock(site.getSiteName())) {
				upgradeSiteSsids(site);
			}
		}
	}
	
	private void upgradeSiteSsids(Site site) {
		List<Ssid> ssids = ssidRepository.findBySiteOrderByIdAsc(site.getSiteName());
		if(CollectionUtils.isEmpty(ssids)) {
			log.debug("no ssid for site {}", site.getName());
			return;
		}
		
		for(Ssid ssid:ssids) {
			upgradeSsid(ssid);
		}
	}
	
	private void upgradeSsid(Ssid ssid) {
		// BandUtil.getBandInfo maps the old radioId to the new bit form. A null result is the only
		// case in which an SSID is deleted here instead of upgraded.
		Integer radioInfo = BandUtil.getBandInfo(ssid.getRadioId());
		if(radioInfo == null) {
			log.error("Failed to get radioInfo for ssid {} with radioId {}, delete it", ssid.getName(), ssid.getRadioId());
			removeSsid(ssid);
			return;
		}
		
		// convert band number to new format band bit info
		ssid.setBandInfo(radioInfo);
		ssid.setBand(null);
		
		// set vlanEnable true if vlanId exists
            if (ssid.getVlanId() == null || ssid.getVlanId() == 0) {
                // A null or zero vlanId counts as no VLAN, and the id is normalized to 0. Null is
                // checked first so the comparison with 0 never unboxes null. Any other value, such
                // as 10, keeps its id and turns vlanEnable on.
                ssid.setVlanEnable(false);
                ssid.setVlanId(0);
            } else {
                ssid.setVlanEnable(true);
            }

		// add new fields to the old data
		RadiusAccounting radiusAccounting = new RadiusAccounting();
		// New RADIUS accounting and MAC-auth objects replace whatever the SSID held, and both are
		// disabled. MAC auth gets format 0, no empty password and port 1812, the standard RADIUS
		// authentication port.
		radiusAccounting.setRadiusAccountingEnable(false);
		radiusAccounting.setInterimUpdateEnable(false);
		ssid.setRadiusAccounting(radiusAccounting);
		
        RadiusMacAuth radiusMacAuth = new RadiusMacAuth();
        radiusMacAuth.setRadiusMacAuthEnable(false);
        radiusMacAuth.setMacFormat(0);
        radiusMacAuth.setEmptyPassword(false);
        radiusMacAuth.setAuthServerPort(1812);
        ssid.setRadiusMacAuth(radiusMacAuth);
		
		// Only in the Install context are the RADIUS server IP and the enterprise password set
		// from their plain getters.
		if (getCompatContext() == CompatContext.Install) {
			ssid.setRadiusServerIp(ssid.getPlainRadiusServerIp());
			ssid.setRadiusPasswordEnt(ssid.getPlainRadiusPasswordEnt());
		}

		// fix security info
		fixSsidSecurity(ssid);
		ssidRepository.save(ssid);
	}
	
	/**
	 * Invalidates the guests of the ssid and deletes it.
	 * @param ssid
	 */
	private void removeSsid(Ssid ssid) {
		// 1.no guest related to this ssid;
		invalidateGuests(ssid.getIdInt());
		// Guests are invalidated and the current-guest stats for this integer id are removed
		// before the SSID record itself is deleted.
		statCurGuestRepository.deleteBySsidId(ssid.getIdInt());

		// 2.deletes ssid
		ssidRepository.delete(ssid.getId());
	}

    /**
     * invalid guests by ssid id
     *
     * @param ssidId
     */
    private void invalidateGuests(Integer ssidId) {
        // A null id would make the query match guests that have no ssidId, so the method logs and
        // returns instead.
        if (ssidId == null) {
            log.error("invalidGuestsBySsid params error.");
            return;
        }

        Query query = new Query();
        query.addCriteria(Criteria.where("ssidId").is(ssidId));
        query.addCriteria(Criteria.where("isValid").is(true));

        log.debug("invalidGuestsBySsid {}.", ssidId);
        Update update = new Update();
        update.set("isValid", false);
        // Only guests still valid for this SSID are changed. end is stamped in whole epoch seconds
        // by integer division of the millisecond clock.
        update.set("end", System.currentTimeMillis() / 1000);
        guestRepository.updateMulti(query, update);
    }
	
	private void fixSsidSecurity(Ssid ssid) {
		fixWepSecurity(ssid);
		fixEntSecurity(ssid);
		fixPskSecurity(ssid);
	}
	
	private void fixEntSecurity(Ssid ssid) {
		Integer version = ssid.getVersionEnt();
		// Accepted versions are 1, 2 and 3, and anything else, including null, becomes 2.
		// Encryption likewise accepts 1 to 3 and otherwise defaults to 3.
		if(version == null || (version != 1 && version != 2 && version != 3)) {
			ssid.setVersionEnt(2);
		}
		
		Integer encryption = ssid.getEncryptionEnt();
		if(encryption == null || (encryption != 1 && encryption != 2 && encryption != 3)) {
			ssid.setEncryptionEnt(3);
		}

		Integer updatePeriodEnt = ssid.getUpdatePeriodEnt();
		// The key update period must be 0 or between 30 and 8640000 inclusive. For example, 15 or
		// -1 becomes 0, while 30 and 3600 are kept.
		if(updatePeriodEnt == null ||
				updatePeriodEnt < 0 ||
				(updatePeriodEnt > 0 && updatePeriodEnt < 30) ||
				updatePeriodEnt > 8640000) {
			ssid.setUpdatePeriodEnt(0);
		}
	}
	
	private void fixPskSecurity(Ssid ssid) {
		Integer version = ssid.getVersionPsk();
		// The same rules as the enterprise fields apply. A version outside 1 to 3 becomes 2 and
		// encryption outside 1 to 3 becomes 3. An update period below 0, from 1 to 29, or above
		// 8640000 becomes 0.
		if(version == null || (version != 1 && version != 2 && version != 3)) {
			ssid.setVersionPsk(2);
		}
		
		Integer encryption = ssid.getEncryptionPsk();
		if(encryption == null || (encryption != 1 && encryption != 2 && encryption != 3)) {
			ssid.setEncryptionPsk(3);
		}

		Integer updatePeriodPsk = ssid.getUpdatePeriodPsk();
		if(updatePeriodPsk == null ||
				updatePeriodPsk < 0 ||
				(updatePeriodPsk > 0 && updatePeriodPsk < 30) ||
				updatePeriodPsk > 8640000) {
			ssid.setUpdatePeriodPsk(0);
		}
	}
	
	private void fixWepSecurity(Ssid ssid) {
		Integer wepMode = ssid.getWepMode();
		// A wepMode outside 1 to 3 becomes 3, and a key index outside 1 to 4 becomes 1. Each of
		// the four keys then has its type and format checked separately.
		if(wepMode == null || (wepMode != 1 && wepMode != 2 && wepMode != 3)) {
			ssid.setWepMode(3);
		}
		
		Integer wepKeyIndex = ssid.getWepKeyIndex();
		if(wepKeyIndex == null ||
				(wepKeyIndex != 1 && wepKeyIndex != 2 && wepKeyIndex != 3 && wepKeyIndex != 4)) {
			ssid.setWepKeyIndex(1);
		}
		
		if(!isValidWepKeyType(ssid.getWepKeyType1())) {
			ssid.setWepKeyType1(5);
		}
		
		if(!isValidWepKeyType(ssid.getWepKeyType2())) {
			ssid.setWepKeyType2(5);
		}
		
		if(!isValidWepKeyType(ssid.getWepKeyType3())) {
			ssid.setWepKeyType3(5);
		}
		
		if(!isValidWepKeyType(ssid.getWepKeyType4())) {
			ssid.setWepKeyType4(5);
		}
		
		if(!isValidWepKeyFormat(ssid.getWepKeyFormat1())) {
			ssid.setWepKeyFormat1(2);
		}
		
		if(!isValidWepKeyFormat(ssid.getWepKeyFormat2())) {
			ssid.setWepKeyFormat2(2);
		}
		
		if(!isValidWepKeyFormat(ssid.getWepKeyFormat3())) {
			ssid.setWepKeyFormat3(2);
		}
		
		if(!isValidWepKeyFormat(ssid.getWepKeyFormat4())) {
			ssid.setWepKeyFormat4(2);
		}
	}
	
	private boolean isValidWepKeyType(Integer keyType) {
		// Only 5, 13 and 16 pass. Null fails, so a missing type is replaced by 5 in
		// fixWepSecurity.
		return keyType != null && (keyType == 5 || keyType == 13 || keyType == 16);
	}
	
	private boolean isValidWepKeyFormat(Integer keyFormat) {
		// Only 1 and 2 pass, and null or any other value leads fixWepSecurity to set 2.
		return keyFormat != null && (keyFormat == 1 || keyFormat == 2);
	}
}
