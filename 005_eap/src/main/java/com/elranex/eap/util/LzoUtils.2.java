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

public class LzoUtils {

	/**
	 * Output uses the LZO stream framing of LzoOutputStream, so only decompress (or another
	 * LzoInputStream reader) can read it back, not a raw LZO1X decoder.
	 */
	public static byte[] compress(byte[] bytes) throws IOException {
		LzoCompressor compressor = LzoLibrary.getInstance().newCompressor(LzoAlgorithm.LZO1X,
				null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		LzoOutputStream cs = new LzoOutputStream(out, compressor);
		cs.write(bytes);
		// Closing flushes the last block into the byte buffer; reading out before close would lose
		// trailing data.
		cs.close();
		return out.toByteArray();
	}

	public static byte[] decompress(byte[] bytes) throws IOException {
		LzoDecompressor decompressor = LzoLibrary.getInstance().newDecompressor(
				LzoAlgorithm.LZO1X, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayInputStream in = new ByteArrayInputStream(bytes);
		LzoInputStream dis = new LzoInputStream(in, decompressor);
		byte[] buf = new byte[2048];
		int b;
		// Reads in 2048-byte chunks until end of stream; output size is not known up front.
		while ((b = dis.read(buf)) != -1) {
			out.write(buf, 0, b);
		}
		return out.toByteArray();
	}
}
