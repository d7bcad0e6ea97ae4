package com.lanmeren.trinity.license3.core;

import com.lanmeren.license.customize.ILicenseCustomize;

import lombok.SneakyThrows;

/**
 * Implementation of the ILicenseCustomize interface that provides two-way RSA encryption and decryption of license data.
 */
public class LicenseConcrete1 implements ILicenseCustomize {
	private final String fileName = "license3.jar";
	private CryptoService cryptoService = new CryptoServiceImpl();
	/**
	 * Description: Decrypts the given hex string with the bundled public key, falling back to the external public key store
	 * @param encrypteMsg
	 * @return
	 * @see com.lanmeren.license.customize.ILicenseCustomize#decrypeData(java.lang.String)
	 */
	@Override
	@SneakyThrows
	public String decrypeData(String encrypteMsg) {
		String decryptedMsg;
		try {
			decryptedMsg = cryptoService.decryptWithResourceKey(encrypteMsg);
		} catch (Exception e) {
			try {
				decryptedMsg = cryptoService.decryptWithFileKey(encrypteMsg);
			} catch (Exception e1) {
				throw new Exception(e1.getMessage());
			}
		}
		return decryptedMsg;
	}

	/* (non-Javadoc)
	 * @see com.lanmeren.license.customize.ILicenseCustomize#getFileName()
	 */
	@Override
	public String getFileName() {
		return this.fileName;
	}
	/**
	 * Description: Encrypts the data with the external private key store when isLock is set, otherwise with the bundled private key
	 * @param data
	 * @param isLock
	 * @return
	 * @see com.lanmeren.license.customize.ILicenseCustomize#encrypeData(java.lang.String, boolean)
	 */
	@Override
	public String encrypeData(String data, boolean isLock) {
		try
		{
			if (isLock)
				return cryptoService.encryptWithFileKey(data);
			else
				return cryptoService.encryptWithResourceKey(data);
		}catch (Exception ex)
		{
			throw ex;
		}
	}
	
	/**
	 * Description: Decrypts a sample license string and prints the result
	 * @param args
	 */
	public static void main(String[] args) {
		String input = "16a6a2d71e589cee98de9da0bba276c56f4b6b825882ea173f18e7327436eca5bf041ae4a63cbeef34b7a440cbc8abb0faa790a91a9b1e689f3d26a7dab17b44d1f2b954c8f3808435dcc133990e84d2bc2812d7ac16fb2690831bdac57103b5f13d5e35d86e6a1e5bb6aaa99f97ca7e8678dade2b0afb684f1565aa4a2b2c32fa3cdea336de523897d10b0dd11b9e40cb8a89b4afa0332b1ebd8febc3df9c45fd625dbb28783f4bf24dce693a9570e23ee970b4cc693fcb6861ff707cc7028956a1439e1cf8685c031a489381f1e99c4ba538999791be754aef16be8c6564bc8e093d1fe2b6670aac88eecc3051b26405efcf742b4de7cc78c77b88651e1be4";
		LicenseConcrete1 lc = new LicenseConcrete1();
		String dt_pri = lc.decrypeData(input);
		System.out.println(dt_pri);
	}
}
