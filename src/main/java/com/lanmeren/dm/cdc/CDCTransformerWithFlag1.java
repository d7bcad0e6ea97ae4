/*
 * Computes change data between two data sets by comparing key and record digests stored page by
 * page under WORKING_PATH/cdc/first and WORKING_PATH/cdc/second, and writes each change to output
 * queue 0 as a parsed row with a flag in front. initialize reads the properties, builds both
 * CDCHashMapStorage objects and opens each set's OriginalData.txt for random reads; run calls it
 * when it has not yet succeeded. run starts a comparison thread, which starts one loader thread
 * per set; each loader reads pages in order into a small bounded queue, and the comparison thread
 * takes page p from both and passes them to checkCDCData. Rows only in the first set become D,
 * rows only in the second set become I, and rows whose digests differ become U, optionally
 * preceded by the old row as C. The row text is reread from OriginalData.txt at the stored offset
 * and length and split by parseRecord.
 */
package com.lanmeren.dm.cdc;

import com.lanmeren.dm.core.DMKeyColumn;
import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.core.DMTransformer;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.util.Log;
import com.lanmeren.util.Messages;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

public class CDCTransformerWithFlag1 extends DMTransformer {
	private static Log log = Log.logFor(CDCTransformerWithFlag1.class);
	
	// values from property file
	private String workingPath = null;

	// other values
	private String workingFullPath = null;
	private String workingFullPathFirst = null;
	private String workingFullPathSecond = null;
	
	private CDCHashMapStorage hashStorageFirst = null;
	private CDCHashMapStorage hashStorageSecond = null;

	private String originalDataFileNameFirst = null;
	private String originalDataFileNameSecond = null;
	private RandomAccessFile originalDataFileFirst = null;
	private RandomAccessFile originalDataFileSecond = null;

	/**
	 * Field separator for OriginalData.txt lines; this default is replaced in initialize, which
	 * rejects a missing or empty DELIMITER.
	 */
	private char delimiter = '|';

	private int recordCountUpdate = 0;
	private int recordCountInsert = 0;
	private int recordCountDelete = 0;
	
	/**
	 * Set only when OUTPUT_CHANGE_DATA is exactly "true"; then each U row is preceded by a C row
	 * holding the old values from the first set.
	 */
	private boolean bOutputChangeData = false;	

	public void initialize() throws DMTransformerException {
		// A later call returns at once, so run can call initialize without reopening the files
		// after an earlier successful call.
		if (initialized) {
			return;
		}

		columnMetaInput = prop.getColumnMeta();

		if (columnMetaInput == null) {
			DMTransformerException e = new DMTransformerException(
					Messages.getString("System.Initial.ColumnMetaEmpty"));
			throw e;
		}

		// must have output queue
		if (outputQueue[0] == null) {
			DMTransformerException ex = new DMTransformerException(
					Messages.getString("CDCTransformer.1"));
			throw ex;
		}

		// get property values
		String deli = prop.getProperty("DELIMITER");
		if (deli == null || deli.equals("")) {
			DMTransformerException ex = new DMTransformerException(
					Messages.getString("System.Initial.DelimiterEmpty"));
			throw ex;
		}

		// A one-character value is used literally; a longer value goes through getPropertyInt and
		// is cast to char, so 124 gives '|', and a value that casts to 0 is rejected.
		if (deli.length() == 1) {
			delimiter = deli.charAt(0);
		} else {
			delimiter = (char) prop.getPropertyInt("DELIMITER");
			if (delimiter == 0) {
				DMTransformerException ex = new DMTransformerException(
						Messages.getString("System.Initial.DelimiterIllegal"));
				throw ex;
			}
		}

		workingPath = prop.getProperty("WORKING_PATH");
		if (workingPath == null) {
			DMTransformerException ex = new DMTransformerException(
					Messages.getString("CDCTransformer.4"));
			throw ex;
		}

		if (!initializeWorkingPath()) {
			DMTransformerException ex = new DMTransformerException(
					Messages.getString("CDCTransformer.5"));
			throw ex;
		}

		// don't output change data by default
		String ocd = prop.getProperty("OUTPUT_CHANGE_DATA");
		if (ocd != null && ocd.equals("true"))
			bOutputChangeData = true;		
		
		// Page count for both hash storages: 64 unless NUMBER_OF_KDPAGE is present and non-empty.
		int hashPages = 64;
		if (prop !=null) {
			String value = prop.getProperty("NUMBER_OF_KDPAGE");
			if (value != null && !value.equals("")) {
				int n = prop.getPropertyInt("NUMBER_OF_KDPAGE");
				hashPages = n;
			}
		}
		
		hashStorageFirst = new CDCHashMapStorage(workingFullPathFirst, hashPages);
		hashStorageSecond = new CDCHashMapStorage(workingFullPathSecond, hashPages);

		// Both OriginalData.txt files are opened read-only; if the second open fails, the first
		// handle is closed before the error is wrapped, so no file stays open after a failed
		// initialize.
		try {
			originalDataFileNameFirst = workingFullPathFirst + File.separator
					+ "OriginalData.txt";
			originalDataFileFirst = new RandomAccessFile(originalDataFileNameFirst, "r");
			originalDataFileNameSecond = workingFullPathSecond + File.separator
					+ "OriginalData.txt";
			originalDataFileSecond = new RandomAccessFile(originalDataFileNameSecond, "r");
		} catch (IOException e) {
			if (originalDataFileFirst != null) {
				try {
					originalDataFileFirst.close();
				} catch (IOException e2) {
				}
			}
			throw new DMTransformerException(e);
		}
		

		// Set last, so any exception above leaves the transformer uninitialized and a later call
		// repeats every step.
		initialized = true;
	}

