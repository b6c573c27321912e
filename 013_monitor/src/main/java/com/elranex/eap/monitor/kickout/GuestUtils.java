/*
 * Returns the first guest whose MAC SiteStatsCache reports as inactive, or null for a null list or
 * when all are active.
 */
package com.elranex.eap.monitor.kickout;

import com.elranex.eap.domain.portal.Guest;
import com.elranex.eap.monitor.monitor.cache.SiteStatsCache;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GuestUtils {
	private static final Logger logger = LoggerFactory.getLogger(GuestUtils.class);

	public static Guest findInactiveGuest(String site, List<Guest> guests) {
		if (guests == null) {
			return null;
		}

		for (Guest g : guests) {
			// A null site is taken from the first guest and then reused for every later guest.
			if (site == null) {
				site = g.getSite();
			}
			if (!SiteStatsCache.isClientActive(site, g.getClientMac())) {
				logger.info("Found inactive guest {}", g.getClientMac());
				return g;
			}
		}

		return null;
	}
}
