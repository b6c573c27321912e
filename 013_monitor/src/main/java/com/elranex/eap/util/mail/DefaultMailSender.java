/*
 * Adapts the util.email sender to MailSender: send wraps the configured server in a
 * FixedMailServer, builds a util.email sender for that one call and turns its EapException into an
 * error response.
 */
package com.elranex.eap.util.mail;

import com.elranex.eap.domain.email.MailInfo;
import com.elranex.eap.domain.email.MailServer;
import com.elranex.eap.exception.EapException;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.email.MailServerManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MailSender over the SMTP sender of util.email: each send opens a connection to the mail server
 * set here and closes it when done.
 */
public class DefaultMailSender implements MailSender {

    private static final Logger logger = LoggerFactory.getLogger(DefaultMailSender.class);

    /**
     * Read on every send, so a server set later applies from the next mail on.
     */
    private MailServer mailServer;

    @Override
    public void setMailServer(MailServer mailServer) {
        this.mailServer = mailServer;
    }

    /**
     * MAIL_SERVER_NOT_SET without a mail server, EMAIL_SEND_FAILED when any recipient failed.
     */
    @Override
    public OperationResponse send(MailInfo mailInfo) {
        if (mailServer == null) {
            return new OperationResponse(ResErrorCode.MAIL_SERVER_NOT_SET);
        }
        try {
            // A new util.email sender is built for each mail from the server held at that moment.
            new com.elranex.eap.util.email.DefaultMailSender(new FixedMailServer(mailServer)).sendMail(mailInfo);
            return CommonResponses.SUCCESS;
        } catch (EapException e) {
            // Only the message is logged; exceptions other than EapException are not caught and
            // reach the caller.
            logger.warn("Failed to send mail: {}", e.getMessage());
            return new OperationResponse(ResErrorCode.EMAIL_SEND_FAILED);
        }
    }

    /**
     * Gives the util.email sender this sender's mail server.
     */
    private static final class FixedMailServer implements MailServerManager {

        private MailServer mailServer;

        private FixedMailServer(MailServer mailServer) {
            this.mailServer = mailServer;
        }

        @Override
        public MailServer getMailServer() {
            return mailServer;
        }

        @Override
        public void setMailServer(MailServer mailServer) {
            // Changes only this wrapper's copy, not the outer sender's mailServer field.
            this.mailServer = mailServer;
        }

        @Override
        public boolean testMailServer(MailServer mailServer) {
            // Always false, since this manager only hands over the server and tests nothing.
            return false;
        }

        @Override
        public boolean isChecked() {
            return false;
        }
    }
}
