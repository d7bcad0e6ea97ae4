/*
 * Declares the five operations that LicenseUtil calls on the object it loads from license.jar; all
 * take strings, four return a string and dt returns a map, and each declares the checked crypto or
 * IO exceptions its callers must handle or pass on.
 */
package com.lanmeren.license.function;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public interface MethodInterface {

	/**
	 * LicenseUtil passes the jar path here; the result forms the second half of its decryption
	 * key.
	 */
	public abstract String md(String filePath) throws IOException, NoSuchAlgorithmException;

	/**
	 * LicenseUtil passes the protect key here; the result forms the first half of its key.
	 */
	public abstract String mds(String message) throws NoSuchAlgorithmException, IOException;

	/**
	 * LicenseUtil passes the combined key and license text and parses the result as ';'-separated
	 * pairs.
	 */
	public abstract String dd(String key, String message)
			throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException,
			InvalidAlgorithmParameterException, InvalidKeySpecException, NoSuchPaddingException,
			NoSuchAlgorithmException, IOException;

	public abstract String de(String key, String message)
			throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException,
			InvalidAlgorithmParameterException, InvalidKeySpecException, NoSuchPaddingException, NoSuchAlgorithmException;

	public abstract HashMap<String, String> dt(String key, String message)
			throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException,
			InvalidAlgorithmParameterException, InvalidKeySpecException, NoSuchPaddingException,
			NoSuchAlgorithmException, IOException, URISyntaxException;

}
