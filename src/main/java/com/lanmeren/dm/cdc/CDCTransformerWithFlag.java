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
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The class <code>CDCTransformerWithFlag</code> detect data changes to form
 * CDC data by scanning two data sets record by record.
 * 
 */
public class CDCTransformerWithFlag extends DMTransformer {
	/** Logger */
	private static Log log = Log.logFor(CDCTransformerWithFlag.class);
	/** Transformer managed directory for staging data files */
	private String workingPath = null;
	/** Full path for CDC staging */
	private String workingFullPath = null;
	private String workingFullPathFirst = null;
	private String workingFullPathSecond = null;
	/** Hash map files processing classes */
	private CDCHashMapStorage hashStorageFirst = null;
	private CDCHashMapStorage hashStorageSecond = null;
	/** Original data file names */
	private String originalDataFileNameFirst = null;
	private String originalDataFileNameSecond = null;
	/** Original data files */
	private RandomAccessFile originalDataFileFirst = null;
	private RandomAccessFile originalDataFileSecond = null;
	/** Delimiter character */
	private char delimiter = '|';
	/** Record update count */
	private int recordCountUpdate = 0;
	/** Record insert count */
	private int recordCountInsert = 0;
	/** Record delete count */
	private int recordCountDelete = 0;
	/** Flag of output change data records in the first data set */
	private boolean bOutputChangeData = false;
	/** Set by a loader thread that ends with an error, so the comparison is not run on partial data */
	private volatile boolean loadFailed = false;

	/**
	 * Initialize instance
	 * 
	 * @throws DMTransformerException
	 *             , DMTransformerException thrown
	 */
	@Override
	public void initialize() throws DMTransformerException {
		if (initialized) {
			// already initialized
			return;
		}

		columnMetaInput = prop.getColumnMeta();
		if (columnMetaInput == null) {
			// column meta cannot be empty
			DMTransformerException e = new DMTransformerException(
					Messages.getString("System.Initial.ColumnMetaEmpty"));
			throw (e);
		}
		if (inputQueue[0] == null) {
			DMTransformerException e = new DMTransformerException(
					Messages.getString("CDCTransformer.0"));
			throw (e);
		}
		if (outputQueue[0] == null) {
			DMTransformerException ex = new DMTransformerException(
					Messages.getString("CDCTransformer.1"));
			throw (ex);
		}

		String deli = prop.getProperty("DELIMITER");
		if (deli == null || deli.equals("")) {
			DMTransformerException ex = new DMTransformerException(
					Messages.getString("System.Initial.DelimiterEmpty"));
			throw (ex);
		} else {
			// A single character is used directly; a longer value is read as a numeric character
			// code, and 0 is rejected.
			if (deli.length() == 1) {
				delimiter = deli.charAt(0);
			} else {
				delimiter = (char) prop.getPropertyInt("DELIMITER");
				if (delimiter == 0) {
					DMTransformerException ex = new DMTransformerException(
							Messages.getString("System.Initial.DelimiterIllegal"));
					throw (ex);
				}
			}
		}
		
		workingPath = prop.getProperty("WORKING_PATH");
		if (workingPath == null) {
			DMTransformerException ex = new DMTransformerException(Messages.getString("CDCTransformer.4"));
			throw (ex);
		}
		if (!initializeWorkingPath()) {
			// Initialize scratch directory failed.
			DMTransformerException ex = new DMTransformerException(Messages.getString("CDCTransformer.5"));
			throw (ex);
		}
		
		// check OUTPUT_CHANGE_DATA
		String ocd = prop.getProperty("OUTPUT_CHANGE_DATA");
		if (ocd != null && ocd.equals("true")) {
			bOutputChangeData = true;
		}

		// Defaults to 64 hash pages when NUMBER_OF_KDPAGE is absent or empty.
		int hashPages = 64;
		if (prop != null) {
			String value = prop.getProperty("NUMBER_OF_KDPAGE");
			if (value != null && !value.equals("")) {
				int n = prop.getPropertyInt("NUMBER_OF_KDPAGE");
				hashPages = n;
			}
		}
		
		// Both storages share hashPages so that page numbers line up when compared later.
		hashStorageFirst = new CDCHashMapStorage(workingFullPathFirst, hashPages);
		hashStorageFirst.openOutputFile();
		hashStorageSecond = new CDCHashMapStorage(workingFullPathSecond, hashPages);
		hashStorageSecond.openOutputFile();

		// Staging files are opened read-write so records can be appended now and reread by offset
		// during comparison.
		try {
			originalDataFileNameFirst = workingFullPathFirst + File.separator + "OriginalData.txt";
			originalDataFileFirst = new RandomAccessFile(originalDataFileNameFirst, "rw");
			originalDataFileNameSecond = workingFullPathSecond + File.separator + "OriginalData.txt";
			originalDataFileSecond = new RandomAccessFile(originalDataFileNameSecond, "rw");
		} catch (IOException e1) {
			throw new DMTransformerException(e1);
		}
		
		// set flag
		initialized = true;
		return;
	}
	
