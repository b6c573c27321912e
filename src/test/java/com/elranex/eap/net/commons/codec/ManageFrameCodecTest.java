/*
 * Sends an AP discovery message through the manage connection's encoding handlers on one embedded
 * channel and feeds the resulting bytes to the decoding handlers on another. A frame split in two
 * must yield a message only after its second half arrives. A frame over the size limit must raise
 * TooLongFrameException with nothing passed on, and the message decoder alone must yield nothing
 * for JSON without a header. Both sides share KEY, and configuration is loaded once before the
 * tests.
 */
package com.elranex.eap.net.commons.codec;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.instanceOf;
import static org.hamcrest.CoreMatchers.nullValue;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.domain.eapstats.DeviceInfo;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.EapMessageType;
import com.elranex.eap.domain.message.body.DiscoveryBody;
import com.elranex.eap.domain.message.header.EapHeader;
import com.elranex.eap.server.codec.DecryptingFrameDecoder;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.TooLongFrameException;

/**
 * The encrypted frames of the manage connection, as UnificationManageServerHandler sets them up:
 * EapMessageEncoder + LengthFieldEncrypter out, DecryptingFrameDecoder + EapMessageDecoder in.
 */
public class ManageFrameCodecTest {

    /**
     * The key both the encrypter and the decoder use; frames only decode back with the same key.
     */
    private static final byte[] KEY = "test-frame-key-1".getBytes(StandardCharsets.US_ASCII);

    @BeforeClass
    public static void settings() throws Exception {
        ConfigurationLoader.load(new File("home/properties"));
    }

    /**
     * Builds a discovery message with the given MAC and model, header version 1.0 and a device IP.
     */
    static EapMessage discovery(String mac, String model) {
        EapHeader header = new EapHeader();
        header.setType(EapMessageType.DISCOVERY.getIntValue());
        header.setMac(mac);
        header.setVersion("1.0");
        DeviceInfo info = new DeviceInfo();
        info.setModel(model);
        info.setIp("127.0.0.9");
        DiscoveryBody body = new DiscoveryBody();
        body.setDeviceInfo(info);
        EapMessage message = new EapMessage();
        message.setHeader(header);
        message.setBody(body);
        return message;
    }

    static ByteBuf encryptedFrame(EapMessage message) {
        // Outbound writes pass through the handlers from last to first, so EapMessageEncoder turns
        // the message into bytes first and LengthFieldEncrypter handles them after.
        EmbeddedChannel out = new EmbeddedChannel(new LengthFieldEncrypter(4, KEY), new EapMessageEncoder());
        out.writeOutbound(message);
        ByteBuf frame = Unpooled.buffer();
        // Copies every buffer the channel wrote out into one frame, releasing each one after it is
        // copied.
        for (ByteBuf part; (part = out.readOutbound()) != null; part.release()) {
            frame.writeBytes(part);
        }
        return frame;
    }

    static EmbeddedChannel receiver(int maxFrame) {
        // Inbound data goes first through DecryptingFrameDecoder, which refuses frames longer than
        // maxFrame; then EapMessageDecoder turns the frame into a message.
        return new EmbeddedChannel(new DecryptingFrameDecoder(maxFrame, 4, 4, KEY), new EapMessageDecoder());
    }

    @Test
    public void anEncryptedFrameDecodesBackToTheSameMessageOnlyOnceItIsComplete() {
        ByteBuf frame = encryptedFrame(discovery("AA-BB-CC-00-11-22", "AP-1"));
        EmbeddedChannel in = receiver(1048576);
        // readRetainedSlice passes the first half with its own reference, which the channel
        // releases, and moves frame's reader index, so the later write sends only the rest.
        in.writeInbound(frame.readRetainedSlice(frame.readableBytes() / 2));
        // Half a frame gives no message yet.
        assertThat(in.readInbound(), nullValue());
        in.writeInbound(frame);
        Object decoded = in.readInbound();
        assertThat(decoded, instanceOf(EapMessage.class));
        EapMessage message = (EapMessage) decoded;
        assertThat(message.getHeader().getMac(), equalTo("AA-BB-CC-00-11-22"));
        assertThat(message.getHeader().getType(), equalTo(EapMessageType.DISCOVERY.getIntValue()));
        assertThat(((DiscoveryBody) message.getBody()).getDeviceInfo().getModel(), equalTo("AP-1"));
    }

    @Test
    public void aFrameLongerThanTheLimitIsRefused() {
        ByteBuf frame = encryptedFrame(discovery("AA-BB-CC-00-11-22", "AP-1"));
        // 16 is far below the length of an encoded discovery message, with its MAC, model and IP.
        EmbeddedChannel in = receiver(16);
        try {
            // The embedded channel rethrows the decoder's exception from writeInbound.
            in.writeInbound(frame);
            fail("a frame over the limit was taken");
        } catch (TooLongFrameException expected) {
            assertThat(in.readInbound(), nullValue());
        }
    }

    @Test
    public void aFrameWithoutHeaderGivesNoMessage() {
        // The message decoder alone, fed plain JSON that has a body but no header.
        EmbeddedChannel in = new EmbeddedChannel(new EapMessageDecoder());
        in.writeInbound(Unpooled.copiedBuffer("{\"body\":{}}", StandardCharsets.UTF_8));
        assertThat(in.readInbound(), nullValue());
    }
}
