/*
 * Writes digest entries as consecutive 48-byte blocks to a page index file and loads them back
 * into a map keyed by key-digest hex. Writing goes openPageFileForWrite, then addRecord for each
 * entry, then closePageFile to flush. Reading goes openPageFileForRead, then readFromFile.
 */
package com.lanmeren.dm.cdc.hashdigest;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

public class CDCRecordDigestPage {
	public int pageid = 0;
	public String storagePath = null;
	public String filename;
	
	private BufferedOutputStream fos = null;
	private FileInputStream fis = null;
	/**
	 * Every addRecord call reuses this one entry object, so the value it returns is overwritten by
	 * the next call.
	 */
	private CDCRecordDigest digest = new CDCRecordDigest();
	
	public CDCRecordDigestPage(String path, int pageid) {
		this.storagePath = path;
		this.pageid = pageid;
		this.filename = "cdc_" + pageid + ".page";
	}

	public void openPageFileForWrite() throws Exception {
		String fullname = storagePath + File.separator + filename;
		File pagefile = new File(fullname);

		try {
			// FileOutputStream truncates an existing file, so no delete is needed here.
			fos = new BufferedOutputStream(new FileOutputStream(pagefile));
		}
		catch (FileNotFoundException e) {
			throw e;
		}
	}
	
	public void openPageFileForRead() throws Exception {
		String fullname = storagePath + File.separator + filename;
		File pagefile = new File(fullname);

		try {
			fis = new FileInputStream(pagefile);
		}
		catch (FileNotFoundException e) {
			throw e;
		}
	}
	
	public void closePageFile() throws Exception {
		try {
			if (fos != null) {
				fos.flush();
				fos.close();
			}
			if (fis != null)
				fis.close();
		}
		catch (IOException e) {
			throw e;
		}
	}
	
	public CDCRecordDigest addRecord(byte[] keydigest, byte[] recdigest, short fileid, long offset, int length) {
		digest.setRecord(keydigest, recdigest, fileid, offset, length);
		writeToFile(digest.record);
		return digest;
	}
	
	/**
	 * Write failures are rethrown unchecked, so addRecord reports an entry that was not written.
	 */
	private void writeToFile(byte[] buf) {
		try {
			fos.write(buf);
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
	
	public int readFromFile(Map<String, CDCRecordDigest> hm) throws IOException {
		int count = 0;
		// The buffer holds exactly 1024 entries, and each read is cut into n / 48 whole blocks.
		byte[] buf = new byte[48 * 1024];
		int n;
		int rec, i;
		
		try {
			while ((n = fis.read(buf)) != -1) {
				rec = n / 48;
				for (i=0; i<rec; i++) {
					CDCRecordDigest digest = new CDCRecordDigest();
					System.arraycopy(buf, i*48, digest.record, 0, 48);
					String keydigest = digest.getKeyDigestHexString();
					// A repeated key replaces the earlier entry in the map, yet count still grows,
					// so count can exceed the map's size.
					hm.put(keydigest, digest);
					count++;
				}
			}
		}
		catch (IOException e) {
			throw e;
		}
		
		return count;
	}

}
