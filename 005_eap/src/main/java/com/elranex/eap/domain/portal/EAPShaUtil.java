/*
 * Hashes strings with MessageDigest or HMAC, always encoding the text as UTF-8 first. SHA returns
 * a lowercase hex digest and SHABytes returns the raw digest bytes. Both return null for null or
 * empty input, or when the JVM lacks the algorithm, after printing the stack trace. The SHA256,
 * SHA512 and Bytes wrappers only fix the algorithm name, and SHA256, SHA512 and SHA512Bytes are
 * instance methods, so they need an EAPShaUtil object. HashMacSha256 and HashMacSha1 key an HMAC
 * with the secret's UTF-8 bytes and return the MAC Base64-encoded.
 */
package com.elranex.eap.domain.portal;

import com.elranex.eap.exception.InvalidCallException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class EAPShaUtil {
    /**
     * strType goes straight to MessageDigest.getInstance, so it must be a standard algorithm name
     * such as "SHA-256"; an unknown name yields null, not an exception.
     */
    public static String SHA(String strText, String strType) {
        // 返回值
        String strResult = null;

        // 是否是有效字符串
        if (strText != null && strText.length() > 0) {
            try {
                // SHA 加密开始
                // 创建加密对象 并傳入加密類型
                MessageDigest messageDigest = MessageDigest.getInstance(strType);
                // 传入要加密的字符串
                messageDigest.update(strText.getBytes(StandardCharsets.UTF_8));
                // 得到 byte 类型结果
                byte byteBuffer[] = messageDigest.digest();

                // 將 byte 转换为 string
                StringBuffer strHexString = new StringBuffer();
                // 遍歷 byte buffer
                for (int i = 0; i < byteBuffer.length; i++) {
                    // Masking with 0xff widens the signed byte to 0..255, so byte -1 becomes "ff"
                    // instead of "ffffffff"; a byte of 10 gives "a", which is padded to "0a", so
                    // the result is two characters per byte: 64 for SHA-256, 128 for SHA-512.
                    String hex = Integer.toHexString(0xff & byteBuffer[i]);
                    if (hex.length() == 1) {
                        strHexString.append('0');
                    }
                    strHexString.append(hex);
                }
                // 得到返回結果
                strResult = strHexString.toString();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }

        return strResult;
    }

    public String SHA256(final String strText) {
        return SHA(strText, "SHA-256");
    }

    public String SHA512(final String strText) {
        return SHA(strText, "SHA-512");
    }

    //返回bytes
    public static byte[] SHABytes(final String strText, final String strType) {
        // Stays null unless the input is non-empty and the algorithm exists, which is what the
        // caller gets back in those cases.
        byte byteBuffer[] = null;
        if (strText != null && strText.length() > 0) {
            try {
                MessageDigest messageDigest = MessageDigest.getInstance(strType);
                messageDigest.update(strText.getBytes(StandardCharsets.UTF_8));
                byteBuffer = messageDigest.digest();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return byteBuffer;
    }

    public static byte[] SHA256Bytes(final String strText) {
        return SHABytes(strText, "SHA-256");
    }

    public byte[] SHA512Bytes(final String strText) {
        return SHABytes(strText, "SHA-512");
    }

    /**
     * A null rawString or secretKey, or a key that SecretKeySpec rejects, is caught by the general
     * catch, so every failure leaves this method as InvalidCallException, which must be unchecked
     * since no throws clause is declared.
     */
    public static String HashMacSha256(final String rawString, final String secretKey) {
        String result = null;
        SecretKeySpec signingKey = null;
        Mac mac = null;
        try {
            mac = Mac.getInstance("HmacSHA256");
            signingKey = new SecretKeySpec(secretKey.getBytes("UTF-8"), "HmacSHA256");
            mac.init(signingKey);
            mac.update(rawString.getBytes("UTF-8"));
            byte[] chars = mac.doFinal();
            // The standard Base64 encoder pads its output: the 32-byte HmacSHA256 result becomes
            // 44 characters, and the 20-byte HmacSHA1 result in HashMacSha1 becomes 28.
            result = Base64.getEncoder().encodeToString(chars);
        } catch (Exception e) {
            throw new InvalidCallException(e.getCause());
        }
        return result;
    }

    public static String HashMacSha1(final String rawString, final String secretKey) {
        String result = null;
        SecretKeySpec signingKey = null;
        Mac mac = null;
        try {
            mac = Mac.getInstance("HmacSHA1");
            signingKey = new SecretKeySpec(secretKey.getBytes("UTF-8"), "HmacSHA1");
            mac.init(signingKey);
            mac.update(rawString.getBytes("UTF-8"));
            byte[] chars = mac.doFinal();
            result = Base64.getEncoder().encodeToString(chars);
        } catch (Exception e) {
            throw new InvalidCallException(e.getCause());
        }
        return result;
    }
}
