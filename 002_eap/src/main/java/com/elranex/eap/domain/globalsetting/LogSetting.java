/*
 * Holds one site's log settings as a MongoDB document in the collection setting, under key log:
 * mail notification (addresses, server, port and credentials), the notification schedule, and a
 * remote log server. toAddress, server and password pass through AesUtil, encrypted in their
 * setters and decrypted in their getters, so the fields hold the encrypted form and the comp
 * methods hand that form back unchanged. The other accessors read and write fields directly.
 */
package com.elranex.eap.domain.globalsetting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.elranex.eap.util.AesUtil;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Shares the collection with HistoryRetentionSetting; key, log by default, marks which documents
 * are log settings. ignoreUnknown lets Jackson skip JSON keys that have no property here instead
 * of failing.
 */
@Document(collection = "setting")
@JsonIgnoreProperties(ignoreUnknown = true)

public class LogSetting {
    @Id
    private String id;
    // auto email notifaction
    private Boolean autoMailEnable = false;
    private String fromAddress;
    private String toAddress;

    private String server;
    private Integer port;
    private Boolean authEnable;
    private String userName;
    private String password;

    // notification mode
    private String timeMode;
    private Integer fixationTimeH;
    private Integer fixationTimeM;
    private Integer periodTime;
    private Boolean logClientDetailAMF;

    // Remote log server
    private Boolean serverEnable;
    private String logServerIp;
    private Integer logServerPort;
    private Boolean logClientDetailLS;

    /**
     * An index on site serves queries by site; the field is null until setSite is called.
     */
    @Indexed
    private String site;
    private String key = "log";

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Boolean getAutoMailEnable() {
        return autoMailEnable;
    }

    public void setAutoMailEnable(Boolean autoMailEnable) {
        this.autoMailEnable = autoMailEnable;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public String getToAddress() {
        // Decrypts on every call, so JSON written by Jackson through this getter carries the plain
        // address while the field keeps what AesUtil.encrypt returned.
        return AesUtil.decrypt(toAddress);
    }

    public void setToAddress(String toAddress) {
        // Encrypts whatever it is given: passing in the value from compToAddress would encrypt it
        // a second time, so copies between instances go from getter to setter.
        this.toAddress = AesUtil.encrypt(toAddress);
    }

    public String compToAddress() {
        // Returns the stored, encrypted form without calling AesUtil.
        return toAddress;
    }

    public String getServer() {
        // Same encrypt-on-set, decrypt-on-get pattern as toAddress.
        return AesUtil.decrypt(server);
    }

    public void setServer(String server) {
        this.server = AesUtil.encrypt(server);
    }

    public String compServer() {
        return server;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public Boolean getAuthEnable() {
        return authEnable;
    }

    public void setAuthEnable(Boolean authEnable) {
        this.authEnable = authEnable;
    }

    public String getUserName() {
        // userName, unlike password, is stored and returned as given.
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        // Decrypts the stored password on each read; setPassword encrypts, so only the encrypted
        // form sits in the field and in the stored document.
        return AesUtil.decrypt(password);
    }

    public void setPassword(String password) {
        this.password = AesUtil.encrypt(password);
    }

    public String compPassword() {
        // Returns the encrypted password as stored, with no decryption.
        return password;
    }

    public String getTimeMode() {
        return timeMode;
    }

    public void setTimeMode(String timeMode) {
        this.timeMode = timeMode;
    }

    public Integer getFixationTimeH() {
        return fixationTimeH;
    }

    public void setFixationTimeH(Integer fixationTimeH) {
        this.fixationTimeH = fixationTimeH;
    }

    public Integer getFixationTimeM() {
        return fixationTimeM;
    }

    public void setFixationTimeM(Integer fixationTimeM) {
        this.fixationTimeM = fixationTimeM;
    }

    public Integer getPeriodTime() {
        return periodTime;
    }

    public void setPeriodTime(Integer periodTime) {
        this.periodTime = periodTime;
    }

    public Boolean getLogClientDetailAMF() {
        return logClientDetailAMF;
    }

    public void setLogClientDetailAMF(Boolean logClientDetailAMF) {
        this.logClientDetailAMF = logClientDetailAMF;
    }

    public Boolean getServerEnable() {
        return serverEnable;
    }

    public void setServerEnable(Boolean serverEnable) {
        this.serverEnable = serverEnable;
    }

    public String getLogServerIp() {
        return logServerIp;
    }

    public void setLogServerIp(String logServerIp) {
        this.logServerIp = logServerIp;
    }

    public Integer getLogServerPort() {
        return logServerPort;
    }

    public void setLogServerPort(Integer logServerPort) {
        this.logServerPort = logServerPort;
    }

    public Boolean getLogClientDetailLS() {
        return logClientDetailLS;
    }

    public void setLogClientDetailLS(Boolean logClientDetailLS) {
        this.logClientDetailLS = logClientDetailLS;
    }

    @Override
    public String toString() {
        // Builds the text from the fields directly, so toAddress, server and password appear in
        // their encrypted stored form; site, key and nvramEnable are not included.
        return "LogSetting [id=" + id + ", autoMailEnable=" + autoMailEnable + ", fromAddress=" + fromAddress
                + ", toAddress=" + toAddress + ", server=" + server + ", port=" + port  + ", authEnable="
                + authEnable + ", userName=" + userName + ", password=" + password + ", timeMode=" + timeMode
                + ", fixationTimeH=" + fixationTimeH + ", fixationTimeM=" + fixationTimeM + ", periodTime="
                + periodTime + ", logClientDetailAMF=" + logClientDetailAMF + ", serverEnable=" + serverEnable
                + ", logServerIp=" + logServerIp + ", logServerPort=" + logServerPort + ", logClientDetailLS="
                + logClientDetailLS + "]";
    }

    /**
     * Whether APs keep their logs in NVRAM (the nvramEnable of the AP log config).
     */
    private Boolean nvramEnable;

    /**
     * Null until set; it has no default, unlike autoMailEnable.
     */
    public Boolean getNvramEnable() {
        return nvramEnable;
    }

    public void setNvramEnable(Boolean nvramEnable) {
        this.nvramEnable = nvramEnable;
    }
}
