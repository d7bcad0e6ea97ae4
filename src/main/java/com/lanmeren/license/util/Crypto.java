/*
 * Encrypts text with AES in CBC mode with PKCS5 padding under a fixed initialization vector,
 * returning upper-case hex, and decrypts such hex back to text. Both directions upper-case the key
 * and pad it with spaces to 16 characters, so keys that differ only in letter case are equivalent.
 * On any failure the error message is logged and an empty string is returned.
 */
package com.lanmeren.license.util;

import com.lanmeren.license.log.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {

	private static byte[] iv = "0123456789012345".getBytes();
	private static String keyPadding = "                ";

	private static String toHex(byte[] raw) {
		StringBuffer sb = new StringBuffer(2 * raw.length);

		for (int i = 0; i < raw.length; i++) {
			// Bytes 0 to 15 get a leading zero so that every byte gives two digits, and negative
			// bytes are masked: 10 becomes 0A and -1 becomes FF.
			sb.append((raw[i] >= 0 && raw[i] < 16) ? "0" : "").append(Integer.toHexString(0xFF & raw[i]));
		}

		return sb.toString().toUpperCase();
	}

	public static String encrypt(String src, String inkey) {
		byte[] output = null;
		String hexOutput = "";
		inkey = inkey.toUpperCase();
		// Keys longer than 16 characters are kept whole. A byte length that AES does not accept
		// (16, 24 or 32) makes init throw, and the result is empty.
		if (inkey.length() < 16) {
			inkey += keyPadding.substring(0, 16 - inkey.length());
		}

		try {
			SecretKeySpec skeySpec = new SecretKeySpec(inkey.getBytes(), "AES");
			IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParameterSpec);
			output = cipher.doFinal(src.getBytes());
			hexOutput = Crypto.toHex(output);
		} catch (Exception e) {
			Logger.logError(Crypto.class, e.getMessage());
		}

		return hexOutput;

	}

	public static String decrypt(String src, String inkey) {

		inkey = inkey.toUpperCase();
		if (inkey.length() < 16) {
			inkey += keyPadding.substring(0, 16 - inkey.length());
		}

		byte[] output = null;
		String hexOutput = "";

		SecretKeySpec skeySpec = new SecretKeySpec(inkey.getBytes(), "AES");
		try {
			IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParameterSpec);

			// Each pair of hex digits becomes one byte. Odd-length or non-hex input throws and is
			// caught below.
			byte[] encrypted = new byte[src.length() / 2];
			int i = 0;
			for (int idx = 0; idx < src.length(); idx += 2) {
				String thisSrc = src.substring(idx, idx + 2);
				encrypted[i++] = (byte) Integer.parseInt(thisSrc, 16);
			}

			output = cipher.doFinal(encrypted);
			hexOutput = new String(output);

		} catch (Exception e) {
			Logger.logError(Crypto.class, e.getMessage());
		}

		return hexOutput;
	}

}
