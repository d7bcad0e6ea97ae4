package com.lanmeren.license.util;

/**
 * STAND-IN that always refuses: the cipher that decodes the licence code's hidden constants is not
 * in this tree, and none is written. decrypt throws, so each check that rests on it refuses.
 */
public class CipherUtil {

	public static String decrypt(String hex, byte[] key, byte[] iv) throws Exception {
		throw new Exception("The licence cipher is not available; licence refused.");
	}
}
