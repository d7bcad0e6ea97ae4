/*
 * Computes the MD5 digest of a string's default-charset bytes as 32 lower-case hex characters.
 */
package com.lanmeren.license.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

	/**
	 * If hashing throws, the stack trace is printed and the input itself is returned.
	 */
	public static String digestOrInput(String input) {
		String output = input;
		try {
			output = md5Hex(input);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return output;
	}

	public static String md5Hex(String message) throws NoSuchAlgorithmException,
			UnsupportedEncodingException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] messageDigest = new byte[32];
		byte[] buffer = message.getBytes();
		md.update(buffer, 0, buffer.length);
		messageDigest = md.digest();
		return toHex(messageDigest);
	}

	// Lower-case hex, high nibble first
	private static String toHex(byte[] bytes) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < bytes.length; ++i) {
			int j = bytes[i] >>> 4 & 0xF;
			int m = 0;
			// Runs twice per byte, first for the high nibble and then for the low one, so 0xA3
			// gives a then 3.
			do {
				if (0 <= j && j <= 9) {
					buffer.append((char) ('0' + j));
				} else {
					buffer.append((char) ('a' + (j - 10)));
				}
				j = bytes[i] & 0xF;
			} while (m++ < 1);
		}

		return buffer.toString();
	}
}