	public void uninitialize() {
		log.message("uninitialize in cdc transformer");
	}

	protected boolean initializeWorkingPath() throws DMTransformerException {
		// Example: WORKING_PATH /data with '/' as separator gives /data/cdc, /data/cdc/first and
		// /data/cdc/second.
		workingFullPath = workingPath + File.separator + "cdc";
		workingFullPathFirst = workingFullPath + File.separator + "first";
		workingFullPathSecond = workingFullPath + File.separator + "second";
		log.message(MessageFormat.format(Messages.getString("CDCTransformer.WorkingPath"), workingFullPath));
		log.message(MessageFormat.format(Messages.getString("CDCTransformer.FirstDataSetPath"),workingFullPathFirst));
		log.message(MessageFormat.format(Messages.getString("CDCTransformer.SecondDataSetPath"), workingFullPathSecond));

		return true;
	}

	protected IDMRecord transform(IDMRecord record) throws DMTransformerException {
		// Single-record transformation is rejected; every output row is produced by checkCDCData
		// through writeRecord.
		throw new DMTransformerException("");
	}

	protected void writeRecord(IDMRecord record) throws DMTransformerException {
		 // initialize throws when outputQueue[0] is null, so it is set before any record reaches
		 // this point.
		 outputQueue[0].add(record);
	}

	public String getWorkingPath() {
		return workingPath;
	}

	protected void close() throws DMTransformerException {
	}

