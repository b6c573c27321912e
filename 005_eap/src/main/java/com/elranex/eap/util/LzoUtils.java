/*
 * Compresses and decompresses whole byte arrays in memory with LZO1X through the anarres lzo
 * stream classes. decompress reads the stream format that compress writes with LzoOutputStream, so
 * output from one is meant as input for the other.
 */
package com.elranex.eap.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.anarres.lzo.LzoAlgorithm;
import org.anarres.lzo.LzoCompressor;
import org.anarres.lzo.LzoDecompressor;
import org.anarres.lzo.LzoInputStream;
import org.anarres.lzo.LzoLibrary;
import org.anarres.lzo.LzoOutputStream;

/**
 * Utils of LZO (LZO1X).
 */
public class LzoUtils {
    public static byte[] compress(byte[] srcData) throws IOException {
        LzoCompressor lc = LzoLibrary.getInstance().newCompressor(LzoAlgorithm.LZO1X, null);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        LzoOutputStream lzos = new LzoOutputStream(outputStream, lc);
        lzos.write(srcData);
        // Closing flushes the last buffered block into outputStream, so the array must be taken
        // after close.
        lzos.close();
        byte[] result = outputStream.toByteArray();
        return result;
    }

    public static byte[] decompress(byte[] srcData) throws IOException {
        LzoDecompressor ld = LzoLibrary.getInstance().newDecompressor(LzoAlgorithm.LZO1X, null);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        ByteArrayInputStream bais = new ByteArrayInputStream(srcData);
        LzoInputStream lis = new LzoInputStream(bais, ld);
        byte[] buffer = new byte[2048];
        int n;
        // Copies up to 2048 bytes per read until -1 marks the end of the stream, and outputStream
        // grows to hold the whole result.
        while ((n = lis.read(buffer)) != -1) {
            outputStream.write(buffer, 0, n);
        }
        byte[] result = outputStream.toByteArray();
        return result;
    }
}
