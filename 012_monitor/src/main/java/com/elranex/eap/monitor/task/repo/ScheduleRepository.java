/*
 * Spring Data repository for Schedule entities keyed by a String id, registered under the bean
 * name scheduleRepo that RebootTask looks up. Spring Data derives each finder's query from its
 * method name, and the filter queries come from ScheduleRepositoryCustom.
 */
package com.elranex.eap.monitor.task.repo;

import com.elranex.eap.domain.scheduler.Schedule;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;

/**
 * schedule repository
 *
 *
 */
@SuppressWarnings("all")
@Repository("scheduleRepo")
public interface ScheduleRepository extends ScheduleRepositoryCustom, CrudRepository<Schedule, String>,
        PagingAndSortingRepository<Schedule, String> {

    List<Schedule> findByEnable(boolean enable);

    /**
     * Returns null when no schedule has this name.
     */
    Schedule findByScheduleName(String name);

    /**
     * findBySite
     *
     * @param site
     * @return
     */
    List<Schedule> findBySite(String site);

    /**
     * findByScheduleType
     *
     * @param scheduleType
     * @return
     */
    Schedule findByScheduleType(String scheduleType);

    /**
     * findByScheduleTypeAndSite
     *
     * @param scheduleType
     * @param site
     * @return
     */
    Schedule findByScheduleTypeAndSite(String scheduleType, String site);

}
