package com.elranex.eap.util.email;

import com.elranex.eap.domain.email.MailInfo;
import com.elranex.eap.domain.email.MailServer;
import com.elranex.eap.multicontrol.OperationResponse;

/**
 * Service for send mail.
 *
 */
public interface MailService {

    /**
     * Sets the shared context's server and builds a new sender, then returns the context's
     * connected flag.
     */
    public abstract boolean connect(MailServer mailServer);

    /**
     * Synchronized send mail.
     * @param mailInfo
     */
    public abstract OperationResponse sendMail(MailInfo mailInfo);
}
