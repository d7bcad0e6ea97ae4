package com.lanmeren.dm.cdc.dev;

import com.lanmeren.dm.cdc.CDCRecordInfo;
import com.lanmeren.dm.cdc.hashdigest.CDCPageStorage;
import com.lanmeren.dm.cdc.hashdigest.CDCRecordDigest;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 
 * This is a DMTransformer to implement CDC (change data capture) function.
 * CDC stands for "Change Data Capture". This is to capture the data changes 
 * between old data set and new data set.
 * 
 * This transformer has two inputs and one output. First input accepts records
 * of old data set. Second input accepts records of new data set.
 * 
 * Input 0: Old data set
 * Input 1: New data set
 * Output 0: Changed data records
 * 
 *
 */
public class CDCTransformerDualWithFlag extends DMTransformer {
	private static Log log = Log.logFor(CDCTransformerDualWithFlag.class);
	
	/**
	 * Specifies the working path of this transformer.
	 * A transformer may need some temporary files and working files.
	 */
	private String workingPath = null;
	private String workingFullPath = null;
	private String workingFullPathFirst = null;
	private String workingFullPathSecond = null;
	private CDCPageStorage hashStorageFirst = null;
	private CDCPageStorage hashStorageSecond = null;
	private String originalDataFileNameFirst = null;
	private String originalDataFileNameSecond = null;
	private RandomAccessFile originalDataFileFirst = null;
	private RandomAccessFile originalDataFileSecond = null;
	
	private char delimiter = '|';
	private int recordCountUpdate = 0;
	private int recordCountInsert = 0;
	private int recordCountDelete = 0;

	private boolean bOutputChangeData = false;
	// Set by a loader thread that ends with an error, so the comparison is not run on partial data.
	private volatile boolean loadFailed = false;
	/**
	 * Initializes and prepares what this object needs to process data.
	 * 
	 *  A transformer can override this method to do some works before processing the
	 *  data records.
	 *  
	 * @throws DMTransformerException if this method fails to initialze, it will throw
	 * a DMTransformerException.
	 *  
	 */
	public void initialize() throws DMTransformerException {
		// initialize() may be called both by the framework and by run(). This guard keeps the
		// working files from being cleaned and reopened a second time.
		if (initialized) return;
		
		columnMetaInput = prop.getColumnMeta();
		if (columnMetaInput == null) {
			DMTransformerException e = new DMTransformerException(Messages.getString("System.Initial.ColumnMetaEmpty"));
			throw e;
		}
		if (inputQueue[0] == null) {
			DMTransformerException e = new DMTransformerException(Messages.getString("CDCTransformer.0"));
			throw e;
		}
		if (outputQueue[0] == null) {
			DMTransformerException ex = new DMTransformerException(Messages.getString("CDCTransformer.1"));
			throw ex;
		}
		/**
		 * Get the delimiter between two fields from configure, it can't be empty.
		 * A single character is used as is, otherwise it is read as a character code.
		 */
		String deli = prop.getProperty("DELIMITER");
		if (deli == null || deli.equals("")) {
			DMTransformerException ex = new DMTransformerException(Messages.getString("System.Initial.DelimiterEmpty"));
			throw ex;
		} else {
			if (deli.length() == 1) {
				delimiter = deli.charAt(0);
			} else {
				// A DELIMITER longer than one character is taken as a numeric character code. For
				// example, "124" gives '|'. A result of 0 is rejected.
				delimiter = (char)prop.getPropertyInt("DELIMITER");
				if (delimiter == 0) {
					DMTransformerException ex = new DMTransformerException(Messages.getString("System.Initial.DelimiterIllegal"));
					throw ex;
				}
			}
		}
		/**
		 * Get working path from configure, it can't be empty.
		 * This method will initialize the working path if it is real.
		 */
		workingPath = prop.getProperty("WORKING_PATH");
		if (workingPath == null) {
			DMTransformerException ex = new DMTransformerException(Messages.getString("CDCTransformer.4"));
			throw ex;
		}
		if (!initializeWorkingPath()) {
			DMTransformerException ex = new DMTransformerException(Messages.getString("CDCTransformer.5"));
			throw ex;
		}
		String ocd = prop.getProperty("OUTPUT_CHANGE_DATA");
		// Only the exact string "true" enables output of the old image ("C") for updated records.
		if (ocd != null && ocd.equals("true")) {
			bOutputChangeData = true;
		}

		// Number of pages for each CDC page storage. It is 64 unless NUMBER_OF_KDPAGE is set to a
		// non-empty value.
		int hashPages = 64;
		if (prop != null) {
			String value = prop.getProperty("NUMBER_OF_KDPAGE");
			if (value != null && !value.equals("")) {
				int n = prop.getPropertyInt("NUMBER_OF_KDPAGE");
				hashPages = n;
			}
		}
		// The page storages and data files live inside the first and second data set directories.
		// initializeWorkingPath must therefore have created those directories before this point.
		hashStorageFirst = new CDCPageStorage(workingFullPathFirst, hashPages);
		hashStorageFirst.init();
		hashStorageFirst.openPagesForWrite();
		hashStorageSecond = new CDCPageStorage(workingFullPathSecond, hashPages);
		hashStorageSecond.init();
		hashStorageSecond.openPagesForWrite();
		try {
			originalDataFileNameFirst = workingFullPathFirst + File.separator + "OriginalData.txt";
			originalDataFileFirst = new RandomAccessFile(originalDataFileNameFirst, "rw");
			originalDataFileNameSecond = workingFullPathSecond + File.separator + "OriginalData.txt";
			originalDataFileSecond = new RandomAccessFile(originalDataFileNameSecond, "rw");
		} catch (IOException e) {
			throw new DMTransformerException(e);
		}
		initialized = true;
	}
	