	/**
	 * Splits one line into columnMetaInput.size() fields: each of the first size-1 fields ends at
	 * the next delimiter, and the last field takes the rest of the line, so extra delimiters
	 * become part of it. Example with three columns and '|': "a|bb|c|d" gives a, bb and "c|d",
	 * while "a|bb" fails at the second column with ParseRecord.Column.NotMatch. Each field must
	 * lie within its column's dataMinLength and dataMaxLength, and a field equal to the column's
	 * nullif text is stored as null.
	 */
	private DMRecord parseRecord(String line) throws DMTransformerException {
		DMRecord record = new DMRecord(columnMetaInput.size());
		DMKeyColumn key = new DMKeyColumn();

		record.setDelimiter(delimiter);
		int col = 0;
		int base = 0;
		int index = 0;
		col = 0;
		while (col < columnMetaInput.size() - 1) {
			index = line.indexOf(delimiter, base);
			if (index == -1) {
				String s = MessageFormat.format(
						Messages.getString("ParseRecord.Column.NotMatch"),
						recordCount)
						+ "\n" + line;
				DMTransformerException e = new DMTransformerException(s);
				throw e;
			}
			String stemp = line.substring(base, index);
			int slen = stemp.length();
			if (slen >= columnMetaInput.get(col).dataMinLength
					&& slen <= columnMetaInput.get(col).dataMaxLength) {
				if (columnMetaInput.get(col).getNullif() != null
						&& columnMetaInput.get(col).getNullif().equals(stemp)) {
					record.data.add(null);
				} else {
					record.data.add(stemp);
				}
				// Key columns contribute their raw text, even when the stored value was replaced
				// by null.
				if (columnMetaInput.get(col).keyColumn)
					key.addKey(stemp);
				// Moving past the delimiter makes the next indexOf start at the following field.
				base = index + 1;
				col++;
				continue;
			} else if (slen < columnMetaInput.get(col).dataMinLength) {
				String s = MessageFormat.format(
						Messages.getString("ParseRecord.Column.LengthLess"),
						recordCount, col + 1, columnMetaInput.get(col)
								.dataMinLength, slen);
				DMTransformerException e = new DMTransformerException(s);
				throw e;
			} else { // slen > dataMaxLength
				String s = MessageFormat.format(
						Messages.getString("ParseRecord.Column.LengthGreater"),
						recordCount, col + 1, columnMetaInput.get(col)
								.dataMaxLength, slen);
				DMTransformerException e = new DMTransformerException(s);
				throw e;
			}
		}

		// check last field
		String stemp = line.substring(base); // from base to the end
		if (stemp.length() >= columnMetaInput.get(col).dataMinLength
				&& stemp.length() <= columnMetaInput.get(col).dataMaxLength) {
			if (columnMetaInput.get(col).getNullif() != null
					&& columnMetaInput.get(col).getNullif().equals(stemp)) {
				record.data.add(null);
			} else {
				record.data.add(stemp);
			}
			if (columnMetaInput.get(col).keyColumn)
				key.addKey(stemp);
			// The key is attached only after the last field, so it holds every key column in
			// column order.
			record.setKeyColumn(key);
			return record;
		} else if (stemp.length() < columnMetaInput.get(col).dataMinLength) {
			String s = MessageFormat.format(
					Messages.getString("ParseRecord.Column.LengthLess"),
					recordCount, col + 1, columnMetaInput.get(col)
							.dataMinLength, stemp.length());
			DMTransformerException e = new DMTransformerException(s);
			throw e;
		} else { // stemp.length() > dataMaxLength
			String s = MessageFormat.format(
					Messages.getString("ParseRecord.Column.LengthGreater"),
					recordCount, col + 1, columnMetaInput.get(col)
							.dataMaxLength, stemp.length());
			DMTransformerException e = new DMTransformerException(s);
			throw e;
		}
		
	}
	
	
	/**
	 * Reads single bytes until a CR (13) or LF (10) and returns the count before it, or returns
	 * maxlen when no terminator appears within maxlen bytes. buf must hold at least maxlen bytes.
	 * At end of file readByte throws EOFException, which passes to the caller.
	 */
	private int readLine(RandomAccessFile f, byte[] buf, int maxlen) throws IOException{
		try{			
			int i = 0;
			for(i=0;i<maxlen;i++){
				buf[i] = f.readByte();
				if (buf[i]==13 || buf[i]==10)
					return i;
			}
			
	    	return maxlen;		
		}catch (IOException e) {
			throw e;
		}		
	}
	

	/**
	 * Every dataLength passed to readLine indexes this buffer, so it is enlarged before a longer
	 * record is reread.
	 */
	final int checkLineBufLen = 32000;
	/**
	 * Used only by checkCDCData, which runs only on the comparison thread.
	 */
	byte[] checkLineBuf = new byte[checkLineBufLen];
	
