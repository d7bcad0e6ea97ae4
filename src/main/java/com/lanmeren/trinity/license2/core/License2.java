/*
 * Factory that returns a new LicenseImpl, typed as ILicense, on every call.
 */
package com.lanmeren.trinity.license2.core;

public class License2 {
	public static ILicense getInstance() {
		return new LicenseImpl();
	}
}
