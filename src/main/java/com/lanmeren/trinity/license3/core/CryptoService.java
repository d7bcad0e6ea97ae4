/*
 * Defines license encryption and decryption with either bundled key stores or key stores read from
 * files, with ciphertext passed as hex strings.
 */
package com.lanmeren.trinity.license3.core;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Encryption and decryption of license data with bundled or external keys.
 */
public interface CryptoService {

	/**
	 * Only this method declares checked crypto failures, so callers must handle them.
	 */
	String decryptWithResourceKey(String encryptedMsg) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;

	String encryptWithResourceKey(String data);

	String decryptWithFileKey(String encryptedMsg);

	String encryptWithFileKey(String message);



}
