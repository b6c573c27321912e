/*
 * Time settings for an AP: time zone, date and time strings, and two NTP servers. The inherited
 * shallow clone gives an independent copy because every field is an int or a String.
 */
package com.elranex.eap.domain.eapsetting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TimeConfig extends CommonCloneable {
    /**
     * Primitive, so it is always serialized and reads as 0 when missing, while null string fields
     * are omitted.
     */
    private int timeZone;
    private String date;
    private String time;
    private String ntpServer1;
    private String ntpServer2;

    public int getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(int timeZone) {
        this.timeZone = timeZone;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getNtpServer1() {
        return ntpServer1;
    }

    public void setNtpServer1(String ntpServer1) {
        this.ntpServer1 = ntpServer1;
    }

    public String getNtpServer2() {
        return ntpServer2;
    }

    public void setNtpServer2(String ntpServer2) {
        this.ntpServer2 = ntpServer2;
    }
}