	/**
	 * Uninitialize, only logs currently
	 */
	public void uninitialize() {
		log.message("uninitialize in cdc transformer");
	}
	
	/**
	 * Clean directory
	 * 
	 * @param path
	 */
	private void cleanWorkingPath(String path) {
		File targetPath = new File(path);

		// A missing or non-directory path is left untouched.
		if (targetPath.isDirectory()) {
			File list[] = targetPath.listFiles();
			for (int i = 0; i < list.length; i++) {
				if (list[i].getName().endsWith(".tmp") || list[i].getName().endsWith(".txt")) {
					list[i].delete();
				}
			}
		}
	}
	
	/**
	 * Working directory
	 * @throws DMTransformerException
	 */
	protected boolean initializeWorkingPath() throws DMTransformerException {
		// initialize cdc working directory
		// clean working file when start
		workingFullPath = workingPath + File.separator + "cdc";
		workingFullPathFirst = workingFullPath + File.separator + "first";
		workingFullPathSecond = workingFullPath + File.separator + "second";
		
		log.message(MessageFormat.format(Messages.getString("CDCTransformer.WorkingPath"), workingFullPath));
		log.message(MessageFormat.format(Messages.getString("CDCTransformer.FirstDataSetPath"), workingFullPathFirst));
		// Files ending in .tmp or .txt are removed before the directory itself, since File.delete
		// fails on a non-empty directory; other files leave the directory in place and it is
		// cleaned again below.
		cleanWorkingPath(workingFullPathFirst);
		new File(workingFullPathFirst).delete();

		log.message(MessageFormat.format(Messages.getString("CDCTransformer.SecondDataSetPath"), workingFullPathSecond));
		cleanWorkingPath(workingFullPathSecond);
		new File(workingFullPathSecond).delete();

		File path = new File(workingFullPath);
		File pathFirst = new File(workingFullPathFirst);
		File pathSecond = new File(workingFullPathSecond);

		try {
			// check file path is directory or not
			if (!path.isDirectory()) {
				// Failing to create the base cdc directory returns false so initialize reports it;
				// failures on the data set directories throw directly.
				if (!path.mkdirs()) {
					return false;
				} 
			}

			// Create directory for data sets
			if (pathFirst.isDirectory()) {
				cleanWorkingPath(workingFullPathFirst);
			} else {
				if (!pathFirst.mkdir()) {
					// Create first data set directory failed.
					DMTransformerException ex = new DMTransformerException(Messages.getString("CDCTransformer.FirstDataSetPathFailed"));
					throw (ex);
				}
			}
			if (pathSecond.isDirectory()) {
				cleanWorkingPath(workingFullPathSecond);
			} else {
				if (!pathSecond.mkdir()) {
					// Create second data set directory failed.
					DMTransformerException ex = new DMTransformerException(Messages.getString("CDCTransformer.SecondDataSetPathFailed"));
					throw (ex);
				}
			}
		} catch (SecurityException e1) {
			log.error(e1.getMessage(), e1);
			DMTransformerException ex = new DMTransformerException(e1.getMessage());
			throw (ex);
		} catch (RuntimeException e2) {
			log.error(e2.getMessage(), e2);
			DMTransformerException ex = new DMTransformerException(e2.getMessage());
			throw (ex);
		}
		return true;
	}
	
	/**
	 * Perform transform on the record
	 * 
	 * @param record
	 *            , DMRecord record to transform
	 * @throws DMTransformerException
	 *             , DMTransformerException thrown
	 */
	@Override
	protected IDMRecord transform(IDMRecord record) throws DMTransformerException {
		// With a single input queue every record is passed through as an insert.
		record.addData(0, "I");
		return record;
	}

	/**
	 * Write record to output queue, now only one output queue.
	 * 
	 * @param record
	 *            , DMRecord record to write
	 * @throws DMTransformerException
	 *             , DMTransformerException thrown
	 */
	protected void writeRecord(IDMRecord record) throws DMTransformerException {
		outputQueue[0].add(record);
	}

