package com.elranex.eap.server.codec;

import com.elranex.eap.util.convert.ByteConverter;
import com.elranex.eap.util.crypto.Rc4Streams;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.CorruptedFrameException;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.TooLongFrameException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Splits the stream into frames whose first lengthFieldLength bytes hold the encrypted body
 * length, and emits each body decrypted with decryptKey. The length counts only the body, so the
 * field size is added back before comparing with maxFrameLength.
 */
public class DecryptingFrameDecoder extends ByteToMessageDecoder {
    public final Logger log = LoggerFactory.getLogger(this.getClass());
    private final int maxFrameLength;
    private final int lengthFieldLength;
    private final int initialBytesToStrip;
    private final boolean failFast;
    private boolean discardingTooLongFrame;
    private long tooLongFrameLength;
    private long bytesToDiscard;
    private byte[] decryptKey;

    /**
     * Creates a new instance.
     *
     * @param maxFrameLength      the maximum length of the frame. If the length of the frame
     *                            exceeds this value,
     *                            a {@link TooLongFrameException} is thrown.
     * @param lengthFieldLength   the length of the length field
     * @param initialBytesToStrip the number of first bytes to strip out from the decoded frame
     * @param decryptKey          the key used to decrypt the length field and the frame
     */
    public DecryptingFrameDecoder(
            int maxFrameLength,
            int lengthFieldLength,
            int initialBytesToStrip, byte[] decryptKey) {
        this(maxFrameLength, lengthFieldLength, initialBytesToStrip, decryptKey, true);
    }

    /**
     * Creates a new instance.
     *
     * @param maxFrameLength      the maximum length of the frame. If the length of the frame
     *                            exceeds this value,
     *                            a {@link TooLongFrameException} is thrown.
     * @param lengthFieldLength   the length of the length field
     * @param initialBytesToStrip the number of first bytes to strip out from the decoded frame
     * @param decryptKey          the key used to decrypt the length field and the frame
     * @param failFast            If {@code true}, a {@link TooLongFrameException} is
     *                            thrown as soon as the decoder notices the length of the frame
     *                            will exceed {@code maxFrameLength} regardless of
     *                            whether the entire frame has been read.
     *                            If {@code false}, a {@link TooLongFrameException}
     *                            is thrown after the entire frame that exceeds
     *                            {@code maxFrameLength} has been read.
     */
    public DecryptingFrameDecoder(
            int maxFrameLength,
            int lengthFieldLength,
            int initialBytesToStrip, byte[] decryptKey,
            boolean failFast) {

        if (maxFrameLength <= 0) {
            throw new IllegalArgumentException(
                    "maxFrameLength must be a positive integer: " +
                            maxFrameLength);
        }

        if (initialBytesToStrip < 0) {
            throw new IllegalArgumentException(
                    "initialBytesToStrip must be a non-negative integer: " +
                            initialBytesToStrip);
        }
        if (decryptKey == null) {
            throw new NullPointerException("decryptKey");
        }

        this.maxFrameLength = maxFrameLength;
        // Not checked here; any value but 4 fails in readLengthField on the first decode.
        this.lengthFieldLength = lengthFieldLength;
        this.initialBytesToStrip = initialBytesToStrip;
        this.failFast = failFast;
        // Copied so that later changes to the caller's array don't alter the key.
        this.decryptKey = decryptKey.clone();
    }

