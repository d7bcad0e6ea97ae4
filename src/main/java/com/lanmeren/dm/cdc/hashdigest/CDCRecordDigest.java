/*
 * Packs one 48-byte index entry: a 16-byte key digest, a 16-byte record digest, then a big-endian
 * file id, offset and length that locate the record, and two 0xff marker bytes. setRecord fills
 * every field at once. The single-field setters and getters read or patch the same array, which
 * CDCRecordDigestPage writes and reads verbatim.
 */
package com.lanmeren.dm.cdc.hashdigest;

public class CDCRecordDigest {
	public static final int RECORD_SIZE = 48;
	public static final int OFFSET_KEY = 0;
	public static final int OFFSET_RECORD = 16;
	public static final int OFFSET_FILEID = 32;
	public static final int OFFSET_OFFSET = 34;
	public static final int OFFSET_LENGTH = 42;
	public static final int OFFSET_INDICATOR = 46;
	public static final int LEN_KEY = 16;
	public static final int LEN_RECORD = 16;
	public static final int LEN_FILEID = 2;
	public static final int LEN_OFFSET = 8;
	public static final int LEN_LENGTH = 4;
	public static final int LEN_INDICATOR = 2;
	public static final byte INDICATOR = (byte)0xff;
	/**
	 * Layout by byte index: 0-15 key, 16-31 record digest, 32-33 file id, 34-41 offset, 42-45
	 * length, 46-47 marker.
	 */
	public byte[] record = new byte[RECORD_SIZE];

	public CDCRecordDigest() {
	}
	
	/**
	 * Only the first 16 bytes of each digest array are copied, so both arrays must hold at least
	 * that many. Numbers are stored most significant byte first; e.g. fileid 0x0102 becomes bytes
	 * 0x01 and 0x02 at 32 and 33.
	 */
	public void setRecord(byte[] keydigest, byte[] recdigest, short fileid, long offset, int length) {
		System.arraycopy(keydigest, 0, record, 0, LEN_KEY);
		System.arraycopy(recdigest, 0, record, OFFSET_RECORD, LEN_RECORD);
		
		record[OFFSET_FILEID] = (byte)((fileid & 0xFF00) >> 8); 
		record[OFFSET_FILEID + 1] = (byte)(fileid & 0x00FF); 
		
		record[OFFSET_OFFSET + 0] = (byte)((offset & 0xff00000000000000L) >> 56); 	
		record[OFFSET_OFFSET + 1] = (byte)((offset & 0x00ff000000000000L) >> 48); 
		record[OFFSET_OFFSET + 2] = (byte)((offset & 0x0000ff0000000000L) >> 40); 
		record[OFFSET_OFFSET + 3] = (byte)((offset & 0x000000ff00000000L) >> 32); 	
		record[OFFSET_OFFSET + 4] = (byte)((offset & 0x00000000ff000000L) >> 24); 
		record[OFFSET_OFFSET + 5] = (byte)((offset & 0x0000000000ff0000L) >> 16); 	
		record[OFFSET_OFFSET + 6] = (byte)((offset & 0x000000000000ff00L) >> 8); 
		record[OFFSET_OFFSET + 7] = (byte)(offset & 0x00000000000000ffL); 
		
		record[OFFSET_LENGTH + 0] = (byte)((length & 0xff000000) >> 24); 	
		record[OFFSET_LENGTH + 1] = (byte)((length & 0x00ff0000) >> 16); 
		record[OFFSET_LENGTH + 2] = (byte)((length & 0x0000ff00) >> 8); 
		record[OFFSET_LENGTH + 3] = (byte)(length & 0x000000ff); 
		
		record[OFFSET_INDICATOR] = INDICATOR;
		record[OFFSET_INDICATOR + 1] = INDICATOR;
	}
	
	public void setKeyDigest(byte[] keydigest) {
		System.arraycopy(keydigest, 0, record, 0, LEN_KEY);
	}
	
	public void getKeyDigest(byte[] keydigest) {
		System.arraycopy(record, 0, keydigest, 0, LEN_KEY);
	}

	public void setRecordDigest(byte[] recdigest) {
		System.arraycopy(recdigest, 0, record, OFFSET_RECORD, LEN_RECORD);
	}
	
	public void getRecordDigest(byte[] recdigest) {
		System.arraycopy(record, OFFSET_RECORD, recdigest, 0, LEN_RECORD);
	}
	
	public void setFileId(short fileid) {
		record[OFFSET_FILEID] = (byte)((fileid & 0xFF00) >> 8); 
		record[OFFSET_FILEID + 1] = (byte)(fileid & 0x00FF); 
	}
	
	public short getFileId() {
		short fileid = 0;
		
		// Masking with 0xFF stops sign extension of the low byte, and the high byte is OR-ed in
		// shifted by 8, so bytes 0x80 0x00 yield the negative short -32768.
		fileid = (short)(record[OFFSET_FILEID + 1] & 0xFF);
		fileid |=  ((short)(record[OFFSET_FILEID] & 0xFF)) << 8;
		
		return fileid;
	}
	
