/*
 * Frames one SCMP message as a 4-byte big-endian header, made of a fixed 2-byte marker and a
 * 2-byte payload length, followed by the UTF-8 JSON text. encode builds the frame from a JSON
 * object and stores its length and payload. decode reads one frame from the front of a byte array
 * and stores the same fields, after which toBytes rebuilds the frame and toJsonObject parses the
 * payload. The method field is kept only in memory and is not written into the frame.
 */
package com.elranex.eap.monitor.cloud.cloudkey.handler;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SCMP Packet
 */
public class ScmpPacket {
    private static final Logger log = LoggerFactory.getLogger(ScmpPacket.class);
    public static final String ID_KEY = "id";
    public static final String METHOD_KEY = "method";
    public static final String PARAMS_KEY = "params";
    public static final String ERROR_CODE_KEY = "errorCode";
    public static final String MSG_KEY = "msg";
    public static final String RESULT_KEY = "result";
    public static final int HEADER_SIZE = 4;
    public static final String CHARSET_UTF8 = "UTF-8";
    private final short MAGIC_HEADER = (short) 0xADE2;
    /**
     * Payload length in bytes, as carried in the header; being a short, its largest positive value
     * is 32767.
     */
    private short length;
    private byte[] data;
    private final String charset = CHARSET_UTF8;
    private String method;

    public ScmpPacket() {
    }

    public short getLength() {
        return length;
    }

    public void setLength(short length) {
        this.length = length;
    }

    public byte[] getData() {
        // Copies are handed out and taken in, so callers cannot change the stored payload through
        // the returned or passed array.
        return data.clone();
    }

    public void setData(byte[] data) {
        this.data = data.clone();
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public byte[] encode(JSONObject jsonPacket) throws UnsupportedEncodingException {
        byte[] wrappedData = jsonPacket.toString().getBytes(charset);
        ByteBuffer buf = ByteBuffer.allocate(HEADER_SIZE + wrappedData.length);
        buf.order(ByteOrder.BIG_ENDIAN);
        buf.putShort(MAGIC_HEADER);
        buf.putShort((short) wrappedData.length);
        buf.put(wrappedData);
        // For a 10-byte JSON text the returned frame is 14 bytes: the marker, the length 10, then
        // the payload.
        this.length = (short) wrappedData.length;
        this.data = wrappedData;
        return buf.array();
    }

    /**
     * Relies on length and data having been set by encode, decode or the setters, and writes the
     * header from those fields.
     */
    public byte[] toBytes() {
        ByteBuffer buf = ByteBuffer.allocate(HEADER_SIZE + this.length);
        buf.order(ByteOrder.BIG_ENDIAN);
        buf.putShort(MAGIC_HEADER);
        buf.putShort(this.length);
        buf.put(this.data);
        return buf.array();
    }

    /**
     * @return This packet's total bytes(header + length)
     */
    public int decode(byte[] output, int outLen) throws InvalidHeaderException, IncompleteDataException {
        // At least HEADER_SIZE bytes must be passed, because the two getShort calls read four
        // bytes; ScmpServer.receiveData checks this before calling.
        ByteBuffer buf = ByteBuffer.wrap(output, 0, outLen);
        buf.order(ByteOrder.BIG_ENDIAN);
        short magic = buf.getShort();
        if (magic != MAGIC_HEADER) {
            throw new InvalidHeaderException();
        }

        short length = buf.getShort();
        // A frame not yet fully received raises IncompleteDataException and leaves this packet's
        // fields unchanged. For example, outLen 12 with a header length of 10 needs 14 bytes and
        // fails.
        if (outLen < (HEADER_SIZE + length)) {
            throw new IncompleteDataException();
        }

        byte[] unwrappedData = new byte[length];
        buf.get(unwrappedData);
        this.length = length;
        this.data = unwrappedData;

        // The return value is the number of bytes consumed, which the caller adds to its offset to
        // reach the next frame.
        return HEADER_SIZE + this.length;
    }

    public JSONObject toJsonObject() throws UnsupportedEncodingException {
        // org.json throws JSONException here if the payload is not a JSON object.
        return new JSONObject(new String(this.data, this.charset));
    }

    @Override
    public String toString() {
        String jsonString;
        try {
            jsonString = new String(this.data, this.charset);
        } catch (UnsupportedEncodingException e) {
            log.warn(e.toString(), e);
            jsonString = e.toString();
        }

        return String.format("SCMP [magicHeader=%X, length=%d, data=%s]", MAGIC_HEADER, this.length, jsonString);
    }
}
