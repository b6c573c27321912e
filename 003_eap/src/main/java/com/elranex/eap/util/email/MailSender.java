package com.elranex.eap.util.email;

import com.elranex.eap.domain.email.MailInfo;
import com.elranex.eap.exception.EapException;

import java.util.List;

/**
 * In DefaultMailSender each call closes the transport afterwards. A failure for any recipient
 * raises EapException only after all recipients were tried.
 */
public interface MailSender {
	public void sendMail(MailInfo mailinfo) throws EapException;

	public void sendMail(List<MailInfo> mailinfos)  throws EapException;
	
    /**
     * To Send Email Message without Attached File
     * @param to, the recipients of the mail
     * @param subject, the title of mail
     * @param content, body of mail message
     * @throws EapException
     */
	public void sendMail(List<String> to, String subject, String content) throws EapException;

    /**
     * To Send Email Message with Attached File
     * @param to, the recipients of the mail
     * @param subject, the title of mail
     * @param content, body of mail message
     * @param filePaths, the path of attached files
     * @throws EapException
     */
	public void sendMail(List<String> to, String subject, String content, List<String> filePaths) throws EapException;

	/**
	 * Same as {@link #sendMail(MailInfo)}.
	 */
	default void send(MailInfo info) throws EapException {
		sendMail(info);
	}

	/**
	 * Same as {@link #sendMail(List)} for a list of mails.
	 */
	default void sendBatch(List<MailInfo> infos) throws EapException {
		sendMail(infos);
	}

	/**
	 * Same as {@link #sendMail(List, String, String)}.
	 */
	default void send(List<String> recipients, String subject, String contents) throws EapException {
		sendMail(recipients, subject, contents);
	}

	/**
	 * Same as {@link #sendMail(List, String, String, List)}.
	 */
	default void sendWithAttachments(List<String> recipients, String subject, String contents, List<String> attachmentUrl)
			throws EapException {
		sendMail(recipients, subject, contents, attachmentUrl);
	}
}