	/**
	 * Deletes only *.tmp and *.txt files directly inside the path. Subdirectories and other files
	 * are left in place. A path that is not a directory is ignored.
	 */
	private void cleanWorkingPath(String path) {
		File targetPath = new File(path);
		if (targetPath.isDirectory()) {
			File[] list = targetPath.listFiles();
			for (int i=0; i<list.length; i++) {
				// Only allow to clean *.tmp and .txt files.
				if (list[i].getName().endsWith(".tmp") || list[i].getName().endsWith(".txt"))
					list[i].delete();
			}
		}
	}
	
	/**
	 * Initialize working path if it is real.
	 * 
	 *  If the path is not real, it will try to
	 *  create a new path. If it can't create the
	 *  working path it returns false; if it can't create
	 *  a data set path, it will throw a DMTransformerException.
	 *  
	 *  @return True if the path is real.
	 *  
	 *  @throws DMTransformerException If it can't create a data set path, it will throw a
	 *  DMTransformerException.
	 */
	protected boolean initializeWorkingPath() throws DMTransformerException {
		// Layout is <WORKING_PATH>/cdc/first and <WORKING_PATH>/cdc/second. Each data set keeps
		// its own pages and its own OriginalData.txt file.
		workingFullPath = workingPath + File.separator + "cdc";
		workingFullPathFirst = workingFullPath + File.separator + "first";
		workingFullPathSecond = workingFullPath + File.separator + "second";
		
		log.message(MessageFormat.format(Messages.getString("CDCTransformer.WorkingPath"), workingFullPath));
		log.message(MessageFormat.format(Messages.getString("CDCTransformer.FirstDataSetPath"), workingFullPathFirst));
		// Leftover .tmp and .txt files are removed first. The directory delete that follows only
		// succeeds when nothing else remains in the directory. A directory that survives is
		// cleaned again below instead of being recreated.
		cleanWorkingPath(workingFullPathFirst);
		new File(workingFullPathFirst).delete();
		log.message(MessageFormat.format(Messages.getString("CDCTransformer.SecondDataSetPath"), workingFullPathSecond));
		cleanWorkingPath(workingFullPathSecond);
		new File(workingFullPathSecond).delete();

		File path = new File(workingFullPath);
		File pathFirst = new File(workingFullPathFirst);
		File pathSecond = new File(workingFullPathSecond);
		try {
			// Returning false here makes initialize() throw the working-path error. Failing to
			// create a data set subdirectory throws directly instead.
			if (!path.isDirectory() && !path.mkdirs()) return false;
			if (pathFirst.isDirectory()) {
				cleanWorkingPath(workingFullPathFirst);
			} else {
				if (!pathFirst.mkdir()) {
					DMTransformerException ex = new DMTransformerException(Messages.getString("CDCTransformer.FirstDataSetPathFailed"));
					throw ex;
				}
			}
			if (pathSecond.isDirectory()) {
				cleanWorkingPath(workingFullPathSecond);
			} else {
				if (!pathSecond.mkdir()) {
					DMTransformerException ex = new DMTransformerException(Messages.getString("CDCTransformer.SecondDataSetPathFailed"));
					throw ex;
				}
			}
		} catch (SecurityException e2) {
			log.error(e2.getMessage(),e2);
			DMTransformerException ex = new DMTransformerException(e2.getMessage());
			throw ex;
		} catch (RuntimeException e3) {
			log.error(e3.getMessage(),e3);
			DMTransformerException ex = new DMTransformerException(e3.getMessage());
			throw ex;
		}
		return true;
	}

