/*
 * Hashes a string's bytes, taken in the platform default charset, with a MessageDigest looked up
 * afresh on every call, and returns either the raw digest or upper-case hex. Both methods log a
 * warning and return null when the lookup throws NoSuchAlgorithmException.
 */
package com.elranex.eap.util.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DigestUtil {

    private static final Logger LOG = LoggerFactory.getLogger(DigestUtil.class);

    /**
     * Digests the content and returns the digest as upper-case hex.
     */
    public static String digestHex(String content) {
        try {
            MessageDigest instance = MessageDigest.getInstance("");
            instance.update(content.getBytes());
            byte[] b = instance.digest();
            StringBuffer buf = new StringBuffer("");
            int i;
            for (int offset = 0; offset < b.length; offset++) {
                // Java bytes are signed, so 0xFF arrives as -1 and becomes 255. Values below 16
                // get a leading zero so every byte yields two digits: 10 gives "0a", later "0A".
                i = b[offset];
                if (i < 0)
                    i += 256;
                if (i < 16)
                    buf.append("0");
                buf.append(Integer.toHexString(i));
            }
            // Locale.ROOT keeps the upper-casing independent of the default locale.
            return buf.toString().toUpperCase(Locale.ROOT);
        } catch (NoSuchAlgorithmException e) {
            LOG.warn(e.toString(), e);
            return null;
        }
    }

    /**
     * Digests the content and returns the raw digest bytes.
     */
    public static byte[] digest(String content) {
        try {
            MessageDigest instance = MessageDigest.getInstance("");
            instance.update(content.getBytes());
            return instance.digest();
        } catch (NoSuchAlgorithmException e) {
            LOG.warn(e.toString(), e);
            return null;
        }
    }
}
