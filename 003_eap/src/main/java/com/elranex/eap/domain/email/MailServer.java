/*
 * Keeps the SMTP settings in the mailServer collection: on/off switches for SMTP, SSL and
 * authentication, the port, user name, sender address and name, initialized and checked flags, and
 * the server address and password. The last two are held as hex cipher text through AesUtil.
 * getSmtpServer and getPassword decrypt on every call and their setters encrypt on every call,
 * while compSmtpServer and compPassword return the stored hex unchanged. Every other field is a
 * plain value with no conversion.
 */
package com.elranex.eap.domain.email;

import com.elranex.eap.util.AesUtil;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * The SMTP server the controller sends its emails through. The server address and the password
 * are stored encrypted (hex); the getters and setters convert.
 */
@Document(collection = "mailServer")
public class MailServer {

    @Id
    private String id;
    private boolean smtpEnable;
    /**
     * port is an int defaulting to 0; no range is checked here.
     */
    private int port;
    private boolean sslEnable;
    private boolean authEnable;
    private String userName;
    private String senderAddress;
    private String senderName;
    // Set once the server was configured.
    private boolean initialized;
    /**
     * checked is a flag separate from initialized; nothing in this class sets either one from the
     * other.
     */
    private boolean checked;
    /**
     * Holds the hex cipher text, not the address; getSmtpServer yields plain text and
     * compSmtpServer the stored form.
     */
    private String smtpServer;
    private String password;

    public MailServer() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isSmtpEnable() {
        return smtpEnable;
    }

    public void setSmtpEnable(boolean smtpEnable) {
        this.smtpEnable = smtpEnable;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isSslEnable() {
        return sslEnable;
    }

    public void setSslEnable(boolean sslEnable) {
        this.sslEnable = sslEnable;
    }

    public boolean isAuthEnable() {
        return authEnable;
    }

    public void setAuthEnable(boolean authEnable) {
        this.authEnable = authEnable;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getSenderAddress() {
        return senderAddress;
    }

    public void setSenderAddress(String senderAddress) {
        this.senderAddress = senderAddress;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getSmtpServer() {
        // Decrypts on every call; whatever AesUtil.decryptFromHex returns for a null or malformed
        // field is passed straight through.
        return AesUtil.decryptFromHex(smtpServer);
    }

    public void setSmtpServer(String smtpServer) {
        // Encrypts before storing, so setSmtpServer(getSmtpServer()) stores the same address
        // again, while passing in already encrypted hex would encrypt it a second time.
        this.smtpServer = AesUtil.encryptToHex(smtpServer);
    }

    public String getPassword() {
        return AesUtil.decryptFromHex(password);
    }

    /**
     * Same scheme as the server address: plain text in, hex cipher text kept in the field.
     */
    public void setPassword(String password) {
        this.password = AesUtil.encryptToHex(password);
    }

    /**
     * The server address as it is stored (encrypted), without decrypting.
     */
    public String compSmtpServer() {
        return smtpServer;
    }

    /**
     * The password as it is stored (encrypted), without decrypting.
     */
    public String compPassword() {
        return password;
    }

    @Override
    public String toString() {
        // reflectionToString prints the fields as stored, so the server address and password
        // appear in their encrypted hex form.
        return ToStringBuilder.reflectionToString(this);
    }
}
