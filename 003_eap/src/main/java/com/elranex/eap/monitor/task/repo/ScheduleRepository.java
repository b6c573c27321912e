package com.elranex.eap.monitor.task.repo;

import com.elranex.eap.domain.scheduler.Schedule;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;

/**
 * Spring Data repository keyed by a String id. The three finders below are derived queries built
 * from their method names.
 */
@Repository(value = "scheduleRepo")
public interface ScheduleRepository extends CrudRepository<Schedule, String>, PagingAndSortingRepository<Schedule, String>, ScheduleRepositoryCustom {

	// Search schedule by enabled status
	public List<Schedule> findByEnable(boolean enable);
	
	// Query schedule by it's name
	public Schedule findByScheduleName(String scheduleName);
	
	//Query schedules by site
	public List<Schedule> findBySite(String site);
	
}