	/**
	 * Get working path
	 * 
	 * @return , working path
	 */
	public String getWorkingPath() {
		return workingPath;
	}

	/**
	 * Close execution, do nothing
	 * 
	 * @throws DMTransformerException
	 *             , for subclass override
	 */
	protected void close() throws DMTransformerException {
		return;
	}

	/**
	 * Parse record from string line by line.
	 * 
	 * @param line
	 *            , line of string
	 * @return , DMRecord document record object
	 * @throws DMTransformerException
	 *             , DMTransformerException thrown
	 */
	private DMRecord parseRecord(String line) throws DMTransformerException {
		// The line must have exactly columnMetaInput.size() - 1 delimiters before the last column;
		// any text after the last expected delimiter, including extra delimiters, becomes the last
		// column.
		DMRecord record = new DMRecord(columnMetaInput.size());
		DMKeyColumn key = new DMKeyColumn();

		record.setDelimiter(delimiter);

		// Parse record body
		int col = 0;
		int base = 0;
		int index = 0;
		int slen;
		String stemp;

		for (col = 0; col < columnMetaInput.size() - 1; col++) {
			// find value
			index = line.indexOf(delimiter, base);
			if (index == -1) {
				// Could not find specific index of delimiter in the string,
				// maybe not match from column meta param
				String s = MessageFormat.format(Messages.getString("ParseRecord.Column.NotMatch"), recordCount) + "\n"
						+ line;
				DMTransformerException e = new DMTransformerException(s);
				throw e;
			} else {
				stemp = line.substring(base, index);
				slen = stemp.length();
			}

			// data length check
			if (slen < columnMetaInput.get(col).dataMinLength || slen > columnMetaInput.get(col).dataMaxLength) {
				String s;
				if (slen < columnMetaInput.get(col).dataMinLength) {
					s = MessageFormat.format(Messages.getString("ParseRecord.Column.LengthLess"), recordCount, col + 1,
							columnMetaInput.get(col).dataMinLength, slen);
				} else {
					s = MessageFormat.format(Messages.getString("ParseRecord.Column.LengthGreater"), recordCount,
							col + 1, columnMetaInput.get(col).dataMaxLength, slen);
				}

				DMTransformerException e = new DMTransformerException(s);
				throw e;
			}

			// add null object if string match nullif string
			if (columnMetaInput.get(col).getNullif() != null && columnMetaInput.get(col).getNullif().equals(stemp)) {
				// Set NULL object according to nullif
				record.data.add(null);
			} else {
				record.data.add(stemp);
			}

			// Key columns add the raw text even when nullif turned the stored value into null.
			if (columnMetaInput.get(col).keyColumn) {
				key.addKey(stemp);
			}

			// bypass delimiter
			base = index + 1;
		}

		// process last column
		stemp = line.substring(base);
		// data length check
		if (stemp.length() < columnMetaInput.get(col).dataMinLength
				|| stemp.length() > columnMetaInput.get(col).dataMaxLength) {
			String s;
			if (stemp.length() < columnMetaInput.get(col).dataMinLength) {
				// record fail reason
				s = MessageFormat.format(Messages.getString("ParseRecord.Column.LengthLess"), recordCount, col + 1,
						columnMetaInput.get(col).dataMinLength, stemp.length());
			} else {
				s = MessageFormat.format(Messages.getString("ParseRecord.Column.LengthGreater"), recordCount, col + 1,
						columnMetaInput.get(col).dataMaxLength, stemp.length());
			}

			DMTransformerException e = new DMTransformerException(s);
			throw e;
		}

		// add null object if string match nullif string
		if (columnMetaInput.get(col).getNullif() != null && columnMetaInput.get(col).getNullif().equals(stemp)) {
			// Set NULL object according to nullif
			record.data.add(null);
		} else {
			record.data.add(stemp);
		}

		if (columnMetaInput.get(col).keyColumn) {
			key.addKey(stemp);
		}

		record.setKeyColumn(key);
		return record;
	}
	
	/**
	 * Reads at most maxlen bytes, stopping at the first CR or LF, which is not counted in the
	 * returned length. Example: "a|b\n" with maxlen 10 returns 3. End of file surfaces as an
	 * IOException.
	 */
	private int readLine(RandomAccessFile f, byte buf[], int maxlen) throws IOException {
		try {
			for (int i = 0; i < maxlen; i++) {
				buf[i] = f.readByte();
				if (buf[i] == '\r' || buf[i] == '\n') {
					return i;
				}
			}
			return maxlen;
		} catch (IOException e) {
			// EOF exception, read file over.
			throw e;
		}
	}

