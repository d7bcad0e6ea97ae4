package com.lanmeren.dm.util;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.core.IDMRecord;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Converts records to and from a byte layout in which each value carries a length header. The
 * header is big-endian, one to four bytes long, and its first byte tells its length:
 * <pre>
 *  0xxxxxxx                             1 byte,  lengths 0 to 62
 *  10xxxxxx xxxxxxxx                    2 bytes, up to 0x3FFF
 *  110xxxxx xxxxxxxx xxxxxxxx           3 bytes, up to 0x1FFFFF
 *  1110xxxx xxxxxxxx xxxxxxxx xxxxxxxx  4 bytes, up to 0x0FFFFFFF
 * </pre>
 * A one-byte header stays below 0x3F, so no header starts with '?' (the null marker), '[' or '{'
 * (the start of a JSON message) or 0xFF (the end of a transfer).
 */
public abstract class ByteLenConverter {

	public abstract void parseDMRecordToByteArray(IDMRecord record, ByteArrayOutputStream bufferBaos)
			throws IOException;

	public abstract DMRecord parseByteArrayToDMRecord(byte[] datas, List<DMMetaColumn> columnMeta)
			throws IOException;

	public abstract List<DMRecord> parseByteArrayToDMRecords(byte[] datas, List<DMMetaColumn> columnMeta)
			throws IOException;

	/**
	 * Builds the shortest header for a length.
	 * @param value length, 0 to 0x0FFFFFFF
	 * @return header bytes
	 */
	public byte[] intToByte(int value) {
		if (value < 0 || value > 0x0FFFFFFF) {
			throw new IllegalArgumentException("Length out of range: " + value);
		}
		if (value < 0x3F) {
			return new byte[] { (byte) value };
		} else if (value <= 0x3FFF) {
			return new byte[] { (byte) (0x80 | (value >> 8)), (byte) value };
		} else if (value <= 0x1FFFFF) {
			return new byte[] { (byte) (0xC0 | (value >> 16)), (byte) (value >> 8), (byte) value };
		} else {
			return new byte[] { (byte) (0xE0 | (value >> 24)), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
		}
	}

	/**
	 * @param firstByte first byte of a header
	 * @return length of the whole header, 1 to 4
	 */
	public int getByteCount(byte firstByte) {
		if ((firstByte & 0x80) == 0) {
			return 1;
		} else if ((firstByte & 0xC0) == 0x80) {
			return 2;
		} else if ((firstByte & 0xE0) == 0xC0) {
			return 3;
		}
		return 4;
	}

	/**
	 * Reads the length held in the first count bytes of a header.
	 * @param count header length, as given by getByteCount
	 * @param bytes header bytes, at least count of them
	 * @return length
	 */
	public int byteToInt(int count, byte[] bytes) {
		int value = bytes[0] & (0xFF >> count);
		for (int i = 1; i < count; i++) {
			value = (value << 8) | (bytes[i] & 0xFF);
		}
		return value;
	}

	/**
	 * Reads the length held in a whole header.
	 * @param bytes header bytes, exactly as many as getByteCount gives
	 * @return length
	 */
	public int byteToInt(byte[] bytes) {
		return byteToInt(bytes.length, bytes);
	}
}
