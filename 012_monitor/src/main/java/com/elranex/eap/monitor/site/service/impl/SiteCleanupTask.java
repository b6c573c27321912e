/*
 * Runnable that tears down one site. It first forgets the site's APs by their MAC addresses. Then,
 * holding the lock for the site name, it deletes the site's config and stats and drops that lock
 * from the registry.
 */
package com.elranex.eap.monitor.site.service.impl;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.common.lock.LockRegistry;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.CollectionUtils;

class SiteCleanupTask implements Runnable {
   /**
    * Untyped list whose elements are cast to Ap in run, so anything else fails there with a
    * ClassCastException.
    */
   final List aps;
   final String siteName;
   final SiteService siteService;

   SiteCleanupTask(SiteService siteService, List aps, String siteName) {
      this.siteService = siteService;
      this.aps = aps;
      this.siteName = siteName;
   }

   @Override
   public void run() {
      // A null or empty AP list skips the forget step, but the config and stats cleanup below
      // still runs.
      if(!CollectionUtils.isEmpty(this.aps)) {
         List macs = new ArrayList<>();
         for(Ap ap : (List<Ap>) this.aps) {
            macs.add(ap.getMac());
         }
         // The apService field of SiteService is read directly, which works because both classes
         // are in the same package.
         this.siteService.apService.forgetApsByHop(macs);
      }

      // remove the site's config and stats while holding the per-site lock
      synchronized(LockRegistry.getLock(this.siteName)) {
         this.siteService.deleteConfigBySite(this.siteName);
         this.siteService.deleteStatsBySite(this.siteName);
         // The registry entry is removed while its lock is still held, after both deletes have
         // finished.
         LockRegistry.removeLock(this.siteName);
      }

   }

}