	/**
	 * Check CDC data from map storage
	 * 
	 * @param hmFirstKeyDigest
	 *            , HashMap<String,CDCRecordInfo> map data of first data set
	 * @param hmSecondKeyDigest
	 *            , HashMap<String,CDCRecordInfo> map data of second data set
	 * @throws DMTransformerException
	 *             , exception thrown
	 */
	private void checkCDCData(HashMap<String, CDCRecordInfo> hmFirstKeyDigest,
			HashMap<String, CDCRecordInfo> hmSecondKeyDigest) throws DMTransformerException {
		// Entries are only compared within the current page; a key missing from the second map
		// here counts as deleted, one missing from the first counts as inserted.
		Set<Map.Entry<String, CDCRecordInfo>> firstSet = hmFirstKeyDigest.entrySet();
		Set<Map.Entry<String, CDCRecordInfo>> secondSet = hmSecondKeyDigest.entrySet();

		// read record from original file and parse
		int buflen = 16000, n;
		byte buf[] = new byte[buflen];
		CDCRecordInfo record1;

		// Process for first data set
		Iterator<Map.Entry<String, CDCRecordInfo>> iFirst = firstSet.iterator();
		while (iFirst.hasNext()) {
			// recordCount grows once per key in each pass, so a key present in both sets adds two
			// to the reported total.
			recordCount++;

			// get next element
			Map.Entry<String, CDCRecordInfo> e = iFirst.next();
			String keyDigest1 = e.getKey();
			CDCRecordInfo record2 = hmSecondKeyDigest.get(keyDigest1);
			if (record2 == null) {
				// Record has been deleted.
				record1 = e.getValue();
				recordCountDelete++;
				try {
					if (buf.length < record1.dataLength) { buf = new byte[record1.dataLength]; }
					originalDataFileFirst.seek(record1.fileOffset);
					// read original data
					n = readLine(originalDataFileFirst, buf, record1.dataLength);
					String line = new String(buf, 0, n);
					// parse record
					DMRecord record = parseRecord(line);
					record.addData(0, "D");
					writeRecord(record);
				} catch (IOException ex) {
					log.error(ex.getMessage(), ex);
				}
			}
		}

		// Process for second data set
		Iterator<Map.Entry<String, CDCRecordInfo>> iSecond = secondSet.iterator();
		while (iSecond.hasNext()) {
			recordCount++;

			// get next element
			Map.Entry<String, CDCRecordInfo> e = iSecond.next();
			String keyDigest2 = e.getKey();
			CDCRecordInfo record2 = e.getValue();
			record1 = hmFirstKeyDigest.get(keyDigest2);

			if (record1 == null) {
				// Insert record
				recordCountInsert++;
				try {
					// position on file
					if (buf.length < record2.dataLength) { buf = new byte[record2.dataLength]; }
					originalDataFileSecond.seek(record2.fileOffset);
					// read original data
					n = readLine(originalDataFileSecond, buf, record2.dataLength);
					String line = new String(buf, 0, n);
					// parse record
					DMRecord record = parseRecord(line);
					record.addData(0, "I");
					writeRecord(record);
				} catch (IOException ex) {
					log.error(ex.getMessage(), ex);
				}
			} else {
				// Compare data part of two records
				if (!record1.recordDigest.equals(record2.recordDigest)) {
					// record updated
					recordCountUpdate++;
					try {
						// With OUTPUT_CHANGE_DATA set, the old image is written as "C" immediately
						// before the new image "U".
						if (bOutputChangeData) {
							// get record from first data set
							if (buf.length < record1.dataLength) { buf = new byte[record1.dataLength]; }
							originalDataFileFirst.seek(record1.fileOffset);
							// read original data
							n = readLine(originalDataFileFirst, buf, record1.dataLength);
							String line1 = new String(buf, 0, n);
							// parse record
							DMRecord rec1 = parseRecord(line1);
							rec1.addData(0, "C");
							writeRecord(rec1);
						}

						// get record from second data set
						if (buf.length < record2.dataLength) { buf = new byte[record2.dataLength]; }
						originalDataFileSecond.seek(record2.fileOffset);
						// read original data
						n = readLine(originalDataFileSecond, buf, record2.dataLength);
						String line2 = new String(buf, 0, n);
						// parse record
						DMRecord rec2 = parseRecord(line2);
						rec2.addData(0, "U");
						writeRecord(rec2);
					} catch (IOException ex) {
						log.error(ex.getMessage(), ex);
					}
				}
			}
		}
	}
	
