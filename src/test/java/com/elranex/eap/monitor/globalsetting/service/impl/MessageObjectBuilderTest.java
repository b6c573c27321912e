/*
 * Builds MessageObjectBuilder directly and sets its repositories by field name through Fakes.set.
 * Each test feeds in one stored setting and reads the message object the AP would get: the time
 * config, the daylight saving rule, and a cloned MAC filter association config.
 */
package com.elranex.eap.monitor.globalsetting.service.impl;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.junit.Assert.assertThat;

import java.util.Arrays;
import java.util.GregorianCalendar;

import org.junit.Test;

import com.elranex.eap.Fakes;
import com.elranex.eap.domain.eapsetting.DaylightSaving;
import com.elranex.eap.domain.eapsetting.MacFilterAssocConfig;
import com.elranex.eap.domain.eapsetting.MacFilterAssocRule;
import com.elranex.eap.domain.eapsetting.TimeConfig;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.globalsetting.TimeSetting;
import com.elranex.eap.domain.globalsetting.bean.Month;
import com.elranex.eap.domain.globalsetting.bean.RecurringTime;
import com.elranex.eap.domain.globalsetting.bean.WeekDay;
import com.elranex.eap.domain.globalsetting.bean.WeekNum;
import com.elranex.eap.monitor.globalsetting.repo.SsidRepository;
import com.elranex.eap.monitor.globalsetting.repo.TimeSettingRepository;

/**
 * The time setting as the AP receives it: the zone offset shifted to be never negative, the
 * clock running on from when it was saved, and a recurring daylight saving rule.
 */
public class MessageObjectBuilderTest {

    static MessageObjectBuilder builder(TimeSetting stored) {
        MessageObjectBuilder builder = new MessageObjectBuilder();
        // The fake returns the stored setting only when the first argument is "time", so the
        // builder has to ask for that key; every other call gets null.
        Fakes.set(builder, "timeSettingRepository", Fakes.of(TimeSettingRepository.class, (m, a) -> "time".equals(a[0]) ? stored : null));
        return builder;
    }

    static RecurringTime at(WeekNum week, WeekDay day, Month month, int hour) {
        RecurringTime t = new RecurringTime();
        t.setWeekNum(week);
        t.setWeekDay(day);
        t.setMonth(month);
        t.setHour(hour);
        // Every time gets minute 30, so both expected lists end in 30.
        t.setMin(30);
        return t;
    }

    @Test
    public void theApGetsTheZoneShiftedBy720AndTheClockRunOnSinceTheSave() {
        TimeSetting t = new TimeSetting();
        // -480 + 720 = 240, the zone the AP must get.
        t.setTimeZone(-480);
        // GregorianCalendar months count from 0, so this is 8 March 2020 at 23:59:00.
        t.setDateTime(new GregorianCalendar(2020, 2, 8, 23, 59, 0).getTime());
        // Saved 90 s ago: 23:59:00 plus 90 s is 00:00:30 on 9 March, the value the assertion below
        // expects.
        t.setLastModifiedTime(System.currentTimeMillis() - 90_000);
        t.setNtpServerI("127.0.0.1");
        TimeConfig config = builder(t).createTimeConfig();
        assertThat(config.getTimeZone(), equalTo(240));
        // Only the first seven characters of the time are compared ("00:00:3"), so the seconds may
        // be anything from 30 to 39, which allows for the test's own run time.
        assertThat(config.getDate() + " " + config.getTime().substring(0, 7), equalTo("2020/03/09 00:00:3"));
        assertThat(config.getNtpServer1(), equalTo("127.0.0.1"));
    }

    @Test
    public void aRecurringDaylightSavingCountsWeeksAndMonthsFromOneAndWeekdaysFromSunday() {
        TimeSetting t = new TimeSetting();
        t.setDayLightSavingEnable(true);
        t.setMode("recurring");
        t.setTimeOffsetRec(60);
        t.setRecurringStart(at(WeekNum.Second, WeekDay.Sun, Month.Mar, 2));
        t.setRecurringEnd(at(WeekNum.Last, WeekDay.Sat, Month.Nov, 3));
        DaylightSaving d = builder(t).createDaylightSaving();
        assertThat(d.getDstMode(), equalTo(1));
        assertThat(d.getRecurringTimeOffset(), equalTo(60));
        // Second Sunday of March at 02:30 gives count 2, weekday 0 and month 3. Last Saturday of
        // November at 03:30 gives count 5, weekday 6 and month 11, so "last" is sent as 5.
        assertThat(Arrays.asList(d.getStartCount(), d.getStartWeekday(), d.getStartMonth(), d.getStartHour(), d.getStartMin()),
                equalTo(Arrays.asList(2, 0, 3, 2, 30)));
        assertThat(Arrays.asList(d.getEndCount(), d.getEndWeekday(), d.getEndMonth(), d.getEndHour(), d.getEndMin()),
                equalTo(Arrays.asList(5, 6, 11, 3, 30)));
    }

    @Test
    public void anAssociationConfigClonedForOneApKeepsItsOwnRules() {
        Ssid ssid = new Ssid();
        ssid.setId("s1");
        ssid.setName("Lab");
        MessageObjectBuilder builder = new MessageObjectBuilder();
        Fakes.set(builder, "ssidRepository", Fakes.of(SsidRepository.class, (m, a) -> "findAll".equals(m) ? Arrays.asList(ssid) : null));
        MacFilterAssocConfig config = builder.createMacFilterAssocConfig(Arrays.asList("s1"));
        // The copy must have its own list and rule objects: renaming the SSID and adding a rule in
        // the copy leave the original with one rule, still named "Lab".
        MacFilterAssocConfig forOneAp = (MacFilterAssocConfig) config.clone();
        forOneAp.getRule().get(0).setSsid("Lab-override");
        forOneAp.getRule().add(new MacFilterAssocRule());
        assertThat(config.getRule().size(), equalTo(1));
        assertThat(config.getRule().get(0).getSsid(), equalTo("Lab"));
    }
}
