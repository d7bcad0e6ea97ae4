package com.lanmeren.license.customize;

/**
 * Interface ILicenseCustomize
 * 
 */
public interface ILicenseCustomize {
	
	/**
	 * Method getFileName
	 * 
	 * @return name of the jar file that holds the implementation
	 */
	String getFileName();

	/**
	 * Method encrypeData
	 * 
	 * @param clearStr
	 *            clear text data
	 * @return encrypted data
	 * 
	 * @throws Exception
	 * 
	 */
	String encrypeData(String clearStr,boolean skipInternalEncode) throws Exception;

	/**
	 * Method decrypeData
	 * 
	 * @param encData
	 *            encrypted data
	 *            
	 * @return plain text data
	 *         
	 * @throws Exception
	 *            
	 */
	String decrypeData(String encData) throws Exception;
}
