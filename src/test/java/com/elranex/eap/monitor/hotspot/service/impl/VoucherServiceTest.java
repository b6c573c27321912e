/*
 * Checks VoucherService.handleAuthHotspot and addVouchers. Per-site code checks go through a
 * MongoTemplate on an in-memory MongoDB server started once for the class, so the voucher helper
 * also writes a code and site document there, while the Voucher object reaches the service through
 * the repository proxy's findByCode and the tests read its fields afterwards to see what changed.
 * Dynamic proxies replace the repository and the portal services: save arguments go into saved,
 * authorization requests into authorized, and the online-guest query returns the list a test
 * passes. The test AP is bound to site-a once, so every login belongs to that site.
 */
package com.elranex.eap.monitor.hotspot.service.impl;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.bson.Document;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;

import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.hotspot.Voucher;
import com.elranex.eap.domain.portal.AuthInfo;
import com.elranex.eap.domain.portal.StatCurrentGuest;
import com.elranex.eap.monitor.hotspot.repo.VoucherRepository;
import com.elranex.eap.monitor.portal.service.AuthServiceI;
import com.elranex.eap.monitor.portal.service.GuestServiceI;
import com.elranex.eap.monitor.portal.service.StatCurGuestServiceI;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.h2.H2Backend;

/**
 * The voucher rules of the captive portal (a guest logs in with a code) and of making vouchers;
 * the vouchers' code and site lookups run on an in-memory database.
 */
public class VoucherServiceTest {

    private static final String AP = "AA-BB-CC-00-11-77";
    private static MongoServer server;
    private static MongoClient client;
    private static MongoTemplate mongo;

    /**
     * Every argument passed to the repository's save, in order: a single voucher after a login, a
     * list of vouchers after addVouchers.
     */
    private final List<Object> saved = new ArrayList<>();
    private final List<AuthInfo> authorized = new ArrayList<>();

    @BeforeClass
    public static void database() {
        // bind() starts the server on a local port and returns the address the client connects to.
        server = new MongoServer(H2Backend.inMemory());
        client = new MongoClient(new ServerAddress(server.bind()));
        mongo = new MongoTemplate(client, "voucher-test");
        // Binds the test AP's MAC to site-a for the whole class; every login comes from this AP.
        SiteHolder.bindApAndSite(AP, "site-a");
    }

    @AfterClass
    public static void stop() {
        client.close();
        server.shutdownNow();
    }

