/*
 * Checks that Rc4Streams.rc4CryptString gives the same bytes as Bouncy Castle's RC4Engine keyed
 * with the same key. The result string is encoded as ISO-8859-1, which turns each char up to 255
 * into one byte, so the two can be compared byte for byte.
 */
package com.elranex.eap.util.crypto;

import static org.junit.Assert.assertArrayEquals;

import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Test;

/** RC4 of a string is the same as Bouncy Castle's. */
public class Rc4StreamsTest {

    @Test
    public void aStringIsCipheredAsRc4Engine() throws Exception {
        byte[] text = "Attack at dawn".getBytes();
        RC4Engine rc4 = new RC4Engine();
        rc4.init(true, new KeyParameter("Secret".getBytes()));
        // RC4 is a stream cipher, so the ciphertext is exactly as long as the text.
        byte[] expected = new byte[text.length];
        rc4.processBytes(text, 0, text.length, expected, 0);
        assertArrayEquals(expected, Rc4Streams.rc4CryptString("Attack at dawn", "Secret").getBytes("ISO-8859-1"));
    }
}
