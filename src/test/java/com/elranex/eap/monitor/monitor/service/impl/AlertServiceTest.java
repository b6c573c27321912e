/*
 * Drives AlertService against the in-memory database from the class rule, with a fake
 * AlertRepository. The fake takes its count answers from the counts array and logs its other calls
 * in calls. Each test starts with no stored alerts and with site-a as the thread's site. The first
 * test reads the log to check the order of clearing and saving. The second seeds alerts straight
 * into the database and checks what each service call leaves stored, per site and archived flag.
 */
package com.elranex.eap.monitor.monitor.service.impl;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.junit.Assert.assertThat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import com.elranex.eap.Fakes;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.eap.AlertInfo;
import com.elranex.eap.monitor.monitor.repo.AlertRepository;

import net.sf.json.JSONObject;

/**
 * Alerts: filed under their AP's site, the oldest cleared once 11000 are stored, archiving and
 * deleting the archived ones in the current site only, clearing old archived ones of every site.
 */
public class AlertServiceTest {

    @ClassRule
    public static final Fakes.Mongo DB = new Fakes.Mongo();

    /**
     * Log of repository calls other than count, in call order: a saved alert is logged as the
     * object itself, and any other call as its name followed by its argument list, e.g.
     * clearTop[1000, time].
     */
    private final List<Object> calls = new ArrayList<>();
    /**
     * Answers to successive count calls; once the calls run past the end, the last value keeps
     * being returned.
     */
    private long[] counts = {0};
    /**
     * Index of the next count answer; it lives in the test instance, not in the fake, so a test
     * that swaps counts must reset it by hand.
     */
    private int countCalls;

    @Before
    public void site() throws Exception {
        ConfigurationLoader.load(new File("home/properties"));
        // Removes every stored alert so one test's alerts don't show in another's counts.
        DB.template().remove(new Query(), AlertInfo.class);
        SiteHolder.setThreadSite("site-a");
    }

    @After
    public void noSite() {
        // Leaves no site bound to the thread for whatever runs next on it.
        SiteHolder.setThreadSite(null);
    }

    AlertService service() {
        MongoTemplate mongo = DB.template();
        AlertService service = new AlertService();
        Fakes.set(service, "mongoTemplate", mongo);
        // The handler receives the called method's name as m and its arguments as a, and returns
        // null for everything except count.
        Fakes.set(service, "alertRepository", Fakes.of(AlertRepository.class, (m, a) -> {
            if (m.equals("count")) {
                // With counts {11500, 10500}, the first call gets 11500 and every later call gets
                // 10500.
                return counts[Math.min(countCalls++, counts.length - 1)];
            }
            calls.add(m.equals("save") ? a[0] : m + Arrays.asList(a));
            return null;
        }));
        return service;
    }

    static void alert(String site, boolean archived, long time) {
        AlertInfo a = new AlertInfo();
        a.setSite(site);
        a.setArchived(archived);
        a.setTime(new Date(time));
        DB.template().insert(a);
    }

    static long stored(String site, boolean archived) {
        return DB.template().count(new Query(Criteria.where("site").is(site).and("archived").is(archived)), AlertInfo.class);
    }

    @Test
    public void anApsAlertIsFiledUnderTheApsSiteAndAFullStoreLosesItsOldestThousandFirst() {
        // Binds the AP to site-b while the thread's site stays site-a, so the site the alert is
        // filed under shows which one the service picked.
        SiteHolder.bindApAndSite("AA-BB-CC-00-33-01", "site-b");
        AlertInfo a = new AlertInfo();
        a.setApMac("AA-BB-CC-00-33-01");
        // The first count, 11500, is over the 11000 limit.
        counts = new long[] {11500, 10500};
        service().addAlert(a);
        // The oldest 1000 by time are cleared before the new alert is saved.
        assertThat(calls, equalTo(Arrays.<Object>asList("clearTop[1000, time]", a)));
        assertThat(a.getSite(), equalTo("site-b"));
        counts = new long[] {10999};
        // 10999 is under the limit; countCalls goes back to 0 so the first count call reads it.
        countCalls = 0;
        AlertInfo b = new AlertInfo();
        service().addAlert(b);
        // Only b's save is added to the two earlier entries, with no clearTop.
        assertThat(calls.size(), equalTo(3));
        // Without an AP MAC the alert is filed under the thread's site.
        assertThat(b.getSite(), equalTo("site-a"));
    }

    @Test
    public void archivingAllAndDeletingTheArchivedActInTheCurrentSiteClearingOldArchivedOnesInEvery() {
        alert("site-a", false, 1000);
        alert("site-a", false, 2000);
        alert("site-b", false, 3000);
        // Only site-a's two alerts become archived; site-b's stays unarchived.
        service().archiveAllAlert(null, new JSONObject());
        assertThat(stored("site-a", true), equalTo(2L));
        assertThat(stored("site-b", false), equalTo(1L));
        alert("site-a", false, 4000);
        alert("site-b", true, 5000);
        // Deletes only site-a's two archived alerts: site-a's unarchived one at 4000 and site-b's
        // archived one at 5000 remain.
        service().deleteAllArchivedAlert(null, new JSONObject());
        assertThat(stored("site-a", true) + "/" + stored("site-a", false), equalTo("0/1"));
        assertThat(stored("site-b", true) + "/" + stored("site-b", false), equalTo("1/1"));
        alert("site-a", true, 6000);
        // Clears archived alerts older than 5500 in every site: site-b's at 5000 goes, while
        // site-a's archived one at 6000 stays. Site-a's unarchived one at 4000 also stays,
        // although it is older.
        service().clearAlerts(new Date(5500));
        assertThat(stored("site-a", true) + "/" + stored("site-b", true) + "/" + stored("site-a", false), equalTo("1/0/1"));
    }
}
