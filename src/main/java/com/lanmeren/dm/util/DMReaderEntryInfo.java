/*
 * Holds the details of one entry being read: a compression kind, a name, a detail name, an input
 * stream and an encoding. It builds a character reader over the stream on demand. The fields are
 * package-visible, so same-package code can set them without the setters.
 */
package com.lanmeren.dm.util;

import com.lanmeren.dm.core.DMReaderException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class DMReaderEntryInfo {
	/**
	 * Values for compressType. This class stores whichever int it is given without checking it.
	 */
	public static final int NO_COMPRESS = 0;
	public static final int ZIP = 1;
	public static final int GZIP = 2;
	public static final int TGZ = 3;
	public static final int SEVENZ = 4;
	public static final int HTTP = 5;
	public static final int EXE = 6;
	
	int compressType;
	String entryName;
	InputStream entryStream; 
	String encoding;
	String entryDetailName;
	private InputStreamReader entryReader;
	
	public DMReaderEntryInfo() {
	}
	
	public int getCompressType() {
		return compressType;
	}
	public String getEntryName() {
		return entryName;
	}
	public InputStream getEntryStream() {
		return entryStream;
	}
	
	public String getEntryDetailName() {
		return entryDetailName;
	}

	/**
	 * Built once on first call and then cached, so later changes to the stream or encoding don't
	 * affect it. The entry stream must be set before this call. A null or empty encoding falls
	 * back to the platform default charset, and an unknown encoding is rethrown as
	 * DMReaderException.
	 */
	public InputStreamReader getEntryReader() throws DMReaderException {
		if (entryReader == null) {
			if ((encoding != null) && (!"".equals(encoding))) {
				try {
					entryReader = new InputStreamReader(entryStream, encoding);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					throw new DMReaderException(e);
				}
			} else {
				entryReader = new InputStreamReader(entryStream);
			}
		}
		return entryReader;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setCompressType(int compressType) {
		this.compressType = compressType;
	}

	public void setEntryName(String entryName) {
		this.entryName = entryName;
	}

	public void setEntryStream(InputStream entryStream) {
		this.entryStream = entryStream;
	}
	
	public void setEntryDetailName(String entryDetailName) {
		this.entryDetailName = entryDetailName;
	}
}
