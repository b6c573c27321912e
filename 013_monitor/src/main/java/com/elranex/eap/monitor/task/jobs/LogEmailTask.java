/*
 * Mails a site's logs as a scheduled job. prepare looks up the global setting, log and site
 * services by bean name, and run needs all three. run reads the schedule site's log setting and
 * stops if auto-mail is off. Otherwise it builds a dated subject and a text body (a header block,
 * then one line per log from getToBeMailed). It sends the mail over SMTP using server details
 * copied from the same log setting, and records an auth event when the send fails.
 */
package com.elranex.eap.monitor.task.jobs;

import com.elranex.eap.constants.ProductInfo;
import com.elranex.eap.domain.data.log.OmadaLog;
import com.elranex.eap.domain.email.MailInfo;
import com.elranex.eap.domain.email.MailServer;
import com.elranex.eap.domain.globalsetting.LogSetting;
import com.elranex.eap.domain.scheduler.Schedule;
import com.elranex.eap.eventlog.AuthEventCodes;
import com.elranex.eap.eventlog.EventLogger;
import com.elranex.eap.monitor.globalsetting.service.GlobalSettingServiceI;
import com.elranex.eap.monitor.monitor.service.IOmadaLogService;
import com.elranex.eap.monitor.site.service.SiteServiceI;
import com.elranex.eap.monitor.task.ScheduleTask2;
import com.elranex.eap.util.mail.MailSender;
import com.elranex.eap.util.mail.SmtpMailSender;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class LogEmailTask extends ScheduleTask2 {
	private GlobalSettingServiceI globalSettingService;
	private IOmadaLogService omadaLogService;
	private SiteServiceI siteService;

	public LogEmailTask(Schedule schedule) {
		super(schedule);
	}

	private static final Logger logger = LoggerFactory
			.getLogger(LogEmailTask.class);

	@Override
	public void prepare() {
		ApplicationContext applicationContext = WebApplicationContextHolder
				.getWebApplicationContext();
		// Each bean is found by name and cast to its interface, so a renamed bean or a type
		// mismatch fails here rather than in run.
		globalSettingService = (GlobalSettingServiceI) applicationContext
				.getBean("globalSettingService");
		omadaLogService = (IOmadaLogService) applicationContext
				.getBean("omadaLogService");
		siteService = (SiteServiceI) applicationContext.getBean("siteService");
	}

	@Override
	public void run() {
		Schedule associatedSchedule = this.getSchedule();
		String associatedSiteName = associatedSchedule.getSite();
		LogSetting logSetting = globalSettingService
				.getLogSettingBySite(associatedSiteName);

		// With auto-mail disabled for the site, nothing is built or sent.
		if (!logSetting.getAutoMailEnable()) {
			return;
		}

		String subject = buildSubject();
		String content = buildLogContent(subject, logSetting);

		sendLogEmail(logSetting, subject, content);
	}

	private void sendLogEmail(LogSetting logSetting, String subject,
			String content) {
		MailInfo neMailInfo = new MailInfo(logSetting.getToAddress(), subject,
				content);
		MailSender mailSender = new SmtpMailSender();
		MailServer mailServer = toMailServer(logSetting);
		// toMailServer sets the initialized and SMTP flags itself and returns null only for a null
		// setting, so this check mainly guards against a missing setting.
		if (mailServer != null && mailServer.isInitialized()
				&& mailServer.isSmtpEnable()) {
			mailSender.configure(mailServer);
			// A failed send logs an event with the site's display name and the recipient address;
			// a successful send logs nothing.
			if (!mailSender.send(neMailInfo).success()) {
				EventLogger.log(
						null,
						AuthEventCodes.LOG_EMAIL_FAILED,
						new Object[] {
								siteService.getSiteBySiteName(
										logSetting.getSite()).getName(),
								logSetting.getToAddress() });
			}
		} else {
			logger.warn("Email server not set. Please check your settings and try again.");
		}
	}

	private String buildSubject() {
		// For example, the product name, then " Log - ", then the current day as yyyy-MM-dd.
		String subjectHead = ProductInfo.productName + " Log - ";
		String subjectDate = new SimpleDateFormat("yyyy-MM-dd")
				.format(new Date());
		return subjectHead + subjectDate;
	}

	private String buildLogContent(String subject, LogSetting logSetting) {
		String associatedSiteName = logSetting.getSite();
		String associatedSiteDisplayName = siteService.getSiteBySiteName(
				associatedSiteName).getName();

		StringBuilder content = new StringBuilder();
		content.append(buildEmailHeader(subject, associatedSiteDisplayName));

		// If the list is empty, the mail still goes out with only the header.
		List<OmadaLog> logs = omadaLogService.getToBeMailed(associatedSiteName);

		SimpleDateFormat timeFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");

		for (OmadaLog log : logs) {
			// Each log becomes one tab-separated line: time, module left-aligned in 8 characters,
			// level in 12, then the content. For example, module "ap" becomes "ap" plus six
			// spaces. The line ends with \r followed by the platform separator from %n.
			content.append(String.format("%s\t%-8s\t%-12s\t%s\r%n", timeFormat
					.format(log.getTime()), log.getModule(), log.getLevel(),
					log.getContent()));
		}

		return content.toString();
	}

	private String buildEmailHeader(String subject, String displayName) {
		StringBuilder sb = new StringBuilder();
		sb
				.append("###################################################################################################\r\n");
		sb.append("#                        " + subject + "\r\n");
		// This shows the time the mail is built, down to seconds, while the subject shows only the
		// date.
		sb.append("# Time: "
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())
				+ "\r\n");

		sb
				.append("# Controller version: " + ProductInfo.version + "\r\n");
		sb.append("# Site: " + displayName + "\r\n");
		sb
				.append("###################################################################################################\r\n\r\n");
		return sb.toString();
	}

	/**
	 * Copies the log setting's SMTP fields into a new MailServer and marks it as SMTP-enabled,
	 * checked and initialized.
	 */
	private static MailServer toMailServer(LogSetting server) {
		if (server == null) {
			return null;
		}
		MailServer mail_Server = new MailServer();
		mail_Server.setSmtpEnable(true);
		mail_Server.setSmtpServer(server.getServer());
		mail_Server.setSslEnable(server.getSslEnable());
		mail_Server.setPort(server.getPort());
		mail_Server.setAuthEnable(server.getAuthEnable());
		// With authentication on, the login user name serves as both sender address and sender
		// name; otherwise the configured from-address fills both.
		if (server.getAuthEnable()) {
			mail_Server.setSenderAddress(server.getUserName());
			mail_Server.setSenderName(server.getUserName());
		} else {
			mail_Server.setSenderAddress(server.getFromAddress());
			mail_Server.setSenderName(server.getFromAddress());
		}
		mail_Server.setUserName(server.getUserName());
		mail_Server.setPassword(server.getPassword());
		mail_Server.setChecked(true);
		mail_Server.setInitialized(true);
		return mail_Server;
	}
}
