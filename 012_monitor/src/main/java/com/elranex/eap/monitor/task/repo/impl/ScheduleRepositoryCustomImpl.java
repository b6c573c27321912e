/*
 * Implements the custom schedule repository contract entirely through the inherited generic
 * Schedule filter repository, adding no members.
 */
package com.elranex.eap.monitor.task.repo.impl;

import com.elranex.eap.domain.scheduler.Schedule;
import com.elranex.eap.monitor.task.repo.ScheduleRepositoryCustom;
import com.elranex.eap.repo.filter.FilterRepository;

public class ScheduleRepositoryCustomImpl extends FilterRepository<Schedule> implements ScheduleRepositoryCustom {

}
