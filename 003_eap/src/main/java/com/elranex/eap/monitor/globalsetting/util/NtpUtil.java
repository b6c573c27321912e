/*
 * Reads the time from an NTP server and returns the local clock corrected by the measured offset,
 * in milliseconds since the epoch.
 */
package com.elranex.eap.monitor.globalsetting.util;

import java.io.IOException;
import java.net.InetAddress;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

public class NtpUtil {

	static int retry = 2;
	static int port = 123;
	/**
	 * Timeout in milliseconds for waiting on the server's reply.
	 */
	static int timeout = 3000;

	public static Long getNtpTime(String ntpServer) throws IOException {
		InetAddress host = InetAddress.getByName(ntpServer);
		NTPUDPClient ntp = new NTPUDPClient();
		try {
			ntp.setDefaultTimeout(timeout);
			// eap.ntp.port of eap.properties names another port than 123 (the NTP stand-in stubs/ntp)
			Configuration configuration = ConfigurationLoader.load("eap.properties");
			String setPort = null == configuration ? null : configuration.getProperty("eap.ntp.port");
			// The port is 123 unless the configuration sets eap.ntp.port. A value that is not a
			// number throws NumberFormatException.
			TimeInfo timeInfo = ntp.getTime(host, null == setPort ? port : Integer.parseInt(setPort.trim()));
			long reciveTime = System.currentTimeMillis();
			long delay = (reciveTime - timeInfo.getMessage().getOriginateTimeStamp().getTime()) - (timeInfo.getMessage().getTransmitTimeStamp().getTime() - timeInfo.getMessage().getReceiveTimeStamp().getTime());
			// The offset is ((T2-T1)+(T3-T4))/2. For example, with T1=1000, T2=1600, T3=1610 and
			// T4=1020 it is (600+590)/2=595 ms, which is added to the current time.
			long offset = ((timeInfo.getMessage().getReceiveTimeStamp().getTime() - timeInfo.getMessage().getOriginateTimeStamp().getTime()) + (timeInfo.getMessage().getTransmitTimeStamp().getTime() - reciveTime))/2;
			return System.currentTimeMillis() + offset;
		} finally {
			// Closing in finally frees the socket even when the lookup times out or throws.
			ntp.close();
		}
	}

}
