package com.lanmeren.trinity.license2.core;

/**
 * STAND-IN that always refuses: the licence cipher of LicenseChecker (it decodes the checker's
 * hidden constants and licence keys) is not in this tree, and none is written. Both members throw,
 * so every check that rests on them refuses.
 */
public class Crypto {

	public static String encrypt(String text, byte[] keyA, byte[] keyB) throws Exception {
		throw new Exception("The licence cipher is not available; licence refused.");
	}

	public static String decrypt(String text, byte[] keyA, byte[] keyB) throws Exception {
		throw new Exception("The licence cipher is not available; licence refused.");
	}
}
