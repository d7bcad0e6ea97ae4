/*
 * Operating-system kinds. byName needs the exact constant name, such as "Linux", or it throws.
 */
package com.lanmeren.trinity.license2.core;

/**
 * 操作系统类型
 */
public enum OSTYPE {
	Windows,
	Linux,
	AIX,
	HPUX,
	Solaris,
	Mac,
	Other;
	
	public static OSTYPE[] values2() { return OSTYPE.values().clone(); }
	
	public static OSTYPE byName(String s) { return Enum.valueOf(OSTYPE.class, s); }
}
