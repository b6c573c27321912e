package com.elranex.eap.util.mail;

import com.elranex.eap.domain.email.MailInfo;
import com.elranex.eap.domain.email.MailServer;
import com.elranex.eap.multicontrol.OperationResponse;

/**
 * Sends mails through the SMTP server it was given, answering with an OperationResponse instead
 * of throwing.
 */
public interface MailSender {

    /**
     * Sets the SMTP server that later send calls use.
     */
    void setMailServer(MailServer mailServer);

    /**
     * Sends the mail to each of its recipients.
     */
    OperationResponse send(MailInfo mailInfo);
}
