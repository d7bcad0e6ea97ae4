/*
 * Spreads records over number_of_page buckets by a hash of their key-column text. Each record's
 * bytes go to that bucket's data page file, and a key digest and record digest, with the record's
 * offset and length, go to its digest page file. Call setKeyColumns and init first, then
 * openPagesForWrite before addRecord, or openPagesForRead before readPage and readLine, and
 * closePages last. Files are numbered from 1, while the arrays use 0-based indexes.
 */
package com.lanmeren.dm.cdc.hashdigest;

import com.lanmeren.dm.cdc.CDCDigest;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;

import java.io.IOException;
import java.util.Map;

public class CDCPageStorage1 {
	public int number_of_page = 32;
	public String storagePath = "";	
	private CDCRecordDigestPage[] digestPages;
	/**
	 * Runs parallel to digestPages: index i holds both files of one bucket, numbered i+1.
	 */
	private CDCRecordDataPage[] dataPages;
	private CDCDigest digest = CDCDigest.getInstance();
	private int[] keyColumns  = null;	
	
	/**
	 * pages must be positive, or the modulo in addRecord fails.
	 */
	public CDCPageStorage1(String path, int pages){
		storagePath = path;
		number_of_page = pages;		
	}

	/**
	 * Copies the array, so later changes by the caller have no effect here.
	 */
	public void setKeyColumns(int[] keycols)
	{
		keyColumns = new int[keycols.length];
		for(int i=0; i<keycols.length; i++)
			keyColumns[i] = keycols[i];
	}
	
	public void init(){
		digestPages = new CDCRecordDigestPage[number_of_page];
		dataPages = new CDCRecordDataPage[number_of_page];
		for(int i=0; i<number_of_page; i++){
			digestPages[i] = new CDCRecordDigestPage(storagePath,i+1);
			dataPages[i] = new CDCRecordDataPage(storagePath,i+1);
		}
	}
	public void openPagesForWrite()  throws DMTransformerException {
		try {
			for(int i=0; i<number_of_page; i++){
				digestPages[i].openPageFileForWrite();
				dataPages[i].openPageFileForWrite();
			}
		}catch (Exception e) {
			// Closes every page pair after any failure, ignoring close errors, including pages
			// that never opened.
			for(int j=0; j<number_of_page; j++){
				try { digestPages[j].closePageFile(); } catch (Exception ce) { }
				try { dataPages[j].closePageFile(); } catch (Exception ce) { }
			}
			throw new DMTransformerException(e);
		}
	}
	public void openPagesForRead()  throws DMTransformerException {
		try {
			for(int i=0; i<number_of_page; i++){
				digestPages[i].openPageFileForRead();
				dataPages[i].openPageFileForRead();
			}
		}catch (Exception e) {
			throw new DMTransformerException(e);
		}
	}
	public void closePages() throws DMTransformerException {
		try {
			for(int i=0; i<number_of_page; i++){
				digestPages[i].closePageFile();
				dataPages[i].closePageFile();
			}
		}catch (Exception e) {
			throw new DMTransformerException(e);
		}

	}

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
	/**
	 * page is the 0-based bucket; offset and length are the values addRecord stored in the digest
	 * entry.
	 */
	public String readLine(int page, int offset, int length) throws IOException 
	{
		return dataPages[page].readFromFile(offset, length);
	}
	/**
	 * The key is the key-column values joined with no separator, so ("ab","c") and ("a","bc") give
	 * the same key and the same page.
	 */
	public void addRecord(IDMRecord record) throws DMTransformerException
	{
		String s = record.toString();
		StringBuffer kbuf = new StringBuffer();
		for(int i=0; i<keyColumns.length; i++)
			kbuf.append(record.getData(keyColumns[i]));
		String k = kbuf.toString();
		byte[] keybuf = k.getBytes();
		byte[] databuf = s.getBytes();	
		byte[] keydigest = this.digest.getDigestHexBytes(keybuf);
		byte[] datadigest = this.digest.getDigestHexBytes(databuf);
		int hashcode = k.hashCode();
		// The remainder is taken before Math.abs, so the index stays in 0..number_of_page-1; a
		// hash of -70 with 32 pages gives -6, then 6.
		int h = Math.abs(hashcode%number_of_page);
		try {
			// The offset is read before the write so the digest entry points at where this record
			// begins.
			int offset = dataPages[h].getOffset();
			int length = dataPages[h].writeToFile(databuf);
			// Every record is stored with file id 0.
			int fileid = 0;
			digestPages[h].addRecord(keydigest, datadigest, (short)fileid, offset, length);
		}catch(IOException e) {
			throw new DMTransformerException(e);
		}
		
	}

}
