/*
 * Reboots every connected AP of the schedule's site, then stores the schedule's next run time.
 * init takes the services from the Spring web context. run sends a reboot setting to each AP
 * already in init state, polls the rest every three seconds for up to 60 rounds, and logs those
 * still not ready. Last, it recomputes nextExecute through JobInterval under the per-schedule lock
 * from ScheduleLock.
 */
package com.elranex.eap.monitor.task.jobs;

import com.elranex.eap.concurrent.mongo.MongodbWriteLockHolder;
import com.elranex.eap.device.EventType;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eapsetting.SystemConfig;
import com.elranex.eap.domain.message.body.EapConfigBody;
import com.elranex.eap.domain.scheduler.Schedule;
import com.elranex.eap.monitor.event.PublishEvent;
import com.elranex.eap.monitor.monitor.realtime.ApStatusStore;
import com.elranex.eap.monitor.monitor.realtime.RealtimeStatus;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.record.service.VersionServiceI;
import com.elranex.eap.monitor.task.AbstractScheduleTask;
import com.elranex.eap.monitor.task.context.ScheduleLock;
import com.elranex.eap.monitor.task.interval.JobInterval;
import com.elranex.eap.monitor.task.repo.ScheduleRepository;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.WebApplicationContext;

public class RebootJob extends AbstractScheduleTask {

    private ApServiceI apService;

    private VersionServiceI versionService;

    private ScheduleRepository scheduleRepo;

    /**
     * Pause between polls of APs that are not yet ready; with 60 rounds the wait ends after about
     * three minutes.
     */
    private static final long REBOOT_SLEEP_PERIOD = 3000L;

    private static final int REBOOT_SLEEP_TIME = 60;

    private Logger logger = LoggerFactory.getLogger(getClass());

    public RebootJob(Schedule schedule) {
        super(schedule);
    }

    /**
     * Called from the superclass constructor before this class's field initializers run. The three
     * service fields have no initializer, so the values set here are kept; giving them one would
     * wipe them.
     */
    @Override
    public void init() {
        WebApplicationContext webApplicationContext = WebApplicationContextHolder.getWebApplicationContext();
        if (null != webApplicationContext) {
            apService = webApplicationContext.getBean(ApServiceI.class);
            versionService = (VersionServiceI) webApplicationContext.getBean("versionService");
            scheduleRepo = (ScheduleRepository) webApplicationContext.getBean("scheduleRepo");
        } else {
            logger.info("web application context is null");
        }
    }

    @Override
    public void run() {
        logger.debug("reboot task running...");
        List<Ap> connectedAps = apService.getSiteConnectedAps(getSchedule().getSite());
        List<Ap> notReadyAps = new ArrayList<>();
        if (!CollectionUtils.isEmpty(connectedAps)) {
            for (Ap ap : connectedAps) {
                String apMac = ap.getMac();
                if (ApStatusStore.isInit(apMac)) {
                    reboot(apMac);
                } else {
                    // APs already marked rebooting, for example by an earlier run, are neither
                    // rebooted again nor waited for.
                    if (!ApStatusStore.isRebooting(apMac)) {
                        notReadyAps.add(ap);
                    }
                }
            }
            if (!notReadyAps.isEmpty()) {
                try {
                    Thread.sleep(REBOOT_SLEEP_PERIOD);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                int sleepTime = 0;
                while (!notReadyAps.isEmpty() && sleepTime < REBOOT_SLEEP_TIME) {
                    for (int i = 0; i < notReadyAps.size(); i++) {
                        String apMac = notReadyAps.get(i).getMac();
                        if (ApStatusStore.isInit(apMac)) {
                            reboot(apMac);
                            // Steps the index back so the element shifted into slot i is still
                            // checked.
                            notReadyAps.remove(i--);
                        }
                    }
                    try {
                        Thread.sleep(REBOOT_SLEEP_PERIOD);
                        sleepTime++;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Equals 60 only when every poll round was used up; APs rebooted in time have
                // already left the list.
                if (sleepTime == REBOOT_SLEEP_TIME) {
                    List<String> rebootFails = new ArrayList<>();
                    for (Ap ap : notReadyAps) {
                        rebootFails.add(ap.getMac());
                    }
                    logger.info("Reboot fail : " + rebootFails);
                }
            }
        }
        // Runs even when the site has no connected APs, so nextExecute is recomputed after every
        // run.
        refreshNextExecuteTime();
    }

    private void reboot(String apMac) {
        final Object lock = MongodbWriteLockHolder.getLock(apMac);
        // The status is set under the MAC's write lock so the in-memory store and the stored
        // status change together, and later runs skip this AP.
        synchronized (lock) {
            ApStatusStore.add(apMac, RealtimeStatus.rebooting);
            apService.setApRealtimeStatus(apMac, RealtimeStatus.rebooting);
        }
        EapConfigBody ecb = new EapConfigBody();
        SystemConfig ss = new SystemConfig();
        ss.setAction(0);
        ecb.setSystem(ss);
        ecb.setConfigVersion(versionService.getSettingVersion(apMac).getBase());
        ecb.setSequenceId(65535);
        PublishEvent.publishEvent(EventType.EVENT_SETTING, EapConfigBody.class, ecb, apMac);
        logger.debug("reboot successfully for mac : " + apMac);
    }

    //every time run we refresh the schedule for next execute time
    private void refreshNextExecuteTime() {
        final Object scheduleLock = ScheduleLock.getScheduleLock(getTaskId());
        synchronized (scheduleLock) {
            // Re-read under the lock so the latest stored ScheduleTime is used; a schedule that
            // has been deleted is not saved again.
            Schedule schedule = scheduleRepo.findOne(getTaskId());
            if (schedule != null) {
                schedule.setNextExecute(JobInterval.getNextExecute(schedule.getScheduleTime()));
                scheduleRepo.save(schedule);
            }
        }
    }
}