	/**
	 * Marks the record as inserted by putting an "I" flag in front of its data.
	 * 
	 * @param record the record to be transformed
	 * @return the transformed data
	 * @throws DMTransformerException
	 */
	protected IDMRecord transform(IDMRecord record) throws DMTransformerException {
		// Adds the "I" flag in column 0, shifting the original columns right by one.
		record.addData(0, "I");
		return record;
	}

	protected void writeRecord(IDMRecord record) throws DMTransformerException {
		outputQueue[0].add(record);
	}	
	
	public String getWorkingPath() {
		return workingPath;
	}

	/**
	 * After all data are processed, close the transformer.
	 * 
	 * The close() method is invoked before a transformer object leave
	 * the system.
	 * 
	 * @throws DMTransformerException
	 */
	protected void close() throws DMTransformerException {
	}

	/**
	 * Splits a stored line into as many fields as there are input columns. The first n-1 fields
	 * each end at the next delimiter. The last field takes the rest of the line, so it may itself
	 * contain the delimiter. For example, with 3 columns and '|', "a|b|c|d" gives "a", "b" and
	 * "c|d". A missing delimiter, or a field whose length is outside the column's min/max length,
	 * throws.
	 */
	private DMRecord parseRecord(String line) throws DMTransformerException {
		DMRecord record = new DMRecord(columnMetaInput.size());
		DMKeyColumn key = new DMKeyColumn();
		
		record.setDelimiter(delimiter);
		int col = 0;
		int base = 0;
		int index = 0;
		for (col=0; col<(columnMetaInput.size()-1); col++) {
			index = line.indexOf(delimiter,base);
			if (index == -1) {
				String s = MessageFormat.format(Messages.getString("ParseRecord.Column.NotMatch"),recordCount) + "\n" +
							line;
				DMTransformerException e = new DMTransformerException(s);
				throw e;
			}
			String stemp = line.substring(base, index);
			int slen = stemp.length();
			if (slen >= columnMetaInput.get(col).dataMinLength &&
				slen <= columnMetaInput.get(col).dataMaxLength) {
				// Add null value if NULLIF is defined for this column and the value match the NULLIF string.
				if (columnMetaInput.get(col).getNullif()!=null &&
					columnMetaInput.get(col).getNullif().equals(stemp)) {
					// A NULLIF match stores null as the column value. Key columns still add the
					// raw string to the key, so the key is the same whether or not the value was
					// nulled.
					record.data.add(null);
				} else {
					record.data.add(stemp);
				}
				if (columnMetaInput.get(col).keyColumn) {
					key.addKey(stemp);
				}
				
				base = index+1;
			} else if (slen < columnMetaInput.get(col).dataMinLength) {
				String s = MessageFormat.format(Messages.getString("ParseRecord.Column.LengthLess"),recordCount, (col+1), columnMetaInput.get(col).dataMinLength, slen);
				DMTransformerException e = new DMTransformerException(s);
				throw e;
			} else {
				String s = MessageFormat.format(Messages.getString("ParseRecord.Column.LengthGreater"),recordCount, (col+1), columnMetaInput.get(col).dataMaxLength, slen);
				DMTransformerException e = new DMTransformerException(s);
				throw e;
			}
		}
		String stemp = line.substring(base);
		if (stemp.length() >= columnMetaInput.get(col).dataMinLength &&
				stemp.length() <= columnMetaInput.get(col).dataMaxLength) {
				// Add null value if NULLIF is defined for this column and the value match the NULLIF string.
				if (columnMetaInput.get(col).getNullif()!=null &&
					columnMetaInput.get(col).getNullif().equals(stemp)) {
					record.data.add(null);
				} else {
					record.data.add(stemp);
				}
				if (columnMetaInput.get(col).keyColumn) {
					key.addKey(stemp);
				}
				record.setKeyColumn(key);
				return record;
			} else if (stemp.length() < columnMetaInput.get(col).dataMinLength) {
				String s = MessageFormat.format(Messages.getString("ParseRecord.Column.LengthLess"),recordCount, (col+1), columnMetaInput.get(col).dataMinLength, stemp.length());
				DMTransformerException e = new DMTransformerException(s);
				throw e;
			} else {
				String s = MessageFormat.format(Messages.getString("ParseRecord.Column.LengthGreater"),recordCount, (col+1), columnMetaInput.get(col).dataMaxLength, stemp.length());
				DMTransformerException e = new DMTransformerException(s);
				throw e;
			}
	}

