/*
 * Lists operating system families and looks one up by its exact constant name.
 */
package com.lanmeren.license.util;

public enum OSTYPE{
	Windows, Linux, PowerLinux, AIX, HPUX, Solaris, Mac, Other;

	public static OSTYPE[] copyValues() {
		return OSTYPE.values().clone();
	}
	
	public static OSTYPE fromName(String name) {
		return OSTYPE.valueOf(OSTYPE.class, name);
	}
}
