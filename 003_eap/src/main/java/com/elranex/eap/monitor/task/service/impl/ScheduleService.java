/*
 * Manages schedules: it stores them through ScheduleRepository and keeps TaskManager's running
 * tasks in step with each row's enable flag and cron. Add and refresh derive the cron expression
 * and next execution time from the schedule time through JobInterval before saving. Refresh,
 * enable, disable and delete take the per-id lock from ScheduleLock, so changes to one schedule's
 * row and task happen one at a time. Tasks are built by ScheduleTaskFactory in startSchedule and
 * stopped by id through TaskManager.cancelTask. Listing and counting pass paging, sorting and
 * filters straight to the repository's custom queries.
 */
package com.elranex.eap.monitor.task.service.impl;

import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.scheduler.Schedule;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.monitor.task.ScheduleTask;
import com.elranex.eap.monitor.task.ScheduleTaskFactory;
import com.elranex.eap.monitor.task.context.ScheduleLock;
import com.elranex.eap.monitor.task.interval.JobInterval;
import com.elranex.eap.monitor.task.repo.ScheduleRepository;
import com.elranex.eap.monitor.task.service.ScheduleServiceI;
import com.elranex.eap.service.impl.AbstractFilterService;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.util.common.CollectionUtil;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component(value = "scheduleService")
public class ScheduleService extends AbstractFilterService<Schedule> implements ScheduleServiceI{

	@Autowired
	private ScheduleRepository scheduleRepo;
	
	@Autowired
	private TaskManager taskManager;
	
	@Override
	public List<Schedule> getList(QueryPage queryPage) {
		// Each shorter getList overload fills its missing arguments with null and ends in the
		// four-argument version.
		return getList(queryPage, null);
	}

	@Override
	public List<Schedule> getList(QueryPage queryPage, QuerySort querySort){
		return getList(queryPage, querySort, null, null);
	}

	@Override
	public List<Schedule> getList(QueryPage queryPage,
			List<QueryFilter> filters, List<QueryFilter> searchFilters) {
		return getList(queryPage, null, filters, searchFilters);
	}

	@Override
	public List<Schedule> getList(QueryPage queryPage, QuerySort querySort,
			List<QueryFilter> filters, List<QueryFilter> searchFilters) {

		// Paging, sorting and both filter lists go to the repository's custom query as given,
		// nulls included.
		return scheduleRepo.getByFilters(queryPage, querySort, filters, searchFilters);
	}

	@Override
	public long count(List<QueryFilter> filters, List<QueryFilter> searchFilters) {

		return scheduleRepo.countByFilters(filters, searchFilters);
	}

	@Override
	public List<Schedule> getEnableSchedules() {
		
		return scheduleRepo.findByEnable(true);
	}
	@Override
	public OperationResult addSchedule(Schedule schedule) {
		if (schedule == null)
			return ConstVar.PARAM_ERROR_OR;
		
		// The site always comes from the current thread, overwriting any site the caller set.
		schedule.setSite(SiteHolder.getThreadSite());
		schedule.setScheduleCron(JobInterval.generateCron(schedule.getScheduleTime()));
		schedule.setNextExecute(JobInterval.getNextExecute(schedule.getScheduleTime()));
		Schedule dbSchedule = scheduleRepo.save(schedule);
		// if the schedule is enabled, create a new schedule task and start
		if (schedule.isEnable()) {
			// The task is built from the saved instance that save returns, while the enable check
			// reads the caller's object.
			startSchedule(dbSchedule);
		}
		
		return new OperationResult(true, null, dbSchedule);
	}

	@Override
	public OperationResult refreshSchedule(Schedule schedule) {
		if (schedule == null)
			return ConstVar.PARAM_ERROR_OR;
		
		// Unlike addSchedule, a site already on the schedule is kept; only a missing one is filled
		// from the thread.
		if (schedule.getSite() == null) {
			schedule.setSite(SiteHolder.getThreadSite());
		}
		
		// Holding the per-id lock keeps refresh from interleaving with enable, disable or delete
		// of the same schedule, so the row and its running task change together.
		synchronized (ScheduleLock.getScheduleLock(schedule.getScheduleId())) {
		
			// Judge if the schedule is modified. If the schedule time is changed,
			// generate a new cron expression and cancel the schedule task
			
			// Query the schedule from the database
			Schedule dbSchedule = scheduleRepo.findOne(schedule.getScheduleId());
			// Comparing the stored cron with one regenerated from the new time tells whether the
			// timing changed.
			String newCron = JobInterval.generateCron(schedule.getScheduleTime());
			// Time doesn't change
			if (dbSchedule.getScheduleCron().equals(newCron)) {
				schedule.setScheduleCron(newCron);
				// Keep the previous next execute time
				schedule.setNextExecute(dbSchedule.getNextExecute());
				// The incoming object is saved as a whole, so its enable flag and other fields
				// replace the stored ones.
				scheduleRepo.save(schedule);
				
				// Status change, disabled -> enabled
				if (schedule.isEnable() && !dbSchedule.isEnable()) {
					// An enabled schedule that stays enabled with the same cron keeps its running
					// task untouched.
					startSchedule(schedule);
				}
				// Status change enabled -> disabled
				if (!schedule.isEnable() && dbSchedule.isEnable()) {
					taskManager.cancelTask(schedule.getScheduleId());
				}
			}
			// Time changed
			else {
				// refresh schedule in database
				schedule.setScheduleCron(newCron);
				// A new time resets the next execution instead of keeping the stored one.
				schedule.setNextExecute(JobInterval.getNextExecute(schedule.getScheduleTime()));
				scheduleRepo.save(schedule);
				// restart/cancel the schedule task
				taskManager.cancelTask(schedule.getScheduleId());
				// The old task has been cancelled in every case; a disabled schedule ends with no
				// task, and an enabled one is started again on the new cron.
				if (schedule.isEnable()) {
					startSchedule(schedule);
				}
			}
			
		}
		
		return ConstVar.SUCCESS_OR;
	}