    @Override
    protected final void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        Object decoded = decodeFrame(ctx, in);
        if (decoded != null) {
            out.add(decoded);
        }
    }

    /**
     * Create a frame out of the {@link ByteBuf} and return it.
     *
     * @param ctx the {@link ChannelHandlerContext} which this {@link ByteToMessageDecoder} belongs to
     * @param in  the {@link ByteBuf} from which to read data
     * @return frame the {@link ByteBuf} which represent the frame or {@code null} if no frame could
     * be created.
     */
    protected Object decodeFrame(ChannelHandlerContext ctx, ByteBuf in) throws Exception {
        // Still skipping the rest of an oversize frame from an earlier call; this may consume the
        // whole buffer and leave nothing to decode.
        if (discardingTooLongFrame) {
            long bytesToDiscard = this.bytesToDiscard;
            int localBytesToDiscard = (int) Math.min(bytesToDiscard, in.readableBytes());
            in.skipBytes(localBytesToDiscard);
            bytesToDiscard -= localBytesToDiscard;
            this.bytesToDiscard = bytesToDiscard;

            // Passing false means a fail-fast decoder, which already threw when the frame was
            // noticed, stays silent here; otherwise the exception comes once the last byte is
            // gone.
            updateDiscardState(false);
        }
        log.trace("Readable bytes: {}", in.readableBytes());
        if (in.readableBytes() < lengthFieldLength) {
            return null;
        }

        long frameLength = readLengthField(in, lengthFieldLength);
        // A decrypted value with the top bit set reads as negative; the field is skipped so the
        // next call starts past it.
        if (frameLength < 0) {
            in.skipBytes(lengthFieldLength);
            throw new CorruptedFrameException("negative pre-adjustment length field: " + frameLength);
        }
        // Example: a body length of 100 with a 4-byte field gives a frame of 104 bytes.
        frameLength += lengthFieldLength;

        // Example with maxFrameLength 1024: a frame of 2000 with 500 readable gives discard 1500,
        // so all 500 are skipped now and 1500 more in later calls. If the whole frame is already
        // buffered, only that frame is skipped.
        if (frameLength > maxFrameLength) {
            long discard = frameLength - in.readableBytes();
            tooLongFrameLength = frameLength;

            if (discard < 0) {
                in.skipBytes((int) frameLength);
            } else {
                discardingTooLongFrame = true;
                bytesToDiscard = discard;
                in.skipBytes(in.readableBytes());
            }
            updateDiscardState(true);
            return null;
        }

        // Narrowing cannot overflow: frameLength is at most maxFrameLength here.
        int frameLengthInt = (int) frameLength;
        // Incomplete frame; nothing is consumed, so the next call re-reads the length field.
        if (in.readableBytes() < frameLengthInt) {
            return null;
        }

        // The strip count must fit in the frame; the whole frame is skipped before failing so
        // decoding can resume at the next one.
        if (initialBytesToStrip > frameLengthInt) {
            in.skipBytes(frameLengthInt);
            throw new CorruptedFrameException(
                    "Adjusted frame length (" + frameLength + ") is less than initialBytesToStrip: " +
                            initialBytesToStrip);
        }
        // With initialBytesToStrip equal to lengthFieldLength this drops the length field, leaving
        // only the body, which EncryptingFrameEncoder encrypts in a call of its own.
        in.skipBytes(initialBytesToStrip);

        // extract frame
        int readerIndex = in.readerIndex();
        // Example: 104 - 4 leaves a 100-byte body.
        int actualFrameLength = frameLengthInt - initialBytesToStrip;
        ByteBuf frame = extractFrame(ctx, in, readerIndex, actualFrameLength);
        // extractFrame reads through a slice, which does not move in's reader index, so it is
        // advanced here.
        in.readerIndex(readerIndex + actualFrameLength);
        return frame;
    }

    /**
     * Decrypts and decodes the length field at the reader index into an unadjusted frame length
     * without moving the reader index. Only a 4-byte length field is supported.
     *
     * @throws DecoderException if failed to decode the specified region
     */
    protected long readLengthField(ByteBuf in, int lengthFieldLength) {
        switch (lengthFieldLength) {
            case 4: {
                byte[] dw = new byte[4];
                in.readBytes(dw);
                // The index is moved back, so the field stays in the buffer and counts toward the
                // frame length.
                in.readerIndex(in.readerIndex() - 4);
                return ByteConverter.toInt(Rc4Streams.rc4Crypt(dw, decryptKey));
            }
            default:
                throw new DecoderException(
                        "unsupported lengthFieldLength: " + this.lengthFieldLength + " (expected: 4)");
        }
    }

    /**
     * Throws TooLongFrameException according to failFast: with failFast on, when the frame is
     * first detected (mayFail true); with it off, only once discarding has finished. Resets the
     * discard state when nothing is left to skip.
     */
    private void updateDiscardState(boolean mayFail) {
        if (bytesToDiscard == 0) {
            // Reset to the initial state and tell the handlers that
            // the frame was too large.
            long tooLongFrameLength = this.tooLongFrameLength;
            this.tooLongFrameLength = 0;
            discardingTooLongFrame = false;
            if (!failFast || failFast && mayFail) {
                failTooLongFrame(tooLongFrameLength);
            }
        } else {
            // Keep discarding and notify handlers if necessary.
            if (failFast && mayFail) {
                failTooLongFrame(tooLongFrameLength);
            }
        }
    }

    /**
     * Extract the sub-region of the specified buffer and return it decrypted in a new buffer.
     */
    protected ByteBuf extractFrame(ChannelHandlerContext ctx, ByteBuf buffer, int index, int length) {
        // The returned buffer is newly allocated and does not share memory with the input.
        byte[] encryptData = new byte[length];
        ByteBuf tmp = buffer.slice(index, length);
        tmp.readBytes(encryptData);
        byte[] decryptData = Rc4Streams.rc4Crypt(encryptData, decryptKey);
        ByteBuf frame = ctx.alloc().buffer(length);
        frame.writeBytes(decryptData);
        return frame;
    }

    private void failTooLongFrame(long frameLength) {
        if (frameLength > 0) {
            throw new TooLongFrameException(
                    "Adjusted frame length exceeds " + maxFrameLength +
                            ": " + frameLength + " - discarded");
        } else {
            throw new TooLongFrameException(
                    "Adjusted frame length exceeds " + maxFrameLength +
                            " - discarding");
        }
    }
}