	/**
	 * iterator over every record to see if they are inserted, deleted or updated
	*/
	private void checkCDCData(Map<String, CDCRecordInfo> hmFirstKeyDigest, Map<String, CDCRecordInfo> hmSecondKeyDigest) throws DMTransformerException {
		// First pass over the first set's page: a key absent from the second page marks a deleted
		// row, whose old text is reread from the first OriginalData.txt and written with flag D.
		Set<String> keySet1 = hmFirstKeyDigest.keySet();
		Iterator<String> iFirst = keySet1.iterator();		
		
		while (iFirst.hasNext()) {
			// recordCount grows once per key in each pass, so a key present in both sets is
			// counted twice.
			recordCount++;
			
			CDCRecordInfo record;
			String keyDigest1 = iFirst.next();
		
			if (!hmSecondKeyDigest.containsKey(keyDigest1)) {
				recordCountDelete++;
				record = hmFirstKeyDigest.get(keyDigest1);
				
				try {
					if (checkLineBuf.length < record.dataLength) checkLineBuf = new byte[record.dataLength];
					originalDataFileFirst.seek(record.fileOffset);
					int n = readLine(originalDataFileFirst, checkLineBuf, record.dataLength);
					// Bytes are decoded with the platform default charset; n excludes the line
					// terminator.
					String line = new String(checkLineBuf, 0, n);
					DMRecord record1 = parseRecord(line);
					// The flag goes in as column 0, so every output row has one more column than
					// the input metadata.
					record1.addData(0,"D");
					writeRecord(record1);
				} catch (IOException ex) {					
					throw new DMTransformerException(ex);
				}				
			}
		}
		
		Set<String> keySet2 = hmSecondKeyDigest.keySet();
		Iterator<String> iSecond = keySet2.iterator();
		
		while (iSecond.hasNext()) {
			recordCount++;
			String keyDigest2 = iSecond.next();

			if (!hmFirstKeyDigest.containsKey(keyDigest2)) {
				recordCountInsert++;
				CDCRecordInfo record = hmSecondKeyDigest.get(keyDigest2);

				try {
					if (checkLineBuf.length < record.dataLength) checkLineBuf = new byte[record.dataLength];
					originalDataFileSecond.seek(record.fileOffset);
					int n = readLine(originalDataFileSecond, checkLineBuf, record.dataLength);
					String line = new String(checkLineBuf, 0, n);
					DMRecord record1 = parseRecord(line);
					record1.addData(0,"I");
					writeRecord(record1);
				} catch (IOException ex) {					
					throw new DMTransformerException(ex);
				}
				continue;
			}
			
			CDCRecordInfo  record1 = hmFirstKeyDigest.get(keyDigest2);
			CDCRecordInfo  record2 = hmSecondKeyDigest.get(keyDigest2);

			if (!(record1.recordDigest.equals(record2.recordDigest))) {
				recordCountUpdate++;
				
				try {
					// write changes
					if (bOutputChangeData) {
						// The C row is written just before its U row on the same thread, so the
						// old row directly precedes the new one in the output queue.
						if (checkLineBuf.length < record1.dataLength) checkLineBuf = new byte[record1.dataLength];
						originalDataFileFirst.seek(record1.fileOffset);
						int n1 = readLine(originalDataFileFirst, checkLineBuf, record1.dataLength);
						String line1 = new String(checkLineBuf, 0, n1);
						DMRecord rec1 = parseRecord(line1);			
						rec1.addData(0,"C");
						writeRecord(rec1);					
					}

					if (checkLineBuf.length < record2.dataLength) checkLineBuf = new byte[record2.dataLength];
					originalDataFileSecond.seek(record2.fileOffset);
					int n2 = readLine(originalDataFileSecond, checkLineBuf, record2.dataLength);
					String line2 = new String(checkLineBuf, 0, n2);
					DMRecord rec2 = parseRecord(line2);
					rec2.addData(0,"U");
					writeRecord(rec2);
				} catch (IOException ex) {					
					throw new DMTransformerException(ex);
				}
			}
		}
	}

	/**
	 * Returns a status message built from the transformer name, recordCount and the insert, update
	 * and delete counters; it holds no time values.
	 */
	public String getProcessTime() {
		String msg = MessageFormat.format(
				Messages.getString("CDCTransformer.ProcessStatus"),
				getName(), recordCount, recordCountInsert,
				recordCountUpdate, recordCountDelete);

		return msg;
	}

