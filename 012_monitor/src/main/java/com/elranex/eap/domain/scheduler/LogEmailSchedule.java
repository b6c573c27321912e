package com.elranex.eap.domain.scheduler;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A task that emails the site's logs, at a fixed time or every given number of hours. Stored with
 * the other schedules.
 */
@Document(collection = "schedule")
public class LogEmailSchedule extends Schedule {
}