	/**
	 * Reads one stored record into buf, stopping at the first CR or LF or after maxlen bytes,
	 * whichever comes first. The return value is the number of bytes that belong to the line, with
	 * the line break excluded. Callers pass the record's stored byte length as maxlen, so a record
	 * normally ends on the length limit before the '\n' written after it is reached.
	 */
	private int readLine(RandomAccessFile f, byte[] buf, int maxlen) throws IOException {
		try {
			for (int i=0; i<maxlen; i++) {
				buf[i] = f.readByte();
				if (buf[i] == '\r' || buf[i] == '\n') return i;
			}
			return maxlen; 
		} catch (IOException e) {
			throw e;
		}
	}
	/**
	 * Compares the two data sets by key digest and writes one flagged record per change. Keys only
	 * in the old set become "D". Keys only in the new set become "I". Keys in both sets whose
	 * record digests differ become "U". When OUTPUT_CHANGE_DATA is true, the old image is written
	 * as "C" just before the "U" record. Records are re-read from the OriginalData.txt files and
	 * parsed again, so the flag ends up in column 0 ahead of the input columns.
	 */
	private void checkCDCData(HashMap<String, CDCRecordInfo> hmFirstKeyDigest, HashMap<String, CDCRecordInfo> hmSecondKeyDigest) throws DMTransformerException {
		Set<Map.Entry<String, CDCRecordInfo>> firstSet = hmFirstKeyDigest.entrySet();
		Set<Map.Entry<String, CDCRecordInfo>> secondSet = hmSecondKeyDigest.entrySet();

		int buflen = 16*1000;
		byte[] buf = new byte[buflen];
		Iterator<Map.Entry<String, CDCRecordInfo>> iFirst = firstSet.iterator();
		while (iFirst.hasNext()) {
			// recordCount is bumped once per key in each pass. The summary count is therefore the
			// number of old keys plus the number of new keys, not the number of output records.
			recordCount++;
			Map.Entry<String, CDCRecordInfo> e = iFirst.next();
			String keyDigest1 = e.getKey();
			CDCRecordInfo record2 = hmSecondKeyDigest.get(keyDigest1);
			if (record2 == null) {
				CDCRecordInfo record1 = e.getValue();
				// Generate deleted record here
				recordCountDelete++;
				String line = null;
				try {
					originalDataFileFirst.seek(record1.fileOffset);
					if (buf.length < record1.dataLength) buf = new byte[record1.dataLength];
					int n = readLine(originalDataFileFirst, buf, record1.dataLength);
					line = new String(buf,0,n);
					DMRecord record = parseRecord(line);
					record.addData(0, "D");
					writeRecord(record);
				} catch (IOException ex) {
					log.error(ex.getMessage(),ex);
				}
			}
		}
		
		Iterator<Map.Entry<String, CDCRecordInfo>> iSecond = secondSet.iterator();
		while (iSecond.hasNext()) {
			recordCount++;
			Map.Entry<String, CDCRecordInfo> e = iSecond.next();
			String keyDigest2 = e.getKey();
			CDCRecordInfo record2 = e.getValue();
			CDCRecordInfo record1 = hmFirstKeyDigest.get(keyDigest2);
			if (record1 == null) {
				// Generate inserted record here
				recordCountInsert++;
				String line = null;
				try {
					originalDataFileSecond.seek(record2.fileOffset);
					if (buf.length < record2.dataLength) buf = new byte[record2.dataLength];
					int n = readLine(originalDataFileSecond, buf, record2.dataLength);
					line = new String(buf,0,n);
					DMRecord record = parseRecord(line);
					record.addData(0, "I");
					writeRecord(record);
				} catch (IOException ex) {
					log.error(ex.getMessage(),ex);
				}
			} else {
				if (!record1.recordDigest.equals(record2.recordDigest)) {
					// Generate updated record here
					recordCountUpdate++;
					String line1 = null;
					String line2 = null;
					try {
						// The old image is written first so that a "C" record always comes
						// directly before its matching "U" record in the output.
						if (bOutputChangeData) {
							originalDataFileFirst.seek(record1.fileOffset);
							if (buf.length < record1.dataLength) buf = new byte[record1.dataLength];
							int n1 = readLine(originalDataFileFirst, buf, record1.dataLength);
							line1 = new String(buf,0,n1);
							DMRecord rec1 = parseRecord(line1);
							rec1.addData(0, "C");
							writeRecord(rec1);
						}
						originalDataFileSecond.seek(record2.fileOffset);
						if (buf.length < record2.dataLength) buf = new byte[record2.dataLength];
						int n2 = readLine(originalDataFileSecond, buf, record2.dataLength);
						line2 = new String(buf,0,n2);
						DMRecord rec2 = parseRecord(line2);
						rec2.addData(0, "U");
						writeRecord(rec2);
					} catch (IOException ex) {
						log.error(ex.getMessage(),ex);
					}
				}
			}
		}
	}

	
	/**
	 * Returns a summary string of process information.
	 * 
	 * This method can override the default getProcessTime() method to allow a transformer 
	 * to output a summary string to the log file. The summary should contain some
	 * information about the processing of the transformer. E.g. total number of records
	 * processed, total number of records rejected, errors occurred, elapsed processing time,
	 * etc.
	 */
	public String getProcessTime() {
		String msg = MessageFormat.format(Messages.getString("CDCTransformer.ProcessStatus"), getName(), recordCount, recordCountInsert, recordCountUpdate, recordCountDelete);
		return msg;
	}

