package com.lanmeren.trinity.license3.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import lombok.SneakyThrows;

/**
 * To encrypt or decrypt message by using private or public key<br>
 */
public class RsaHelper {
	/**
	 * Description: load and return the key store at the given path, or null on failure
	 * @param keyStorePath
	 * @param password
	 * @return
	 */
	public KeyStore loadKeyStore(String keyStorePath, String password) {
		char[] pwdArray = password.toCharArray();
		KeyStore ks = null;
		try {
			ks = KeyStore.getInstance(KeyStore.getDefaultType());
			try (FileInputStream inputStream = new FileInputStream(keyStorePath)) {
				ks.load(inputStream, pwdArray);
				inputStream.close();
			}
		} catch (KeyStoreException e) {
			e.printStackTrace();
			return null;
		} catch (CertificateException e) {
			e.printStackTrace();
			return null;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return ks;
	}
	/**
	 * Description: load and return the key store from the given stream, or null on failure; the stream is closed
	 * @param ksIns
	 * @param password
	 * @return
	 */
	public KeyStore loadKeyStore(InputStream ksIns, String password) {
		char[] pwdArray = password.toCharArray();
		KeyStore ks = null;
		try {
			ks = KeyStore.getInstance(KeyStore.getDefaultType());
			ks.load(ksIns, pwdArray);
			ksIns.close();
		} catch (KeyStoreException e) {
			e.printStackTrace();
			return null;
		} catch (CertificateException e) {
			e.printStackTrace();
			return null;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return ks;
	}
	/**
	 * Description: Load the private key from the bundled privateKeys.store resource
	 * @param password
	 * @return
	 */
	public PrivateKey loadPrivateKeyResource(String password) {
		InputStream ksIns = this.getClass().getResourceAsStream("privateKeys.store");
		try {
			KeyStore ks = loadKeyStore(ksIns, password);
			if (ks == null) {
				return null;
			}
			PrivateKey privateKey = getPrivateKey(ks, "trinityprivatekey",
					password);
			return privateKey;
		}catch (Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
	}
	/**
	 * Description: Load the public key from the bundled publicKeys.store resource
	 * @param password
	 * @return
	 */
	public PublicKey loadPublicKeyResource(String password){
		InputStream ksIns = this.getClass().getResourceAsStream("publicKeys.store");
		try {
			KeyStore ks = loadKeyStore(ksIns, password);
			if (ks == null) {
				return null;
			}
			PublicKey  publicKey= getPublicKey(ks, "trinitypubliccert");
			return publicKey;
		}catch (Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
	}
	/**
	 * Description: Get PrivateKey in the key store 
	 * @param ks
	 * @param prikeyAlias
	 * @param password
	 * @return
	 */
	public PrivateKey getPrivateKey(KeyStore ks, String prikeyAlias,
			String password) {
		char[] pwdArray = password.toCharArray();
		Key key = null;
		try {
			key = ks.getKey(prikeyAlias, pwdArray);
		} catch (UnrecoverableKeyException e) {
			return null;
		} catch (NoSuchAlgorithmException e) {
			return null;
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}
		return (PrivateKey) key;
	}
	/**
	 * Description:  Get PublicKey in the key store 
	 * @param ks
	 * @param alias
	 * @return
	 */
	public PublicKey getPublicKey(KeyStore ks, String alias) {
		Certificate cert = null;
		try {
			cert = ks.getCertificate(alias);
		} catch (KeyStoreException e) {
			e.printStackTrace();
			return null;
		}
		Key publicKey = cert.getPublicKey();
		return (PublicKey) publicKey;
	}
	/**
	 * Description: Encrpyte msg by key 
	 * @param msg
	 * @param key
	 * @return
	 */
	@SneakyThrows
	public byte[] encrypt(String msg, java.security.Key key) {
		try {
			Cipher cipher = null;
			try {
				cipher = Cipher.getInstance("RSA");
				cipher.init(Cipher.ENCRYPT_MODE, key);
				byte[] encryBytes = cipher.doFinal(msg.getBytes());
				return encryBytes;
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Description: decrpyte the msg String by key object 
	 * @param encryptData - encrypte data in byte[] format
	 * @param key
	 * @return
	 * @throws NoSuchPaddingException 
	 * @throws IllegalBlockSizeException 
	 * @throws BadPaddingException 
	 */
	public String decrypt(byte[] encryptData, java.security.Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		Cipher cipher = null;
		byte[] decryBytes;
		try {
			cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.DECRYPT_MODE, key);
			decryBytes = cipher.doFinal(encryptData);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return new String(decryBytes);
	}
	
	/**
	 * Description: decrpyte the HEX encoded encrypte msg String by key object
	 * @param encryptHex
	 * @param key
	 * @return
	 * @throws NoSuchPaddingException 
	 * @throws IllegalBlockSizeException 
	 * @throws BadPaddingException 
	 */
	public String decryptHex(String encryptHex, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		try {
			byte[] encryptBytes = fromHex(encryptHex);
			Cipher cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.DECRYPT_MODE, key);
			byte[] decryBytes = cipher.doFinal(encryptBytes);
			return new String(decryBytes);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Description: Encode bytes as a lowercase HEX string
	 * @param encrypted
	 * @return
	 */
	public String toHex(byte[] encrypted) {
		StringBuilder sb = new StringBuilder(encrypted.length * 2);
		int curByte;
		for (byte b : encrypted) {
			curByte = b & 0xff;
			sb.append(String.format("%02x", curByte));
		}
		return sb.toString();
	}

	/**
	 * Description: Decode a HEX string into bytes
	 * @param hexString
	 * @return
	 */
	public byte[] fromHex(String hexString) {
		int len = hexString.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character
					.digit(hexString.charAt(i + 1), 16));
		}
		return data;
	}
	/**
	 * Description: Load the private key from ../cfg/privateKeys.store or privateKeys.store
	 * @param password
	 * @return
	 */
	public PrivateKey loadPrivateKeyFile(String password) {
		File priKeyFile = new File("../cfg/privateKeys.store");
		if(!priKeyFile.exists()) {
			priKeyFile = new File("privateKeys.store");
		}
		if(!priKeyFile.exists()) {
			return null;
		}
		try {
			FileInputStream fis = new FileInputStream(priKeyFile);
			KeyStore ks = loadKeyStore(fis, password);
			if (ks == null) {
				return null;
			}
			PrivateKey privateKey = getPrivateKey(ks, "trinityprivatekey", password);
			return privateKey;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	/**
	 * Description: Load the public key from ../cfg/publicKeys.store or publicKeys.store
	 * @param password
	 * @return
	 */
	public PublicKey loadPublicKeyFile(String password) {
		File pubKeyFile = new File("../cfg/publicKeys.store");
		if (!pubKeyFile.exists()) {
			pubKeyFile = new File("publicKeys.store");
		}
		if (!pubKeyFile.exists()) {
			return null;
		}
		try {
			FileInputStream fis = new FileInputStream(pubKeyFile);
			KeyStore ks = loadKeyStore(fis, password);
			if (ks == null) {
				return null;
			}
			PublicKey publicKey = getPublicKey(ks, "trinitypubliccert");
			return publicKey;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/** Algorithm */
	public static final String ALGORITHM = "RSA";

}
