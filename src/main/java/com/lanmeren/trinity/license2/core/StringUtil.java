package com.lanmeren.trinity.license2.core;

/**
 * STAND-IN that always refuses: the decoding of LicenseChecker's machine ids is not in this tree,
 * and none is written. decode throws, so the checks that rest on it refuse.
 */
public class StringUtil {

	public static String decode(String text) {
		throw new UnsupportedOperationException("The machine-id decoding is not available; licence refused.");
	}
}
