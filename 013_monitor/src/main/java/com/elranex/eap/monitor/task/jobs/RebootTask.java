/*
 * Reboots the connected APs of the schedule's site group by group, then moves the stored schedule
 * to its next execution time. prepare pulls four services by bean name from the web context, and
 * run depends on them. run maps the APs' MAC addresses to hop keys through the mesh service and
 * walks keys 3 down to 0. Each group is registered with ResponseTracker under 65535, passed to
 * rebootGroup, polled when the hop is above 0, then unregistered. rebootAp marks each AP as
 * rebooting under its per-MAC lock before publishing a setting event carrying the same 65535 as
 * its sequence id.
 */
package com.elranex.eap.monitor.task.jobs;

import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.constants.EapConstants;
import com.elranex.eap.device.EventType;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eapsetting.SystemConfig;
import com.elranex.eap.domain.message.body.EapConfigBody;
import com.elranex.eap.domain.scheduler.Schedule;
import com.elranex.eap.monitor.event.PublishEvent;
import com.elranex.eap.monitor.mesh.service.StatMeshServiceI;
import com.elranex.eap.monitor.monitor.realtime.ControllerCompatibility;
import com.elranex.eap.monitor.monitor.realtime.RealtimeStatus;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.record.service.VersionServiceI;
import com.elranex.eap.monitor.task.ScheduleTask2;
import com.elranex.eap.monitor.task.context.ScheduleLock;
import com.elranex.eap.monitor.task.interval.JobInterval;
import com.elranex.eap.monitor.task.repo.ScheduleRepository;
import com.elranex.eap.util.spring.WebApplicationContextHolder;
import com.elranex.eap.util.response.ResponseTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.WebApplicationContext;

public class RebootTask extends ScheduleTask2 {
	private ApServiceI apService;
	private VersionServiceI versionService;
	private ScheduleRepository scheduleRepository;
	private StatMeshServiceI statMeshService;
	
	/**
	 * This is the pause between retry rounds in rebootGroup. Counting the first sleep, a group
	 * waits at most 3 s + 60 × 3 s = 183 s.
	 */
	private static final long waitIntervalMillis = 3 * 1000; //ms
	private static final int maxWaitAttempts = 60;
	/**
	 * This caps the status polling in run at 10 sleeps of EapConstants.WAIT_INTERVAL_MILLIS per
	 * group.
	 */
	private static final int maxPollAttempts = 10;

    private Logger logger = LoggerFactory.getLogger(getClass());
	
	public RebootTask(Schedule schedule) {
		super(schedule);
	}

	@Override
	public void prepare() {
		WebApplicationContext ctx = WebApplicationContextHolder.getWebApplicationContext();
		if(null != ctx){
			apService = (ApServiceI) ctx.getBean("apService");
			versionService = (VersionServiceI) ctx.getBean("versionService");
			scheduleRepository = (ScheduleRepository) ctx.getBean("scheduleRepo");
			statMeshService = (StatMeshServiceI) ctx.getBean("statMeshService");
		}else{
			logger.info("web application context is null");
		}
	}

	@Override
	public void run() {
	    String site = getSchedule().getSite();
	    
	    logger.debug("reboot task running...");
	    List<Ap> aps = apService.getSiteConnectedAps(site);
	    // With no connected APs, nothing is rebooted, but the next execution time is still
	    // advanced below.
	    if (!CollectionUtils.isEmpty(aps)) {
        	List<String> macList = new ArrayList<String>();
        	for (Ap ap : aps) {
        		macList.add(ap.getMac());
        	}
        	Map<Integer, Set<String>> orderedAps = statMeshService.getHopMap(macList);
        	if (orderedAps != null) {
        		logger.debug("all: " + orderedAps.toString());
        		// Higher hop keys are handled first. Only keys 3 to 0 are visited, so APs under
        		// any other key are not rebooted.
        		for (int hop = 3; hop >= 0; hop--) {
        			Set<String> now = orderedAps.get(hop);
        			if (CollectionUtils.isEmpty(now)) {
        				continue;
        			}
        			logger.debug("now: " + now.toString());
        			// The group is registered before its reboot, under the same 65535 that
        			// rebootAp sets as the sequence id.
        			ResponseTracker.register(65535, now);
        			rebootGroup(now);

        			// For hops above 0, run waits until the tracker reports status 2 for the group
        			// or 10 polls pass, whichever comes first. Hop 0 is the last group and is not
        			// waited on.
        			if (hop > 0) {
        				int count = 0;
        				while ((ResponseTracker.getStatus(65535, now) != 2)
        						&& count < maxPollAttempts) {
        					try {
        						Thread.sleep(EapConstants.WAIT_INTERVAL_MILLIS);
        					} catch (InterruptedException e) {
        						logger.warn(e.toString(), e);
        					}
        					count++;
        				}
        			}
        			// The group is unregistered whether or not status 2 was reached.
        			ResponseTracker.unregister(65535, now);
        		}
        	}
        }
	    updateNextExecute();
	}
	