	/**
	 * Get process time, detail statistic information of process status
	 *
	 * @return, String string for process time
	 */
	@Override
	public String getProcessTime() {
		String msg = MessageFormat.format(Messages.getString("CDCTransformer.ProcessStatus"), 
				getName(), recordCount, recordCountInsert, recordCountUpdate, recordCountDelete);
		return(msg);	
	}

	
	@Override
	public void run() {
		// initialize
		try {
			if (!initialized) {
				initialize();
			}
		} catch (DMTransformerException ex) {
			String s = MessageFormat.format(Messages.getString("DMTransformer.1"), getName());
			log.error(s, ex);
			// close input queue and end flag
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

		// if inputQueue[1] is null
		if (inputQueue[1] == null) {
			// extract CDC information for one data set
			super.run();
			try {
				hashStorageFirst.flush();
				hashStorageFirst.closeOutputFile();
				hashStorageSecond.flush();
				hashStorageSecond.closeOutputFile();
			} catch (DMTransformerException e) {
				log.error(e.getMessage(), e);
			}
			try {
				originalDataFileFirst.close();
				originalDataFileSecond.close();
			} catch (IOException e) {
			}
			return;
		}
		
		// two input queue
		startProcessTime = System.currentTimeMillis();
		// start process of first data set
		// start process of second data set
		FirstDataProcess first = new FirstDataProcess();
		Thread tFirst = new Thread(first);
		tFirst.setDaemon(true);
		tFirst.start();
		SecondDataProcess second = new SecondDataProcess();
		Thread tSecond = new Thread(second);
		tSecond.setDaemon(true);
		tSecond.start();

		
		try {
			// Polling joins with a 500 ms timeout let a raised stopFlag end the wait even while a
			// reader thread is still blocked.
			while (!stopFlag && (tFirst.isAlive() || tSecond.isAlive())) {
				tFirst.join(500);
				tSecond.join(500);
			}
		} catch (InterruptedException e) {
			log.error(e.getMessage(), e);
		} catch (RuntimeException e) {
			log.error(e.getMessage(), e);
		}

		// end data processing
		try {
			// Hash storage must be flushed and closed before CDCDataProcess reads pages back;
			// reading first would miss records still buffered.
			hashStorageFirst.flush();
			hashStorageFirst.closeOutputFile();
			hashStorageSecond.flush();
			hashStorageSecond.closeOutputFile();
		} catch (DMTransformerException e) {
			log.error(e.getMessage(), e);
		}

		// close input queue
		inputQueue[0].closeRightEnd();
		inputQueue[1].closeRightEnd();
				
		// start cdc data process
		CDCDataProcess cdc = new CDCDataProcess();
		Thread tCDC = new Thread(cdc);
		tCDC.setDaemon(true);
		tCDC.start();
		
		// wait for cdc data process
		try {
			while (!stopFlag && (tCDC.isAlive())) {
				tCDC.join(500);
			}
		} catch (InterruptedException e) {
			log.error(e.getMessage(), e);
		} catch (RuntimeException e) {
			log.error(e.getMessage(), e);
		}

		// Close errors are ignored; the staging files are not needed after comparison.
		try {
			originalDataFileFirst.close();
			originalDataFileSecond.close();
		} catch (IOException e) {
		}
		endProcessTime = System.currentTimeMillis();

		// close all output queues
		closeOutputQueue();
	}

	/**
	 * Read CDC Data from two maps
	 * 
	 * 
	 */
	private class CDCDataProcess implements Runnable {
		@Override
		public void run() {
			if (loadFailed) return;
			// Both maps hold one page at a time and are cleared after each page, bounding memory
			// to a single page of each data set.
			HashMap<String, CDCRecordInfo> hmFirstKeyDigest = new HashMap<String, CDCRecordInfo>(1000000, (float) 0.50);
			HashMap<String, CDCRecordInfo> hmSecondKeyDigest = new HashMap<String, CDCRecordInfo>(1000000, (float) 0.50);

			// Pages are read by the same index from both storages, so a key can only be matched if
			// both storages place it on the same page; both are built with the same hashPages for
			// that reason.
			for (int page = 0; page < hashStorageFirst.number_of_page; page++) {
				try {
					hashStorageFirst.readPage(page, hmFirstKeyDigest);
					hashStorageSecond.readPage(page, hmSecondKeyDigest);
					// Process two data set
					checkCDCData(hmFirstKeyDigest, hmSecondKeyDigest);
				} catch (DMTransformerException e) {
					log.error(e.getMessage(), e);
				} finally {
					hmFirstKeyDigest.clear();
					hmSecondKeyDigest.clear();
				}
			}
		}
	}

	/**
	 * Process first data set
	 * 
	 * 
	 */
	private class FirstDataProcess implements Runnable {
		protected long recordOffset = 0;
		protected int recordCount = 0;

		/**
		 * Writes the delimited record plus a newline, then stores the offset where this record
		 * began; recordOffset is then moved to the next line start. Example: a 5-byte record at
		 * offset 0 stores (0, 5) and the next starts at 6.
		 */
		protected void buildHashStorage(DMRecord record) throws DMTransformerException {
			String s = record.toString();
			String k = record.getKeyColumn().toString();
			try {
				// getBytes uses the platform charset, so dataLength is a byte count, not a
				// character count.
				byte[] byteRecord = s.getBytes();
				originalDataFileFirst.write(byteRecord);
				originalDataFileFirst.write("\n".getBytes());
				hashStorageFirst.put(s, k, recordOffset, byteRecord.length);
				recordOffset = originalDataFileFirst.getFilePointer();
			} catch (IOException e) {
				throw new DMTransformerException(e);
			}
		}

		protected DMRecord getFromDataQueue() throws DMTransformerException {
			Object obj = inputQueue[0].remove();

			if (obj == null) {
				if (inputQueue[0].isLeftEndClosed()) {
					return (null);
				} else {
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
			}

			return ((DMRecord) obj);
		}

		@Override
		public void run() {
			try {
				while (!stopFlag) {
					DMRecord record = getFromDataQueue();

					// A null record returned while the left end is still open loops again instead
					// of ending the thread.
					if (record == null) {
						if (inputQueue[0].isLeftEndClosed()) {
							break;
						} else {
							continue;
						}
					} else {
						record.setDelimiter(delimiter);
						buildHashStorage(record);
					}
				}
			} catch (DMTransformerException e) {
				loadFailed = true;
				e.printStackTrace();
				log.warning(MessageFormat.format(Messages.getString("DMTransformer.transformerName"), getName(),
						e.getMessage()), e);
			} catch (RuntimeException e) {
				loadFailed = true;
				e.printStackTrace();
				log.warning(MessageFormat.format(Messages.getString("DMTransformer.transformerName"), getName(),
						e.getMessage()), e);
			} finally {
				// Closing the right end on every exit signals upstream that this reader has
				// stopped consuming.
				if (inputQueue[0] != null) {
					inputQueue[0].closeRightEnd();
				}
			}
		}
	}

	/**
	 * Process second data set
	 * 
	 * 
	 */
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
				hashStorageSecond.put(s, k, recordOffset, byteRecord.length);
				recordOffset = originalDataFileSecond.getFilePointer();
			} catch (IOException e) {
				throw new DMTransformerException(e);
			}
		}

		protected DMRecord getFromDataQueue() throws DMTransformerException {
			Object obj = inputQueue[1].remove();

			if (obj == null) {
				if (inputQueue[1].isLeftEndClosed()) {
					return (null);
				} else {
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
			}

			return ((DMRecord) obj);
		}

		@Override
		public void run() {
			try {
				while (!stopFlag) {
					DMRecord record = getFromDataQueue();

					if (record == null) {
						if (inputQueue[1].isLeftEndClosed()) {
							break;
						} else {
							continue;
						}
					} else {
						record.setDelimiter(delimiter);
						buildHashStorage(record);
					}
				}
			} catch (DMTransformerException e) {
				loadFailed = true;
				e.printStackTrace();
				log.warning(MessageFormat.format(Messages.getString("DMTransformer.transformerName"), getName(),
						e.getMessage()), e);
			} catch (RuntimeException e) {
				loadFailed = true;
				e.printStackTrace();
				log.warning(MessageFormat.format(Messages.getString("DMTransformer.transformerName"), getName(),
						e.getMessage()), e);
			} finally {
				if (inputQueue[1] != null) {
					inputQueue[1].closeRightEnd();
				}
			}
		}
	}

}

// end of CDCTransformerWithFlag class