    /**
     * findByCode returns stored only for its own code, and the guest statistics proxy returns
     * online for any call; online may be null.
     */
    VoucherService service(Voucher stored, List<StatCurrentGuest> online) throws Exception {
        VoucherService service = new VoucherService();
        set(service, "mongoTemplate", mongo);
        set(service, "voucherRepository", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {VoucherRepository.class}, (p, m, args) -> {
                    if (m.getName().equals("save")) {
                        saved.add(args[0]);
                    }
                    // Every other repository call, save included, returns null.
                    return m.getName().equals("findByCode") && stored != null && stored.getCode().equals(args[0]) ? stored : null;
                }));
        set(service, "authService", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AuthServiceI.class}, (p, m, args) -> {
                    // Every auth service call is recorded as an authorization of its first
                    // argument and answered OK.
                    authorized.add((AuthInfo) args[0]);
                    return new OperationResponse(ResErrorCode.OK);
                }));
        set(service, "guestStatService", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {StatCurGuestServiceI.class}, (p, m, args) -> online));
        set(service, "guestService", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {GuestServiceI.class}, (p, m, args) -> null));
        return service;
    }

    /**
     * Writes a private field by reflection; getDeclaredField only sees fields declared on the
     * exact class of target.
     */
    static void set(Object target, String field, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    /**
     * Type, quota and used are taken as given; duration 30, valid, traffic left and an end time
     * above the current seconds count make the voucher usable unless a test changes one of them.
     */
    static Voucher voucher(String code, int type, int quota, int used) {
        Voucher v = new Voucher();
        v.setCode(code);
        v.setSite("site-a");
        v.setType(type);
        v.setQuota(quota);
        v.setUsed(used);
        v.setDuration(30);
        v.setByteQuotaleft(true);
        v.setValid(true);
        v.setEndTime(9999999999L);
        // The database copy holds only code and site, enough for the per-site code check to find
        // it.
        client.getDatabase("voucher-test").getCollection("voucher")
                .insertOne(new Document("code", code).append("site", "site-a"));
        return v;
    }

    static AuthInfo login(String code) {
        AuthInfo info = new AuthInfo();
        info.setAp(AP);
        info.setVoucherCode(code);
        return info;
    }

    @Test
    public void aOneUseVoucherGetsItsEndTimeOnFirstUseAndIsRefusedAfterwards() throws Exception {
        Voucher v = voucher("1000000001", 0, 1, 0);
        // Seconds, the unit the end time is compared in.
        long now = System.currentTimeMillis() / 1000;
        assertTrue(service(v, null).handleAuthHotspot(login("1000000001")).isSuccess());
        assertThat(v.getUsed(), equalTo(1));
        // Quota 1 used once: used becomes 1 and the voucher turns invalid.
        assertThat(v.isValid(), equalTo(false));
        // Duration 30 gives an end time 1800 seconds after first use; the two extra seconds allow
        // for the clock moving during the call.
        assertTrue(v.getEndTime() >= now + 1800 && v.getEndTime() <= now + 1802);
        assertThat(saved.size(), equalTo(1));
        assertThat(authorized.size(), equalTo(1));

        // The now invalid voucher is refused as expired and nothing more is authorized.
        OperationResult again = service(v, null).handleAuthHotspot(login("1000000001"));
        assertThat(again.getMessage(), equalTo("Voucher is expired."));
        assertThat(authorized.size(), equalTo(1));
    }

    @Test
    public void anUnknownCodeACodeOfAnotherSiteAnExpiredOrUsedUpVoucherIsRefused() throws Exception {
        assertThat(service(null, null).handleAuthHotspot(login("1000000099")).getMessage(),
                equalTo("Voucher code is not correct."));
        Voucher elsewhere = voucher("1000000002", 0, 1, 0);
        // The database copy moves to site-b while the repository still returns the voucher, so
        // this refusal comes from the site check.
        client.getDatabase("voucher-test").getCollection("voucher")
                .updateOne(new Document("code", "1000000002"), new Document("$set", new Document("site", "site-b")));
        assertThat(service(elsewhere, null).handleAuthHotspot(login("1000000002")).getMessage(),
                equalTo("Voucher code is not correct."));
        Voucher expired = voucher("1000000003", 1, 5, 1);
        // One second in the past.
        expired.setEndTime(System.currentTimeMillis() / 1000 - 1);
        assertThat(service(expired, null).handleAuthHotspot(login("1000000003")).getMessage(),
                equalTo("Voucher is expired."));
        Voucher noTraffic = voucher("1000000004", 1, 5, 1);
        noTraffic.setByteQuotaleft(false);
        assertThat(service(noTraffic, null).handleAuthHotspot(login("1000000004")).getMessage(),
                equalTo("Voucher Traffic Limit exceeded"));
        // None of the refusals authorized a guest or saved the voucher.
        assertTrue(authorized.isEmpty() && saved.isEmpty());
    }

    @Test
    public void aMultiUseVoucherAtItsQuotaTakesNoGuestWhileAllItsGuestsAreOnline() throws Exception {
        // Type 1 with quota 2 and already 2 uses: with one guest online a login is still taken and
        // used stays 2; with both online it is refused, naming the quota.
        Voucher v = voucher("1000000005", 1, 2, 2);
        List<StatCurrentGuest> online = new ArrayList<>();
        online.add(new StatCurrentGuest());
        assertTrue(service(v, online).handleAuthHotspot(login("1000000005")).isSuccess());
        online.add(new StatCurrentGuest());
        assertThat(service(v, online).handleAuthHotspot(login("1000000005")).getMessage(),
                equalTo("Reach the limit of users: 2."));
        assertThat(authorized.size(), equalTo(1));
        assertThat(v.getUsed(), equalTo(2));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void newVouchersHaveDistinctCodesOfTheAskedLengthAndAHyphenatedAlias() throws Exception {
        Voucher template = new Voucher();
        template.setCodeLength(7);
        template.setQuota(1);
        template.setType(0);
        SiteHolder.setThreadSite("site-a");
        try {
            // A count of 0 is refused, 3 makes three vouchers of length 7.
            assertThat(service(null, null).addVouchers(template, 0).getMessage(), equalTo("Illegal parameter."));
            assertTrue(service(null, null).addVouchers(template, 3).isSuccess());
            // A length of 0 still produces a code; the last assertions expect ten digits.
            template.setCodeLength(0);
            assertTrue(service(null, null).addVouchers(template, 1).isSuccess());
        } finally {
            SiteHolder.setThreadSite(null);
        }
        // The refused call saved nothing, so index 0 is the list for the count of 3 and index 1
        // the single voucher.
        List<Voucher> seven = (List<Voucher>) saved.get(0);
        HashSet<String> codes = new HashSet<>();
        for (Voucher v : seven) {
            assertTrue(v.getCode(), v.getCode().matches("[0-9]{7}"));
            // For seven digits the alias splits after four, so 1234567 becomes 1234-567; ten-digit
            // codes split after five.
            assertThat(v.getCodeAlias(), equalTo(v.getCode().substring(0, 4) + "-" + v.getCode().substring(4)));
            assertThat(v.getSite(), equalTo("site-a"));
            codes.add(v.getCode());
        }
        // Three codes made in one call are all distinct.
        assertThat(codes.size(), equalTo(3));
        Voucher ten = ((List<Voucher>) saved.get(1)).get(0);
        assertTrue(ten.getCode().matches("[0-9]{10}"));
        assertThat(ten.getCodeAlias(), equalTo(ten.getCode().substring(0, 5) + "-" + ten.getCode().substring(5)));
    }
}
