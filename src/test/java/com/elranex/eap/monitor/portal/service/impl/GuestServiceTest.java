/*
 * Runs GuestService on the in-memory database from the class rule, with fakes for its repository,
 * AP service and current-guest statistics service. The repository fake answers findOne from the
 * database by id, so the service reads the guests the tests inserted. The other fakes return null
 * to every call. Guests are written with guest(), changed through the service, then read back with
 * reload() for the asserts. Each test starts with no guests and with site-a as the thread's site.
 */
package com.elranex.eap.monitor.portal.service.impl;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;

import com.elranex.eap.Fakes;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.hotspot.LocalUser;
import com.elranex.eap.domain.hotspot.Voucher;
import com.elranex.eap.domain.portal.AuthedUser;
import com.elranex.eap.domain.portal.Guest;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.portal.repo.GuestRepository;
import com.elranex.eap.monitor.portal.service.StatCurGuestServiceI;

/**
 * Portal guests: the limits a guest's voucher or local user puts on the AP's authorization,
 * extending an authorization by a day, and guests whose time is up losing it; stored on an
 * in-memory database.
 */
public class GuestServiceTest {

    /**
     * Seconds in a day; guest end times are in seconds, as the tests compare them with
     * currentTimeMillis() / 1000.
     */
    private static final long DAY = 86400L;

    @ClassRule
    public static final Fakes.Mongo DB = new Fakes.Mongo();

    @Before
    public void site() throws Exception {
        ConfigurationLoader.load(new File("home/properties"));
        // Removes all guests so tests don't see each other's records.
        DB.template().remove(new Query(), Guest.class);
        SiteHolder.setThreadSite("site-a");
    }

    @After
    public void noSite() {
        SiteHolder.setThreadSite(null);
    }

    static GuestService service() {
        MongoTemplate mongo = DB.template();
        GuestService service = new GuestService();
        Fakes.set(service, "mongoTemplate", mongo);
        Fakes.set(service, "guestRepository", Fakes.of(GuestRepository.class,
                (m, a) -> m.equals("findOne") ? mongo.findById(a[0], Guest.class) : null));
        Fakes.set(service, "apService", Fakes.of(ApServiceI.class, (m, a) -> null));
        Fakes.set(service, "statCurGuestService", Fakes.of(StatCurGuestServiceI.class, (m, a) -> null));
        return service;
    }

    /**
     * Inserts a guest of site-a on SSID 3 named cafe for the given client, ending at end in
     * seconds and marked valid or not. The returned object carries the id the tests later look it
     * up by.
     */
    static Guest guest(String clientMac, long end, boolean valid) {
        Guest g = new Guest();
        g.setSite("site-a");
        g.setClientMac(clientMac);
        g.setSsidId(3);
        g.setSsidName("cafe");
        g.setEnd(end);
        g.setIsValid(valid);
        DB.template().insert(g);
        return g;
    }

    /**
     * Reads the guest as stored, so the asserts see what the service wrote rather than the test's
     * own object.
     */
    static Guest reload(Guest g) {
        return DB.template().findById(g.getId(), Guest.class);
    }

    /**
     * Applies the guest's limits to a new AuthedUser and returns them as up/down/data-usage, e.g.
     * 512/0/100.
     */
    static String limits(Guest g) {
        AuthedUser u = new AuthedUser();
        service().setGuestLimitConfigToAuthedUser(u, g);
        return u.getUpLimit() + "/" + u.getDownLimit() + "/" + u.getDataUsageLimit();
    }

