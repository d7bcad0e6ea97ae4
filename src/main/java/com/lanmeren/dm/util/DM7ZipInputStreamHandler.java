package com.lanmeren.dm.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import net.sf.sevenzipjbinding.ExtractOperationResult;
import net.sf.sevenzipjbinding.ISequentialOutStream;
import net.sf.sevenzipjbinding.SevenZipException;
import net.sf.sevenzipjbinding.simple.ISimpleInArchiveItem;

/**
 * Gives the content of one entry of an archive opened by 7-Zip-JBinding as an InputStream. The
 * entry is extracted whole into memory first.
 */
public class DM7ZipInputStreamHandler {

	private final ISimpleInArchiveItem item;

	public DM7ZipInputStreamHandler(ISimpleInArchiveItem item) {
		this.item = item;
	}

	public InputStream getInputStream() throws SevenZipException {
		return getInputStream(null);
	}

	/**
	 * Extracts the entry with the given password (null for none); a failed extraction, such as
	 * a wrong password, throws SevenZipException.
	 */
	public InputStream getInputStream(String password) throws SevenZipException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		ISequentialOutStream sink = new ISequentialOutStream() {
			public int write(byte[] data) {
				out.write(data, 0, data.length);
				return data.length;
			}
		};
		ExtractOperationResult result = password == null ? item.extractSlow(sink) : item.extractSlow(sink, password);
		if (result != ExtractOperationResult.OK) {
			throw new SevenZipException("Unable to extract " + item.getPath() + ": " + result);
		}
		return new ByteArrayInputStream(out.toByteArray());
	}
}
