/*
 * A Callable that performs one send on the owner's current sender and maps the outcome to a
 * response. It returns OK_RESPONSE on success and EMAIL_SEND_FAILED when send throws EapException.
 * Other exceptions escape call and surface through the Future.
 */
package com.elranex.eap.util.email;

import com.elranex.eap.domain.email.MailInfo;
import com.elranex.eap.exception.EapException;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.util.CommonResponses;

import java.util.concurrent.Callable;

class SendMailTask implements Callable{

    private MailInfo info;

    final MailServiceImpl owner;

    public SendMailTask(MailServiceImpl owner, MailInfo info) {
        this.owner = owner;
        this.info = info;
    }

    public OperationResponse execute() {
        owner.logger.debug("Run mail send thread...");
        try {
            // owner.sender is read at run time, so the task uses whichever sender the latest
            // connect created.
            owner.sender.send(info);
        }catch (EapException e) {
            owner.logger.info("Send mail exception {}", e.getMessage());
            return new OperationResponse(ResErrorCode.EMAIL_SEND_FAILED);
        }
        return CommonResponses.OK_RESPONSE;
    }

    @Override
    public Object call() throws Exception {

        return this.execute();
    }
}
