/*
 * Formats log entries as RFC 5424 style syslog lines and sends each as one UDP datagram through a
 * lazily started, shared SyslogClient. sendLog maps the log's module and level to numeric codes,
 * and sendSyslog checks the resulting priority before building and sending the line.
 */
package com.elranex.eap.monitor.kickout;

import com.elranex.eap.domain.data.log.OmadaLog;
import com.elranex.eap.constants.ProductInfo;
import com.elranex.eap.monitor.syslog.SyslogClient;

import io.netty.buffer.Unpooled;
import io.netty.channel.socket.DatagramPacket;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyslogSender {

    private static final Logger logger = LoggerFactory.getLogger(SyslogSender.class);

    private static final int VERSION = 1;
    private static final char PRI_START = '<';
    private static final char SEPARATOR = ' ';
    private static final char PRI_END = '>';
    private static final char NIL_VALUE = '-';

    private static SyslogClient syslogClient;

    /**
     * Only three facilities and three severities are known; any other name falls back to a
     * sentinel code.
     */
    private static Map<String, Integer> facilityCodes = new HashMap<>();
    private static Map<String, Integer> severityCodes = new HashMap<>();

    static {
        facilityCodes.put("AP", 16);
        facilityCodes.put("Client", 17);
        facilityCodes.put("System", 18);

        severityCodes.put("Alert", 1);
        severityCodes.put("Notice", 5);
        severityCodes.put("Information", 6);
    }

    public static int facilityCode(String facility) {
        Integer code = facilityCodes.get(facility);
        // -1 gives at most -8 + 6 = -2 with a known severity, which sendSyslog rejects.
        return code == null ? -1 : code;
    }

    public static int severityCode(String severity) {
        Integer code = severityCodes.get(severity);
        // -192 drives the priority negative for every known facility, for example 18 * 8 - 192 =
        // -48, so sendSyslog rejects it.
        return code == null ? -192 : code;
    }

    public static void sendLog(OmadaLog log, String host, int port) {
        if (log == null) {
            return;
        }
        int facility = facilityCode(log.getModule());
        int severity = severityCode(log.getLevel());
        sendSyslog(log.getContent(), facility, severity, log.getTime(), host, port);
    }

    public static void sendSyslog(String message,
                                  int facility, int severity,
                                  Date eventTime, String host, int port) {
        // Example: AP with Notice gives 16 * 8 + 5 = 133, sent as <133>.
        int priority = facility * 8 + severity;

        // 0 to 191 is the range a syslog priority allows; outside it the message is logged and an
        // exception thrown instead of sending.
        if (priority < 0 || priority > 191) {
            logger.error("Facility and Severity are not appropriate, cannot sent syslog [ {} ].", message);
            throw new IllegalArgumentException("Facility or severity is invalid.");
        }

        // A new formatter per call, since SimpleDateFormat is not thread-safe; times are written
        // in UTC with milliseconds.
        TimeZone tz = TimeZone.getTimeZone("UTC");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        df.setTimeZone(tz);

        String date;
        if (null != eventTime) {
            date = df.format(eventTime);
        } else {
            date = df.format(new Date());
        }

        // Field order: priority, version 1, timestamp, nil host, product name, nil process and
        // message ids, then the text, each separated by one space.
        String syslog = PRI_START +
            String.valueOf(priority) +
            PRI_END + VERSION + SEPARATOR +
            date + SEPARATOR +
            NIL_VALUE + SEPARATOR +
            ProductInfo.productName + SEPARATOR +
            NIL_VALUE + SEPARATOR +
            NIL_VALUE + SEPARATOR +
            message;

        SyslogClient client = getSyslogClient();
        client.send(new DatagramPacket(
            Unpooled.buffer(syslog.getBytes(Charset.forName("UTF-8")).length)
                .writeBytes(syslog.getBytes(Charset.forName("UTF-8"))),
            new InetSocketAddress(host, port)));
    }

    /**
     * Synchronized so concurrent senders start one client; if start throws, null is returned and
     * the next call tries again.
     */
    public static synchronized SyslogClient getSyslogClient() {
        if (syslogClient == null) {
            try {
                syslogClient = new SyslogClient().start();
            } catch (Exception e) {
                logger.error("Cannot create syslog client");
            }
        }
        return syslogClient;
    }
}
