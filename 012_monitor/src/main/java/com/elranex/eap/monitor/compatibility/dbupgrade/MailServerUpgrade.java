/*
 * Adjusts the single stored mail server record during a database upgrade. The record comes from
 * MailServerService; when none exists, nothing is written. A sender name equal to the old default
 * constant is replaced with a new literal. In Install mode the SMTP server and password are also
 * replaced by the results of the record's compSmtpServer and compPassword methods. Whenever a
 * record exists, it is saved through the repository, even if nothing changed.
 */
package com.elranex.eap.monitor.compatibility.dbupgrade;

import com.elranex.eap.domain.email.MailServer;
import com.elranex.eap.monitor.compatibility.BaseMigration;
import com.elranex.eap.monitor.compatibility.RunMode;
import com.elranex.eap.user.repo.MailServerRepository;
import com.elranex.eap.user.service.MailServerService;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

public class MailServerUpgrade extends BaseMigration {
    private static final Logger log =
           LoggerFactory.getLogger(MailServerUpgrade.class);

    private MailServerRepository mailServerRepository;
    private MailServerService mailServerService;
    /**
     * Only a sender name exactly equal to this value (a case-sensitive equals) is replaced. Any
     * name a user has customised is kept.
     */
    private final String defaultSenderName = "EAP Controller";

    public MailServerUpgrade(RunMode runMode) {
            super(runMode);
    }

    @Override
    public void execute() {
        log.info("Handle MailServer compatible from 2.5.4 to 2.6.0");
        MailServer mailServer = mailServerService.getMailServer();
        if(null == mailServer) {
            return;
        }
        // Calling equals on the constant means a null sender name simply fails the test instead of
        // throwing.
        if(defaultSenderName.equals(mailServer.getSenderName())) {
            log.debug("upgrade sender name from {} to {}", mailServer.getSenderName(), "Omada Controller");
            mailServer.setSenderName("Omada Controller");
        }
        // The two comp methods run only in Install mode. In other modes only the sender-name
        // change, if any, is saved.
        if(getMode().equals(RunMode.Install)) {
            mailServer.setSmtpServer(mailServer.compSmtpServer());
            mailServer.setPassword(mailServer.compPassword());
        }
        // The save happens even when neither branch changed anything.
        mailServerRepository.save(mailServer);
    }

    @Override
    protected void init() {
        WebApplicationContext applicationContext = WebApplicationContextHolder.getWebApplicationContext();
        mailServerRepository = (MailServerRepository) applicationContext.getBean("mailServerRepository");
        mailServerService = (MailServerService) applicationContext.getBean("mailServerService");
    }
}
