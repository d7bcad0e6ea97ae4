package com.lanmeren.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FixDateTest {

	@Test
	void guessesTheLayoutOrLeavesTheValue() {
		FixDate fd = new FixDate();
		assertEquals("2021-03-15", fd.fixDate("20210315"));
		assertEquals("2021-03-15", fd.fixDate("03/15/2021"));
		assertEquals("2021-03-15", fd.fixDate("03-2021-15"));
		assertEquals("2021-03-15", fd.fixDate("15 Mar 2021"));
		assertEquals("15.03.21", fd.fixDate("Mar-15-2021", "dd.MM.yy"));
		assertEquals("no date", fd.fixDate("no date"));
	}
}
