/*
 * Carries one output target: an open byte stream, the names used to report it, its compression
 * kind and the character encoding for text written to it. DMWriterEntryUtil fills its
 * package-private fields directly.
 */
package com.lanmeren.dm.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class DMWriterEntryInfo {
	public final static int NO_COMPRESS = 0;
	public final static int ZIP = 1;
	public final static int GZIP = 2;
	public final static int TGZ = 3;

	int compressType;
	String entryName;
	String entryDetailName;
	OutputStream entryStream;
	String encoding;

	private OutputStreamWriter entryReader;

	public int getCompressType() {
		return compressType;
	}

	public String getEntryName() {
		return entryName;
	}

	public String getEntryDetailName() {
		return entryDetailName;
	}

	public OutputStream getEntryStream() {
		return entryStream;
	}

	/**
	 * Builds the writer on the first call and returns that same instance afterwards, so later
	 * encoding changes have no effect on it. A null or empty encoding means the platform default
	 * charset, and an unknown name throws UnsupportedEncodingException.
	 */
	public OutputStreamWriter getEntryWriter() throws IOException {
		if (entryReader == null) {
			if (encoding == null || "".equals(encoding)) {
				entryReader = new OutputStreamWriter(entryStream);
			} else {
				entryReader = new OutputStreamWriter(entryStream, encoding);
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

	public void setEntryDetailName(String entryDetailName) {
		this.entryDetailName = entryDetailName;
	}

	public void setEntryStream(OutputStream entryStream) {
		this.entryStream = entryStream;
	}

}