    @Test
    public void aGuestIsLimitedByItsVoucherOrLocalUserAndOnlyInWhatTheyEnable() {
        Voucher v = new Voucher();
        v.setUpLimitEnable(true);
        v.setUpLimit(512L);
        // The down limit is set but its flag is not, so it comes out as 0, while the enabled up
        // limit 512 and byte quota 100 are applied.
        v.setDownLimit(2048L);
        v.setByteQuotaEnable(true);
        v.setByteQuota(100);
        Guest byVoucher = new Guest();
        byVoucher.setVoucher(v);
        assertThat(limits(byVoucher), equalTo("512/0/100"));
        LocalUser local = new LocalUser();
        local.setDownloadEnable(true);
        local.setDownloadLimit(4096L);
        // The upload and quota values are set without their flags; only the enabled download limit
        // 4096 is applied.
        local.setUploadLimit(1024L);
        local.setQuotaLimit(50L);
        Guest byUser = new Guest();
        byUser.setLocalUser(local);
        assertThat(limits(byUser), equalTo("0/4096/0"));
        // A guest with neither a voucher nor a local user gets no limits.
        assertThat(limits(new Guest()), equalTo("0/0/0"));
    }

    @Test
    public void aMultiUseVoucherOfFourGigabytesIsNotUsedUpByItsFirstMegabyte() {
        Voucher v = new Voucher();
        // A type-1 voucher with code 4096 and an enabled byte quota of 4096.
        v.setType(1);
        v.setCode("4096");
        v.setByteQuotaEnable(true);
        v.setByteQuota(4096);
        DB.template().insert(v);
        // An earlier, expired authorization of the same client that used this voucher and uploaded
        // 1024 * 1024 = 1048576.
        Guest used = guest("11-22-33-44-55-01", 5000, false);
        used.setVoucherCode("4096");
        used.setVoucher(v);
        used.setUploadTotal(1024L * 1024);
        DB.template().save(used);
        Guest again = new Guest();
        again.setSite("site-a");
        again.setClientMac("11-22-33-44-55-01");
        again.setSsidId(3);
        again.setSsidName("cafe");
        again.setVoucher(v);
        // Authorizing the client again with the same voucher must succeed. The 1048576 uploaded
        // must not be taken as reaching the quota of 4096, which a bare comparison of the two
        // numbers would do.
        assertTrue(service().addGuestInfo(again, null).isSuccess());
    }

    @Test
    public void anAuthorizationIsExtendedADayFromItsEndOrIfExpiredFromNowUnlessAnotherIsValid() {
        Guest valid = guest("11-22-33-44-55-01", 5000, true);
        assertTrue(service().extendAuth(valid.getId()).isSuccess());
        // A still-valid authorization ending at 5000 now ends one day later: 5000 + 86400 = 91400.
        assertThat(reload(valid).getEnd(), equalTo(5000 + DAY));

        Guest expired = guest("11-22-33-44-55-02", 5000, false);
        // Another authorization of the same client, valid for 600 more seconds.
        Guest current = guest("11-22-33-44-55-02", System.currentTimeMillis() / 1000 + 600, true);
        assertThat(service().extendAuth(expired.getId()).getMessage(), equalTo("Extend Guest Fail: existed other valid guest."));
        // The refused extension leaves the expired authorization invalid.
        assertThat(reload(expired).getIsValid(), equalTo(false));
        DB.template().remove(current);
        // Taken before the call, so the new end must be now + DAY, with 2 seconds allowed for time
        // passing during the call.
        long now = System.currentTimeMillis() / 1000;
        assertTrue(service().extendAuth(expired.getId()).isSuccess());
        Guest extended = reload(expired);
        assertTrue(extended.getIsValid() && extended.getEnd() >= now + DAY && extended.getEnd() <= now + DAY + 2);
    }

    @Test
    public void agingEndsTheAuthorizationsWhoseEndHasComeAndKeepsTheOthers() {
        long now = System.currentTimeMillis() / 1000;
        // This one ended one second ago, while the next runs 600 more seconds; aging must end only
        // the first.
        Guest ended = guest("11-22-33-44-55-01", now - 1, true);
        Guest running = guest("11-22-33-44-55-02", now + 600, true);
        service().authAging();
        assertThat(reload(ended).getIsValid(), equalTo(false));
        assertThat(reload(running).getIsValid(), equalTo(true));
    }
}
