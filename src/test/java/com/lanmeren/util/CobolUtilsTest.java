/*
 * Exercises CobolUtils' decoders for mainframe data: hex floats, packed decimal, binary, zoned
 * numbers with overpunched or separate signs, picture and usage clauses, and shift-out/shift-in
 * wrapping. Each assertion pairs a fixed input with its decoded value.
 */
package com.lanmeren.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CobolUtilsTest {

	/**
	 * Narrows each int to a byte, so literals such as 0xFF can be written without casts; values
	 * above 0x7F are stored as negative bytes.
	 */
	private static byte[] bytes(int... v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++)
			b[i] = (byte) v[i];
		return b;
	}

	@Test
	void decodesFloats() {
		// COMP-1 is a hex float: 0x41 gives exponent 65-64 = 1 and fraction 0x100000/2^24 = 1/16,
		// so the value is 16 × 1/16 = 1.0.
		assertEquals(1.0f, CobolUtils.parseComp1Value(bytes(0x41, 0x10, 0x00, 0x00)));
		assertEquals(-118.625f, CobolUtils.parseComp1Value(bytes(0xC2, 0x76, 0xA0, 0x00)));
		assertEquals(0.5f, CobolUtils.parseComp1Value(bytes(0x40, 0x80, 0x00, 0x00)));
		assertEquals(Float.POSITIVE_INFINITY, CobolUtils.parseComp1Value(bytes(0x7F, 0xFF, 0xFF, 0xFF)));
		// The eight-byte COMP-2 inputs reuse the COMP-1 leading bytes with zero tails and decode
		// to the same numbers.
		assertEquals(1.0, CobolUtils.parseComp2Value(bytes(0x41, 0x10, 0, 0, 0, 0, 0, 0)));
		assertEquals(-118.625, CobolUtils.parseComp2Value(bytes(0xC2, 0x76, 0xA0, 0, 0, 0, 0, 0)));
	}

	@Test
	void decodesPackedAndBinary() {
		assertEquals("0AFF", CobolUtils.bytesToHex(bytes(0x0A, 0xFF)));
		// Offset 1 and length 2 skip the 0x99 byte, leaving digits 1, 2 and 3 with the trailing D
		// nibble as the minus sign.
		assertEquals("-123", CobolUtils.getMainframePackedDecimal(bytes(0x99, 0x12, 0x3D), 1, 2));
		assertEquals("123", CobolUtils.getMainframePackedDecimal("123C"));
		assertEquals(-12345L, CobolUtils.parse(bytes(0x12, 0x34, 0x5D)));
		// 0xFFFE read unsigned is 65534; read as signed two's complement it is -2.
		assertEquals(65534L, CobolUtils.parseCompValue(bytes(0xFF, 0xFE)));
		assertEquals(-2L, CobolUtils.parseCompValueSign(bytes(0xFF, 0xFE)));
		assertEquals(128L, CobolUtils.parseComp4Value(bytes(0x80)));
		assertEquals(128L, CobolUtils.parseComp5Value(bytes(0x80)));
		assertArrayEquals(new short[] { 7, 7, 2, 3, 1, 0, 0, 0 }, CobolUtils.parseCobolPictureClause("S9(5)V99;COMP-3"));
		assertEquals(8, CobolUtils.parseCobolPictureClause("S9(5)V99;SEPARATE_SIGN")[0]);
	}

	@Test
	void decodesDisplayNumbersAndShiftState() {
		// The last digit carries the sign as an overpunch letter: L is 3 with a minus, N is 5, and
		// } gives sign -1.
		assertEquals("-123", new String(CobolUtils.processNumericWithOverpunch((short) 2, "12L".toCharArray())));
		assertEquals("-123", new String(CobolUtils.processNumericWithSeparateCharacter(true, (short) 2, "J23-".toCharArray())));
		assertEquals("-123.42", CobolUtils.processNumericValue(new short[] { 5, 5, 2, 0, 1, 2, 0, 0 }, "1234r", "1234r".toCharArray()));
		assertEquals("-120", new String(CobolUtils.trimNum("-00120 ".toCharArray())));
		assertEquals('5', CobolUtils.getOverPunchNumber('N'));
		assertEquals(-1, CobolUtils.getOverpunchSign('}'));
		assertEquals((byte) 0x0E, CobolUtils.hasExceptionByteInNumericString(new char[] { '1', 0x0E }));
		assertEquals(1, CobolUtils.indexOf(bytes(1, 2, 3), bytes(2, 3)));
		assertEquals(1, CobolUtils.parseShiftStateClause("X(10);DISPLAY;;SHIFT-OUT"));
		// Shift state 1 wraps the bytes in 0x0E and 0x0F; 0x0E is also the byte that
		// hasExceptionByteInNumericString reports.
		assertArrayEquals(bytes(0x0E, 0x41, 0x0F), CobolUtils.applyShiftState(bytes(0x41), (short) 1));
		assertEquals(100, CobolUtils.parseUsageClause("BINARY"));
		assertArrayEquals(new short[] { 1, 0, 2, 0 }, CobolUtils.parseUsageFlagClause(true, "SEPARATE_SIGN TRAILING_SIGN"));
	}
}
