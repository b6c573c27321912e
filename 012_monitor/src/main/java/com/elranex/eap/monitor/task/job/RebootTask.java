/*
 * Reboots every connected access point of the schedule's site one hop layer at a time, then stores
 * the schedule's next run time. init pulls the AP, version, schedule and mesh services from the
 * web application context by bean name, so it must be called before run. run groups the connected
 * MACs by mesh hop count and walks from hop 3 down to hop 0. Each layer is registered with
 * ApSetOps and rebooted through rebootAps. For hops above 0 the code then waits on the layer's
 * state before unregistering it. rebootAp marks one AP as rebooting and broadcasts a setting event
 * to it.
 */
package com.elranex.eap.monitor.task.job;

import com.elranex.eap.constant.CommonConstants;
import com.elranex.eap.device.EventType;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eapsetting.SystemConfig;
import com.elranex.eap.domain.message.body.EapConfigBody;
import com.elranex.eap.domain.scheduler.Schedule;
import com.elranex.eap.domain.scheduler.bean.ScheduleTime;
import com.elranex.eap.monitor.events.MonitorEvents;
import com.elranex.eap.monitor.mesh.service.MeshTopologyService;
import com.elranex.eap.monitor.monitor.realtime.RealtimeStatus;
import com.elranex.eap.monitor.monitor.realtime.RealtimeStatusCache;
import com.elranex.eap.monitor.monitor.service.ApService2;
import com.elranex.eap.monitor.record.service.VersionManager;
import com.elranex.eap.monitor.task.ScheduleTask;
import com.elranex.eap.monitor.task.registry.LockRegistry;
import com.elranex.eap.monitor.task.repo.ScheduleRepository;
import com.elranex.eap.monitor.task.util.CronUtils;
import com.elranex.eap.util.search.ApSetOps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.WebApplicationContext;

/**
 * reboot
 */
public class RebootTask extends ScheduleTask {

    private ApService2 apService;

    private VersionManager versionService;

    private ScheduleRepository scheduleRepo;

    private MeshTopologyService meshStatService;

    private static final long RETRY_INTERVAL_MS = 3 * 1000;

    /**
     * With RETRY_INTERVAL_MS this caps the retries at 60 × 3 s = 180 s per hop layer, plus the
     * first 3 s pause.
     */
    private static final int MAX_WAIT_ROUNDS = 60;

    private static final int MAX_POLL_COUNT = 10;

    private Logger LOGGER = LoggerFactory.getLogger(getClass());


    public RebootTask(Schedule schedule) {
        super(schedule);
    }


    @Override
    public void init() {
        WebApplicationContext context = com.elranex.eap.util.spring.WebApplicationContextHolder.getWebApplicationContext();
        if (null != context) {
            // Beans are fetched by name and cast, so these names must match the registered beans.
            // With a null context every service stays null.
            this.apService = (ApService2) context.getBean("apService");
            this.versionService = (VersionManager) context.getBean("versionService");
            this.scheduleRepo = (ScheduleRepository) context.getBean("scheduleRepo");
            this.meshStatService = (MeshTopologyService) context.getBean("statMeshService");
        } else {
            LOGGER.info("web application context is null");
        }
    }


    @Override
    public void run() {
        LOGGER.debug("reboot task running...");
        // Only connected APs are taken. With none, nothing is rebooted, but the next run time is
        // still updated below.
        List<Ap> apList = this.apService.getSiteConnectedAps(this.getSchedule().getSite());
        if (!CollectionUtils.isEmpty(apList)) {
            List<String> macList = new ArrayList<>();
            // 获取连接成功的列表
            for (Ap ap : apList) {
                macList.add(ap.getMac());
            }
            Map<Integer, Set<String>> meshStat = this.meshStatService.getHopMap(macList);
            //无法获取apHopRelation，不执行有序重启
            if (meshStat != null) {
                LOGGER.debug("all: " + meshStat.toString());
                // Hop 3 is rebooted first and hop 0 last. Hop counts outside 0 to 3 in the map are
                // never visited.
                for (int i = 3; i >= 0; i--) {
                    Set<String> currentHopStat = meshStat.get(i);
                    if (CollectionUtils.isEmpty(currentHopStat)) {
                        continue;
                    }
                    LOGGER.debug("now: " + currentHopStat.toString());
                    // The same key, 65535, is passed to register, getState and unregister, so all
                    // three calls address the same tracked set.
                    ApSetOps.register(65535, currentHopStat);
                    rebootAps(currentHopStat);

                    // wait all ap current hop search finished
                    if (i > 0) {   //  not hop0,need to wait for all items searched
                        int pollCount = 0;
                        // Because of short-circuit evaluation, pollCount rises only while the
                        // state is not 2. The loop therefore sleeps at most MAX_POLL_COUNT (10)
                        // times, then moves on whether or not the state was reached.
                        while (ApSetOps.getState(65535, currentHopStat).intValue() != 2
                                && pollCount++ < MAX_POLL_COUNT) {
                            try {
                                Thread.sleep(CommonConstants.SEARCH_POLL_INTERVAL);
                            } catch (InterruptedException e) {
                                LOGGER.warn(e.toString(), e);
                            }
                        }
                    }

                    // The set is unregistered even when the wait timed out, so no layer stays
                    // registered.
                    ApSetOps.unregister(65535, currentHopStat);
                }
            }
        }

        this.updateNextExecute();
    }