	/*
	 * Reboots the APs of the group that can be rebooted now. APs that are not
	 * busy but can not be rebooted yet are put to finalGroups and retried
	 * every waitIntervalMillis.
	 * modefiedCount's max value is 60, 60 * waitIntervalMillis(3000ms) = 3mins,
	 */
	private void rebootGroup(Set<String> group) {
		logger.debug("now: " + group);
		List<String> finalGroups = new ArrayList<String>();
		for (String mac : group) {
			// APs ready now reboot at once. Busy APs are left out entirely, and the rest go to
			// finalGroups for retries.
			if (ControllerCompatibility.isRebootNow(mac)) {
				rebootAp(mac);
			} else if (!ControllerCompatibility.isBusy(mac)) {
				finalGroups.add(mac);
			}
		}

		if (!finalGroups.isEmpty()) {
			try {
				Thread.sleep(waitIntervalMillis);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			int modefiedCount = 0;
			while (!finalGroups.isEmpty()
					&& (modefiedCount < maxWaitAttempts)) {
				for (int i = 0; i < finalGroups.size(); i++) {
					String mac = finalGroups.get(i);
					if (ControllerCompatibility.isRebootNow(mac)) {
						rebootAp(mac);
						// Decrementing i after the removal keeps the loop from skipping the
						// element that shifts into slot i.
						finalGroups.remove(i--);
					}
				}

				try {
					Thread.sleep(waitIntervalMillis);
					// After 60 counted rounds, any MAC still waiting is dropped without a reboot.
					++modefiedCount;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}	
	
	private void rebootAp(String mac) {
		// Both status stores are updated while holding the MAC's lock, so others that take the
		// same lock see the two updates together.
		synchronized (LockRegistry.getLock(mac)) {
			ControllerCompatibility.setRealtimeStatus(mac, RealtimeStatus.rebooting);
			apService.setApRealtimeStatus(mac, RealtimeStatus.rebooting);
		}
		
		EapConfigBody body = new EapConfigBody();
		SystemConfig system = new SystemConfig();
		system.setAction(0);
		body.setSystem(system);
		// The message carries the AP's current base setting version, system action 0 and the fixed
		// sequence id 65535, and is published as a setting event addressed to that MAC.
		body.setConfigVersion(versionService.getSettingVersion(mac).getBase());
		body.setSequenceId(65535);
		PublishEvent.publishEvent(EventType.EVENT_SETTING, EapConfigBody.class, body, mac);
		logger.debug("reboot successfully for mac : " + mac);
	}
	
	// Moves the stored schedule on to its next execution time
	private void updateNextExecute(){
	    // The schedule is reloaded under its schedule lock instead of using the in-memory copy,
	    // and saved only if it still exists.
	    synchronized (ScheduleLock.getScheduleLock(getScheduleId())) {
	        Schedule schedule = scheduleRepository.findOne(getScheduleId());
    	    if (schedule != null) {
    	        schedule.setNextExecute(JobInterval.getNextExecute(schedule.getScheduleTime()));
    	        scheduleRepository.save(schedule);
    	    }
		}
	}
}
