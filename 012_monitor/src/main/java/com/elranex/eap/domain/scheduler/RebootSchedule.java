package com.elranex.eap.domain.scheduler;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A task that reboots the access points of a site. Stored with the other schedules.
 */
@Document(collection = "schedule")
public class RebootSchedule extends Schedule {
}
