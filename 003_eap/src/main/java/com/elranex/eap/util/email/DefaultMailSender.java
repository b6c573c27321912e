/*
 * Sends plain-text UTF-8 mail over SMTP or SMTPS, using JavaMail, to the server held by a
 * MailServerManager. The constructor builds the sender address, a session and a connected
 * transport once. Each public `sendMail` sends one message per recipient through `send` and
 * `sendOne`, then calls `close`, which drops the transport. The next `sendOne` therefore opens a
 * new connection lazily. Session settings are written into the JVM-wide system properties.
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

public class DefaultMailSender implements MailSender {
    private MailServer server;

    private MailServerManager manager;

    private Transport transport;

    private Session mailSession;

    private String sender;

    /**
     * Passed to the session's debug switch. When true, JavaMail traces the protocol exchange.
     */
    public static final boolean debug = false;

    private Logger logger = LoggerFactory.getLogger(getClass());

	public DefaultMailSender(MailServerManager manager) {
        this.setMailServerManager(manager);
        this.setMailServer(manager.getMailServer());
		// With no server configured, the sender, session and transport all stay null.
		if (server == null) {
			return;
		}
        transport = null;
        mailSession = null;
        String senderName;
        // encode sender username: utf-8
        try {
            if (server.getSenderName() == null) {
                senderName = "";
            } else {
                senderName = MimeUtility.encodeText(server.getSenderName(), "UTF-8", null);
            }
        } catch (UnsupportedEncodingException e) {
            senderName = "";
        }
        sender = senderName + "<" + server.getSenderAddress() + ">";

        try {
            Properties props = getProperties(server);
            mailSession = Session.getInstance(props);
            mailSession.setDebug(debug);
            if (server.isSslEnable()) {
                transport = mailSession.getTransport("smtps");
            } else {
                transport = mailSession.getTransport("smtp");
            }
            // A connect failure here is only logged and not rethrown. `sendOne` creates a new
            // transport only when the field is null.
            transport.connect(server.getSmtpServer(),server.getPort(),server.getUserName(),server.getPassword());
        } catch (GeneralSecurityException e) {
            logger.warn("exception .",e);
        } catch (NumberFormatException e) {
            logger.warn("exception .",e);
        } catch (MessagingException e) {
            logger.warn("exception .",e);
        }
	}


	// send email
	public void sendMail(MailInfo mailInfo) throws EapException {
		// Goes through `send`, so each recipient gets its own message. `close` then ends the
		// connection even when `send` threw an exception.
		send(mailInfo.getRecipients(), mailInfo.getSubject(), mailInfo.getContents(), null,
				"text/plain;charset=UTF-8");
		close();
	}

	public void sendMail(List<MailInfo> mailInfos) throws EapException {
        // Each mail is sent on its own. A failure is logged and the loop moves on, so this
        // overload does not throw because a send failed.
        for (MailInfo mailInfo:mailInfos) {
            try {
                send(mailInfo.getRecipients(), mailInfo.getSubject(), mailInfo.getContents(), null,
                        "text/plain;charset=UTF-8");
            } catch (Exception ex) {
                logger.warn("Failed to send an email {}", ex);
            }
        }
        close();
	}

	public void sendMail(List<String> recipients, String subject, String content) throws EapException {
		send(recipients, subject, content, null, "text/plain;charset=UTF-8");
		close();
	}

	public void sendMail(List<String> recipients, String subject, String content, List<String> accessories)
            throws EapException {
		// Turns the paths into Files without checking them here. `sendOne` rejects missing files
		// and directories, once per recipient.
		File[] files = new File[accessories.size()];
		for (int i = 0; i < files.length; i++) {
			files[i] = new File(accessories.get(i));
		}
		send(recipients, subject, content, files, "text/plain;charset=UTF-8");
		close();
	}

	/**
	 * Sends a test message to the given server's sender address, using this instance's session and
	 * connection. Only the address is taken from the argument. Returns false when that address is
	 * null or empty, or when the send fails.
	 */
	public Boolean testMailServer(MailServer server) {
        String recipient = server.getSenderAddress();
        if (recipient == null || recipient.isEmpty()) {
            System.err.println("Sender is null.");
            return false;
        }
        List<String> recipients = new ArrayList<String>();
        recipients.add(recipient);
        try {
            sendMail(recipients, "The test email", "This is a test email.");
        } catch (EapException ex) {
            return false;
        }
        return true;
	}

	private void send(List<String> recipientList, String subject, String content, File[] accessories, String charset)
            throws EapException {
		boolean allSuccess = true;
		// One recipient failing does not stop the rest. For recipients [x, y], if x fails, y is
		// still sent and one EapException is thrown afterwards. An empty list sends nothing and
		// does not throw.
		for (String recipient : recipientList) {
			try {
				sendOne(recipient, subject, content, accessories, charset);
			} catch (EapException ex) {
				ex.printStackTrace();
				allSuccess = false;
			}
		}
		if (!allSuccess) {
			throw new EapException("Failed to send an email.");
		}
	}

	private void sendOne(String recipientString, String subject, String content, File[] accessories, String charset)
            throws EapException {
		try {
			// Every exception in this block, including the IllegalArgumentException for a missing
			// attachment, is rethrown as an EapException with the original as its cause.
			MimeMessage message = new MimeMessage(mailSession);
			message.setFrom(new InternetAddress(sender));
			message.addRecipient(Message.RecipientType.TO, new InternetAddress(recipientString));

			// encode the subject
			message.setSubject(subject, "UTF-8");
            message.setSentDate(new Date());

			// Without attachments the body is the whole message. Otherwise a multipart holds the
			// text part first and then one part per file.
			if ((accessories == null) || (accessories.length == 0)) {
				message.setContent(content, charset);
            } else {
                MimeMultipart mainPart = new MimeMultipart();
                BodyPart bodyPart = new MimeBodyPart();
                bodyPart.setContent(content, charset);
                mainPart.addBodyPart(bodyPart);
                for (File file : accessories) {
                    if (!file.exists()) {
                        throw new IllegalArgumentException("file is not exists");
                    }
                    if (file.isDirectory()) {
                        throw new IllegalArgumentException("Failed to send a Directory");
                    }
                    BodyPart attachment = new MimeBodyPart();
                    FileDataSource fds = new FileDataSource(file);
                    attachment.setDataHandler(new DataHandler(fds));
                    // Encodes the file name as a MIME word, so non-ASCII names survive in the
                    // header.
                    attachment.setFileName(MimeUtility.encodeWord(file.getName(), "UTF-8", null));
                    mainPart.addBodyPart(attachment);
                }
                message.setContent(mainPart);
            }
            // `close` nulls the transport after each public send, so this branch reconnects with
            // the same protocol choice as the constructor.
            if (transport == null) {
                transport = mailSession.getTransport(server.isSslEnable() ? "smtps" : "smtp");
                transport.connect(server.getSmtpServer(),server.getPort(),server.getUserName(),server.getPassword());
            }
            transport.sendMessage(message, message.getAllRecipients());
		} catch (Exception ex) {
			EapException sme = new EapException("Failed to send a email: " + ex.getMessage());
			sme.initCause(ex);
			throw sme;
		}
	}

	private void close() {
		if (transport != null) {
			try {
				transport.close();
				// The field is nulled on both paths, so the next send never reuses a closed
				// transport.
				transport = null;
			} catch (javax.mail.MessagingException e) {
				logger.error("Failed to close the EmailSender");
				transport = null;
			}
		}
	}

    private Properties getProperties(MailServer mailServer)
            throws GeneralSecurityException {
        boolean sslEnable;
        String host;
        String authEnable;
        String protocol;

        // This is the live system-properties object, not a copy. Keys set here stay visible to the
        // whole JVM.
        Properties props = System.getProperties();
        // Clears host and auth keys left by an earlier configuration, so only the current
        // protocol's keys remain.
        removeProperties(props);
        sslEnable = mailServer.isSslEnable();
        host = mailServer.getSmtpServer();
        authEnable = String.valueOf(mailServer.isAuthEnable());
        protocol = sslEnable ? "smtps" : "smtp";
        if (sslEnable) {
            MailSSLSocketFactory sf;
            try {
                sf = new MailSSLSocketFactory();
                } catch (GeneralSecurityException e) {
                throw e;
            }
            // The SSL socket factory trusts only this fixed host list and is installed only for
            // smtps.
            sf.setTrustedHosts(new String[]{"my-server"});
            props.put("mail.smtps.ssl.enable", "true");
            props.put("mail.smtps.ssl.socketFactory", sf);
        }
        // With SSL on, this builds "mail.smtps.host". With SSL off, it builds "mail.smtp.host".
        props.put(new StringBuilder("mail.").append(protocol).append(".host").toString(), host);
        props.put(new StringBuilder("mail.").append(protocol).append(".auth").toString(), authEnable);
        return props;
    }

    private void removeProperties(Properties props) {
        props.remove("mail.smtp.host");
        props.remove("mail.smtp.auth");
        props.remove("mail.smtps.host");
        props.remove("mail.smtps.auth");
    }

    public MailServer getMailServer() {
        return server;
    }

    public void setMailServer(MailServer server) {
        this.server = server;
    }

    public MailServerManager getMailServerManager() {
        return manager;
    }

    public void setMailServerManager(MailServerManager manager) {
        this.manager = manager;
    }
}
