/*
 * Replaces two exact, case-sensitive product names with their mapped names and returns any other
 * input, null included, unchanged.
 */
package com.lanmeren.license.util;

public class ProductNameMapper {

	public static String mapProductName(String productName) {
		String mappedName = productName;
		if ("Datasafety Module".equals(productName)) {
			mappedName = "Data Protection Module";
		} else if ("DATA-SAFETY".equals(productName)) {
			mappedName = "DATA-PROTECTION";
		}
		return mappedName;
	}

}