	public void run() {
		try {
			if (!initialized) {
				initialize();
			}
		} catch (DMTransformerException ex) {
			String s = MessageFormat.format(
					Messages.getString("DMTransformer.1"), this.getName());
			log.error(s, ex);
			// close both queue to continue process
			if (inputQueue[0] != null) {
				inputQueue[0].closeRightEnd();
			}
			if (inputQueue[1] != null) {
				inputQueue[1].closeRightEnd();
			}
			closeOutputQueue();
			stopFlag = true;
			return;
		}
		startProcessTime = System.currentTimeMillis();
		CDCDataProcess cdc = new CDCDataProcess();
		Thread tCDC = new Thread(cdc);
		// As a daemon, the comparison thread cannot keep the JVM alive by itself.
		tCDC.setDaemon(true);
		tCDC.start();

		try {
			// Waiting in 500 ms steps lets a stopFlag set elsewhere end the wait before the
			// comparison thread finishes.
			while (!stopFlag && tCDC.isAlive()) {
				tCDC.join(500);
			}
		} catch (InterruptedException e1) {
			log.error(e1.getMessage(), e1);
		} catch (RuntimeException e2) {
			log.error(e2.getMessage(), e2);
		}

		try {
			originalDataFileFirst.close();
			originalDataFileSecond.close();
		} catch (IOException e) {

		}
		endProcessTime = System.currentTimeMillis();

		// Reached on every path past initialize, including a failed comparison, so the output
		// queue is always closed at the end.
		closeOutputQueue();
	}

	/**
	 * Comparison thread: starts both loaders and takes one page from each per step, in the order
	 * the loaders queued them, so the p-th pair is page p of each set. exitCode and errorMessage
	 * record a failure, and the loop stops at the first one.
	 */
	private class CDCDataProcess implements Runnable {
		public String errorMessage = "";
		public int exitCode = 0;
		CDCHashMapLoader1 loader1 = null;
		CDCHashMapLoader2 loader2 = null;		
		Thread loaderThread1 = new Thread(loader1);
		Thread loaderThread2 = new Thread(loader2);
		
		public void run() {
			// Both loaders read as many pages as the first storage reports.
			loader1 = new CDCHashMapLoader1(hashStorageFirst.number_of_page);
			loader2 = new CDCHashMapLoader2(hashStorageFirst.number_of_page);
			
			loaderThread1 = new Thread(loader1);
			loaderThread2 = new Thread(loader2);
											
			loaderThread1.setDaemon(true);
			loaderThread2.setDaemon(true);
			
			loaderThread1.start();
			loaderThread2.start();
			
			int p = 0;
			while (p < hashStorageFirst.number_of_page) {				

				try {	
					Map<String, CDCRecordInfo> hmFirstKeyDigest = loader1.getMapPageData();
					Map<String, CDCRecordInfo> hmSecondKeyDigest = loader2.getMapPageData();
					// A loader returns null once it has set failed with an empty queue or its wait
					// was interrupted; the comparison stops at that page.
					if (hmFirstKeyDigest == null || hmSecondKeyDigest == null) {
						throw new DMTransformerException("Cannot read hash map page " + p);
					}
					
					System.out.println("Compare CDC data for page=" + p);
					checkCDCData(hmFirstKeyDigest, hmSecondKeyDigest);

					// Dropping the references lets both page maps be collected before the next
					// pair is taken.
					hmFirstKeyDigest = null;
					hmSecondKeyDigest = null;
					p++;
				} catch (DMTransformerException e) {
					exitCode = 1;
					errorMessage = e.getMessage();
					log.error(errorMessage, e);
					return;
				}
			}

			exitCode = 0;
		}
	}

	/**
	 * Capacity of each loader's queue, so a loader holds at most three pages ahead of the
	 * comparison.
	 */
	final int MAX_PAGES_IN_QUEUE = 3;
	
