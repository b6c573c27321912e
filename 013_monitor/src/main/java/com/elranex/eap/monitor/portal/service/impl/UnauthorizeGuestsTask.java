/*
 * Unauthorizes a batch of guests for a GuestService. For each guest it sets the thread site, finds
 * the guest's client, calls the owner's auth service unAuth with the client id, and can then
 * delete the guest record.
 */
package com.elranex.eap.monitor.portal.service.impl;

import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.eap.Client;
import com.elranex.eap.domain.portal.Guest;

import java.util.List;

class UnauthorizeGuestsTask
implements Runnable {
    /**
     * A raw list; every element must be a Guest, because the cast in the loop header runs outside
     * the per-guest try.
     */
    final List guests;
    final Boolean deleteAfterUnauth;
    final GuestService owner;

    UnauthorizeGuestsTask(GuestService guestService, List guests, Boolean deleteAfterUnauth) {
        this.owner = guestService;
        this.guests = guests;
        this.deleteAfterUnauth = deleteAfterUnauth;
    }

    @Override
    public void run() {
        // An exception for one guest is only logged, and the loop goes on with the next.
        for (Guest guest : (List<Guest>) this.guests) {
            try {
                SiteHolder.setThreadSite(guest.getSite());
                Client client = this.owner.getClientByGuest(guest);
                String userId = client.getId();
                // The site is set again so that unAuth runs with this guest's site, whatever
                // getClientByGuest left set.
                SiteHolder.setThreadSite(guest.getSite());
                this.owner.logger.debug("unAuth client {}", client.getMac());
                if (!this.owner.authService.unAuth(userId).success()) {
                    this.owner.logger.error("Failed to unauthorized: " + userId);
                }
                // The deletion does not depend on whether unAuth succeeded. A null client throws
                // at getId(), however, so that guest is neither unauthorized nor deleted.
                if (Boolean.TRUE.equals(this.deleteAfterUnauth)) {
                    this.owner.guestRepository.delete(guest.getId());
                }
            }
            catch (Exception e) {
                this.owner.logger.error(e.toString(), e);
            }
        }
    }
}
