/*
 * Turns strings into lowercase hex MD5 digests, and falls back to the input itself if hashing
 * throws.
 */
package com.lanmeren.trinity.license2.core;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
	/**
	 * 计算字符串的MD5摘要,失败时返回原字符串
	 */
	public static String hash(final  String s) {
		try {
			return Md5Util.md5Hex(s);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}
	
	public static String md5Hex(final String src) throws NoSuchAlgorithmException {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		byte[] bytes = new byte[32];
		// The 32-byte array is replaced at once by the string's bytes in the platform default
		// charset. Non-ASCII input can therefore hash differently on different platforms.
		bytes = src.getBytes();
		md5.update(bytes, 0, bytes.length);
		bytes = md5.digest();
		return toHex(bytes);
	}
	
	private static String toHex(final byte[] bytes) { 	
		StringBuffer stringBuffer = new StringBuffer();
		for (int index = 0; index < bytes.length; ++index) {
			// 先高4位,再低4位
			int value = (bytes[index] >>> 4) & 0xF;
			// Two passes per byte, high nibble then low nibble, turn 16 digest bytes into 32
			// characters. For example, 0xA3 gives 'a' then '3'.
			for (int i = 0; i < 2; i++) {
				if (0 <= value && value <= 9)
					stringBuffer.append((char) (value + '0'));
				else
					stringBuffer.append((char) (value - 10 + 'a'));
		    	   value = bytes[index] & 0xF;
			}
        	        }
        	  return stringBuffer.toString();
	   }  
}
