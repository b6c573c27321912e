package com.elranex.eap.net.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * The controller's RSA key pair, used to protect and sign the credentials of the adopt request.
 * The pair is created once per process by {@link #initilize()}; the other methods create it on
 * first use if initilize has not run yet.
 */
public class RsaCipher {

    private static final String KEY_ALGORITHM = "RSA";

    private static final String CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding";

    private static final String SIGN_ALGORITHM = "SHA256withRSA";

    private static final int KEY_SIZE = 2048;

    /**
     * volatile is needed for the double-checked locking in getKeyPair. The pair lives only in
     * memory, so after a restart a new pair is made and older signatures no longer verify.
     */
    private static volatile KeyPair keyPair;

    private RsaCipher() {
    }

    /**
     * Creates the key pair if this process has none yet.
     */
    public static void initilize() {
        getKeyPair();
    }

    private static KeyPair getKeyPair() {
        // A first check without the lock keeps later calls cheap; the second check under the lock
        // makes sure only one pair is ever created.
        if (keyPair == null) {
            synchronized (RsaCipher.class) {
                if (keyPair == null) {
                    try {
                        KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_ALGORITHM);
                        generator.initialize(KEY_SIZE);
                        keyPair = generator.generateKeyPair();
                    } catch (GeneralSecurityException e) {
                        // Unchecked, so a failure surfaces at the first caller, normally
                        // initilize.
                        throw new IllegalStateException("RSA key pair cannot be created", e);
                    }
                }
            }
        }
        return keyPair;
    }

    /**
     * Encrypts data with the private key, so that anyone holding the public key can read it and
     * knows it comes from this controller. Data is limited to the key size less 11 bytes.
     */
    public static byte[] encrypt(byte[] data) throws GeneralSecurityException {
        // A 2048-bit key is 256 bytes; less 11 bytes of PKCS#1 padding leaves at most 245 bytes of
        // data. Longer data throws IllegalBlockSizeException.
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, getKeyPair().getPrivate());
        return cipher.doFinal(data);
    }

    /**
     * Signs data with the private key; the signature is returned Base64 encoded.
     */
    public static String sign(byte[] data) throws GeneralSecurityException {
        // A new Signature per call, because a Signature object holds state between update and
        // sign.
        Signature signature = Signature.getInstance(SIGN_ALGORITHM);
        signature.initSign(getKeyPair().getPrivate());
        signature.update(data);
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    /**
     * Checks a Base64 signature made by {@link #sign(byte[])}; false when it does not match or
     * cannot be read.
     */
    public static boolean verify(byte[] data, String sign) {
        try {
            Signature signature = Signature.getInstance(SIGN_ALGORITHM);
            signature.initVerify(getKeyPair().getPublic());
            signature.update(data);
            // Base64 text is ASCII. Malformed Base64 throws IllegalArgumentException, which is
            // caught below.
            return signature.verify(Base64.getDecoder().decode(sign.getBytes(StandardCharsets.US_ASCII)));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // An unreadable signature is treated as a mismatch.
            return false;
        }
    }
}
