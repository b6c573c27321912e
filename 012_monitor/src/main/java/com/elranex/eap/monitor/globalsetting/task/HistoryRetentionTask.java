/*
 * Runs a daily cleanup that removes data older than a configured number of days: dated server log
 * files, idle client records with their history, and stored logs, alerts and statistics.
 * runRetention reads the "historyRetention" setting and saves the day count and a start timestamp
 * in fields. It then calls the helpers in a fixed order. isExpired and getRetentionCutoff read
 * those fields, so the helpers give correct results only after runRetention has set them. A
 * retention of 0 skips the whole run.
 */
package com.elranex.eap.monitor.globalsetting.task;

import com.elranex.eap.domain.eap.ClientHistory;
import com.elranex.eap.domain.eap.StatLifeClient;
import com.elranex.eap.domain.globalsetting.HistoryRetentionSetting;
import com.elranex.eap.domain.site.Site;
import com.elranex.eap.monitor.globalsetting.repo.HistoryRetentionSettingRepository;
import com.elranex.eap.monitor.monitor.repo.ClientHistoryRepository;
import com.elranex.eap.monitor.monitor.repo.StatLifeClientRepository;
import com.elranex.eap.monitor.monitor.service.AlertService;
import com.elranex.eap.monitor.monitor.service.LogService;
import com.elranex.eap.monitor.monitor.service.impl.StatService;
import com.elranex.eap.monitor.site.service.SiteService;
import com.elranex.eap.util.time.TimeUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class HistoryRetentionTask {

    @Autowired
    HistoryRetentionSettingRepository retentionSettingRepository;
    @Autowired
    private SiteService siteService;
    @Autowired
    private StatLifeClientRepository statLifeClientRepository;
    @Autowired
    private ClientHistoryRepository clientHistoryRepository;
    @Autowired
    private LogService logService;
    @Autowired
    private AlertService alertService;
    @Autowired
    private StatService statService;

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    private int retentionDays;

    /**
     * Shared reference time for one run, so log files, clients and stats are all measured against
     * the same instant.
     */
    private long startTimeMillis;

    /**
     * Runs at startup and then 86,400,000 ms (24 hours) after each run finishes, because
     * fixedDelay counts from completion.
     */
    @Scheduled(initialDelay = 0, fixedDelay = 86400000)
    public void runRetention() {
        HistoryRetentionSetting retention = this.retentionSettingRepository
                .findByKey("historyRetention");
        // No stored setting means 365 days.
        this.retentionDays = retention == null ? 365 : retention.getRetention();

        if (0 == this.retentionDays) {
            // if retentionDays is 0, means there is no limit, return directly.
            return;
        }

        // set start time
        this.startTimeMillis = new Date().getTime();

        // clear log files
        this.deleteOldLogFiles();

        // clear clients
        this.deleteIdleClients();

        // Logs and alerts are cut at a Date that TimeUtils derives from retentionDays, while stats
        // use the millisecond cutoff based on startTimeMillis.
        this.clearOldLogs();
        this.clearOldAlerts();
        this.clearOldStats();
    }

    private void clearOldAlerts() {
        Date date = TimeUtils.getDateBeforeDays(retentionDays);
        alertService.clearAlerts(date);
    }

    private void clearOldLogs() {
        Date date = TimeUtils.getDateBeforeDays(retentionDays);
        logService.clearLogs(date);
    }

    private void deleteIdleClients() {
        List<Site> sites = this.siteService.getSites();
        for (Site site : sites) {
            List<StatLifeClient> clients = this.statLifeClientRepository.findBySite(site.getSiteName());
            // A client with a rate limit setting qualifies only when both its download and upload
            // limits are 0.
            for (StatLifeClient client : clients) {
                /**
                 * Delete conditions: 
                 * 1. Not block client and no download/upload limits
                 * 2. Client has been idle longer than the retention days
                 */
                if (!client.isBlock()
                        && (client.getClientRateLimitSetting() == null || (client
                                .getClientRateLimitSetting() != null
                                && client.getClientRateLimitSetting()
                                        .getDownloadRateLimit() == 0
                                && client.getClientRateLimitSetting()
                                        .getUploadRateLimit() == 0))
                        && isExpired(client.getLastSeen())) {
                    // delete client and its history.
                    this.statLifeClientRepository.delete(client.getId());
                    // History is looked up by MAC, not by client id, so every stored record with
                    // that MAC is deleted.
                    List<ClientHistory> histories = this.clientHistoryRepository
                            .findByClientMac(client.getMac());
                    for (ClientHistory history : histories) {
                        this.clientHistoryRepository.delete(history);
                    }
                }
            }
        }
    }

    /**
     * Counts whole days from the given time to startTimeMillis by truncating division, and expires
     * only beyond retentionDays + 1 of them. With retentionDays 30, an age of 32 days gives 31 >
     * 30, so it is expired; 31 days gives 30 > 30, so it is kept. Times after startTimeMillis give
     * zero or negative days and never expire.
     */
    private boolean isExpired(long timeMillis) {
        // check if the time is older than the retention days
        long down = (startTimeMillis - timeMillis) / (1000 * 60 * 60 * 24);
        if (down - 1 > retentionDays) {
            return true;
        }
        return false;
    }

    /**
     * Multiplies in long because the period overflows int: 365 days is 31,536,000,000 ms, above
     * Integer.MAX_VALUE. Unlike isExpired, this cutoff adds no extra day.
     */
    private long getRetentionCutoff() {
        // cutoff = current time - retention days
        long retentionPeriod = retentionDays * 24L * 60L * 60L * 1000L;
        return this.startTimeMillis - retentionPeriod;
    }

    /**
     * Scans <eap.home>/logs, or ./logs when the property is unset, and deletes each server_ or
     * server.log. file whose name date passes isExpired; other names are skipped without logging.
     */
    private void deleteOldLogFiles() {
        // find log files
        String logsFolder = System.getProperty("eap.home", ".") + File.separator
                + "logs" + File.separator;
        // listFiles returns null when the folder is missing or unreadable, and then nothing is
        // deleted.
        File[] files = new File(logsFolder).listFiles();
        if (files != null) {
            for (File file : files) {
                String dateStr = null;
                SimpleDateFormat sdf = null;
                if (file.getName().startsWith("server_")) {
                    // name format: server_yyyy-MM-dd_...
                    dateStr = file.getName().replace("server_", "");
                    // A name with no "_" after the date is not a valid log file, so it is logged
                    // and kept.
                    if (dateStr.indexOf("_") < 0) {
                        logger.warn("Failed to delete, Not a valid log file.");
                        continue;
                    }
                    // Keeps only the text before the first underscore, which is the yyyy-MM-dd
                    // part.
                    dateStr = dateStr.substring(0, dateStr.indexOf("_"));
                    sdf = new SimpleDateFormat("yyyy-MM-dd");
                    // Non-lenient parsing rejects out-of-range fields such as month 13 instead of
                    // rolling them into the next year.
                    sdf.setLenient(false);
                } else if (file.getName().startsWith("server.log.")) {
                    // name format: server.log.MM-dd-yyyy
                    dateStr = file.getName().replace("server.log.", "");
                    sdf = new SimpleDateFormat("MM-dd-yyyy");
                    sdf.setLenient(false);
                } else {
                    continue;
                }
                try {
                    // parse reads from the start and ignores trailing text; unparseable text
                    // throws, and the file is kept.
                    Date logDate = sdf.parse(dateStr);
                    if (isExpired(logDate.getTime())) {
                        if (!file.delete()) {
                            logger.warn("Failed to delete file.");
                        }
                    }
                } catch (Exception e) {
                    logger.warn("Failed to delete, Not a valid log file.");
                    continue;
                }
            }
        }
    }

    private void clearOldStats() {
        long cutoff = getRetentionCutoff();
        this.statService.clearStatBeforeTime(cutoff);
    }
}
