/*
 * Stores records in per-page data files, with one daemon worker thread per page so that pages are
 * written in parallel. addRecord joins the key columns, hashes the key to a page index and queues
 * the key and record bytes on that page's bounded queue. The page's worker writes the record text
 * to the data page and adds a digest entry holding its offset and length. closePages queues a
 * null-key sentinel per page, waits for each worker to finish, and only then closes that page's
 * files. The call order is setKeyColumns and init, then openPagesForWrite, then addRecord, then
 * closePages.
 */
package com.lanmeren.dm.cdc.hashdigest;

import com.lanmeren.dm.cdc.CDCDigest;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Multi-threading page storage, each thread is responsible for each page.
 * 
 */
public class CDCPageStorageMT {
	public int number_of_page = 32;
	public String storagePath = "";	
	private CDCRecordDigestPage[] digestPages;
	private CDCRecordDataPage[] dataPages;
	private int[] keyColumns  = null;	
	private ArrayBlockingQueue<KeyDigestRecord>[] pageQueues;
	private PageStorageThread[] pageThread;
	
	public CDCPageStorageMT(String path, int pages){
		storagePath = path;
		number_of_page = pages;		
	}

	/**
	 * Copies the given array, so later changes by the caller do not alter the key; it must be set
	 * before addRecord.
	 */
	public void setKeyColumns(int[] keycols)
	{
		keyColumns = new int[keycols.length];
		for(int i=0; i<keycols.length; i++)
			keyColumns[i] = keycols[i];
	}
	
	@SuppressWarnings("unchecked")
	public void init(){
		digestPages = new CDCRecordDigestPage[number_of_page];
		dataPages = new CDCRecordDataPage[number_of_page];
		pageQueues = new ArrayBlockingQueue[number_of_page];
		pageThread = new PageStorageThread[number_of_page];
		for(int i=0; i<number_of_page; i++){
			digestPages[i] = new CDCRecordDigestPage(storagePath,i+1);
			dataPages[i] = new CDCRecordDataPage(storagePath,i+1);
			// Each queue holds up to 1024 pending records; addRecord retries when a queue is full,
			// which slows the producer to the worker's pace.
			pageQueues[i] = new ArrayBlockingQueue<KeyDigestRecord>(1024);
			pageThread[i] = new PageStorageThread(pageQueues[i], i);
			Thread t = new Thread(pageThread[i]);
			// Daemon threads do not keep the JVM alive, so closePages is what makes sure queued
			// records get written.
			t.setDaemon(true);
			t.setName("PageThread-"+i);
			t.setPriority(Thread.MAX_PRIORITY);
			t.start();
		}
	}
	public void openPagesForWrite()  throws DMTransformerException {
		try {
			for(int i=0; i<number_of_page; i++){
				digestPages[i].openPageFileForWrite();
				dataPages[i].openPageFileForWrite();
			}
		}catch (Exception e) {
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
				if(pageQueues[i] != null)
				{
					// A null key is the stop sentinel that PageStorageThread.run checks for.
					KeyDigestRecord kdrec = new KeyDigestRecord((byte[])null,(byte[])null,i);
					if (!pageQueues[i].offer(kdrec)) {
						// Retried every 50 ms while the queue is full; an interrupt ends the
						// retry.
						while (!pageQueues[i].offer(kdrec)) {
							try {
								Thread.sleep(50); //In order to make sure the buffered records can be processed
							} catch (InterruptedException ie) {
								break;
							}
						}
					}
					// Wait until the page thread has stopped, whether normally or on an exception.
					while(!pageThread[i].isFinished())
					{
						try {
							Thread.sleep(50);
						} catch (InterruptedException ie) {
						}					
					}
					// Nulling the queue makes a repeated closePages skip the shutdown step and go
					// straight to closing the files.
					pageQueues[i] = null;
				}
				// Files close only after the worker has stopped, so no write reaches a closed
				// page.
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
	 * offset and length are the values the worker stored in a digest entry, locating one record in
	 * the data page.
	 */
	public String readLine(int page, int offset, int length) throws IOException 
	{
		return dataPages[page].readFromFile(offset, length);
	}
	public void addRecord(IDMRecord record) 
	{
		// The record text comes from toString, and the key is the key-column values joined without
		// a separator; e.g. key columns holding "A" and "7" give "A7".
		String s = record.toString();
		StringBuffer kbuf = new StringBuffer();
		for(int i=0; i<keyColumns.length; i++)
			kbuf.append(record.getData(keyColumns[i]));
		String k = kbuf.toString();
		byte[] keybuf = k.getBytes();	
		int hashcode = k.hashCode();
		// Taking the remainder before Math.abs keeps the index within 0 to number_of_page - 1.
		int h = Math.abs(hashcode%number_of_page);
		KeyDigestRecord kdrec = new KeyDigestRecord(keybuf,s.getBytes(),h);		
		// On interrupt the loop stops and this record is not queued.
		if (!pageQueues[h].offer(kdrec)) {
			while (!pageQueues[h].offer(kdrec)) {
				try {
					Thread.sleep(50); //In order to make sure the buffered records can be processed
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		return;		
	}
	
	/**
	 * Key digest record parameter holder for inputing
	 *
	 */
	private class KeyDigestRecord{
		public byte[] byteKey = null; 
		public byte[] byteRecord = null;
		public int hash = 0; //Hash value
		
		public KeyDigestRecord(byte[] key, byte[] record, int h){
			byteKey = key;
			byteRecord = record;
			hash = h;
		}
		
		public KeyDigestRecord(String key, String record, int h){
			byteKey = key.getBytes();
			byteRecord = record.getBytes();
			hash = h;
		}
		

	}
	
	/**
	 * Worker for one page: it drains that page's queue, owns the page's running offset, and is the
	 * only code here that writes that page's files.
	 */
	private class PageStorageThread implements Runnable {
		private ArrayBlockingQueue<KeyDigestRecord> inputDQ = null;
		private int count = 0;
		private int page = 0;
		/**
		 * Byte position in the data page where the next record starts.
		 */
		private long offset = 0;
		private volatile boolean bFinished = false;
		private CDCDigest digest = CDCDigest.getInstance();
		public PageStorageThread(ArrayBlockingQueue<KeyDigestRecord> dq, int page) {
			inputDQ = dq;
			this.page = page;
		}
		public boolean isFinished(){
			return bFinished;
		}

		public void run(){
			try {
				while(true) {
					// take blocks until a record or the stop sentinel arrives.
					KeyDigestRecord record = inputDQ.take();
					if(record.byteKey == null) {
						bFinished = true;
						return;
					}
					try {
						// writeToFile returns the stored length, which becomes the entry's length
						// and advances offset; e.g. records of 10 and 25 bytes get offsets 0 and
						// 10, and the next record starts at 35.
						int length = dataPages[page].writeToFile(record.byteRecord);
						byte[] keydigest = this.digest.getDigestHexBytes(record.byteKey);
						byte[] recdigest = this.digest.getDigestHexBytes(record.byteRecord);
						// The file id is 0 for every entry written here.
						short fileid = 0;
						digestPages[page].addRecord(keydigest, recdigest, fileid, offset, length);
						offset+=length;
					}catch(IOException e) {
						throw new DMTransformerException(e);
					}					
				}
			} catch (DMTransformerException e) {				
				// Errors are printed, not rethrown; the finally block still sets bFinished, so
				// closePages stops waiting.
				e.printStackTrace();
			} catch(Throwable e) {
				e.printStackTrace();
			} finally {
				bFinished = true;
			}
		}
	} //End of Thread		
}
