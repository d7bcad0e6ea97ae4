package com.lanmeren.trinity.license3.core;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import lombok.SneakyThrows;

/**
 * RSA encryption and decryption with the bundled key stores or the key stores on the external computer.
 */
public class CryptoServiceImpl implements CryptoService {
	/**
	 * Description: Decrypte message by the bundled public key
	 * @param encryptedMsg HEX string
	 * @return
	 * @throws NoSuchPaddingException 
	 * @throws IllegalBlockSizeException 
	 * @throws BadPaddingException 
	 * @see com.lanmeren.trinity.license3.core.CryptoService#decryptWithResourceKey(java.lang.String)
	 */
	@Override
	public String decryptWithResourceKey(String encryptedMsg) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		RsaHelper helper = new RsaHelper();
		PublicKey publicKey = helper.loadPublicKeyResource("<keystore-password>");
		return helper.decryptHex(encryptedMsg, publicKey);
	}

	/**
	 * Description: Encrypte message by the bundled private key
	 * @param message
	 * @return encrypted HEX string
	 * @see com.lanmeren.trinity.license3.core.CryptoService#encryptWithResourceKey(java.lang.String)
	 */
	@Override
	public String encryptWithResourceKey(String message) {
		RsaHelper helper = new RsaHelper();
		PrivateKey privateKey = helper.loadPrivateKeyResource("<keystore-password>");
		byte[] encrypted = helper.encrypt(message, privateKey);
		return helper.toHex(encrypted);
	}

	/**
	 * Description: Decrypte by public key on external computer
	 * @param encryptedMsg
	 * @return
	 * @see com.lanmeren.trinity.license3.core.CryptoService#decryptWithFileKey(java.lang.String)
	 */
	@Override
	@SneakyThrows
	public String decryptWithFileKey(String encryptedMsg) {
		RsaHelper helper = new RsaHelper();
		PublicKey publicKey = helper.loadPublicKeyFile("<keystore-password>");
		if(publicKey == null) {
			throw new Exception("Can't load customize publicKeys.store.");
		}
		return helper.decryptHex(encryptedMsg, publicKey);
	}
	/**
	 * Description: Encrypte by private key on external computer
	 * @param message
	 * @return
	 * @see com.lanmeren.trinity.license3.core.CryptoService#encryptWithFileKey(java.lang.String)
	 */
	@Override
	@SneakyThrows
	public String encryptWithFileKey(String message) {
		try {
			RsaHelper helper = new RsaHelper();
			PrivateKey privateKey = helper.loadPrivateKeyFile("<keystore-password>");
			if (privateKey == null) {
				throw new Exception("Can't load customize privateKeys.store.");
			}
			byte[] encrypted = helper.encrypt(message, privateKey);
			return helper.toHex(encrypted);

		} catch (Exception e) {
			throw e;
		}
	}
}
