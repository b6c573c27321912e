/*
 * Pairs a site's EapConfigBody with a refresh flag. The flag is only stored and read here, and
 * setting a new body does not touch it.
 */
package com.elranex.eap.domain.globalsetting.bean;

import com.elranex.eap.domain.message.body.EapConfigBody;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GlobalSetting {
    private boolean needRefresh;
    private EapConfigBody globalConfigBody;

    /**
     * Needed by Jackson, which builds the object with this constructor and then fills it through
     * the setters.
     */
    public GlobalSetting() {
    }

    /** Wraps the config body of a site; the refresh flag starts cleared. */
    public GlobalSetting(EapConfigBody globalConfigBody) {
        this.globalConfigBody = globalConfigBody;
    }

    public boolean isNeedRefresh() {
        return needRefresh;
    }

    public void setNeedRefresh(boolean needRefresh) {
        this.needRefresh = needRefresh;
    }

    public EapConfigBody getGlobalConfigBody() {
        return globalConfigBody;
    }

    public void setGlobalConfigBody(EapConfigBody globalConfigBody) {
        this.globalConfigBody = globalConfigBody;
    }
}