	public void run() {
		try {
			if (!initialized) initialize();
		} catch (DMTransformerException ex) {
			// When initialization fails, both input queues and the output queue are closed so that
			// neighbouring transformers are not left waiting.
			String s = MessageFormat.format(Messages.getString("DMTransformer.1"),this.getName());
			log.error(s,ex);
			if (inputQueue[0] != null) inputQueue[0].closeRightEnd();
			if (inputQueue[1] != null) inputQueue[1].closeRightEnd();
			closeOutputQueue();
			stopFlag = true;
			return;
		}
		// Phase one: two threads drain input 0 and input 1 at the same time into their page
		// storages and data files.
		startProcessTime = System.currentTimeMillis();
		FirstDataProcess first = new FirstDataProcess();
		Thread tFirst = new Thread(first);
		// Daemon threads do not keep the JVM alive if the transformer is stopped while they are
		// still running.
		tFirst.setDaemon(true);
		tFirst.start();
		SecondDataProcess second = new SecondDataProcess();
		Thread tSecond = new Thread(second);
		tSecond.setDaemon(true);
		tSecond.start();
		
		try {
			// Joining in 500 ms slices lets the wait end as soon as stopFlag is set, even while a
			// loader thread is still blocked.
			while (stopFlag == false && (tFirst.isAlive() || tSecond.isAlive())) {
				tFirst.join(500);
				tSecond.join(500);
			}
		} catch (InterruptedException e1) {
			log.error(e1.getMessage(), e1);
		} catch (RuntimeException e2) {
			log.error(e2.getMessage(), e2);
		}
		try {
			// The pages were opened for write in initialize(). They are closed here, after both
			// loaders are finished or stopped, and before the comparison phase starts.
			hashStorageFirst.closePages();
			hashStorageSecond.closePages();
		} catch (DMTransformerException e) {
			log.error(e.getMessage(), e);
		}
		inputQueue[0].closeRightEnd();
		inputQueue[1].closeRightEnd();

		// Phase two: the comparison runs on its own thread and only starts after both inputs have
		// been fully stored.
		CDCDataProcess cdc = new CDCDataProcess();
		Thread tCDC = new Thread(cdc);
		tCDC.setDaemon(true);
		tCDC.start();
		try {
			while (stopFlag == false && tCDC.isAlive()) {
				tCDC.join(500);
			}
		} catch (InterruptedException e1) {
			log.error(e1.getMessage(), e1);
		} catch (RuntimeException e2) {
			log.error(e2.getMessage(), e2);
		}
		try {
			// The data files must stay open until the comparison phase is done, because records
			// are read back from them by offset.
			originalDataFileFirst.close();
			originalDataFileSecond.close();
		} catch (IOException ex) {
		}
		endProcessTime = System.currentTimeMillis();
		// Closing the output queue last signals downstream that no more records will follow,
		// whether the run ended normally or early.
		closeOutputQueue();
	}

