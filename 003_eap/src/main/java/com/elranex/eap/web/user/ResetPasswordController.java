/*
 * Implements email-based password reset in three steps. sendmail builds a link from the reset URL
 * string UserService produces and mails it through the configured mail server; an email for which
 * no reset URL is produced is reported as unregistered. The GET link handler verifies the email
 * and code and, on success, stores the email in the session under RESET_EMAIL_ATTR before showing
 * the reset form. The POST accepts only that same email, saves the new password, clears the verify
 * code, and removes the attribute once both updates succeed.
 */
package com.elranex.eap.web.user;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.domain.account.User;
import com.elranex.eap.domain.email.MailInfo;
import com.elranex.eap.domain.email.MailServer;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.user.service.CSSettingService;
import com.elranex.eap.user.service.MailServerService;
import com.elranex.eap.user.service.UserService;
import com.elranex.eap.util.email.DefaultMailNotification;
import com.elranex.eap.util.email.MailNotification;

import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

@Controller
@RequestMapping("/resetpasswd")
public class ResetPasswordController {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Session key that links the verify step to the final save: set by verify, then checked and
     * removed by resetPassword.
     */
    private static final String RESET_EMAIL_ATTR = "resetPasswordVerifiedEmail";

    @Autowired
    private UserService userService;

    @Autowired
    private CSSettingService csSettingService;

    @Autowired
    private MailServerService mailServerService;

    @RequestMapping(value = "/sendmail", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult sendMail(String email) {
        logger.debug("Send email : " + email);
        String subject = generateResetPwdSubject();
        // A null body means no reset URL exists for this email; this is checked before the mail
        // server is looked up.
        String contents = generateRestPwdContents(email);
        if (contents == null) {
            return new OperationResult(false, "Email " + email + " has not been registered.");
        }
        MailInfo mailInfo = new MailInfo(email, subject, contents);
        MailNotification notification = new DefaultMailNotification();
        MailServer server = mailServerService.getMailServer();
        // A missing or uninitialized server fails before the notification is initialized or sent.
        if (server == null || !server.isInitialized()) {
            return new OperationResult(false, "Email server not set. Please check your settings and try again.");
        }
        notification.init(server);
        // The send result from the notification is returned to the client as is.
        return notification.notify(mailInfo);

    }

    /**
     * verify email and string, display reset password page.
     * @param email
     * @param verifyCode
     * @param map
     * @return
     */
    @RequestMapping(value = "/setnewpasswd", method = RequestMethod.GET)
    public String verify(@RequestParam("email") String email, @RequestParam("c") String verifyCode, ModelMap map) {
        OperationResult result = userService.verifyResetPassword(email, verifyCode);
        // The verification message is exposed on both views, the reset form and the message page.
        map.addAttribute("message", result.getMessage());

        map.addAttribute("email", email);
        if (result.isSuccess()) {
            // Session scope keeps the verified email available to the POST only within the same
            // session.
            RequestContextHolder.currentRequestAttributes().setAttribute(RESET_EMAIL_ATTR, email,
                    RequestAttributes.SCOPE_SESSION);
            return "/user/resetpasswd/reset";
        }
        return "/user/resetpasswd/message";
    }

    /**
     * finally save password 
     * @param email
     * @param password
     * @return
     */
    @RequestMapping(value = "/setnewpasswd", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult resetPassword(String email, String password) {
        logger.debug("Reset password email: " + email);
        RequestAttributes attrs = RequestContextHolder.currentRequestAttributes();
        // The email must equal the session attribute exactly; with no verify in this session the
        // attribute is null and equals fails.
        if (email == null || !email.equals(attrs.getAttribute(RESET_EMAIL_ATTR, RequestAttributes.SCOPE_SESSION))) {
            return new OperationResult(false, "Reset password failed.");
        }
        User user = userService.getUserByEmail(email);
        if (user == null) { // no one to match
            return new OperationResult(false, "Reset password failed.");
        }

        user.setPassword(password);
        // The verify code is cleared and its out date set to now; these are saved by
        // updateUserVerifyInfo, separately from updateUser.
        user.setVerifyCode("");
        Calendar ca = Calendar.getInstance();

        user.setVerifyOutDate(ca.getTime());
        OperationResult result1 = new OperationResult(userService.updateUser(user, true, ControlType.LOCAL_WEB));

        // verify info is only updated once the user update succeeded
        if (result1.isSuccess() && userService.updateUserVerifyInfo(user).isSuccess()) {
            // The attribute is removed only when both updates succeed; after a failure it remains,
            // so the POST can be retried in the same session.
            attrs.removeAttribute(RESET_EMAIL_ATTR, RequestAttributes.SCOPE_SESSION);
            return new OperationResult(true, "Reset password successfully.");
        } else {
            return new OperationResult(false, "Reset password failed.");
        }
    }

    private String generateResetPwdSubject() {
        return "[EAP] You requested a new EAP Controller password";
    }

    private String generateRestPwdContents(String email) {
        String resetUrl = userService.generateResetPasswordUrl(email);
        String hostname = csSettingService.getCSSetting().getHostname();
        // jetty.properties is loaded on every mail to read the HTTPS connector port for the link.
        Configuration conf = ConfigurationLoader.load("jetty.properties");
        String httpsPort = conf.getProperty("https.connector.port");
        logger.debug("hostname: " + hostname + ", port: " + httpsPort);
        if (resetUrl == null) {
            return null;
        }
        return new StringBuilder().append("You recently asked to reset your EAP Controller password. "
                + "To continue, follow this link in 24 hours:\n").append("https://").append(hostname).append(":")
                .append(httpsPort).append("/resetpasswd/setnewpasswd?").append(resetUrl).append("\n\n")
                .append("Didn't request this change? It' s safe to ignore this email as no change is done upon "
                        + "your account.")
                .toString();
    }

}