	public void setOffset(long offset) {
		record[OFFSET_OFFSET + 0] = (byte)((offset & 0xff00000000000000L) >> 56); 	
		record[OFFSET_OFFSET + 1] = (byte)((offset & 0x00ff000000000000L) >> 48); 
		record[OFFSET_OFFSET + 2] = (byte)((offset & 0x0000ff0000000000L) >> 40); 
		record[OFFSET_OFFSET + 3] = (byte)((offset & 0x000000ff00000000L) >> 32); 	
		record[OFFSET_OFFSET + 4] = (byte)((offset & 0x00000000ff000000L) >> 24); 
		record[OFFSET_OFFSET + 5] = (byte)((offset & 0x0000000000ff0000L) >> 16); 	
		record[OFFSET_OFFSET + 6] = (byte)((offset & 0x000000000000ff00L) >> 8); 
		record[OFFSET_OFFSET + 7] = (byte)(offset & 0x00000000000000ffL); 
		
		record[OFFSET_INDICATOR] = INDICATOR;
	}
	
	public long getOffset() {
		long offset = 0;
		// Each byte is masked and, from the second byte on, widened to long before shifting,
		// because an int shift by 32 or more would wrap and a sign-extended byte would set the
		// high bits.
		offset = (record[OFFSET_OFFSET + 7] & 0xFF);
		offset |= (((long)record[OFFSET_OFFSET + 6] & 0xFF) << 8);
		offset |= (((long)record[OFFSET_OFFSET + 5] & 0xFF) << 16);
		offset |= (((long)record[OFFSET_OFFSET + 4] & 0xFF) << 24);
		offset |= (((long)record[OFFSET_OFFSET + 3] & 0xFF) << 32);
		offset |= (((long)record[OFFSET_OFFSET + 2] & 0xFF) << 40);
		offset |= (((long)record[OFFSET_OFFSET + 1] & 0xFF) << 48);
		offset |= (((long)record[OFFSET_OFFSET + 0] & 0xFF) << 56);
		return offset;
	}
	
	public void setLength(int length) {
		record[OFFSET_LENGTH + 0] = (byte)((length & 0xff000000) >> 24); 	
		record[OFFSET_LENGTH + 1] = (byte)((length & 0x00ff0000) >> 16); 
		record[OFFSET_LENGTH + 2] = (byte)((length & 0x0000ff00) >> 8); 
		record[OFFSET_LENGTH + 3] = (byte)(length & 0x000000ff); 
	}
	
	public int getLength() {
		int length = 0;
		// The int is rebuilt from four big-endian bytes; a length with the top bit set comes back
		// negative, matching how setLength split it.
		length = (record[OFFSET_LENGTH + 3] & 0xFF);
		length |= ((record[OFFSET_LENGTH + 2] & 0xFF) << 8);
		length |= ((record[OFFSET_LENGTH + 1] & 0xFF) << 16);
		length |= ((record[OFFSET_LENGTH] & 0xFF) << 24);
		return length;
	}
	
	public void setIndicator() {
		record[OFFSET_INDICATOR] = INDICATOR;
		record[OFFSET_INDICATOR + 1] = INDICATOR;		
	}
	
	/**
	 * Compares only bytes 16-31, so two entries with different keys or locations still match when
	 * their record digests agree.
	 */
	public boolean equalsRecordDigest(CDCRecordDigest other) {
		boolean isEquals = true;
		
		for (int i=0; i<LEN_RECORD; i++) {
			if (record[OFFSET_RECORD + i] != other.record[OFFSET_RECORD + i]) {
				isEquals = false;
				break;
			}
		}
		
		return isEquals;
	}
	
	public String getKeyDigestHexString() {
		// Two hex chars per byte, high nibble first, so byte 0x0a becomes "0a" and the 16 key
		// bytes give a 32-char lowercase string, which CDCRecordDigestPage uses as its map key.
		char[] chars = new char[LEN_KEY + LEN_KEY];
		
		for (int i=0; i<LEN_KEY; i++) {
			chars[2*i] = HEX_CHARS[(record[OFFSET_KEY + i] & 0xF0) >>> 4];
			chars[2*i+1] = HEX_CHARS[record[OFFSET_KEY + i] & 0x0F];
		}
		
		return new String(chars);
	}
	
	/**
	 * Uses the same nibble encoding as the key string, applied to bytes 16-31.
	 */
	public String getRecordDigestHexString() {
		char[] chars = new char[LEN_RECORD + LEN_RECORD];
		
		for (int i=0; i<LEN_RECORD; i++) {
			chars[2*i] = HEX_CHARS[(record[OFFSET_RECORD + i] & 0xF0) >>> 4];
			chars[2*i+1] = HEX_CHARS[record[OFFSET_RECORD + i] & 0x0F];
		}
		
		return new String(chars);
	}
	
	final private static char[] HEX_CHARS = "0123456789abcdef".toCharArray();
}
