/*
 * Exercises FilterRepository subclasses for alerts, APs and users, all on one template over the
 * in-memory database. The three collections are cleared and site-a is bound before each test.
 * Records are inserted straight through the template, then listed with getByFilters(page, sort,
 * filters, search) or counted with countByFilters(filters, search). The tests check which sites'
 * records come back, how search filters combine, and the page and order returned. They also check
 * that a search filter other than like is refused.
 */
package com.elranex.eap.repo.filter;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;

import com.elranex.eap.Fakes;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.account.User;
import com.elranex.eap.domain.eap.AlertInfo;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryFilter.FilterType;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;

/**
 * The list queries behind every grid: site data is read only in the current site (users are
 * shared), the AP list of a site also shows APs waiting for adoption, search filters match any of
 * their fields, paging and sorting; on an in-memory database.
 */
public class FilterRepositoryTest {

    @ClassRule
    public static final Fakes.Mongo DB = new Fakes.Mongo();

    /**
     * One template over the class-rule database, shared by the inserts and every repository made
     * by repo().
     */
    private final MongoTemplate mongo = DB.template();

    @Before
    public void site() {
        for (Class<?> c : new Class<?>[] {AlertInfo.class, Ap.class, User.class}) {
            // Empties the collections the tests write to.
            mongo.remove(new Query(), c);
        }
        SiteHolder.setThreadSite("site-a");
    }

    @After
    public void noSite() {
        SiteHolder.setThreadSite(null);
    }

    <T> FilterRepository<T> repo(FilterRepository<T> repo) {
        // The repository is given the same template the test inserts with.
        repo.setMongoTemplate(mongo);
        return repo;
    }

    void alert(String site, String key, String msg, long time) {
        AlertInfo a = new AlertInfo();
        a.setSite(site);
        a.setKey(key);
        a.setMsg(msg);
        a.setTime(new Date(time));
        mongo.insert(a);
    }

    void ap(String mac, String site, int status) {
        Ap ap = new Ap();
        ap.setMac(mac);
        ap.setSite(site);
        ap.setStatus(status);
        mongo.insert(ap);
    }

    /**
     * Puts the MACs in natural order, so the asserts don't depend on the order the query returns.
     */
    static List<String> macs(List<Ap> aps) {
        List<String> macs = new ArrayList<>();
        aps.forEach(ap -> macs.add(ap.getMac()));
        macs.sort(null);
        return macs;
    }

    @Test
    public void siteDataIsListedAndCountedOnlyInTheCurrentSiteWhileUsersAreShared() {
        alert("site-a", "k1", "ap up", 1000);
        alert("site-b", "k2", "ap up", 2000);
        // The empty braces make an anonymous subclass, so the AlertInfo type argument is kept in
        // its generic superclass at runtime.
        FilterRepository<AlertInfo> alerts = repo(new FilterRepository<AlertInfo>() { });
        // With no page, sort, filter or search, only site-a's alert of the two is listed.
        assertThat(alerts.getByFilters(null, null, null, null).size(), equalTo(1));
        // Both alerts have msg ap up, yet only site-a's is counted.
        assertThat(alerts.countByFilters(Arrays.asList(new QueryFilter("msg", "ap up", FilterType.eq)), null), equalTo(1L));
        User u1 = new User();
        u1.setName("alice");
        User u2 = new User();
        u2.setName("bob");
        mongo.insert(Arrays.asList(u1, u2), User.class);
        // Both users are counted although the thread's site is site-a.
        assertThat(repo(new FilterRepository<User>() { }).countByFilters(null, null), equalTo(2L));
    }

    @Test
    public void theApListOfASiteShowsPendingApsAndThePendingListShowsThemFromAnySite() {
        ap("AA-00-00-00-00-01", "site-a", 1);
        // Stored under PENDING-SITE with status 2; it shows both in site-a's list and in the
        // status-2 list.
        ap("AA-00-00-00-00-02", "PENDING-SITE", 2);
        ap("AA-00-00-00-00-03", "site-b", 1);
        FilterRepository<Ap> aps = repo(new FilterRepository<Ap>() { });
        // Without filters, site-a sees its own AP and the one in PENDING-SITE, but not site-b's.
        assertThat(macs(aps.getByFilters(null, null, null, null)), equalTo(Arrays.asList("AA-00-00-00-00-01", "AA-00-00-00-00-02")));
        assertThat(macs(aps.getByFilters(null, null, Arrays.asList(new QueryFilter("status", 2, FilterType.eq)), null)),
                equalTo(Arrays.asList("AA-00-00-00-00-02")));
        // Filtering on status 1 keeps only site-a's AP; site-b's status-1 AP stays out.
        assertThat(macs(aps.getByFilters(null, null, Arrays.asList(new QueryFilter("status", 1, FilterType.eq)), null)),
                equalTo(Arrays.asList("AA-00-00-00-00-01")));
    }

    @Test
    public void searchMatchesAnyOfItsFieldsOnlyByPatternAndPagesFollowTheSortOrder() {
        for (int i = 1; i <= 5; i++) {
            // key1 to key5 at 1000 to 5000 ms, with msg odd or even.
            alert("site-a", "key" + i, i % 2 == 0 ? "even" : "odd", i * 1000L);
        }
        // An alert whose key doesn't match key3 but whose msg contains it.
        alert("site-a", "other", "key3 mentioned", 9000);
        FilterRepository<AlertInfo> alerts = repo(new FilterRepository<AlertInfo>() { });
        List<QueryFilter> search = Arrays.asList(new QueryFilter("key", "key3", FilterType.like), new QueryFilter("msg", "key3", FilterType.like));
        // The two like filters match either field: key3 by its key and the last alert by its msg,
        // which gives 2.
        assertThat(alerts.countByFilters(null, search), equalTo(2L));
        // time <= 5000 keeps key1 to key5. Sorted by time descending they run key5, key4, key3,
        // key2, key1, and page 1 of size 2 is the second pair, key3 then key2.
        List<AlertInfo> page = alerts.getByFilters(new QueryPage(1, 2), new QuerySort(QuerySort.SortDirection.desc, "time"),
                Arrays.asList(new QueryFilter("time", new Date(5000), FilterType.lte)), null);
        assertThat(page.size(), equalTo(2));
        assertThat(page.get(0).getKey() + page.get(1).getKey(), equalTo("key3key2"));
        try {
            // A search filter of type eq is refused with IllegalArgumentException.
            alerts.getByFilters(null, null, null, Arrays.asList(new QueryFilter("msg", "odd", FilterType.eq)));
            fail("a search filter other than like is taken");
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }
}