	/**
	 * Producer for the first set. Its thread fills pages while the comparison thread empties it;
	 * both wait and notify on the loader object, and one notify is enough because the producer
	 * waits only when the queue is full and the consumer only when it is empty.
	 */
	private class CDCHashMapLoader1 implements Runnable {
		Queue<Map<String, CDCRecordInfo>> pages = new LinkedBlockingQueue<Map<String, CDCRecordInfo>>(MAX_PAGES_IN_QUEUE);
		int totalPages = 0;
		
		public CDCHashMapLoader1(int totalpages) {
			totalPages = totalpages;
		}
		
		volatile boolean failed = false;
		
		public Map<String, CDCRecordInfo> getMapPageData() {
			// Blocks while the queue is empty until a page arrives or failed is set; poll then
			// returns null if nothing was queued. The notify wakes the loader if it is waiting for
			// space.
			if (pages.size() == 0) {	
				synchronized (this) {
					try {
						while (pages.size() == 0 && !failed) this.wait();
					} catch (InterruptedException e) {
					}
				}
			}

			Map<String, CDCRecordInfo> map = null;
			
			//get the first data in queue
			synchronized (this){
				map = pages.poll();				
				this.notify();
			}						

			return map;
		}
		
		@Override
		public void run() {
			// Each page is read outside the lock before waiting for space; add on a full
			// LinkedBlockingQueue throws IllegalStateException, so the size check must come before
			// it.
			for (int p=0; p<totalPages; p++){
				try {
					System.out.println("Read hash map page " + p + " from set 1, size=" +  pages.size());
					Map<String, CDCRecordInfo> map = hashStorageFirst.readPageRandomAccess(p);
					if (pages.size() == MAX_PAGES_IN_QUEUE){
						synchronized (this) {							
							while (pages.size() == MAX_PAGES_IN_QUEUE) this.wait();
						}	
					}	
					synchronized (this) {
						pages.add(map);
						this.notify();												
					}	
				} catch (DMTransformerException e) {					
					log.error(e.getMessage(), e);
					// Setting failed under the lock and notifying wakes a waiting consumer, which
					// then gets null.
					synchronized (this) {
						failed = true;
						this.notify();
					}
					return;
				} catch (InterruptedException e) {					
				}
			}
		}
	}
	
	/**
	 * Same protocol as CDCHashMapLoader1, reading pages from the second set's storage.
	 */
	private class CDCHashMapLoader2 implements Runnable {
		private Queue<Map<String, CDCRecordInfo>> pages = new LinkedBlockingQueue<Map<String, CDCRecordInfo>>(MAX_PAGES_IN_QUEUE);
		int totalPages = 0;
		
		public CDCHashMapLoader2(int totalpages) {
			totalPages = totalpages;
		}
		
		volatile boolean failed = false;
		
		public Map<String, CDCRecordInfo> getMapPageData() {
			if (pages.size() == 0) {		
				synchronized (this) {
					try {
						while (pages.size() == 0 && !failed) this.wait();
					} catch (InterruptedException e) {
					}
				}
			}
			
			Map<String, CDCRecordInfo> map = null;			
			synchronized (this) {
				//get the first data in queue
				map = pages.poll();				
				this.notify();
			}						

			return map;
		}
		
		@Override
		public void run() {
			for (int p=0; p<totalPages; p++){
				try {
					System.out.println("Read hash map page " + p + " from set 2, size=" +  pages.size());
					// Page p of the second storage, which the comparison pairs with page p of the
					// first.
					Map<String, CDCRecordInfo> map = hashStorageSecond.readPageRandomAccess(p);
					if (pages.size() == MAX_PAGES_IN_QUEUE){
						synchronized (this) {								
							while (pages.size() == MAX_PAGES_IN_QUEUE) this.wait();
						}	
					}	
					synchronized (this) {
						pages.add(map);
						this.notify();												
					}
				} catch (DMTransformerException e) {					
					log.error(e.getMessage(), e);
					synchronized (this) {
						failed = true;
						this.notify();
					}
					return;
				} catch (InterruptedException e) {					
				}
			}
		}
	}	
}
