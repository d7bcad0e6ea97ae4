package com.lanmeren.license.customize;

import com.lanmeren.license.util.LicenseUtil;

/**
 * Every call goes to the shared LicenseUtil instance.
 */
public class LicenseCustomizeWrapper {
	
	/**
	 * Method getFileName
	 * 
	 * @throws Exception 
	 */
	public String getFileName() throws Exception{
		return LicenseUtil.getInstance().getFileName();
	}

	/**
	 * Method process
	 * 
	 * @param originalContent
	 *            
	 * @throws Exception 
	 */
	public String process(String originalContent) throws Exception{
		return LicenseUtil.getInstance().process(originalContent);
	}

	/**
	 * Method encrypeData
	 * 
	 * @param originalContent
	 *            clear text data
	 * @throws Exception 
	 * 
	 */
	public String encrypeData(String originalContent,String code) throws Exception{
		return LicenseUtil.getInstance().encrypt(originalContent,code);
	}
	
	/**
	 * Method decrypeData
	 * 
	 * @param encData
	 *            encrypted data
	 *            
	 * @throws Exception 
	 *         
	 */
	public String decrypeData(String encData) throws Exception{
		return LicenseUtil.getInstance().decrypt(encData);
	}
	
	/**
	 * Method the_decrypeData
	 * 
	 * @param encData
	 *            encrypted data
	 *         
	 */
	public String the_decrypeData(String encData,String code,String cer) throws Exception{
		LicenseUtil util = LicenseUtil.getInstance();
		// The code layer is removed first, and its result is then decrypted with the certificate.
		return util.decryptWithCertificate(util.decryptWithCode(encData,code), cer);
	}

	// Throws with the utility's error message when verification fails.
	public boolean provider_verifyEncrypted(String encrypedData) throws Exception{
		LicenseUtil util = LicenseUtil.getInstance();
		// The encrypted form is turned into plain data before verification.
		boolean ret = util.verify(
				util.toPlainData(encrypedData));
		if(!ret){
			throw new Exception(util.getErrorMessage());
		}
		return ret;
	}
	
	/**
	 * Never returns false: a failed check throws with the utility's error message.
	 */
	public boolean provider_verifyPlain(String plainData) throws Exception{
		LicenseUtil util = LicenseUtil.getInstance();
		boolean ret = util.verify(plainData);
		if(!ret){
			throw new Exception(util.getErrorMessage());
		}
		return ret;
	}
}
