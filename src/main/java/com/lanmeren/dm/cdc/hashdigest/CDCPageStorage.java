/*
 * Spreads record digests over a fixed number of page objects, picking the page from the key's
 * hash. init must run before any open or put, because it creates the pages, which are numbered
 * from 1 for their files but indexed from 0 in the array. put digests the key and the record with
 * CDCDigest and appends both to the chosen page, with the given file id, offset and length.
 * readPage loads one page's entries into a map.
 */
package com.lanmeren.dm.cdc.hashdigest;

import com.lanmeren.dm.cdc.CDCDigest;
import com.lanmeren.dm.core.DMTransformerException;

import java.io.IOException;
import java.util.Map;

public class CDCPageStorage {
	public int number_of_page = 32;
	public String storagePath = "";	
	private CDCRecordDigestPage[] digestPages;
	private CDCDigest digest = CDCDigest.getInstance();
	public CDCPageStorage(String path, int pages){
		storagePath = path;
		number_of_page = pages;		
	}
	public void init(){
		digestPages = new CDCRecordDigestPage[number_of_page];
		for(int i=0; i<number_of_page; i++){
			digestPages[i] = new CDCRecordDigestPage(storagePath,i+1);
		}
	}
	public void openPagesForWrite()  throws DMTransformerException {
		try {
			for(int i=0; i<number_of_page; i++){
				digestPages[i].openPageFileForWrite();
			}
		}catch (Exception e) {
			// On failure, every page is closed, including pages not yet opened, and close errors
			// are ignored so that the original error is the one thrown.
			for(int j=0; j<number_of_page; j++){
				try { digestPages[j].closePageFile(); } catch (Exception ce) { }
			}
			throw new DMTransformerException(e);
		}
	}
	public void openPagesForRead()  throws DMTransformerException {
		try {
			for(int i=0; i<number_of_page; i++){
				digestPages[i].openPageFileForRead();
			}
		}catch (Exception e) {
			throw new DMTransformerException(e);
		}
	}
	public void closePages() throws DMTransformerException {
		try {
			for(int i=0; i<number_of_page; i++){
				digestPages[i].closePageFile();
			}
		}catch (Exception e) {
			throw new DMTransformerException(e);
		}

	}
	public void put(String record, String key, short fileid, long offset, int length) throws DMTransformerException {
		// Bucket chosen by key hash. The remainder is taken before Math.abs, so every
		// hash gives a non-negative index.
		int h = Math.abs(key.hashCode()%number_of_page);
		byte[] keydigest = digest.getDigestHexBytes(key.getBytes());
		byte[] recdigest = digest.getDigestHexBytes(record.getBytes());
		digestPages[h].addRecord(keydigest, recdigest, fileid, offset, length);
	}
	public void put(int hashcode, byte[] record, byte[] key, short fileid, long offset, int length) throws DMTransformerException {
		// Uses the same bucket rule on a caller-supplied hash; e.g. hashcode -37 with 32 pages
		// gives -37 % 32 = -5, so index 5.
		int h = Math.abs(hashcode%number_of_page);
		byte[] keydigest = digest.getDigestHexBytes(key);
		byte[] recdigest = digest.getDigestHexBytes(record);
		digestPages[h].addRecord(keydigest, recdigest, fileid, offset, length);
	}
	/**
	 * page is the 0-based array index, so page 0 reads the file created with number 1.
	 */
	public void readPage(int page, Map<String, CDCRecordDigest> hm) throws DMTransformerException
	{
		System.out.println("Start to read page:" + page);
		int count = 0;
		try {
			count = digestPages[page].readFromFile(hm);
		}catch(IOException e) {
			throw new DMTransformerException(e);
		}
		System.out.println("End of read page:" + page);
	}


}