	private class CDCDataProcess implements Runnable {
		public void run() {
			if (loadFailed) return;
			HashMap<String, CDCRecordInfo> hmFirstKeyDigest = new HashMap<String, CDCRecordInfo>(1000000, (float)0.5);
			HashMap<String, CDCRecordInfo> hmSecondKeyDigest = new HashMap<String, CDCRecordInfo>(1000000, (float)0.5);
			// Pages are compared one at a time under the same index in both storages; both were
			// built with the same hashPages.
			try {
				hashStorageFirst.openPagesForRead();
				hashStorageSecond.openPagesForRead();
				for (int page = 0; page < hashStorageFirst.number_of_page; page++) {
					readPage(hashStorageFirst, page, hmFirstKeyDigest);
					readPage(hashStorageSecond, page, hmSecondKeyDigest);
					checkCDCData(hmFirstKeyDigest, hmSecondKeyDigest);
					hmFirstKeyDigest.clear();
					hmSecondKeyDigest.clear();
				}
			} catch (DMTransformerException e) {
				log.error(e.getMessage(), e);
			}
		}

		/**
		 * Loads one page's digest entries and keeps, per key digest, the record digest, offset and
		 * length that checkCDCData uses.
		 */
		private void readPage(CDCPageStorage storage, int page, HashMap<String, CDCRecordInfo> hm) throws DMTransformerException {
			HashMap<String, CDCRecordDigest> digests = new HashMap<String, CDCRecordDigest>();
			storage.readPage(page, digests);
			for (Map.Entry<String, CDCRecordDigest> e : digests.entrySet()) {
				CDCRecordDigest d = e.getValue();
				hm.put(e.getKey(), new CDCRecordInfo(d.getRecordDigestHexString(), d.getOffset(), d.getLength()));
			}
		}
	}
	private class FirstDataProcess implements Runnable {
		protected long recordOffset = 0;
		protected int recordCount = 0;
		protected void buildHashStorage(DMRecord record) throws DMTransformerException {
			String s = record.toString();
			String k = record.getKeyColumn().toString();
			try {
				byte[] byteRecord = s.getBytes();
				originalDataFileFirst.write(byteRecord);
				originalDataFileFirst.write("\n".getBytes());
				// Currently only support one CDC file
				short fileid = 0;
				// The offset stored here is the file position before this record was written. The
				// length stored is the record bytes only, without the '\n'. For example, a 10-byte
				// first record is put with offset 0 and length 10, and the next record starts at
				// offset 11.
				hashStorageFirst.put(s, k, fileid, recordOffset, byteRecord.length);
				// The stored offset only advances after the record and its '\n' are both written.
				// This keeps the next put() pointing at the start of the next line.
				recordOffset = originalDataFileFirst.getFilePointer();
			} catch (IOException e) {
				throw new DMTransformerException(e);
			
			}
		}
		/**
		 * A null from the queue is only treated as normal end of data when the left end is closed.
		 * A null while the left end is still open is treated as an error. Non-DMRecord objects are
		 * rejected, and the count in the message is this loader's own count.
		 */
		protected DMRecord getFromDataQueue() throws DMTransformerException {
			Object obj = inputQueue[0].remove();
			if (obj == null) {
				if (inputQueue[0].isLeftEndClosed()) 
					return null;
				else {
					String s = Messages.getString("DMTransformer.10");
					DMTransformerException e = new DMTransformerException(s);
					throw e;
				}
				
			}
			recordCount++;
			if (!(obj instanceof DMRecord)) {
				String s = MessageFormat.format(Messages.getString("DMTransformer.11"), recordCount);
				DMTransformerException e = new DMTransformerException(s);
				throw e;
			} else {
				return (DMRecord)obj;
			}
		}
		public void run() {
			try {
				while (stopFlag == false) {
					DMRecord record = getFromDataQueue();
					if (record == null) {
						if (inputQueue[0].isLeftEndClosed()) 
							return;
						else
							continue;
					}
					// The delimiter is set before toString() is called in buildHashStorage. This
					// way the stored line uses the same delimiter that parseRecord later splits
					// on.
					record.setDelimiter(delimiter);
					buildHashStorage(record);
				}
			} catch (DMTransformerException e) {
				loadFailed = true;
				e.printStackTrace();
				log.warning(MessageFormat.format(Messages.getString("DMTransformer.transformerName"),CDCTransformerDualWithFlag.this.getName(),e.getMessage()),e);
			} catch (RuntimeException e) {
				loadFailed = true;
				e.printStackTrace();
				log.warning(MessageFormat.format(Messages.getString("DMTransformer.transformerName"),CDCTransformerDualWithFlag.this.getName(),e.getMessage()),e);
			} finally {
				// The right end is always closed on exit, whether input ended, the transformer was
				// stopped or an exception occurred.
				if (inputQueue[0] != null) inputQueue[0].closeRightEnd();
			}
		}
	}
	private class SecondDataProcess implements Runnable {
		protected long recordOffset = 0;
		protected int recordCount = 0;
		protected void buildHashStorage(DMRecord record) throws DMTransformerException {
			String s = record.toString();
			String k = record.getKeyColumn().toString();
			try {
				byte[] byteRecord = s.getBytes();
				originalDataFileSecond.write(byteRecord);
				originalDataFileSecond.write("\n".getBytes());
				// Currently only support one CDC file
				short fileid = 0;
				// Same offset and length rule as the first data set. The offset is taken before
				// the write, the length excludes the '\n', and it is read back by readLine in
				// checkCDCData.
				hashStorageSecond.put(s, k, fileid, recordOffset, byteRecord.length);
				recordOffset = originalDataFileSecond.getFilePointer();
			} catch (IOException e) {
				throw new DMTransformerException(e);
			
			}
		}
		/**
		 * Same end-of-data rule as the first loader, applied to input 1.
		 */
		protected DMRecord getFromDataQueue() throws DMTransformerException {
			Object obj = inputQueue[1].remove();
			if (obj == null) {
				if (inputQueue[1].isLeftEndClosed()) 
					return null;
				else {
					String s = Messages.getString("DMTransformer.10");
					DMTransformerException e = new DMTransformerException(s);
					throw e;
				}
				
			}
			recordCount++;
			if (!(obj instanceof DMRecord)) {
				String s = MessageFormat.format(Messages.getString("DMTransformer.11"), recordCount);
				DMTransformerException e = new DMTransformerException(s);
				throw e;
			} else {
				return (DMRecord)obj;
			}
		}
		public void run() {
			try {
				while (stopFlag == false) {
					DMRecord record = getFromDataQueue();
					if (record == null) {
						if (inputQueue[1].isLeftEndClosed()) 
							return;
						else
							continue;
					}
					record.setDelimiter(delimiter);
					buildHashStorage(record);
				}
			} catch (DMTransformerException e) {
				loadFailed = true;
				e.printStackTrace();
				log.warning(MessageFormat.format(Messages.getString("DMTransformer.transformerName"),CDCTransformerDualWithFlag.this.getName(),e.getMessage()),e);
			} catch (RuntimeException e) {
				loadFailed = true;
				e.printStackTrace();
				log.warning(MessageFormat.format(Messages.getString("DMTransformer.transformerName"),CDCTransformerDualWithFlag.this.getName(),e.getMessage()),e);
			} finally {
				// The right end is always closed on exit, whether input ended, the transformer was
				// stopped or an exception occurred.
				if (inputQueue[1] != null) inputQueue[1].closeRightEnd();
			}
		}
	}
}
