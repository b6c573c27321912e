/*
 * Holds string keys and values for JavaMail session properties, the transport protocol names, and
 * the plain-text UTF-8 content type that SmtpMailSender uses.
 */
package com.elranex.eap.util.email;

public class MailConstants{
    //transport.
    public static final String PROTOCOL_SMTP        = "smtp";
    public static final String PROTOCOL_SMTPS       = "smtps";

    //smtps configuration.
    public static final String SMTP_PORT_KEY           = "mail.smtp.port";
    public static final String SMTPS_SSL_ENABLE_KEY    = "mail.smtps.ssl.enable";
    /**
     * Its value in the properties is a socket factory object, not a string.
     */
    public static final String SMTPS_SOCKET_FACTORY_KEY   = "mail.smtps.ssl.socketFactory";

    /**
     * Mail content types.
     */
    public static final String CONTENT_TYPE_TEXT = "text/plain;charset=UTF-8";

    //mail properties key.
    public static final String SMTP_HOST_KEY           = "mail.smtp.host";
    public static final String SMTP_AUTH_KEY           = "mail.smtp.auth";

    public static final String SMTPS_HOST_KEY          = "mail.smtps.host";
    /**
     * These four host and auth keys are the ones cleared before each new session is configured.
     */
    public static final String SMTPS_AUTH_KEY          = "mail.smtps.auth";

    //connection and socket read timeouts towards the SMTP server.
    public static final String SMTP_CONNECTION_TIMEOUT_KEY = "mail.smtp.connectiontimeout";
    public static final String SMTP_TIMEOUT_KEY = "mail.smtp.timeout";
}
