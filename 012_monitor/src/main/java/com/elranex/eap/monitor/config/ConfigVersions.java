package com.elranex.eap.monitor.config;

import com.elranex.eap.domain.message.body.EapConfigBody;
import com.elranex.eap.util.common.JsonUtils;

import java.nio.charset.StandardCharsets;

import org.springframework.util.DigestUtils;

/**
 * Versions of the configuration sent to an AP, taken from the content of the configuration.
 */
public class ConfigVersions {

    private ConfigVersions() {
    }

    /**
     * The first four bytes of the MD5 of the body's JSON as an int, so equal configurations get
     * equal versions. A null body has no version.
     */
    public static Integer computeVersion(EapConfigBody body) {
        if (body == null) {
            return null;
        }
        byte[] md5 = DigestUtils.md5Digest(JsonUtils.toJson(body).getBytes(StandardCharsets.UTF_8));
        // Big-endian from the first four digest bytes: 0x12 0x34 0xAB 0xCD give 0x1234ABCD. Each &
        // 0xff stops a signed byte such as 0xAB (-85) from filling the higher bytes with ones. A
        // first byte of 0x80 or more gives a negative version.
        return ((md5[0] & 0xff) << 24) | ((md5[1] & 0xff) << 16) | ((md5[2] & 0xff) << 8) | (md5[3] & 0xff);
    }
}
