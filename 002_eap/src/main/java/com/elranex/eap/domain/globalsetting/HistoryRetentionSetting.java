/*
 * Persists one history-retention value in the MongoDB collection setting, which LogSetting also
 * uses; the key field, historyRetention by default, tells its documents apart. The D constants
 * name retention values, with D_DEFAULT set to D365.
 */
package com.elranex.eap.domain.globalsetting;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "setting")
public class HistoryRetentionSetting {
    public static final int D7 = 7;
    public static final int D30 = 30;
    public static final int D60 = 60;
    public static final int D90 = 90;
    public static final int D180 = 180;
    public static final int D365 = 365;
    public static final int D_ALWAYS = 0;
    public static final int D_DEFAULT = D365;

    @Id
    private String id;
    /**
     * A new instance starts at 365 through D_DEFAULT; the setter accepts any Integer, null
     * included, without checking it against the constants.
     */
    private Integer retention = D_DEFAULT;
    private String key = "historyRetention";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getRetention() {
        return retention;
    }

    public void setRetention(Integer retention) {
        this.retention = retention;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
