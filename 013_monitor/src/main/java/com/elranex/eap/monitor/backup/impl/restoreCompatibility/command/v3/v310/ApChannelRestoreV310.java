/*
 * Reads a JSON array of ApChannel records from the parser and stores them in batches through the
 * repository looked up in init, so init must run before restore. The parser must already be inside
 * the array, since the loop stops at the first END_ARRAY token. Each record is buffered, and the
 * buffer is saved and cleared whenever it reaches BATCH_SIZE. Whatever remains is saved at the
 * end: 2500 records give saves of 1000, 1000 and 500.
 */
package com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v310;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.elranex.eap.domain.data.eap.ApChannel;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.RestoreCommand;
import com.elranex.eap.monitor.monitor.repo.ApChannelRepository;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApChannelRestoreV310 extends RestoreCommand
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ApChannelRestoreV310.class);

    private static final int BATCH_SIZE = 1000;

    private ApChannelRepository apChannelRepository;

    @Override
    protected void init()
    {
        apChannelRepository = WebApplicationContextHolder.getWebApplicationContext().getBean(ApChannelRepository.class);
    }

    @Override
    public void restore(Object jpStream, Object[] other) throws IOException
    {
        LOGGER.debug("ApChannelRestoreV310...");

        JsonParser jp = (JsonParser) jpStream;
        List<ApChannel> apChannels = new ArrayList<>();
        while (jp.nextToken() != JsonToken.END_ARRAY)
        {
            ApChannel apChannel = jp.readValueAs(ApChannel.class);
            apChannels.add(apChannel);
            if (apChannels.size() >= BATCH_SIZE)
            {
                apChannelRepository.save(apChannels);
                apChannels.clear();
            }
        }
        // Flushes the final partial batch; when the array is empty or its size is an exact
        // multiple of BATCH_SIZE, this is an empty list.
        apChannelRepository.save(apChannels);
    }

}
