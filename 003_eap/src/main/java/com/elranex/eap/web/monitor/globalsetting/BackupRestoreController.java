/*
 * Handles configuration backup download, restore upload and polling of restore progress under
 * global settings. Backup streams the Backup output straight to the response as a file attachment.
 * Restore decodes the uploaded file as UTF-8 text and runs it through Restore, rebinds the
 * session's site, then writes the result. getRestoreResult reads the progress that RestoreProgress
 * keeps.
 */
package com.elranex.eap.web.monitor.globalsetting;

import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.account.User;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.monitor.backup.Backup;
import com.elranex.eap.monitor.backup.Restore;
import com.elranex.eap.monitor.util.WriteUtil;
import com.elranex.eap.user.service.UserService;
import com.elranex.eap.user.session.OnlineSessionManager;
import com.elranex.eap.util.restore.RestoreProgress;
import com.elranex.eap.util.restore.RestoreResult;
import com.elranex.eap.web.monitor.util.FileUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.text.SimpleDateFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/globalsetting")
public class BackupRestoreController {

	@Autowired
	private Backup backup;

	@Autowired
	private Restore restore;

	@Autowired
	private UserService userService;

	private final static Logger logger = LoggerFactory.getLogger(BackupRestoreController.class);

	private static final String BACKUP_FILENAME = "eapc_backup";

	@RequestMapping(value = "backup", produces = "application/json;charset=UTF-8")
	public void backup(HttpServletResponse response) {
		try {

			OutputStream os = response.getOutputStream();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			String date = formatter.format(System.currentTimeMillis());
			date = date.replace(":", "-");
			date = date.replace(" ", "_");
			// The timestamp has colons replaced with "-" and the space with "_", so the name has
			// the form eapc_backup(yyyy-MM-dd_HH-mm-ss).cfg.
			String fileName = BACKUP_FILENAME + "(" + date + ").cfg";

			response.reset();
			response.setCharacterEncoding("utf-8");
			response.setHeader("Cache-Control", "max-age:3");
			response.setHeader("Content-Disposition",
					"attachment;fileName=" + new String(fileName.getBytes("UTF-8"), "UTF-8"));

			backup.backup(os);

		} catch (IOException e) {
			logger.warn("exception .", e);
		}
	}

	@RequestMapping(value = "restore", method = RequestMethod.POST)
	public void restore(HttpServletRequest request, Writer writer) throws Exception {
		logger.debug("**************request:***************{}", request);
		String restoreXml = new String(FileUtil.upload(request), "UTF-8");

		OperationResult or = restore.restore(restoreXml);

		// After a restore, the session is rebound to the stored lastSite of the user logged in on
		// this session. This step is skipped when the session has no user name or no user with
		// that name is found.
		String restoreUser = OnlineSessionManager.getSessionUser(request.getSession().getId());
		if (restoreUser != null) {
			User user = userService.getUserByName(restoreUser);
			if (user != null) {
				SiteHolder.bindSessionSite(request.getSession().getId(), user.getLastSite());
			}
		}
		// The result goes out through the writer, tagged "restoreResult" by WriteUtil.
		writer.write(WriteUtil.writeResult(or, "restoreResult"));
	}

	@RequestMapping(value = "getRestoreResult", method = RequestMethod.POST)
	@ResponseBody
	public RestoreResult getRestoreResult() {
		// Read through a static call, so the result does not depend on this request or its
		// session.
		return RestoreProgress.getRestoreResult();
	}
}
