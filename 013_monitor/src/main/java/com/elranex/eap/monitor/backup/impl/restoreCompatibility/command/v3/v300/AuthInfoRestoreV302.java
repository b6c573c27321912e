/*
 * Restores portal guest records from a backup JSON array. It skips guests that are expired beyond
 * the retention days or that lack a site, SSID name, WLAN ID or radio ID. Each kept guest has its
 * SSID ID resolved through its AP's SSID overrides and the SSID repository. Guests are saved in
 * batches of STATISTIC_PAGE_SIZE. cleanupExpiredGuests runs after every batch and at the end, and
 * trims the guest collection on software controllers. init must run first to set the repositories
 * and MongoTemplate.
 */
package com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v300;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.bean.SsidOverride;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.portal.Guest;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.RestoreCommand;
import com.elranex.eap.monitor.globalsetting.repo.SsidRepository;
import com.elranex.eap.monitor.monitor.repo.ApRepository;
import com.elranex.eap.monitor.portal.repo.GuestRepository;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.context.WebApplicationContext;

@KeepClass
public class AuthInfoRestoreV302 extends RestoreCommand {
    private static final Logger logger = LoggerFactory.getLogger(AuthInfoRestoreV302.class);
    private SsidRepository ssidRepository;
    private GuestRepository guestRepository;
    private MongoTemplate mongoTemplate;
    private ApRepository apRepository;
    /**
     * Used both as the save batch size and as the extra headroom that cleanupExpiredGuests frees
     * beyond its 41000 threshold.
     */
    private static final int STATISTIC_PAGE_SIZE = 1000;

    @Override
    protected void init() {
        WebApplicationContext applicationContext = WebApplicationContextHolder.getWebApplicationContext();
        ssidRepository = applicationContext.getBean(SsidRepository.class);
        guestRepository = applicationContext.getBean(GuestRepository.class);
        mongoTemplate = applicationContext.getBean(MongoTemplate.class);
        apRepository = applicationContext.getBean(ApRepository.class);
    }

    @Override
    public void restore(Object parser, Object[] params) throws IOException {
        logger.debug("Restore AuthInfo v3.0.2");
        JsonParser jp = (JsonParser) parser;
        // params[0] must hold a boxed Integer; the cast unboxes it into the retention in days
        // passed to isExpiredDays.
        int retention = (int) params[0];

        logger.debug("retention: {}", retention);

        List<Guest> guests = new ArrayList<>();

        while (jp.nextToken() != JsonToken.END_ARRAY) {
            Guest g = jp.readValueAs(Guest.class);

            // The guest's end is scaled by 1000 with a long factor before the retention check, so
            // the product is computed as a long.
            if (CommonUtils.isExpiredDays(g.getEnd() * 1000L, retention)) {
                continue;
            }

            if (StringUtils.isEmpty(g.getSite())) {
                logger.debug("Guest site is empty");
                continue;
            }

            if (StringUtils.isEmpty(g.getSsidName()) || StringUtils.isEmpty(g.getWlanId())
                    || null == g.getRadioId()) {
                logger.debug("Guest ssidName {}, wlanId {}, radioId {} illegal.",
                        g.getSsidName(), g.getWlanId(), g.getRadioId());
                continue;
            }

            // Starts from the guest's own SSID name. If the guest's AP is stored and has an
            // override on this band whose ssid equals that name, the override's global SSID name
            // is used instead. With several matches, the last one wins.
            String ssidName = g.getSsidName();
            if (!StringUtil.isEmpty(g.getApMac())) {
                Ap ap = apRepository.findByMac(g.getApMac());
                if (null != ap) {
                    List<SsidOverride> ssidOverrides = (g.getRadioId() == 0) ? ap.getSsidOverrides() : ap.getSsidOverrides5g();
                    if (!CollectionUtils.isEmpty(ssidOverrides)) {
                        for (SsidOverride so:ssidOverrides) {
                            if (g.getSsidName().equals(so.getSsid())) {
                                ssidName = so.getGlobalSsid();
                            }
                        }
                    }
                }
            }
            // Radio ID 0 maps to band "2.4GHz" and any other value to "5GHz".
            Ssid s = ssidRepository.findByBandAndNameAndSiteAndWlanId((g.getRadioId() == 0) ? "2.4GHz" : "5GHz",
                    ssidName, g.getSite(), g.getWlanId());
            if (null == s) {
                logger.debug("Cannot find ssid by name {}, wlanId {} and radioId {}",
                        g.getSsidName(), g.getWlanId(), g.getRadioId());

                // Guests whose SSID cannot be found are still saved. A currently valid one is
                // closed with end set to now in seconds and marked invalid. A null isValid is left
                // as is.
                if (Boolean.TRUE.equals(g.getIsValid())) {
                    g.setEnd(System.currentTimeMillis() / 1000);
                    g.setIsValid(false);
                }
            } else {
                g.setSsidId(s.getIdInt());
            }

            guests.add(g);

            // Saving every 1000 guests keeps the in-memory list bounded and lets cleanup run
            // during long restores.
            if (guests.size() >= STATISTIC_PAGE_SIZE) {
                guestRepository.save(guests);
                guests.clear();
                cleanupExpiredGuests();
            }
        }

        // Saves the remainder, which can be an empty list.
        guestRepository.save(guests);
        cleanupExpiredGuests();
    }

    /**
     * Runs only on software controllers with at least 41000 guests. The target is count - 41000 +
     * 1000. Invalid guests are removed first, up to the target. If more invalid guests existed
     * than the target, it stops there. Otherwise it recounts and removes the valid guests with the
     * oldest lastUpTime. Example: 42500 guests give a target of 2500; with 600 invalid, those are
     * removed, the recount of 41900 gives 1900, and removing the 1900 oldest valid guests leaves
     * 40000.
     */
    private void cleanupExpiredGuests() {
        if (!CommonUtils.isSoftwareController()) {
            return;
        }

        long count = guestRepository.count();
        if (count < 41000L) {
            return;
        }
        // reserve some space
        long toDelete = count - 41000L + STATISTIC_PAGE_SIZE;
        long timeoutCount = mongoTemplate.count(new Query(Criteria.where("isValid").is(false)), Guest.class);
        if (timeoutCount > 0) {
            long toDeleteTimout = (timeoutCount > toDelete) ? toDelete : timeoutCount;
            if (toDeleteTimout > 0) {
                Query qt = new Query(Criteria.where("isValid").is(false));
                qt.limit((int) toDeleteTimout);
                mongoTemplate.findAllAndRemove(qt, Guest.class);
            }
            if (timeoutCount > toDelete) {
                return;
            }
        }
        // The recount reflects the invalid guests just removed, so only the shortfall is taken
        // from valid guests.
        count = guestRepository.count();
        toDelete = count - 41000L + STATISTIC_PAGE_SIZE;
        if (toDelete <= 0) {
            return;
        }
        Query qa = new Query(Criteria.where("isValid").is(true));
        qa.with(new Sort(Sort.Direction.ASC, "lastUpTime"));
        qa.limit((int) toDelete);
        mongoTemplate.findAllAndRemove(qa, Guest.class);
    }
}
