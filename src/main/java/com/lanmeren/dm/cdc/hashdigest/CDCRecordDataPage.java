/*
 * Appends record bytes to a per-page data file through a 128 KB staging buffer, and later reads
 * spans back by byte position. In write mode the page runs openPageFileForWrite, then writeToFile
 * calls, then closePageFile to flush the tail. In read mode it reopens the same file and seeks on
 * each call.
 */
package com.lanmeren.dm.cdc.hashdigest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class CDCRecordDataPage {
	public int pageid = 0;
	public String storagePath = null;
	public String filename;
	
	private RandomAccessFile dataFile = null;
	private final static int OBUF_SIZE = 128 * 1024; //128KBytes
	private byte[] outputBuffer = new byte[OBUF_SIZE];
	private int obuf_pos = 0;
	/**
	 * Counts the bytes passed to writeToFile; every byte reaches the file in order, so this is the
	 * file position where the next record starts.
	 */
	private int offset = 0;
	private byte[] newline_byte = "\n".getBytes();
	
	public CDCRecordDataPage(String path, int pageid) {
		this.storagePath = path;
		this.pageid = pageid;
		this.filename = "cdc_" + pageid + ".data";
	}

	public void openPageFileForWrite() throws Exception {
		String fullname = storagePath + File.separator + filename;
		File pagefile = new File(fullname);

		try {
			if (pagefile.exists())
				pagefile.delete();
			dataFile = new RandomAccessFile(pagefile, "rw");
		}
		catch (FileNotFoundException e) {
			throw e;
		}
	}
	
	public void openPageFileForRead() throws Exception {
		String fullname = storagePath + File.separator + filename;
		File pagefile = new File(fullname);

		try {
			dataFile = new RandomAccessFile(pagefile, "r");
			obuf_pos = 0;
		}
		catch (FileNotFoundException e) {
			throw e;
		}
	}
	
	public void closePageFile() throws Exception {
		try {
			if (dataFile != null) {
				// Without this write the last staged records, up to 128 KB of them, would never
				// reach the file.
				if (obuf_pos > 0) {
					dataFile.write(outputBuffer, 0, obuf_pos);
					obuf_pos = 0;
				}
				dataFile.close();
			}
		}
		catch (IOException e) {
			throw e;
		}
	}
	
	public int getOffset() {
		return offset;
	}
	
	public int writeToFile(byte[] byteRecord) throws IOException {
		try {
			// Flushes when the record plus one byte would fill the buffer; e.g. obuf_pos 131000
			// and 100 bytes give 131101 >= 131072. This also empties the buffer before any
			// oversized record, which keeps file order.
			if (obuf_pos + byteRecord.length + newline_byte.length >= OBUF_SIZE) {
				dataFile.write(outputBuffer, 0, obuf_pos);
				obuf_pos = 0;
			}
			if (byteRecord.length >= OBUF_SIZE) {
				dataFile.write(byteRecord, 0, byteRecord.length);
			} else {
				System.arraycopy(byteRecord, 0, outputBuffer, obuf_pos, byteRecord.length);
				obuf_pos = obuf_pos + byteRecord.length;
			}
			offset += byteRecord.length;
			return (byteRecord.length);
		} catch (IOException e) {
			throw e;
		}
	}
	
	public String readFromFile(int offset, int length) throws IOException {
		byte[] bytebuf = new byte[length];
		String result = null;
		
		try {
			dataFile.seek(offset);
			dataFile.read(bytebuf, 0, length);
		} catch (IOException e) {
			throw e;
		}
		
		result = new String(bytebuf);
		
		return result;
	}
	
};