	@Override
	public OperationResult deleteSchedule(String scheduleId) {
		if (scheduleId == null)
			return ConstVar.PARAM_ERROR_OR;
		
		Schedule delSchedule = scheduleRepo.findOne(scheduleId);
		// A missing row is reported as a failure, and nothing is cancelled in that case.
		if (delSchedule == null)
			return new OperationResult(false, "Task to be deleted is not exist.");
		
		// Delete the schedule from database and  cancel the task
		synchronized (ScheduleLock.getScheduleLock(scheduleId)) {
			
			scheduleRepo.delete(delSchedule);
			// Cancelling inside the same lock as the delete means an enable of this id cannot
			// restart the task between the two steps.
			taskManager.cancelTask(scheduleId);
			
		}
		
		return ConstVar.SUCCESS_OR;
	}

	@Override
	public OperationResult enableSchedule(String scheduleId) {
		if (scheduleId == null)
			return ConstVar.PARAM_ERROR_OR;
		
		synchronized (ScheduleLock.getScheduleLock(scheduleId)) {
		
			Schedule schedule = scheduleRepo.findOne(scheduleId);
			if (schedule == null)
				return new OperationResult(false, "Task to be enabled is not exist.");
			// Enabling an already enabled schedule fails without touching the row, so this path
			// does not start a second task.
			if (schedule.isEnable())
				return new OperationResult(false, "Task " + schedule.getScheduleName() + " is alreadly enabled.");
			
			// Update schedule in database and start new task
			schedule.setNextExecute(JobInterval.getNextExecute(schedule.getScheduleTime()));
			// A weekly schedule saved switched off with no weekday has no next time and cannot run.
			if (schedule.getNextExecute() == 0)
				return new OperationResult(false, "Please select at least one day of the week.");
			// The flag is set only after the next-time check, so a failed check leaves the stored
			// row unchanged.
			schedule.setEnable(true);
			scheduleRepo.save(schedule);
			startSchedule(schedule);
			
		}
		
		return ConstVar.SUCCESS_OR;
	}

	@Override
	public OperationResult disableSchedule(String scheduleId) {
		if (scheduleId == null)
			return ConstVar.PARAM_ERROR_OR;
		
		synchronized (ScheduleLock.getScheduleLock(scheduleId)) {
		
			Schedule schedule = scheduleRepo.findOne(scheduleId);
			if (schedule == null)
				return new OperationResult(false, "Task to be disabled is not exist.");
			if (!schedule.isEnable())
				return new OperationResult(false, "Task " + schedule.getScheduleName() + " is alreadly disabled.");
			
			// Cancel the schedule
			schedule.setEnable(false);
			scheduleRepo.save(schedule);
			// The row is saved as disabled before the task is cancelled, both under the lock.
			taskManager.cancelTask(scheduleId);
			
		}
		
		return ConstVar.SUCCESS_OR;
	}

	private void startSchedule(Schedule schedule) {
		// Create a new ScheduleTask and start it
		ScheduleTask scheduleTask = ScheduleTaskFactory.createScheduleTask(schedule);
		// The factory can return null; the schedule then stays saved but no task is started.
		if (scheduleTask != null) {
			taskManager.startTask(scheduleTask);
		}		
	}
	
	
	@Override
	public Schedule getSchedule(String scheduleId) {
		
		return scheduleRepo.findOne(scheduleId);
	}

	@Override
	public List<Schedule> getAllSchedules() {
		
		// findAll gives an Iterable, which is converted here into a List.
		return CollectionUtil.toList(scheduleRepo.findAll());
	}
	
	
	@Override
	public void deletAllSchedules() {
		
		// Query all saved schedules and delete them 
		List<Schedule> delSchedules = getAllSchedules();
		if (!CollectionUtils.isEmpty(delSchedules)) {
			for (Schedule schedule : delSchedules) {
				// Each row goes through deleteSchedule, so it is looked up again, locked by its id
				// and has its task cancelled.
				deleteSchedule(schedule.getScheduleId());
			}
		}
	}
	
	@Override
	public void deleteBySite() {

		// This covers only the calling thread's site. The rows are removed in one repository call,
		// and their running tasks are cancelled.
		List<Schedule> siteSchedules = scheduleRepo.findBySite(SiteHolder.getThreadSite());
		if (!CollectionUtils.isEmpty(siteSchedules)) {
			// No per-schedule lock is taken here; the tasks are cancelled by id after the rows are
			// gone.
			scheduleRepo.delete(siteSchedules);
			for (Schedule s : siteSchedules) {
				taskManager.cancelTask(s.getScheduleId());
			}
		}
	}
}
