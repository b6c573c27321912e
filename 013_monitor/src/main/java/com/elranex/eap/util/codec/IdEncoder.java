package com.elranex.eap.util.codec;

import com.elranex.eap.util.encrypt.MD5Util;

/**
 * Encodes passwords for the AP configuration messages: the MD5 digest as hex, the same as
 * {@link MD5Util#md5(String)}.
 */
public class IdEncoder {

    public static String encode(String text) {
        return MD5Util.md5(text);
    }
}
