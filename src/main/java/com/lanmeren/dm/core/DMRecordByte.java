/*
 * Holds one record as a list of byte-array fields, together with optional raw bytes, key columns
 * and a delimiter used when joining fields into text. Each String conversion, in either direction,
 * uses the platform default charset through String.getBytes() and new String(byte[]). The
 * Object-based accessors are no-ops: they store nothing and return null.
 */
package com.lanmeren.dm.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DMRecordByte implements Serializable, IDMRecord {

	private static final long serialVersionUID = 1161778655487253536L;
	/**
	 * '\0' means fields are joined with no separator in toString().
	 */
	public char delimiter = '\0';
	public byte[] rawText = null;	
	public DMKeyColumn key = null;
	public List<byte[]> data = null;
	
	public DMRecordByte() {
		// Every constructor creates the field list, so data is never null unless a caller assigns
		// it directly.
		data = new ArrayList<byte[]>(10);
	}
	public DMRecordByte(char deli) {
		data = new ArrayList<byte[]>(10);
		delimiter = deli;
	}
	public DMRecordByte(int initialCapacity) {
		data = new ArrayList<byte[]>(initialCapacity);
	}
	public DMRecordByte(int initialCapacity, char deli) {
		data = new ArrayList<byte[]>(initialCapacity);
		delimiter = deli;
	}
	
	@Override
	public void addData(String s) {
		data.add(s.getBytes());
	}
	
	@Override
	public void addData(byte[] s) {
		data.add(s);
	}
	
	@Override
	public void addData(int index, String s) {
		data.add(index, s.getBytes());
	}
	
	@Override
	public void addData(int index, byte[] s) {
		data.add(index, s);
	}
	
	@Override
	public void addData(int index, byte[] s, int offset, int length) {
		byte[] b = new byte[length];
		// Copies only the slice, so later changes to s do not reach the record. System.arraycopy
		// throws IndexOutOfBoundsException if offset + length runs past the end of s.
		System.arraycopy(s, offset, b, 0, length);
		data.add(index, b);
	}
	
	@Override
	public String getData(int index) {
		return new String(data.get(index));
	}
	
	@Override
	public byte[] getDataBytes(int index) {
		// Returns the stored array itself, so changes made by the caller alter the record.
		return data.get(index);
	}
	
	@Override
	public void setData(int index, String s) {
		data.set(index, s.getBytes());
	}
	
	@Override
	public void setData(int index, byte[] s) {
		data.set(index, s);
	}
	
	@Override
	public void setData(int index, byte[] s, int offset, int length) {
		byte[] b = new byte[length];
		// Replaces an existing position; unlike addData(), it does not shift later fields.
		System.arraycopy(s, offset, b, 0, length);
		data.set(index, b);
	}
	
	@Override
	public void addData(Object o) {
		;
	}
	
	@Override
	public Object getDataObject(int index) {
		return null;
	}
	
	@Override
	public void setData(int index, Object o) {
		;
	}
	
	@Override
	public DMKeyColumn getKeyColumn() {
		return key;
	}
	
	@Override
	public void setKeyColumn(DMKeyColumn k) {
		key = k;
	}
	
	@Override
	public void clear() {
		data.clear();
	}
	
	@Override
	public String getRawText() {
		if (rawText == null)
			return null;
		return new String(rawText);
	}
	public byte[] getRawTextByte() {
		return rawText;
	}
	
	@Override
	public String getRecordText(char deli) {
		StringBuffer sbuf = new StringBuffer(2048);
		// Fields a, b, c with ',' give "a,b,c"; with '\0' they give "abc"; an empty record gives
		// "".
		if (deli == '\0') {
			for (int i = 0; i < data.size(); i++) {
				sbuf.append(new String(data.get(i)));
			}
		} else {
			if (data.size() > 0)
				sbuf.append(new String(data.get(0)));
			for (int i = 1; i < data.size(); i++) {
				sbuf.append(deli).append(new String(data.get(i)));
			}
		}
		return sbuf.toString();
	}
	
	@Override
	public void setRawText(String text) {
		rawText = text.getBytes();
	}
	
	@Override
	public void setRawText(byte[] s) {
		rawText = s;
	}
	
	@Override
	public void setRawText(byte[] s, int offset, int length) {
		rawText = new byte[length];
		// Copies the slice, so the record does not share the caller's buffer.
		System.arraycopy(s, offset, rawText, 0, length);
	}
	
	@Override
	public void setDelimiter(char ch) {
		delimiter = ch;
	}
	
	@Override
	public int size() {
		return data.size();
	}
	
	@Override
	public String toString() {
		StringBuffer sbuf = new StringBuffer(4096);
		// Joins the fields the same way getRecordText() does, using the record's own delimiter.
		if (delimiter == '\0') {
			for (int i = 0; i < data.size(); i++) {
				sbuf.append(new String(data.get(i)));
			}
		} else {
			if (data.size() > 0)
				sbuf.append(new String(data.get(0)));
			for (int i = 1; i < data.size(); i++) {
				sbuf.append(delimiter).append(new String(data.get(i)));
			}
		}
		return sbuf.toString();
	}

}
