package com.elranex.eap.domain.scheduler;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * The automatic backup task of the controller: it saves a backup file to its saving path and
 * keeps at most maxNoOfFiles of them. Stored with the other schedules.
 */
@Document(collection = "schedule")
public class AutoBackupSchedule extends Schedule {

    // How many days of history the backup keeps: -1 the settings only, 0 all the history.
    private int retention;

    /**
     * An unset retention reads 0, which means all the history is kept.
     */
    public int getRetention() {
        return retention;
    }

    public void setRetention(int retention) {
        this.retention = retention;
    }
}
