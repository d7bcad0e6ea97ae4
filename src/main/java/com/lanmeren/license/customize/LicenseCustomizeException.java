package com.lanmeren.license.customize;

/**
 * Class LicenseCustomizeException
 * 
 */
public class LicenseCustomizeException extends Exception {

	/**
	 * Field serialVersionUID
	 */
	private static final long serialVersionUID = 2427824190526276857L;
}
