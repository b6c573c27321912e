/*
 * Sends mail through SmtpMailSender with a bounded wait. connect stores the server on the shared
 * context and builds a new sender, which opens its transport while it is constructed. sendMail
 * then runs that sender on a worker thread, so connect must be called first.
 */
package com.elranex.eap.util.email;

import com.elranex.eap.domain.email.MailInfo;
import com.elranex.eap.domain.email.MailServer;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailServiceImpl implements MailService {
    final Logger logger = LoggerFactory.getLogger(this.getClass());

    private static final int SEND_TIMEOUT_SECONDS = 15;

    MailSender sender;

    @Override
    public boolean connect(MailServer mailServer) {
        MailContext con = MailContextImpl.getInstance();

        con.setServer(mailServer);
        sender = new SmtpMailSender(con);

        boolean connected = con.isConnected();
        return connected;
    }

    /**
     * Send mail on a separate thread, waiting at most the send timeout for the result.
     */
    @Override
    public OperationResponse sendMail(MailInfo mailInfo) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<OperationResponse> future = executor.submit(new SendMailTask(this, mailInfo));
        try {
            // Every failure is logged and turned into EMAIL_SEND_FAILED below: a timeout after 15
            // seconds, an interruption, or an exception thrown inside the task.
            return future.get(SEND_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        }catch (Exception e) {
            logger.info(e.getMessage());
        } finally {
            // shutdown does not interrupt the worker, so a send that timed out can still finish
            // later.
            executor.shutdown();
        }
        return new OperationResponse(ResErrorCode.EMAIL_SEND_FAILED);
    }
}
