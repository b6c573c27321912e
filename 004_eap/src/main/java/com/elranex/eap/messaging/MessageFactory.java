/*
 * Builds outgoing EapMessage objects for device commands and offers a signature check for adopt
 * requests. Each builder fills an EapHeader with the configured protocol version, the device id or
 * MAC, the message type code and an error of 0, then attaches a body or null. Only the adopt
 * request does crypto: it RSA-encrypts the device credentials and derives its auth, hash and sign
 * fields from that one ciphertext, which verifySignature later checks. main runs many adopt
 * requests in parallel after RsaCipher is initialized.
 */
package com.elranex.eap.messaging;

import com.elranex.eap.net.config.NettyConfig;
import com.elranex.eap.core.crypto.CryptoUtil;
import com.elranex.eap.net.security.RsaCipher;
import com.elranex.eap.net.exception.DiscoveryException;
import com.elranex.eap.device.AbstractDevice;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.EapMessageType;
import com.elranex.eap.domain.message.body.AdoptRequestBody;
import com.elranex.eap.domain.message.body.AuthorizationBody;
import com.elranex.eap.domain.message.body.EapConfigBody;
import com.elranex.eap.domain.message.body.EapUpgradeBody;
import com.elranex.eap.domain.message.header.EapHeader;

import io.netty.util.CharsetUtil;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageFactory {
    private static final Logger logger = LoggerFactory.getLogger(MessageFactory.class);

    /**
     * If any step of digesting, encryption, hashing or signing fails, this throws
     * DiscoveryException carrying the device id, and no message is returned.
     */
    public static EapMessage buildAdoptRequest(AbstractDevice device) throws DiscoveryException {
        EapMessage message = new EapMessage();

        // 设置header
        EapHeader header = new EapHeader();
        AdoptRequestBody body = new AdoptRequestBody();
        header.setVersion(NettyConfig.protoVersion);
        header.setMac(device.getDeviceId());
        header.setType(EapMessageType.ADOPT_REQUEST.getIntValue());
        header.setError(0);

        // 设置body
        String auth;// 请求包中的 auth 字段
        String hash; // 请求包中的 hash 字段
        String sign; // 请求包中的 sign 字段

        try {
            // username + 0 + encoded password
            String encodedId = CryptoUtil.bytesToString(CryptoUtil.digest(device.getPassword().getBytes(CharsetUtil.UTF_8)));
            byte[] authBeforeEncode = device.getUsername().getBytes(CharsetUtil.UTF_8);
            byte delimiter = 0;
            byte[] idAfterEncode = encodedId.getBytes(CharsetUtil.UTF_8);
            // The layout is username bytes, then one zero byte, then the digest-string bytes. For
            // username "admin" and a digest string of n characters, the array holds 5 + 1 + n
            // bytes, with the zero at index 5.
            byte[] auth_mid = new byte[authBeforeEncode.length + idAfterEncode.length + 1];
            System.arraycopy(authBeforeEncode, 0, auth_mid, 0, authBeforeEncode.length);
            System.arraycopy(new byte[]{delimiter}, 0, auth_mid, authBeforeEncode.length, 1);
            System.arraycopy(idAfterEncode, 0, auth_mid, authBeforeEncode.length + 1, idAfterEncode.length);

            // auth, hash and sign are all computed from this same ciphertext, so verifySignature
            // can recover it by decoding auth.
            byte[] digestTmp = RsaCipher.encrypt(auth_mid);
            auth = CryptoUtil.encode(digestTmp);
            hash = CryptoUtil.encode(CryptoUtil.hash(digestTmp));
            // The signature covers the ciphertext bytes, not the plain credentials.
            sign = RsaCipher.sign(digestTmp);
        } catch (Exception e) {
            logger.warn("Build adopt request failed for mac: " + device.getDeviceId(), e);
            throw new DiscoveryException("Build adopt request failed for mac: " + device.getDeviceId(), e);
        }

        body.setAuth(auth);
        body.setHash(hash);
        body.setSign(sign);

        message.setHeader(header);
        message.setBody(body);

        return message;
    }

    public static EapMessage buildInformResponse(AbstractDevice device) {
        EapMessage message = new EapMessage();
        EapHeader header = new EapHeader();
        header.setVersion(NettyConfig.protoVersion);
        header.setMac(device.getDeviceId());
        header.setType(EapMessageType.INFORM_RESPONSE.getIntValue());
        header.setError(0);

        message.setHeader(header);
        // An inform response carries only the header.
        message.setBody(null);

        return message;
    }

    public static EapMessage buildSetRequest(AbstractDevice device, EapConfigBody requestBody) {
        EapMessage msg = new EapMessage();
        EapHeader header = new EapHeader();
        header.setVersion(NettyConfig.protoVersion);
        header.setMac(device.getDeviceId());
        header.setType(EapMessageType.SET_REQUEST.getIntValue());
        header.setError(0);

        msg.setHeader(header);
        msg.setBody(requestBody);

        return msg;
    }


    /**
     * Takes the MAC directly instead of a device, so no AbstractDevice instance is needed.
     */
    public static EapMessage buildUpgradeRequest(String mac, EapUpgradeBody requestBody) {
        EapMessage msg = new EapMessage();
        EapHeader header = new EapHeader();
        header.setVersion(NettyConfig.protoVersion);
        header.setMac(mac);
        header.setType(EapMessageType.UPGRADE_REQUEST.getIntValue());
        header.setError(0);

        msg.setHeader(header);
        msg.setBody(requestBody);

        return msg;
    }

    /**
     * needReset picks between FORGET_REQUEST and FORGET_REQUEST_NO_RESET. Either way the body is
     * null.
     */
    public static EapMessage buildForgetRequest(AbstractDevice device, boolean needReset) {
        EapMessage msg = new EapMessage();
        EapHeader header = new EapHeader();
        header.setVersion(NettyConfig.protoVersion);
        header.setMac(device.getDeviceId());
        if (needReset) {
            header.setType(EapMessageType.FORGET_REQUEST.getIntValue());
        }else {
            header.setType(EapMessageType.FORGET_REQUEST_NO_RESET.getIntValue());
        }
        header.setError(0);

        msg.setHeader(header);
        msg.setBody(null);

        return msg;
    }

    public static EapMessage buildPortalAuth(AbstractDevice device, AuthorizationBody requestBody) {
        EapMessage msg = new EapMessage();
        EapHeader header = new EapHeader();
        header.setVersion(NettyConfig.protoVersion);
        header.setMac(device.getDeviceId());
        header.setType(EapMessageType.EVENT_PORTAL_AUTH.getIntValue());
        header.setError(0);

        msg.setHeader(header);
        msg.setBody(requestBody);

        return msg;
    }

    /**
     * RsaCipher is initialized once before any task is queued. Then 1,000 AdoptRequestTask runs
     * are spread over 10 pool threads.
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        RsaCipher.initilize();
        ExecutorService executorService = Executors.newFixedThreadPool(10);
        for (int i = 0; i < 1_000; i++) {
            executorService.execute(new AdoptRequestTask());
        }
        // shutdown lets queued tasks finish but does not wait for them, so main returns while they
        // may still be running.
        executorService.shutdown();
    }

    /**
     * Expects an adopt request. Any other body type makes the cast throw ClassCastException.
     */
    static boolean verifySignature(EapMessage requestMessage) throws IOException {
        AdoptRequestBody requestBody = (AdoptRequestBody) requestMessage.getBody();
        String auth = requestBody.getAuth();
        String sign = requestBody.getSign();
        // Decoding auth restores the ciphertext that buildAdoptRequest signed, and that ciphertext
        // is checked against the sign string.
        byte[] signBytes = CryptoUtil.decode(auth);
        return RsaCipher.verify(signBytes, sign);
    }
}
