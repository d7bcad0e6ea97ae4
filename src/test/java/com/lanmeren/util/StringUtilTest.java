/*
 * Checks StringUtil trimming of spaces and tabs, and the decoding of delimiter settings.
 */
package com.lanmeren.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StringUtilTest {

	@Test
	void trimsAndDecodesDelimiters() {
		assertEquals("", StringUtil.trimLeft(" \t "));
		assertEquals("a ", StringUtil.trimLeft("\t a "));
		assertEquals("", StringUtil.trimRight(" \t "));
		// Non-numeric text stays as is, 0x09 is hex, and a leading zero means octal: 011 is 9, a
		// tab, while 124 is decimal, the bar.
		assertEquals("|0", StringUtil.getDelimiterString("|0"));
		assertEquals("\t", StringUtil.getDelimiterString("0x09"));
		assertEquals("\t", StringUtil.getDelimiterString("011"));
		assertEquals("|", StringUtil.getDelimiterString("124"));
	}
}
