package com.elranex.eap.domain.message.header;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The "header" object of every EAP protocol message. {@code type} is the wire code of an
 * EapMessageType and decides which body class the "body" object is read into; {@code mac} is the
 * device the message comes from or goes to.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EapHeader {

    /** protocol version */
    private String version;

    /** message type code, see EapMessageType#getIntValue() */
    private int type;

    /** device mac */
    private String mac;

    /** error code, 0 when no error */
    private int error;

    /**
     * Null until set; a message read without a version keeps it null.
     */
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * The wire code that picks the body class; a header read without a type holds 0, the int
     * default.
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    /**
     * A header read without an error field holds 0, which counts as no error.
     */
    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return "EapHeader [version=" + version + ", type=" + type + ", mac=" + mac + ", error=" + error + "]";
    }
}
