/*
 * Feeds DiscoveryMsgDecoder datagrams built by datagram() on an embedded channel. It checks both
 * the decoded message and the sender address DeviceCache keeps for the AP's MAC. A well-formed
 * datagram yields a message and records its sender. A packet too short for the length, a length
 * beyond the bytes present and a message without a header each yield nothing.
 */
package com.elranex.eap.net.server.discovery.codec;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.nullValue;
import static org.junit.Assert.assertThat;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.net.netty.server.DeviceCache;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.channel.socket.DatagramPacket;

/**
 * An AP's discovery datagram (4-byte length, then the JSON message) as the discovery server reads it.
 */
public class DiscoveryMsgDecoderTest {

    /**
     * The AP is the datagram's sender and SERVER its recipient.
     */
    private static final InetSocketAddress AP = new InetSocketAddress("127.0.0.9", 50000);
    private static final InetSocketAddress SERVER = new InetSocketAddress("127.0.0.1", 29810);

    @BeforeClass
    public static void settings() throws Exception {
        ConfigurationLoader.load(new File("home/properties"));
    }

    /**
     * Writes the length as given rather than measuring the JSON, so a test can send a length that
     * does not match.
     */
    static DatagramPacket datagram(int length, String json) {
        ByteBuf buf = Unpooled.buffer();
        buf.writeInt(length);
        buf.writeBytes(json.getBytes(StandardCharsets.UTF_8));
        return new DatagramPacket(buf, SERVER, AP);
    }

    @Test
    public void aDiscoveryIsDecodedAndItsSenderRememberedForThePreAdopt() {
        String json = "{\"header\":{\"version\":\"1.0\",\"type\":1,\"mac\":\"AA-BB-CC-00-11-33\",\"error\":0},"
                + "\"body\":{\"deviceInfo\":{\"model\":\"AP-1\",\"ip\":\"127.0.0.9\"}}}";
        EmbeddedChannel channel = new EmbeddedChannel(new DiscoveryMsgDecoder());
        // json.length() counts characters, which equals the UTF-8 byte count here because the JSON
        // is all ASCII.
        channel.writeInbound(datagram(json.length(), json));
        EapMessage message = channel.readInbound();
        assertThat(message.getHeader().getMac(), equalTo("AA-BB-CC-00-11-33"));
        // The decoder recorded the datagram's sender under the MAC from its header.
        assertThat(DeviceCache.getRemoteAddress("AA-BB-CC-00-11-33"), equalTo(AP));
    }

    @Test
    public void aShortPacketAnOverlongLengthOrAPacketWithoutHeaderIsDropped() {
        EmbeddedChannel channel = new EmbeddedChannel(new DiscoveryMsgDecoder());
        // Two bytes, fewer than the 4-byte length.
        channel.writeInbound(new DatagramPacket(Unpooled.wrappedBuffer(new byte[] {0, 1}), SERVER, AP));
        // Declares 70000 bytes though far fewer follow; its MAC must not be recorded.
        channel.writeInbound(datagram(70000, "{\"header\":{\"type\":1,\"mac\":\"AA-BB-CC-00-11-44\"}}"));
        // 11 is the exact length of the JSON, a message with a body but no header.
        channel.writeInbound(datagram(11, "{\"body\":{}}"));
        // None of the three datagrams produced a message.
        assertThat(channel.readInbound(), nullValue());
        assertThat(DeviceCache.getRemoteAddress("AA-BB-CC-00-11-44"), nullValue());
    }
}
