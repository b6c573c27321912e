/*
 * Restores guest authorization records from a JSON object with "count" and "list" fields. Each
 * guest in the list is skipped if it has expired, lacks a site, or lacks an SSID name, wlan id or
 * radio id. A guest authorized through an AP-level SSID override is mapped to the override's
 * global SSID name, and the guest is then matched to a site SSID to fill in ssidId. A still-valid
 * guest with no matching SSID is ended at the current time and marked invalid, but is still saved.
 * Guests are saved in pages of STATISTIC_PAGE_SIZE, and on a controller that is not a software
 * controller, at most recordCountLimit guests are saved.
 */
package com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v310;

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
import com.elranex.eap.util.spring.WebApplicationContextHolder;
import com.elranex.eap.util.CommonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.context.WebApplicationContext;

@KeepClass
public class AuthInfoRestoreV310 extends RestoreCommand
{
    private SsidRepository ssidRepository;

    private GuestRepository guestRepository;

    private ApRepository apRepository;

    private static final Logger logger = LoggerFactory.getLogger(AuthInfoRestoreV310.class);

    private static final int STATISTIC_PAGE_SIZE = 1000;

    @Override
    protected void init()
    {
        // Beans are looked up by type; the fields are null until init has run.
        WebApplicationContext wac = WebApplicationContextHolder.getWebApplicationContext();

        this.ssidRepository = wac.getBean(SsidRepository.class);
        this.guestRepository = wac.getBean(GuestRepository.class);
        this.apRepository = wac.getBean(ApRepository.class);
    }

    /**
     * other[0] is the retention value passed to CommonUtils.isTimeoutExpired. Fields are read
     * until the object ends, and "count" is only logged.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void restore(Object jps, Object[] other) throws IOException
    {
        logger.debug("Restore authInfo v3.1.0");
        JsonParser jp = (JsonParser) jps;
        int expireDaysInMs = (int) other[0];
        logger.debug("retention: {}", expireDaysInMs);
        // The limit counts guests actually added for saving, not records read, and it does not
        // apply when CommonUtils.isSoftwareController() is true.
        long recordCountLimit = 41000l;
        long saveCount = 0l;
        JsonToken jt;
        while ((jt = jp.nextToken()) != JsonToken.END_OBJECT)
        {
            if (JsonToken.FIELD_NAME.equals(jt))
            {
                String currentName = jp.getCurrentName();
                // Moves onto the field's value token so the value can be read, or the list's
                // START_ARRAY consumed, before the name is acted on.
                jp.nextToken();

                if ("count".equals(currentName))
                {
                    long count = jp.getValueAsLong();
                    logger.debug("Guest count: {}", count);
                }

                if ("list".equals(currentName))
                {
                    List<Guest> saveList = new ArrayList<>();
                    while (jp.nextToken() != JsonToken.END_ARRAY)
                    {
                        // past the record limit the remaining tokens are skipped
                        if (CommonUtils.isSoftwareController() || saveCount < recordCountLimit)
                        {
                            Guest guest = jp.readValueAs(Guest.class);
                            // The stored end time is in seconds and is converted to milliseconds
                            // for the expiry check: an end of 1000 is passed as 1,000,000.
                            if (CommonUtils.isExpiredDays(guest.getEnd().longValue() * 1000, expireDaysInMs))
                            {
                                continue;
                            }
                            if (StringUtils.isEmpty(guest.getSite()))
                            {
                                logger.debug("Guest site is empty");
                                continue;
                            }
                            if (StringUtils.isEmpty(guest.getSsidName())
                                    || StringUtils.isEmpty(guest.getWlanId())
                                    || null == guest.getRadioId())
                            {
                                logger.debug("Guest ssidName {}, wlanId {}, radioId {} illegal.",
                                        guest.getSsidName(), guest.getWlanId(), guest.getRadioId());
                                continue;
                            }
                            String ssidName = guest.getSsidName();
                            // For an override, the guest's SSID name is the AP's local name. It is
                            // replaced by the globalSsid of the AP's override whose ssid matches,
                            // with the last match winning, so that the lookup below finds the
                            // site-level SSID. If the AP or a match is missing, the guest's own
                            // name is used.
                            if (Boolean.TRUE.equals(guest.getOverride()))
                            {
                                Ap ap = apRepository.findByMac(guest.getApMac());
                                if (null != ap)
                                {
                                    List<SsidOverride> ssidOverrides = ap.getSsidOverrides();
                                    if (!CollectionUtils.isEmpty(ssidOverrides))
                                    {
                                        for (SsidOverride s : ssidOverrides)
                                        {
                                            if (guest.getSsidName().equals(s.getSsid()))
                                            {
                                                ssidName = s.getGlobalSsid();
                                            }
                                        }
                                    }
                                }
                            }
                            Ssid ssid = ssidRepository.findByNameAndSiteAndWlanId(ssidName, guest.getSite(),
                                    guest.getWlanId());
                            if (null == ssid)
                            {
                                logger.debug("Cannot find ssid by name {}, wlanId {} and radioId {}",
                                        guest.getSsidName(), guest.getWlanId(), guest.getRadioId());
                                // The end time is set in seconds to match the stored format;
                                // guests that were already invalid are saved unchanged.
                                if (Boolean.TRUE.equals(guest.getIsValid()))
                                {
                                    guest.setEnd(System.currentTimeMillis() / 1000);
                                    guest.setIsValid(false);
                                }
                            }
                            else
                            {
                                guest.setSsidId(ssid.getIdInt());
                            }

                            // Guests skipped by the checks above do not count toward
                            // recordCountLimit.
                            saveCount++;
                            saveList.add(guest);
                            if (saveList.size() >= STATISTIC_PAGE_SIZE)
                            {
                                guestRepository.save(saveList);
                                saveList.clear();
                            }
                        }
                    }
                    // Final flush after the array ends; it may be an empty list.
                    guestRepository.save(saveList);
                }
            }
        }
    }

}
