/*
 * Tests ScheduleService against a Mongo template from the Fakes.Mongo class rule, through a
 * repository fake that reads and writes via that template. It also checks what CronUtils makes of
 * a weekly time with no weekday set.
 */
package com.elranex.eap.monitor.task.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;

import com.elranex.eap.Fakes;
import com.elranex.eap.domain.scheduler.Schedule;
import com.elranex.eap.domain.scheduler.bean.HMS;
import com.elranex.eap.domain.scheduler.bean.ScheduleTime;
import com.elranex.eap.domain.scheduler.bean.TimingType;
import com.elranex.eap.monitor.task.repo.ScheduleRepository;
import com.elranex.eap.monitor.task.util.CronUtils;

/**
 * Enabling and disabling a schedule is stored, so getSchedule and the next start see it; a weekly
 * schedule with no weekday gets its cron and no next time.
 */
public class ScheduleServiceTest {

    @ClassRule
    public static final Fakes.Mongo DB = new Fakes.Mongo();

    @Test
    public void enableAndDisableAreStored() {
        ScheduleService service = new ScheduleService();
        // findOne reads by id. Every other call, a save included, writes its first argument and
        // returns it, so whatever the service stores is what getSchedule reads next.
        Fakes.set(service, "scheduleRepo", Fakes.of(ScheduleRepository.class, (m, a) -> {
            if (m.equals("findOne")) {
                return DB.template().findById(a[0], Schedule.class);
            }
            DB.template().save(a[0]);
            return a[0];
        }));
        Fakes.set(service, "taskManager", new TaskManager());
        Schedule schedule = new Schedule();
        schedule.setScheduleId("s1");
        schedule.setScheduleType("LogEmail");
        ScheduleTime time = new ScheduleTime();
        time.setTimingType(TimingType.Daily);
        time.setStartTime(new HMS(3, 0, 0));
        schedule.setScheduleTime(time);
        // Saved straight into the database so that findOne can find it by the id "s1".
        DB.template().save(schedule);
        assertTrue(service.enableSchedule("s1").isSuccess());
        assertTrue(service.getSchedule("s1").isEnable());
        assertTrue(service.disableSchedule("s1").isSuccess());
        assertFalse(service.getSchedule("s1").isEnable());
    }

    @Test
    public void aWeeklyScheduleWithNoWeekdayHasNoNextTime() {
        ScheduleTime time = new ScheduleTime();
        time.setTimingType(TimingType.Weekly);
        time.setStartTime(new HMS(3, 0, 0));
        // HMS(3, 0, 0) gives the fields "0 0 3", then "?" for day of month and "*" for month. The
        // weekday field that would follow is not checked.
        assertTrue(CronUtils.toCronExpression(time).startsWith("0 0 3 ? * "));
        // 0 is the value for no next time.
        assertEquals(0L, CronUtils.nextExecuteTime(time));
    }
}
