/*
 * Holds one record as an ordered list of field values that may be Strings, byte arrays or other
 * objects, plus optional raw text, key columns and a field delimiter. Getters convert a stored
 * field to a String or to bytes when asked, so callers can add fields in one form and read them in
 * another. toString() and getRecordText() join the fields, the first with the record's own
 * delimiter and the second with one passed in.
 */
package com.lanmeren.dm.core;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/*
 * A record entity that carries data read from data source
 */
public class DMRecord implements Serializable, IDMRecord {

	private static final long serialVersionUID = -5509346110156425744L;
	/**
	 * The delimiter '\0' means fields are joined with no separator in toString() and
	 * getRecordText().
	 */
	public char delimiter = '\0';
	/**
	 * Kept apart from the fields: setting or clearing fields never changes it, and it is never
	 * built from them.
	 */
	public String rawText = null;	
	public DMKeyColumn key = null;
	/**
	 * Fields may be Strings, byte arrays or other objects; getData() and getDataBytes() convert
	 * them as needed.
	 */
	public List<Object> data = null;
	
	/**
	 * Starts with room for 10 fields and the '\0' delimiter.
	 */
	public DMRecord() {
		data = new ArrayList<Object>(10);
	}
	public DMRecord(char deli) {
		data = new ArrayList<Object>(10);
		delimiter = deli;
	}
	/**
	 * The capacity only sizes the list; it holds no fields yet and the delimiter stays '\0'.
	 */
	public DMRecord(int initialCapacity) {
		data = new ArrayList<Object>(initialCapacity);
	}
	public DMRecord(int initialCapacity, char deli) {
		data = new ArrayList<Object>(initialCapacity);
		delimiter = deli;
	}
	
	@Override
	public void addData(String s) {
		data.add(s);
	}
	
	@Override
	public void addData(byte[] s) {
		data.add(s);
	}
	
	@Override
	public void addData(int index, byte[] s, int offset, int length) {
		// The range is copied, so later changes to the source buffer do not affect this record.
		byte[] b = new byte[length];
		System.arraycopy(s, offset, b, 0, length);
		data.add(index, b);
	}
	
	@Override
	public void addData(int index, String s) {
		data.add(index, s);
	}
	
	@Override
	public void addData(int index, byte[] s) {
		data.add(index, s);
	}
	
	@Override
	public String getData(int index) {
		Object obj = data.get(index);
		// Byte fields are decoded with the platform default charset, so the result depends on the
		// JVM's encoding.
		if (obj instanceof byte[])
			return new String((byte[])obj);
		if ( obj != null )
			return data.get(index).toString();
		return null;
	}
	
	@Override
	public byte[] getDataBytes(int index) {
		Object obj = data.get(index);
		// The stored array itself is returned, not a copy, so changing it changes the record.
		if (obj instanceof byte[])
			return (byte[])obj;
		if (obj == null)
			return null;
		if (obj instanceof String)
			return ((String)obj).getBytes();
		return obj.toString().getBytes();
	}
	
	/**
	 * With a charset, Strings and other objects are encoded with it; byte fields are still
	 * returned unchanged.
	 */
	public byte[] getDataBytes(int index, String charset) {
		Object obj = data.get(index);
		if (obj instanceof byte[])
			return (byte[])obj;
		if (obj == null)
			return null;
		if (obj instanceof String) {
			try {
				return ((String)obj).getBytes(charset);
			} catch (UnsupportedEncodingException e) {
				return ((String)obj).getBytes();
			}
		}
		try {
			return obj.toString().getBytes(charset);
		} catch (UnsupportedEncodingException e) {
			return obj.toString().getBytes();
		}
	}
	
	@Override
	public void setData(int index, String s) {
		data.set(index, s);
	}
	
	@Override
	public void setData(int index, byte[] s) {
		data.set(index, s);
	}
	
	/**
	 * The index must already hold a field, because List.set() replaces and cannot append.
	 */
	@Override
	public void setData(int index, byte[] s, int offset, int length) {
		byte[] b = new byte[length];
		System.arraycopy(s, offset, b, 0, length);
		data.set(index, b);
	}
	
	@Override
	public void addData(Object o) {
		data.add(o);
	}
	
	@Override
	public Object getDataObject(int index) {
		return data.get(index);
	}
	
	@Override
	public void setData(int index, Object o) {
		data.set(index, o);
	}
	
	@Override
	public DMKeyColumn getKeyColumn() {
		return key;
	}
	
	@Override
	public void setKeyColumn(DMKeyColumn k) {
		key = k;
	}
	
	/**
	 * Only the fields are removed; rawText, key and delimiter stay as they were.
	 */
	@Override
	public void clear() {
		data.clear();
	}
	
	@Override
	public String getRawText() {
		return rawText;
	}
	public byte[] getRawTextByte() {
		// Throws NullPointerException if no raw text has been set.
		return rawText.getBytes();
	}
	
	@Override
	public String getRecordText(char deli) {
		StringBuffer sbuf = new StringBuffer(2048);
		if (deli == '\0') {
			for (int i = 0; i < data.size(); i++) {
				// Null fields are written as the text "null".
				sbuf.append(getData(i));
			}
		} else {
			// Fields are joined only between values; for example, fields a, b, c with '|' give
			// "a|b|c", with no trailing delimiter.
			if (data.size() > 0)
				sbuf.append(getData(0));
			for (int i = 1; i < data.size(); i++) {
				sbuf.append(deli).append(getData(i));
			}
		}
		return sbuf.toString();
	}
	
	@Override
	public void setRawText(String text) {
		rawText = text;
	}
	
	/**
	 * Decoded with the platform default charset.
	 */
	@Override
	public void setRawText(byte[] s) {
		rawText = new String(s);
	}
	public void setRawText(byte[] s, String charset) {
		try {
			rawText = new String(s, charset);
		} catch (UnsupportedEncodingException e) {
			rawText = new String(s);
		}
	}
	
	@Override
	public void setRawText(byte[] s, int offset, int length) {
		rawText = new String(s,offset, length);
	}
	public void setRawText(byte[] s, int offset, int length, String charset) {
		try {
			rawText = new String(s,offset, length, charset);
		} catch (UnsupportedEncodingException e) {
			rawText = new String(s,offset, length);
		}
		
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
		// Joins the fields the same way getRecordText() does, using the record's own delimiter;
		// for example, fields "a" and null with ',' give "a,null".
		StringBuffer sbuf = new StringBuffer(4096);
		if (delimiter == '\0') {
			for (int i = 0; i < data.size(); i++) {
				sbuf.append(getData(i));
			}
		} else {
			if (data.size() > 0)
				sbuf.append(getData(0));
			for (int i = 1; i < data.size(); i++) {
				sbuf.append(delimiter).append(getData(i));
			}
		}
		return sbuf.toString();
	}

}