    /**
     * reboot aps
     *
     * @param apMacs
     */
    private void rebootAps(Set<String> apMacs) {
        LOGGER.debug("now: " + apMacs);
        // An AP that is not rebootable yet but is not broadcast-disconnected is queued for retry.
        // A broadcast-disconnected AP is dropped and never retried.
        List<String> oldAps = new ArrayList<>();
        for (String mac : apMacs) {
            boolean rebootStatus = RealtimeStatusCache.isRebootable(mac);
            if (rebootStatus) {
                rebootAp(mac);
            } else {
                boolean bcastDisconn = RealtimeStatusCache.isBroadcastDisconnected(mac);  //广播无应答的AP
                if (!bcastDisconn) {
                    oldAps.add(mac);
                }
            }
        }

        // poll the remaining aps until they can be rebooted
        if (!oldAps.isEmpty()) {
            try {
                Thread.sleep(RETRY_INTERVAL_MS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            int i = 0;
            // Each round retries the whole queue and then sleeps. The loop ends when the queue is
            // empty or after MAX_WAIT_ROUNDS rounds, and any AP still queued at that point is not
            // rebooted.
            while (!oldAps.isEmpty() && i < MAX_WAIT_ROUNDS) {
                for (int j = 0; j < oldAps.size(); j++) {
                    String mac = oldAps.get(j);
                    boolean rebootStatus = RealtimeStatusCache.isRebootable(mac);
                    if (rebootStatus) {
                        rebootAp(mac);
                        // j-- undoes the index step after a removal, so the element that shifts
                        // into slot j is not skipped.
                        oldAps.remove(j--);
                    }
                }
                try {
                    Thread.sleep(RETRY_INTERVAL_MS);
                    i++;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (i == MAX_WAIT_ROUNDS) {
                List<String> emptySettingMacs = new ArrayList<>();
                for (String mac : oldAps) {
                    emptySettingMacs.add(mac);
                }
            }
        }
    }


    /**
     * reboot ap
     *
     * @param ap
     */
    private void rebootAp(String ap) {
        Object lock = com.elranex.eap.common.lock.LockRegistry.getLock(ap);
        // The cache and the stored status both change to rebooting under the per-MAC lock, so
        // other holders of that lock see them change together.
        synchronized (lock) {
            RealtimeStatusCache.putStatus(ap, RealtimeStatus.rebooting);
            apService.setApRealtimeStatus(ap, RealtimeStatus.rebooting);
        }
        EapConfigBody eapConfig = new EapConfigBody();
        SystemConfig system = new SystemConfig();
        system.setAction(0);
        eapConfig.setSystem(system);
        // The event carries the AP's current base setting version and sequence id 65535.
        eapConfig.setConfigVersion(versionService.getSettingVersion(ap).getBase());
        eapConfig.setSequenceId(65535);
        MonitorEvents.broadcastEvent(EventType.EVENT_SETTING, EapConfigBody.class, eapConfig, ap);
        LOGGER.debug("reboot successfully for mac : " + ap);
    }


    private void updateNextExecute() {
        // This lock is per schedule id and comes from the task registry's LockRegistry, a
        // different class from the one used in rebootAp. The schedule is reloaded inside the lock,
        // and a schedule deleted meanwhile is skipped.
        synchronized (LockRegistry.lockFor(this.getScheduleId())) {
            Schedule toSave = this.scheduleRepo.findOne(this.getScheduleId());
            if (toSave != null) {
                ScheduleTime scheduleTime = toSave.getScheduleTime();
                toSave.setNextExecute(CronUtils.nextExecuteTime(scheduleTime));
                this.scheduleRepo.save(toSave);
            }
        }
    }

}
