/*
 * Reads the time from an NTP server over UDP and returns the local clock corrected by the measured
 * offset, in milliseconds since the epoch. It is a single static method that uses shared fixed
 * settings for the port and a 3000 ms socket timeout.
 */
package com.elranex.eap.monitor.globalsetting.support;

import java.io.IOException;
import java.net.InetAddress;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

public class NtpClock {

    static int ntpVersion = 2;
    static int ntpPort = 123;
    static int timeoutMillis = 3000;


    /**
     * A failed host lookup, a timeout or a socket error surfaces as IOException. The client is
     * closed in finally either way.
     */
    public static Long getNetworkTime(String host) throws IOException {
        InetAddress ntpServerAddress = InetAddress.getByName(host);
        NTPUDPClient  timeClient = new NTPUDPClient();
        timeClient.setDefaultTimeout(timeoutMillis);

        TimeInfo timeInfo;
        long returnTime;
        try {
            timeInfo = timeClient.getTime(ntpServerAddress, ntpPort);
            returnTime =  System.currentTimeMillis();                 //记录接受该报的本机时间t4
        } finally {
            timeClient.close();
        }

        long originalTime = timeInfo.getMessage().getOriginateTimeStamp().getTime();   //本机发送NTP请求时间t1

        long receiveTime  = timeInfo.getMessage().getReceiveTimeStamp().getTime();     //NTP服务器接收该包的时间 t2

        long transmitTime = timeInfo.getMessage().getTransmitTimeStamp().getTime();    //NTP服务器响应该包的时间 t3

        long roundTrip  =  returnTime - originalTime - (transmitTime - receiveTime);    // 计算往返延迟

        // Example: t1=1000, t2=1500, t3=1510, t4=1020 gives (500 + 490) / 2 = 495 ms, so the
        // server runs about 495 ms ahead.
        long offset = ((receiveTime - originalTime) + (transmitTime - returnTime)) / 2; // 计算偏移量

        // Adds the offset to a fresh clock reading.
        long currentTime = System.currentTimeMillis() + offset;
        return currentTime;
    }


}
