/*
 * Restores hourly statistics records from a JSON array in the backup, skipping records whose day
 * is expired for the controller identity passed as args[0]. Kept records are saved in batches of
 * 1000; after each batch and after the final remainder, trimOldRecords deletes the oldest records
 * 1000 at a time until fewer than RECORD_MAX remain, unless the controller is a software
 * controller.
 */
package com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v300;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.elranex.eap.domain.eap.StatRAHourly;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.RestoreCommand;
import com.elranex.eap.monitor.monitor.repo.StatRAHourlyRepository;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

public class RAHourlyRestore extends RestoreCommand {

    private static final Logger LOG = LoggerFactory.getLogger(RAHourlyRestore.class);

    /**
     * Count at which trimming starts and runs until it drops below. For example, 101500 stored
     * records take one clearOldest call of 1000 and end at 100500.
     */
    private static final int RECORD_MAX = 101000;

    private static final int CLEAR_COUNT = 1000;

    private StatRAHourlyRepository statRAHourlyRepository;

    @Override
    protected void init() {

        WebApplicationContext wac = WebApplicationContextHolder.getWebApplicationContext();
        // Fetched by bean name and cast, not by type.
        statRAHourlyRepository = (StatRAHourlyRepository) wac.getBean("statRAHourlyRepository");
    }

    @Override
    public void restore(Object data, Object[] args) throws IOException {
        LOG.debug("RAHourlyRestoreV302...");
        JsonParser parser = (JsonParser) data;

        // args[0] must be an Integer; it is unboxed here and passed to the expiry check for every
        // record.
        int controllerIdentity = (Integer) args[0];

        List<StatRAHourly> statRAHourlies = new ArrayList<>();
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            StatRAHourly statRAHourly = parser.readValueAs(StatRAHourly.class);
            if (CommonUtils.isExpiredDays(statRAHourly.getDaytime(), controllerIdentity)) {
                continue;
            }

            statRAHourlies.add(statRAHourly);
            if (statRAHourlies.size() >= 1000) {
                statRAHourlyRepository.save(statRAHourlies);
                trimOldRecords();
                statRAHourlies.clear();
            }
        }

        // Saves the remainder, which is empty when every kept batch was exactly full or all
        // records expired.
        statRAHourlyRepository.save(statRAHourlies);
        trimOldRecords();
    }

    private void trimOldRecords() {
        if (CommonUtils.isSoftwareController()) {
            return;
        }
        long count = statRAHourlyRepository.count();
        while (count >= RECORD_MAX) {
            // clear
            statRAHourlyRepository.clearOldest(CLEAR_COUNT);
            count = statRAHourlyRepository.count();
        }
    }
}
