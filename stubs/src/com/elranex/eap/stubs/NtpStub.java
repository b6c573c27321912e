package com.elranex.eap.stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;

/**
 * Stand-in for an NTP server (the one the time page's NTP lookup asks): answers each NTP client
 * request on 127.0.0.1 with a server reply (stratum 1) of this machine's clock, carrying the
 * request's transmit time as originate time and the receive and transmit times.
 * <pre>stubs/ntp --port 1123</pre>
 */
public final class NtpStub {

    public static void main(String[] args) throws IOException {
        int port = 1123;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if ("--port".equals(args[i])) {
                port = Integer.parseInt(args[i + 1]);
            }
        }
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port))) {
            System.out.println("NTP stand-in on 127.0.0.1:" + port);
            System.out.flush();
            while (true) {
                NtpV3Impl request = new NtpV3Impl();
                DatagramPacket in = request.getDatagramPacket();
                socket.receive(in);
                TimeStamp received = TimeStamp.getCurrentTime();
                if (request.getMode() != NtpV3Packet.MODE_CLIENT) {
                    continue;
                }
                NtpV3Impl reply = new NtpV3Impl();
                reply.setMode(NtpV3Packet.MODE_SERVER);
                reply.setVersion(request.getVersion());
                reply.setLeapIndicator(NtpV3Packet.LI_NO_WARNING);
                reply.setStratum(1);
                reply.setPoll(request.getPoll());
                // The precision of 2^-20 s (about 1 µs) and stratum 1 are fixed, whereas an NTP
                // server reports its own clock's values.
                reply.setPrecision(-20);
                reply.setReferenceId(0x4c4f434c); // "LOCL"
                reply.setReferenceTime(received);
                reply.setOriginateTimeStamp(request.getTransmitTimeStamp());
                reply.setReceiveTimeStamp(received);
                reply.setTransmitTime(TimeStamp.getCurrentTime());
                DatagramPacket out = reply.getDatagramPacket();
                out.setSocketAddress(in.getSocketAddress());
                socket.send(out);
                System.out.println("answered " + in.getSocketAddress());
                System.out.flush();
            }
        }
    }
}
