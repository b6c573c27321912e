package com.elranex.eap.ui.discoveryutility.model;

import com.elranex.eap.domain.message.body.EapConfigBody;

/**
 * Setting waiting to be sent to an AP once it is adopted, with the stage it has reached.
 */
public class APSetting {

    /**
     * The body is fixed at construction; only the status moves on.
     */
    private EapConfigBody body;
    /**
     * Holds the APStatus itself, while APModel stores only its name.
     */
    private APStatus status;

    public APSetting(EapConfigBody body, APStatus status) {
        this.body = body;
        this.status = status;
    }

    public EapConfigBody getBody() {
        return body;
    }

    public APStatus getStatus() {
        return status;
    }

    public void setStatus(APStatus status) {
        this.status = status;
    }

}
