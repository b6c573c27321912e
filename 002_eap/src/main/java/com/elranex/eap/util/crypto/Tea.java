/*
 * Implements the TEA block cipher on 8-byte blocks with 64 rounds and the class's constant key.
 * encrypt prefixes the data with a pad-length byte plus padding and enciphers each block
 * independently. decrypt deciphers every block and strips the prefix using the first plaintext
 * byte. encryptBlock and decryptBlock expose one block at a given offset. bytesToInts and
 * intsToBytes pack and unpack big-endian words.
 */
package com.elranex.eap.util.crypto;

import java.util.Arrays;

/**
 * A Java implementation of the Tiny Encryption Algorithm (TEA). Padding is done as follows:
 * PadLen, [Padding...], [Byte 0... Byte N]. Supports encryption and decryption of arbitrary
 * sized buffers.
 */
public class Tea {
    private static final int[] EMPTY_KEY = {};
    private static final int DELTA = 0x9e3779b9;
    private static final int ROUNDS = 64;

    public static byte[] encrypt(byte[] buffer) {
        // create padding buffer: 1 byte for padlen
        int padLen = 8 - (buffer.length % 8);
        byte[] paddedBuffer = new byte[buffer.length + padLen];
        paddedBuffer[0] = (byte) padLen;
        System.arraycopy(buffer, 0, paddedBuffer, padLen, buffer.length);
        byte[] result = new byte[paddedBuffer.length];
        for (int i = 0; i < result.length; i += 8)
            System.arraycopy(encipher(paddedBuffer, i, EMPTY_KEY, ROUNDS), 0, result, i, 8);
        return result;
    }

    public static byte[] decrypt(byte[] buffer) {
        byte[] result = new byte[buffer.length];
        byte[] block = null;
        for (int i = 0; i < buffer.length; i += 8)
        {
            block = decipher(buffer, i, EMPTY_KEY, ROUNDS);
            System.arraycopy(block, 0, result, i, 8);
        }
        // For input whose length is a multiple of 8, block.length equals buffer.length, so this
        // drops the first result[0] bytes. A 5-byte original padded to 8 with pad 3 comes back as
        // bytes 3..7.
        return Arrays.copyOfRange(result, result[0], block.length);
    }

    public static byte[] encryptBlock(byte[] buffer, int offset) {
        return encipher(buffer, offset, EMPTY_KEY, ROUNDS);
    }

    public static byte[] decryptBlock(byte[] buffer, int offset) {
        return decipher(buffer, offset, EMPTY_KEY, ROUNDS);
    }

    //
    // tea encipher
    //
    private static byte[] encipher(byte[] buffer, int byteOffset, int[] key, int rounds) {
        int[] ints = bytesToInts(buffer, byteOffset);
        int y = ints[0];
        int z = ints[1];
        int sum = 0;
        int delta = DELTA;
        int k0 = key[0];
        int k1 = key[1];
        int k2 = key[2];
        int k3 = key[3];
        for (int m = 0; m < rounds; m++) {
            // sum advances by DELTA before each round. decipher relies on this by starting from
            // the final sum and subtracting after each round.
            sum += delta;
            y += ((z << 4) + k0) ^ (z + sum) ^ ((z >> 5) + k1);
            z += ((y << 4) + k2) ^ (y + sum) ^ ((y >> 5) + k3);
        }
        ints[0] = y;
        ints[1] = z;
        return intsToBytes(ints, 0);
    }

    //
    // tea decipher
    //
    private static byte[] decipher(byte[] buffer, int byteOffset, int[] key, int rounds) {
        int[] ints = bytesToInts(buffer, byteOffset);
        int y = ints[0];
        int z = ints[1];
        int sum = 0;
        int delta = DELTA;
        int k0 = key[0];
        int k1 = key[1];
        int k2 = key[2];
        int k3 = key[3];
        int sumInit;
        // Each branch equals delta * rounds in wrapping int arithmetic. For example, 16 ×
        // 0x9E3779B9 keeps the low 32 bits 0xE3779B90. With ROUNDS of 64, the general branch
        // applies.
        if (rounds == 32)
            sumInit = 0xC6EF3720;
        else if (rounds == 16)
            sumInit = 0xE3779B90;
        else
            sumInit = delta * rounds;
        for (int m = 0; m < rounds; m++) {
            // The rounds undo encipher in reverse: z first, then y, each with the sum that round
            // used.
            z -= ((y << 4) + k2) ^ (y + sumInit) ^ ((y >> 5) + k3);
            y -= ((z << 4) + k0) ^ (z + sumInit) ^ ((z >> 5) + k1);
            sumInit -= delta;
        }
        ints[0] = y;
        ints[1] = z;
        return intsToBytes(ints, 0);
    }

    //
    // packing 4 byte buffer into integer
    private static int[] bytesToInts(byte[] buffer, int byteOffset) {
        // Allocates one int per 4 bytes of the whole buffer and fills from byteOffset. Only
        // ints[0] and ints[1] feed the cipher.
        int[] hints = new int[buffer.length >> 2];
        int j = 0;
        for (int i = byteOffset; i < buffer.length; i += 4)
            hints[j++] =
                    toUnsignedByte(buffer[i + 3])
                            | (toUnsignedByte(buffer[i + 2]) << 8)
                            | (toUnsignedByte(buffer[i + 1]) << 16)
                            | (buffer[i] << 24);
        return hints;
    }

    //
    // unpacking int into 4 byte buffer
    //
    private static byte[] intsToBytes(int[] hints, int byteOffset) {
        byte[] buffer = new byte[hints.length << 2];
        int j = 0;
        for (int i = byteOffset; i < buffer.length; i += 4)
        {
            // The most significant byte goes first, so 0x01020304 becomes 01 02 03 04.
            buffer[i + 3] = (byte) (hints[j] & 0xFF);
            buffer[i + 2] = (byte) ((hints[j] >> 8) & 0xFF);
            buffer[i + 1] = (byte) ((hints[j] >> 16) & 0xFF);
            buffer[i] = (byte) ((hints[j++] >> 24) & 0xFF);
        }
        return buffer;
    }

    //
    // helper methods for unsigned bytes
    //
    private static int toUnsignedByte(byte b) {
        int i = b;
        if (i < 0)
            i += 256;
        return i;
    }
}
