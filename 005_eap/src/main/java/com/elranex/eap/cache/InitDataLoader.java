/*
 * Reads the classpath resource /json/InitData.json into one static Data object and hands out
 * copies of it.
 */
package com.elranex.eap.cache;

import com.elranex.eap.domain.meta.Data;
import com.elranex.eap.util.common.JsonUtils;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InitDataLoader {

    private static final Logger log = LoggerFactory.getLogger(InitDataLoader.class);

    private static Data initData = null;

    /**
     * Returns 0 on success and -1 after logging any failure. On failure, initData keeps what it
     * held before, which is null if it was never loaded.
     */
    public static int loadInitData()
    {
        try (InputStream initFile = InitDataLoader.class.getResourceAsStream("/json/InitData.json")) {
            initData = JsonUtils.fromJson(initFile, Data.class);
            return 0;
        } catch (Exception e) {
            log.error(e.toString(), e);
        }
        return -1;
    }

    public static Data getInitData()
    {
        // Null until loadInitData has succeeded once.
        if (null == initData)
        {
            return null;
        }

        // hand out a deep copy made by a JSON round trip
        return JsonUtils.fromJson(JsonUtils.toJson(initData),Data.class);
    }

}
