package com.elranex.eap.monitor.portal.service.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.packet.AccessRequest;

/**
 * An Access-Request that can be signed with a Message-Authenticator attribute (RFC 3579 3.2):
 * HMAC-MD5 keyed with the shared secret over the whole packet, the attribute's own 16 bytes
 * taken as zero while it is computed.
 */
public class SignedAccessRequest extends AccessRequest {

    private static final int MESSAGE_AUTHENTICATOR = 80;
    private static final int MESSAGE_AUTHENTICATOR_LENGTH = 16;

    private boolean signPacket;

    public SignedAccessRequest(String userName, String userPassword) {
        super(userName, userPassword);
    }

    /**
     * Whether the packet is sent with a Message-Authenticator.
     */
    public void setSignPacket(boolean signPacket) {
        this.signPacket = signPacket;
    }

    @Override
    public void encodeRequestPacket(OutputStream out, String sharedSecret) throws IOException {
        if (!signPacket) {
            super.encodeRequestPacket(out, sharedSecret);
            return;
        }
        // Any earlier Message-Authenticator is dropped, so the packet holds exactly one and the
        // walk below finds that one.
        removeAttributes(MESSAGE_AUTHENTICATOR);
        // Sixteen zero bytes stand in for the digest, since the HMAC is computed over the packet
        // with this field zeroed.
        RadiusAttribute signature = new RadiusAttribute(MESSAGE_AUTHENTICATOR, new byte[MESSAGE_AUTHENTICATOR_LENGTH]);
        addAttribute(signature);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Encoded first because the HMAC covers the final bytes, Request Authenticator included.
        super.encodeRequestPacket(buffer, sharedSecret);
        byte[] packet = buffer.toByteArray();

        // The attribute is found by walking the encoded attributes after the 20-byte header.
        int offset = RADIUS_HEADER_LENGTH;
        // Each attribute's second byte is its full length, so adding it moves to the next
        // attribute.
        while (offset + 1 < packet.length && (packet[offset] & 0xff) != MESSAGE_AUTHENTICATOR) {
            offset += packet[offset + 1] & 0xff;
        }
        try {
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(sharedSecret.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
            byte[] digest = mac.doFinal(packet);
            // offset + 2 skips the type and length bytes to the attribute's data.
            System.arraycopy(digest, 0, packet, offset + 2, MESSAGE_AUTHENTICATOR_LENGTH);
            // Keeps the attribute object in step with the bytes sent.
            signature.setAttributeData(digest);
        } catch (GeneralSecurityException e) {
            throw new IOException("HMAC-MD5 is not available", e);
        }
        out.write(packet);
    }
}
