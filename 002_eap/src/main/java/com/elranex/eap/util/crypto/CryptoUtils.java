/*
 * encrypt and decrypt convert between UTF-8 text and Base64 AES ciphertext. Both turn the given
 * key string into the same AES-128 key through secretKey. getKey supplies that key string,
 * creating and saving it on the first call. Text encrypted under one key string decrypts only with
 * the same string, so ciphertext stays readable only while the key file is unchanged.
 */
package com.elranex.eap.util.crypto;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of short settings (such as the database credentials) with this installation's
 * key, which is made at random on first use and kept in data/crypto.key of the home folder.
 */
public class CryptoUtils {

    public static String encrypt(String text, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(key));
            // Base64 makes the ciphertext storable as text. A null text throws
            // NullPointerException from getBytes.
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            // Checked crypto failures become unchecked, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns null when the text was not encrypted with this key.
     */
    public static String decrypt(String text, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey(key));
            return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Synchronized so that two first callers in one JVM cannot each generate and write a different
     * key.
     */
    public static synchronized String getKey() {
        // When eap.home is unset, the file is looked up under the current directory.
        File file = new File(System.getProperty("eap.home", "."), "data" + File.separator + "crypto.key");
        try {
            if (file.exists()) {
                // Trimming drops a trailing newline that a hand-edited key file may carry.
                return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
            }
            // Sixteen random bytes give 24 Base64 characters.
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            String key = Base64.getEncoder().encodeToString(bytes);
            // The mkdirs result is not checked; if the folder is still missing, Files.write throws
            // an IOException, which becomes an IllegalStateException.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), key.getBytes(StandardCharsets.UTF_8));
            return key;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SecretKeySpec secretKey(String key) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        // The 32-byte SHA-256 digest is cut to 16 bytes, so any key string length yields an
        // AES-128 key.
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }
}
