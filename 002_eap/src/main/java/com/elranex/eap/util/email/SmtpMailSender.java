/*
 * Sends plain-text UTF-8 mail over SMTP or SMTPS with JavaMail, one message per recipient. The
 * constructor takes the server from the context, sets JVM-wide mail properties, opens a Session
 * and connects the Transport. Each public send method reuses that transport and closes it once
 * sending returns normally. closeTransport sets the transport to null, so a later send on the same
 * instance fails in sendSingle and is reported as EapException.
 */
package com.elranex.eap.util.email;

import com.sun.mail.util.MailSSLSocketFactory;
import com.elranex.eap.domain.email.MailInfo;
import com.elranex.eap.domain.email.MailServer;
import com.elranex.eap.exception.EapException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmtpMailSender implements MailSender {

    private MailServer server;
    private MailContext context;
    private Transport transport;
    private Session session;

    private String fromAddress;

    /**
     * Passed to Session.setDebug, and false keeps JavaMail's protocol trace off.
     */
    public static final boolean DEBUG = false;

    private Logger logger = LoggerFactory.getLogger(getClass());

    public SmtpMailSender(MailContext context) {
        this.setContext(context);
        this.setServer(context.getServer());

        // Without a server the constructor stops here, leaving session, transport and fromAddress
        // null, so any send then fails inside sendSingle.
        if (server == null) {
            return;
        }
        // initiate
        this.transport = null;
        this.session = null;

        String senderName = null;
        try {
            // A missing sender name becomes empty. Otherwise it is MIME-encoded as UTF-8 so
            // non-ASCII names survive in the header, and an encoding failure also falls back to
            // empty.
            if (server.getSenderName() == null) {
                senderName = "";
            } else {
                senderName = MimeUtility.encodeText(server.getSenderName(), "UTF-8", null);
            }
        } catch (UnsupportedEncodingException e) {
            senderName = "";
        }
        // With an empty name the result is just the address in angle brackets.
        this.fromAddress = senderName + "<" + server.getSenderAddress() + ">";

        try {
            // buildProperties edits the JVM's system properties, and the session takes its host,
            // auth and SSL settings from them.
            this.session = Session.getInstance(this.buildProperties(server));
            this.session.setDebug(DEBUG);

            if (server.isSslEnable()) {
                transport = session.getTransport(MailConstants.PROTOCOL_SMTPS);
            } else {
                transport = session.getTransport(MailConstants.PROTOCOL_SMTP);
            }

            // Connection errors, security setup errors and number parsing failures are only
            // logged. The object is still built, with a transport that may be unconnected or null.
            transport.connect(server.getSmtpServer(), server.getPort(), server.getUserName(), server.getPassword());

        } catch (GeneralSecurityException | NumberFormatException | MessagingException e) {
            logger.warn("exception .", e);
        }
    }

    @Override
    public void send(MailInfo info) throws EapException {
        this.sendToRecipients(info.getRecipients(), info.getSubject(), info.getContents(), null,
                MailConstants.CONTENT_TYPE_TEXT);

        // closeTransport runs only when sendToRecipients returns normally.
        this.closeTransport();
    }

    @Override
    public void sendBatch(List<MailInfo> infos) throws EapException {
        // A failure on one mail is logged and the loop moves on, so one bad MailInfo never stops
        // the batch and is not rethrown. The transport is closed once, after all of them.
        for (MailInfo info : infos) {
            try {
                this.sendToRecipients(info.getRecipients(), info.getSubject(), info.getContents(), null,
                        MailConstants.CONTENT_TYPE_TEXT);
            } catch (Exception ex) {
                logger.warn("Failed to send an email {}", ex);
            }
        }
        closeTransport();
    }

    @Override
    public void send(List<String> recipients, String subject, String contents) throws EapException {
        this.sendToRecipients(recipients, subject, contents, null, MailConstants.CONTENT_TYPE_TEXT);

        this.closeTransport();
    }

    @Override
    public void sendWithAttachments(List<String> recipients, String subject, String contents,
            List<String> attachmentPaths) throws EapException {
        // Each path becomes a File with no checks here, and sendSingle later rejects missing files
        // and directories.
        File[] attachments = new File[attachmentPaths.size()];
        for (int i = 0; i < attachments.length; i++) {
            attachments[i] = new File(attachmentPaths.get(i));
        }
        this.sendToRecipients(recipients, subject, contents, attachments,
                MailConstants.CONTENT_TYPE_TEXT);

        this.closeTransport();
    }

    /**
     * Sends a fixed test message to the given server's own sender address, but through this
     * instance's session and transport, not a connection to the passed server. It returns false
     * when that address is null or empty or when the send throws.
     */
    public Boolean sendTestEmail(MailServer server) {
        String sendMail = server.getSenderAddress();
        if (sendMail == null || sendMail.isEmpty()) {
            System.err.println("Sender is null.");
            return false;
        }
        List<String> recipients = new ArrayList<>();
        recipients.add(sendMail);
        try {
            this.send(recipients, "The test email", "This is a test email.");
            return true;
        } catch (EapException e) {
            return false;
        }

    }

    /**
     * Send emails to recipients.
     *
     * @param subject
     * @param contentType
     */
    private void sendToRecipients(List<String> recipients, String subject, String contents,
            File[] attachments, String contentType) throws EapException {
        // The flag turns false on the first failed recipient and stays false, yet the loop still
        // tries every one. Example: with three recipients where the second fails, the first and
        // third get the mail and then EapException is thrown. An empty list throws nothing.
        boolean atLeastSendOne = true;
        for (String recipient : recipients) {
            try {
                this.sendSingle(recipient, subject, contents, attachments, contentType);
            } catch (EapException me) {
                me.printStackTrace();
                atLeastSendOne = false;
            }
        }
        if (!atLeastSendOne) {
            throw new EapException("Failed to send an email.");
        }
    }

    private void sendSingle(String recipient, String subject, String contents, File[] attachments,
            String contentType) throws EapException {
        try {
            // Make message
            MimeMessage msg = new MimeMessage(session);
            // Each recipient gets a separate message with a single TO address, so recipients never
            // see each other.
            msg.setFrom(new InternetAddress(fromAddress));
            msg.addRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
            msg.setSubject(subject, "UTF-8");
            msg.setSentDate(new Date());

            // With attachments the body becomes multipart, with the text part first and then one
            // part per file in array order. A null or empty array sends the text alone.
            if (attachments != null && attachments.length != 0) {// send an email with attachments
                // Instantiate a message body.
                MimeMultipart multiPart = new MimeMultipart();

                BodyPart messageBodyPart = new MimeBodyPart();
                messageBodyPart.setContent(contents, contentType);
                multiPart.addBodyPart(messageBodyPart);
                for (File file : attachments) {
                    // These IllegalArgumentExceptions are caught below and rethrown as
                    // EapException, so one bad file fails the message for this recipient.
                    if (!file.exists()) {
                        throw new IllegalArgumentException("file is not exists");
                    }
                    if (file.isDirectory()) {
                        throw new IllegalArgumentException("Failed to send a Directory");
                    }
                    messageBodyPart = new MimeBodyPart();
                    DataSource source = new FileDataSource(file);
                    // Set the data handler to the attachment
                    messageBodyPart.setDataHandler(new DataHandler(source));
                    // Set the file name to the attachment
                    messageBodyPart.setFileName(MimeUtility.encodeWord(file.getName(), "UTF-8", null));

                    multiPart.addBodyPart(messageBodyPart);
                }
                msg.setContent(multiPart);
            } else {// send an email without attachments
                msg.setContent(contents, contentType);
            }

            // This uses the transport opened in the constructor, and if that transport is null or
            // closed the call throws and is wrapped below.
            transport.sendMessage(msg, msg.getAllRecipients());

        } catch (Exception e) {
            // Every failure, checked or not, is wrapped with its cause kept, so callers need to
            // handle only EapException.
            EapException me = new EapException("Failed to send a email: " + e.getMessage());
            me.initCause(e);
            throw me;
        }
    }

    private void closeTransport() {
        // The transport is set to null whether close succeeds or fails, so a second call does
        // nothing.
        if (transport != null) {
            try {
                transport.close();
                transport = null;
            } catch (MessagingException e) {
                logger.error("Failed to close the EmailSender");
                transport = null;
            }
        }
    }

    /**
     * Build mail properties.
     *
     * @param mailConfig mailServer config.
     * @return properties of mailServer.
     * @throws GeneralSecurityException
     */
    private Properties buildProperties(MailServer mailConfig) throws GeneralSecurityException {

        // System.getProperties returns the JVM's live properties object, so these edits are seen
        // across the process and last between senders. Clearing the host and auth keys first stops
        // an earlier server's values from carrying over.
        Properties properties = System.getProperties();
        clearSmtpProperties(properties);

        boolean useSsl = mailConfig.isSslEnable();
        String smtpHost = mailConfig.getSmtpServer();
        String authEnable = String.valueOf(mailConfig.isAuthEnable());
        // The protocol name builds the host and auth keys below: SSL on gives mail.smtps.host and
        // mail.smtps.auth, and SSL off gives the mail.smtp ones. The auth value is the string true
        // or false.
        String smtp = (useSsl ? MailConstants.PROTOCOL_SMTPS : MailConstants.PROTOCOL_SMTP);
        // SSL mode registers a MailSSLSocketFactory whose trusted hosts are set to a fixed list,
        // and enables SSL for the smtps protocol.
        if (useSsl) { // build SSL properties.
            MailSSLSocketFactory sf = null;
            try {
                sf = new MailSSLSocketFactory();
            } catch (GeneralSecurityException e) {
                throw e;
            }
            sf.setTrustedHosts(new String[] {"my-server"});
            properties.put(MailConstants.SMTPS_SSL_ENABLE_KEY, "true");
            properties.put(MailConstants.SMTPS_SOCKET_FACTORY_KEY, sf);
        }

        // build protocol associate properties
        properties.put("mail." + smtp + ".host", smtpHost);
        properties.put("mail." + smtp + ".auth", authEnable);

        return properties;
    }

    /**
     * Removes only the four host and auth keys, and leaves the SSL keys set in buildProperties as
     * they are.
     */
    private void clearSmtpProperties(Properties mailProperties) {
        mailProperties.remove(MailConstants.SMTP_HOST_KEY);
        mailProperties.remove(MailConstants.SMTP_AUTH_KEY);
        mailProperties.remove(MailConstants.SMTPS_HOST_KEY);
        mailProperties.remove(MailConstants.SMTPS_AUTH_KEY);
    }


    public MailServer getServer() {
        return server;
    }

    public void setServer(MailServer server) {
        this.server = server;
    }

    public MailContext getContext() {
        return context;
    }

    public void setContext(MailContext context) {
        this.context = context;
    }

    /**
     * The four sendMail overloads only delegate, in turn, to send, sendBatch, the three-argument
     * send and sendWithAttachments.
     */
    @Override
    public void sendMail(MailInfo mailinfo) throws EapException {
        send(mailinfo);
    }

    @Override
    public void sendMail(List<MailInfo> mailinfos) throws EapException {
        sendBatch(mailinfos);
    }

    @Override
    public void sendMail(List<String> to, String subject, String content) throws EapException {
        send(to, subject, content);
    }

    @Override
    public void sendMail(List<String> to, String subject, String content, List<String> filePaths)
            throws EapException {
        sendWithAttachments(to, subject, content, filePaths);
    }
}
