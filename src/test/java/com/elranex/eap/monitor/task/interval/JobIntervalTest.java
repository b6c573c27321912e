package com.elranex.eap.monitor.task.interval;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.nullValue;
import static org.junit.Assert.assertThat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.springframework.scheduling.support.CronSequenceGenerator;

import com.elranex.eap.domain.scheduler.bean.HMS;
import com.elranex.eap.domain.scheduler.bean.ScheduleTime;
import com.elranex.eap.domain.scheduler.bean.TimingType;

/**
 * The cron a schedule is stored and run with (TaskManager runs it through a CronTrigger), and the
 * next run shown for it.
 */
public class JobIntervalTest {

    static ScheduleTime schedule(TimingType type, int h, int m, int s) {
        ScheduleTime t = new ScheduleTime();
        t.setTimingType(type);
        t.setStartTime(new HMS(h, m, s));
        return t;
    }

    static ScheduleTime mondayAndFriday() {
        ScheduleTime t = schedule(TimingType.Weekly, 13, 0, 0);
        t.setMon(true);
        t.setFri(true);
        return t;
    }

    static ScheduleTime monthlyOn31() {
        ScheduleTime t = schedule(TimingType.Monthly, 13, 0, 0);
        t.setDayOfMonth(31);
        return t;
    }

    /** The first run after the given UTC time of the cron built for the schedule. */
    static String firstRunAfter(ScheduleTime t, String utc) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        String cron = JobInterval.generateCron(t);
        // Reading the cron in UTC keeps expected times independent of the machine's zone; next
        // gives the first match strictly after the given time.
        return f.format(new CronSequenceGenerator(cron, TimeZone.getTimeZone("UTC")).next(f.parse(utc)));
    }

    @Test
    public void theCronOfEachTimingTypeRunsAtTheScheduledTimes() throws Exception {
        ScheduleTime hourly = schedule(TimingType.Hourly, 8, 30, 0);
        // Starting 08:30 every 3 hours gives 08:30, 11:30, ...; after 10:00 the next is 11:30.
        hourly.setHour(3);
        assertThat(firstRunAfter(hourly, "2024-01-10 10:00:00"), equalTo("2024-01-10 11:30:00"));
        assertThat(firstRunAfter(schedule(TimingType.Daily, 23, 59, 59), "2024-01-10 10:00:00"),
                equalTo("2024-01-10 23:59:59"));
        // 2024-01-10 is a Wednesday
        assertThat(firstRunAfter(mondayAndFriday(), "2024-01-10 10:00:00"), equalTo("2024-01-12 13:00:00"));
        // Friday's 13:00 is already past at 14:00, so the next run is Monday the 15th.
        assertThat(firstRunAfter(mondayAndFriday(), "2024-01-12 14:00:00"), equalTo("2024-01-15 13:00:00"));
        // April has no 31st, so a schedule on the 31st next runs on May 31.
        assertThat(firstRunAfter(monthlyOn31(), "2024-04-01 00:00:00"), equalTo("2024-05-31 13:00:00"));
        // No schedule gives no cron.
        assertThat(JobInterval.generateCron(null), nullValue());
    }

    @Test
    public void theNextRunShownIsTheNextRunOfTheCron() {
        for (ScheduleTime t : new ScheduleTime[] {schedule(TimingType.Daily, 0, 0, 1), mondayAndFriday(), monthlyOn31()}) {
            long next = JobInterval.getNextExecute(t);
            Date cronNext = new CronSequenceGenerator(JobInterval.generateCron(t)).next(new Date());
            assertThat(t.getTimingType().toString(), new Date(next), equalTo(cronNext));
        }
    }

    @Test
    public void anHourlyScheduleWhoseLastRunOfTheDayIsPastRunsNextAtItsStartHourTheNextDay() {
        // Starting at the current hour every 23 hours, the cron runs once a day, at that hour (from
        // 00:00 it runs at 23:00 too, so before 01:00 the next run is still today).
        ScheduleTime t = schedule(TimingType.Hourly, Calendar.getInstance().get(Calendar.HOUR_OF_DAY), 0, 0);
        t.setHour(23);
        long next = JobInterval.getNextExecute(t);
        Date cronNext = new CronSequenceGenerator(JobInterval.generateCron(t)).next(new Date());
        assertThat(new Date(next), equalTo(cronNext));
    }
}
