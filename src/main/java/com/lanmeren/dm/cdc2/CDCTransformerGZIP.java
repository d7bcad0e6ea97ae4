/*
 * Keeps each input record, GZIP-compressed, in an OriginalData.txt file plus a CDCPageStorage key
 * index under a per-UUID working directory, so a later run can detect changes against it.
 * initialize chooses the layout: with no usable earlier copy this run fills firstcopy and forwards
 * every record marked I; otherwise it fills secondcopy and forwards nothing while loading. When
 * input ends, run flushes the buffer and closes the written pages. In the second case a thread
 * then compares both copies page by page and emits I, U, C and D records. initialize must come
 * before the load, and the data files stay open until that thread ends.
 */
package com.lanmeren.dm.cdc2;

import com.lanmeren.dm.cdc.dev.CDCMetaFile;
import com.lanmeren.dm.cdc.hashdigest.CDCPageStorage;
import com.lanmeren.dm.cdc.hashdigest.CDCRecordDigest;
import com.lanmeren.dm.core.DMKeyColumn;
import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.core.DMTransformer;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.util.CompressUtility;
import com.lanmeren.util.Log;
import com.lanmeren.util.Messages;
import com.lanmeren.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CDCTransformerGZIP extends DMTransformer {

	private static Log log = Log.logFor(CDCTransformerGZIP.class);
	/**
	 * Root directory, taken from CDC_PATH, or the cdc folder under user.dir when that property is
	 * blank.
	 */
	private String workingPath = null;
	/**
	 * workingPath plus the UUID; the firstcopy and secondcopy directories below it hold the
	 * baseline and the current data set.
	 */
	private String workingFullPath = null;
	private String workingFullPathFirst = null;
	private String workingFullPathSecond = null;
	private CDCPageStorage hashStorageFirst = null;
	private CDCPageStorage hashStorageSecond = null;
	/**
	 * Points at the storage this run writes: the second one when an earlier copy is compared,
	 * otherwise the first.
	 */
	private CDCPageStorage hashStorageWorking = null;
	private CompressUtility cu = new CompressUtility();
	private String uuid = "";
	private boolean bRefershLoad = false;
	/**
	 * True when firstcopy holds a usable earlier load, so this run writes secondcopy and a
	 * comparison follows; decided in initializeWorkingPath.
	 */
	private boolean bSecondCopy = false;
	private String originalDataFileNameFirst = null;
	private String originalDataFileNameSecond = null;
	private RandomAccessFile originalDataFileFirst = null;
	private RandomAccessFile originalDataFileSecond = null;
	/**
	 * The data file this run appends compressed records to, matching hashStorageWorking.
	 */
	private RandomAccessFile originalDataFile = null;

	private static final int OBUF_SIZE = 2 * 1024 * 1024;
	/**
	 * Collects compressed records so OriginalData.txt is written in blocks of under 2 MiB instead
	 * of once per record; obuf_pos counts the bytes waiting.
	 */
	private byte[] outputBuffer = new byte[OBUF_SIZE];
	private int obuf_pos = 0;

	private char delimiter = '|';
	private int recordCountUpdate = 0;
	private int recordCountInsert = 0;
	private int recordCountDelete = 0;
	private int cdcFirstCopyRecordCount = 0;
	private int cdcSecondCopyRecordCount = 0;
	/**
	 * Number of pages for both CDCPageStorage objects and the meta files; NUMBER_OF_KDPAGE
	 * overrides it.
	 */
	private int hashPages = 64;

	/**
	 * Set by OUTPUT_CHANGE_DATA; when true, an update also emits the old row marked C before the
	 * new row marked U.
	 */
	private boolean bOutputChangeData = false;

	/**
	 * Byte offset in OriginalData.txt where the next compressed record will start.
	 */
	protected long recordOffset = 0;

	/**
	 * Indexes of the key columns; their values, joined, form the lookup key of each record.
	 */
	protected int[] keyColumns = null;

	@Override
	public void initialize() throws DMTransformerException {
		if (initialized)
			return;

		columnMetaInput = this.prop.getColumnMeta();
		if (columnMetaInput == null) {
			DMTransformerException e = new DMTransformerException(
					Messages.getString("System.Initial.ColumnMetaEmpty"));
			throw e;
		}

		int kcnt = 0;
		// Only columns before the last are scanned for key flags, and at least one key column is
		// required, since the key is what matches records across copies.
		for (int col = 0; col < columnMetaInput.size() - 1; col++) {
			if (columnMetaInput.get(col).keyColumn) {
				kcnt++;
			}
		}
		if (kcnt == 0) {
			DMTransformerException e = new DMTransformerException(
					Messages.getString("CDCTransformer.NoKeyColumnDefine"));
			throw e;
		}
		// The second pass fills the array in column order, e.g. flags on columns 0 and 2 give {0,
		// 2}.
		keyColumns = new int[kcnt];
		kcnt = 0;
		for (int col = 0; col < columnMetaInput.size() - 1; col++) {
			if (columnMetaInput.get(col).keyColumn) {
				keyColumns[kcnt++] = col;
			}
		}

		if (this.inputQueue[0] == null) {
			DMTransformerException e = new DMTransformerException(
					Messages.getString("System.Initial.InputQueueObjectNull"));
			throw e;
		}

		if (this.outputQueue[0] == null) {
			DMTransformerException ex = new DMTransformerException(
					Messages.getString("System.Initial.OutputQueueObjectNull"));
			throw ex;
		}

		String deli = this.prop.getProperty("DELIMITER");
		if (deli == null || deli.equals("")) {
			DMTransformerException ex = new DMTransformerException(
					Messages.getString("System.Initial.DelimiterEmpty"));
			throw ex;
		}
		// A one-character value is the delimiter itself; a longer one is read as a character code,
		// so 124 gives '|' and a value yielding 0 is rejected.
		if (deli.length() == 1) {
			delimiter = deli.charAt(0);
		} else {
			delimiter = (char) this.prop.getPropertyInt("DELIMITER");
			if (delimiter == 0) {
				DMTransformerException ex = new DMTransformerException(
						Messages.getString("System.Initial.DelimiterIllegal"));
				throw ex;
			}
		}

		if (this.prop != null) {
			String value = this.prop.getProperty("NUMBER_OF_KDPAGE");
			if (value != null && !value.equals("")) {
				int n = this.prop.getPropertyInt("NUMBER_OF_KDPAGE");
				hashPages = n;
			}
		}

		// Any case and surrounding spaces are accepted for true; a refresh load discards the
		// earlier copy and starts over.
		String refresh = this.prop.getProperty("REFRESH_LOAD");
		if (refresh != null) {
			refresh = refresh.trim().toLowerCase();
			if (refresh.equals("true")) {
				bRefershLoad = true;
			}
		}

		uuid = this.prop.getProperty("UUID");
		if (uuid == null || uuid.equals("")) {
			throw new DMTransformerException(Messages.getString("CDCTransformer.UUIDIsNull"));
		}

		// The directory must already exist; only the UUID subdirectories below it are created.
		String cdcpath = this.prop.getProperty("CDC_PATH");
		if (StringUtil.isBlank(cdcpath)) {
			cdcpath = System.getProperty("user.dir") + File.separatorChar + "cdc";
		}
		File fcdcpath = new File(cdcpath);

		if (!fcdcpath.exists()) {
			throw new DMTransformerException(Messages.getString("CDCTransformer.WorkingPathNotExist", cdcpath));
		}
		if (!fcdcpath.isDirectory()) {
			throw new DMTransformerException(Messages.getString("CDCTransformer.WorkingPathNotDirectory", cdcpath));
		}
		workingPath = cdcpath;

		if (!initializeWorkingPath()) {
			DMTransformerException ex = new DMTransformerException(
					Messages.getString("CDCTransformer.WorkingPathFailed"));
			throw ex;
		}

		// Unlike REFRESH_LOAD, only the exact lowercase text true enables this.
		String ocd = this.prop.getProperty("OUTPUT_CHANGE_DATA");
		if (ocd != null && ocd.equals("true")) {
			bOutputChangeData = true;
		}

		// Both storages are built when comparing, but only the second is opened for writing; the
		// first is opened for reading after the load.
		if (bSecondCopy) {
			hashStorageFirst = new CDCPageStorage(workingFullPathFirst, hashPages);
			hashStorageFirst.init();
			hashStorageSecond = new CDCPageStorage(workingFullPathSecond, hashPages);
			hashStorageSecond.init();

			hashStorageSecond.openPagesForWrite();
			hashStorageWorking = hashStorageSecond;
		} else {
			hashStorageFirst = new CDCPageStorage(workingFullPathFirst, hashPages);
			hashStorageFirst.init();
			hashStorageFirst.openPagesForWrite();
			hashStorageWorking = hashStorageFirst;
		}

		// In either mode the file this run writes was just created or emptied, so recordOffset
		// counting from 0 matches its byte positions.
		try {
			originalDataFileNameFirst = workingFullPathFirst + File.separator + "OriginalData.txt";
			originalDataFileFirst = new RandomAccessFile(originalDataFileNameFirst, "rw");
			if (bSecondCopy) {
				originalDataFileNameSecond = workingFullPathSecond + File.separator + "OriginalData.txt";
				originalDataFileSecond = new RandomAccessFile(originalDataFileNameSecond, "rw");
				originalDataFile = originalDataFileSecond;
			} else
				originalDataFile = originalDataFileFirst;
		} catch (IOException e) {
			throw new DMTransformerException(e);
		}

		initialized = true;
	}

	/**
	 * Deletes only .meta, .page and .txt files directly in the directory and leaves anything else;
	 * a path that is not a directory is ignored.
	 */
	private void cleanWorkingPath(String path) {
		File targetPath = new File(path);
		if (targetPath.isDirectory()) {
			File[] list = targetPath.listFiles();
			for (int i = 0; i < list.length; i++) {
				if (list[i].getName().endsWith(".meta") || list[i].getName().endsWith(".page")
						|| list[i].getName().endsWith(".txt")) {
					list[i].delete();
				}
			}
		}
	}

	/**
	 * Sets up uuid/firstcopy and uuid/secondcopy and decides bSecondCopy. Afterwards firstcopy
	 * holds the baseline when one is usable, and the directory this run writes has no data files
	 * left. A fresh meta file there describes the current columns. Returns false only when the
	 * UUID directory cannot be created.
	 */
	protected boolean initializeWorkingPath() throws DMTransformerException {
		workingFullPath = workingPath + File.separator + uuid;
		workingFullPathFirst = workingFullPath + File.separator + "firstcopy";
		workingFullPathSecond = workingFullPath + File.separator + "secondcopy";
		log.message(MessageFormat.format(Messages.getString("CDCTransformer.WorkingPath"), workingFullPath));
		log.message(MessageFormat.format(Messages.getString("CDCTransformer.FirstDataSetPath"), workingFullPathFirst));
		log.message(MessageFormat.format(Messages.getString("CDCTransformer.SecondDataSetPath"), workingFullPathSecond));

		File path = new File(workingFullPath);
		File pathFirst = new File(workingFullPathFirst);
		File pathSecond = new File(workingFullPathSecond);
		boolean result;

		try {
			if (!path.isDirectory()) {
				result = path.mkdirs();
				if (!result) {
					return false;
				}
			}
			// Both copies present: the previous run compared against firstcopy and wrote
			// secondcopy, so the old baseline is removed and secondcopy is renamed to become the
			// new baseline.
			if (pathFirst.isDirectory() && pathSecond.isDirectory()) {
				cleanWorkingPath(workingFullPathFirst);

				pathFirst.delete();

				result = pathSecond.renameTo(pathFirst);
				if (result == false) {
					DMTransformerException ex = new DMTransformerException(
							"Can not rename diretcory secondcopy to firstcopy");
					throw ex;
				}
				bSecondCopy = true;
			} else if (pathFirst.isDirectory()) {
				bSecondCopy = true;
			} else if (pathSecond.isDirectory()) {
				result = pathSecond.renameTo(pathFirst);
				if (result == false) {
					DMTransformerException ex = new DMTransformerException(
							"Can not rename diretcory secondcopy to firstcopy");
					throw ex;
				}
				bSecondCopy = true;
			} else {
				result = pathFirst.mkdir();
				if (result == false) {
					DMTransformerException ex = new DMTransformerException(
							Messages.getString("CDCTransformer.FirstDataSetPathFailed"));
					throw ex;
				}
			}

			// A refresh load, or column metadata that no longer matches the baseline, discards the
			// baseline, so this run becomes a fresh first load.
			if (bSecondCopy) {
				if (bRefershLoad || !compareCDCMeta(workingFullPathFirst)) {
					cleanWorkingPath(workingFullPathFirst);
					bSecondCopy = false;
				}
			}

			if (!bSecondCopy) {
				createCDCMeta(workingFullPathFirst);
			} else {
				// Clears data left in secondcopy so this run's file and pages start empty.
				if (pathSecond.isDirectory()) {
					cleanWorkingPath(workingFullPathSecond);
				} else {
					result = pathSecond.mkdir();
					if (result == false) {
						DMTransformerException ex = new DMTransformerException(
								Messages.getString("CDCTransformer.SecondDataSetPathFailed"));
						throw ex;
					}
				}
				createCDCMeta(workingFullPathSecond);
			}

		} catch (SecurityException e) {
			log.error(e.getMessage(), e);
			DMTransformerException ex = new DMTransformerException(e.getMessage());
			throw ex;
		} catch (RuntimeException e) {
			log.error(e.getMessage(), e);
			DMTransformerException ex = new DMTransformerException(e.getMessage());
			throw ex;
		}
		return true;
	}

	/**
	 * Checks the meta file stored in path against the current column metadata through
	 * CDCMetaFile.compare.
	 */
	private boolean compareCDCMeta(String path) {
		CDCMetaFile metafile = new CDCMetaFile(path, hashPages);
		if (!metafile.compare(columnMetaInput)) {
			return false;
		}
		return true;
	}

	/**
	 * Writes the meta file for the current column metadata so a later run can check its copy
	 * against it.
	 */
	private void createCDCMeta(String path) {
		CDCMetaFile metafile = new CDCMetaFile(path, hashPages);
		metafile.create(columnMetaInput);
	}

	@Override
	protected IDMRecord transform(IDMRecord record) throws DMTransformerException {
		record.addData(0, "I");
		return record;
	}

	/**
	 * Hands the record to the first output queue; the comparison thread sends every change record
	 * through here.
	 */
	@Override
	protected void writeRecord(IDMRecord record) throws DMTransformerException {
		this.outputQueue[0].add(record);
	}

	public String getWorkingPath() {
		return workingPath;
	}

	/**
	 * Nothing to do here; run closes the data files and page storage itself when it ends.
	 */
	@Override
	protected void close() throws DMTransformerException {
	}

	/**
	 * Rebuilds a record from decompressed stored text: the first size-1 columns each end at a
	 * delimiter and the last column takes the rest. For 3 columns and delimiter '|', a|bc|d gives
	 * a, bc and d, while a|bc|d|e leaves d|e in the last column. Each value must fit its column's
	 * min and max length. A value equal to the column's nullif string is stored as null, and key
	 * column values build the record's key.
	 */
	private DMRecord parseRecord(String line) throws DMTransformerException {
		DMRecord record = new DMRecord(columnMetaInput.size());
		DMKeyColumn key = new DMKeyColumn();

		record.setDelimiter(delimiter);

		int dl = 0;
		int base = 0;
		int index = 0;
		int col = 0;
		for (col = 0; col < columnMetaInput.size() - 1; col++) {
			// The search starts just after the previous delimiter; a missing delimiter means too
			// few columns and throws.
			index = line.indexOf(this.delimiter, dl);

			if (index == -1) {
				String s = Messages.getString("ParseRecord.Column.NotMatch", recordCount) + "\n" + line;
				DMTransformerException e = new DMTransformerException(s);
				throw e;
			}

			String stemp = line.substring(base, index);
			int slen = stemp.length();
			if (slen < columnMetaInput.get(col).dataMinLength || slen > columnMetaInput.get(col).dataMaxLength) {
				if (slen < columnMetaInput.get(col).dataMinLength) {
					String s = MessageFormat.format(Messages.getString("ParseRecord.Column.LengthLess"), recordCount,
							col + 1, columnMetaInput.get(col).dataMinLength, slen);
					DMTransformerException e = new DMTransformerException(s);
					throw e;
				} else {
					String s = MessageFormat.format(Messages.getString("ParseRecord.Column.LengthGreater"), recordCount,
							col + 1, columnMetaInput.get(col).dataMaxLength, slen);
					DMTransformerException e = new DMTransformerException(s);
					throw e;
				}
			}
			// The key still receives the raw text even when the data value becomes null.
			if (columnMetaInput.get(col).getNullif() != null && columnMetaInput.get(col).getNullif().equals(stemp)) {
				record.data.add(null);
			} else {
				record.data.add(stemp);
			}
			if (columnMetaInput.get(col).keyColumn) {
				key.addKey(stemp);
			}

			// The next column begins after the delimiter found, e.g. index 1 in a|bc|d gives base
			// 2.
			dl = index + 1;
			base = dl;
		}

		// After the loop col is the last column index, so the remaining text is checked against
		// that column.
		String stemp = line.substring(base);
		if (stemp.length() < columnMetaInput.get(col).dataMinLength
				|| stemp.length() > columnMetaInput.get(col).dataMaxLength) {
			if (stemp.length() < columnMetaInput.get(col).dataMinLength) {
				String s = MessageFormat.format(Messages.getString("ParseRecord.Column.LengthLess"), recordCount,
						col + 1, columnMetaInput.get(col).dataMinLength, stemp.length());
				DMTransformerException e = new DMTransformerException(s);
				throw e;
			} else {
				String s = MessageFormat.format(Messages.getString("ParseRecord.Column.LengthGreater"), recordCount,
						col + 1, columnMetaInput.get(col).dataMaxLength, stemp.length());
				DMTransformerException e = new DMTransformerException(s);
				throw e;
			}
		}
		if (columnMetaInput.get(col).getNullif() != null && columnMetaInput.get(col).getNullif().equals(stemp)) {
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
	 * Reads maxlen compressed bytes at the file's current position, which the caller set with seek
	 * to the record's offset, and returns the GZIP-decompressed text. The String uses the platform
	 * charset, as getBytes did when the text was stored.
	 */
	private String readLine(RandomAccessFile f, int maxlen) throws IOException {
		byte[] bytebuf = new byte[maxlen];
		byte[] decompressbuf = null;
		try {
			f.read(bytebuf, 0, maxlen);
			decompressbuf = cu.decompressDataGZIP(bytebuf);
		} catch (IOException e) {
			throw e;
		}
		String str = new String(decompressbuf);
		return str;
	}

	/**
	 * Compares the key digests of one page from both copies. Keys found only in the second copy
	 * are inserts, I. Keys in both copies with differing record digests are updates: an optional
	 * old row C, then the new row U. Keys found only in the first copy are deletes, D. Each
	 * emitted row is reread from the matching OriginalData.txt and reparsed. An IOException on one
	 * row is logged and that row skipped, while a parse failure throws and ends this page's
	 * comparison.
	 */
	private void checkCDCData(HashMap<String, CDCRecordDigest> hmFirstKeyDigest,
			HashMap<String, CDCRecordDigest> hmSecondKeyDigest) throws DMTransformerException {

		Iterator<Map.Entry<String, CDCRecordDigest>> iFirst;
		Iterator<Map.Entry<String, CDCRecordDigest>> iSecond;

		Set<Map.Entry<String, CDCRecordDigest>> firstSet = hmFirstKeyDigest.entrySet();
		Set<Map.Entry<String, CDCRecordDigest>> secondSet = hmSecondKeyDigest.entrySet();

		iSecond = secondSet.iterator();
		while (iSecond.hasNext()) {
			// These counters accumulate over every page the thread compares.
			cdcSecondCopyRecordCount++;
			Map.Entry<String, CDCRecordDigest> e = iSecond.next();
			String keyDigest2 = e.getKey();
			CDCRecordDigest record2 = e.getValue();
			CDCRecordDigest record1 = hmFirstKeyDigest.get(keyDigest2);
			if (record1 == null) {
				// It is a record added in the second copy. It is a inserted record
				recordCountInsert++;

				try {
					originalDataFileSecond.seek(record2.getOffset());
					String line = readLine(originalDataFileSecond, record2.getLength());
					DMRecord record = parseRecord(line);
					record.addData(0, "I");
					writeRecord(record);
				} catch (IOException ex) {
					log.error(ex.getMessage(), ex);
				}
			} else {
				// This key exists in the first copy. We have to check if the record is updated
				if (!record1.equalsRecordDigest(record2)) {
					recordCountUpdate++;
					try {
						if (bOutputChangeData) {

							// Output the record as it was before the change
							originalDataFileFirst.seek(record1.getOffset());
							String line1 = readLine(originalDataFileFirst, record1.getLength());
							DMRecord rec1 = parseRecord(line1);
							rec1.addData(0, "C");
							writeRecord(rec1);
						}

						// Output the record as it is after the change
						originalDataFileSecond.seek(record2.getOffset());
						String line2 = readLine(originalDataFileSecond, record2.getLength());
						DMRecord rec2 = parseRecord(line2);
						rec2.addData(0, "U");
						writeRecord(rec2);
					} catch (IOException ex) {
						log.error(ex.getMessage(), ex);
					}
				}
			}
		}

		// Deletes are found in a second pass, so within a page they are written after that page's
		// inserts and updates.
		iFirst = firstSet.iterator();
		while (iFirst.hasNext()) {
			cdcFirstCopyRecordCount++;
			Map.Entry<String, CDCRecordDigest> e = iFirst.next();
			String keyDigest1 = e.getKey();
			if (hmSecondKeyDigest.containsKey(keyDigest1))
				continue;
			// Now, we can sure this key has been deleted, output deleted record
			CDCRecordDigest record1 = e.getValue();
			recordCountDelete++;
			try {
				originalDataFileFirst.seek(record1.getOffset());
				String line = readLine(originalDataFileFirst, record1.getLength());
				DMRecord record = parseRecord(line);
				record.addData(0, "D");
				writeRecord(record);
			} catch (IOException ex) {
				log.error(ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Same classification as checkCDCData, but deletes are emitted first, then inserts and
	 * updates; it tests the second map with get rather than containsKey.
	 */
	private void checkCDCDataOld(HashMap<String, CDCRecordDigest> hmFirstKeyDigest,
			HashMap<String, CDCRecordDigest> hmSecondKeyDigest) throws DMTransformerException {

		Iterator<Map.Entry<String, CDCRecordDigest>> iFirst;
		Iterator<Map.Entry<String, CDCRecordDigest>> iSecond;

		Set<Map.Entry<String, CDCRecordDigest>> firstSet = hmFirstKeyDigest.entrySet();
		Set<Map.Entry<String, CDCRecordDigest>> secondSet = hmSecondKeyDigest.entrySet();

		// First of all, we loop first copy data, it is possible record deleted, check
		// second copy if new coming data or not
		iFirst = firstSet.iterator();
		while (iFirst.hasNext()) {
			cdcFirstCopyRecordCount++;
			Map.Entry<String, CDCRecordDigest> e = iFirst.next();
			String keyDigest1 = e.getKey();
			CDCRecordDigest record2 = hmSecondKeyDigest.get(keyDigest1);
			if (record2 != null)
				continue;
			// Now, we can sure this key has been deleted, output deleted record
			CDCRecordDigest record1 = e.getValue();
			recordCountDelete++;
			try {
				originalDataFileFirst.seek(record1.getOffset());
				String line = readLine(originalDataFileFirst, record1.getLength());
				DMRecord record = parseRecord(line);
				record.addData(0, "D");
				writeRecord(record);
			} catch (IOException ex) {
				log.error(ex.getMessage(), ex);
			}
		}

		// Second, we loop second copy data to check all new inserted and updated record
		iSecond = secondSet.iterator();
		while (iSecond.hasNext()) {
			cdcSecondCopyRecordCount++;
			Map.Entry<String, CDCRecordDigest> e = iSecond.next();
			String keyDigest2 = e.getKey();
			CDCRecordDigest record2 = e.getValue();
			CDCRecordDigest record1 = hmFirstKeyDigest.get(keyDigest2);
			if (record1 == null) {
				// It is a record added in the second copy. It is a inserted record
				recordCountInsert++;
				try {
					originalDataFileSecond.seek(record2.getOffset());
					String line = readLine(originalDataFileSecond, record2.getLength());
					DMRecord record = parseRecord(line);
					record.addData(0, "I");
					writeRecord(record);
				} catch (IOException ex) {
					log.error(ex.getMessage(), ex);
				}
			} else {
				// This key exists in the first copy. We have to check if the record is updated
				if (!record1.equalsRecordDigest(record2)) {
					recordCountUpdate++;
					try {
						if (bOutputChangeData) {

							// Output the record as it was before the change
							originalDataFileFirst.seek(record1.getOffset());
							String line1 = readLine(originalDataFileFirst, record1.getLength());
							DMRecord rec1 = parseRecord(line1);
							rec1.addData(0, "C");
							writeRecord(rec1);
						}

						// Output the record as it is after the change
						originalDataFileSecond.seek(record2.getOffset());
						String line2 = readLine(originalDataFileSecond, record2.getLength());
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
	 * Insert, update and delete counts come only from the comparison; after a first load of, say,
	 * 500 input rows, recordCount is 500 and all three stay 0.
	 */
	@Override
	public String getProcessTime() {
		String msg = MessageFormat.format(Messages.getString("CDCTransformer.ProcessStatus"), getName(), recordCount,
				recordCountInsert, recordCountUpdate, recordCountDelete);
		return msg;
	}

	/**
	 * Drives the whole lifecycle in one call: initialization, the load loop, flushing and closing
	 * what was written, the optional comparison, then closing the output queue so consumers see
	 * the end. Each failure sets a distinct returnCode, from 101 for initialization to 109 for
	 * closing data files.
	 */
	@Override
	public void run() {
		try {
			if (!initialized)
				initialize();
		} catch (DMTransformerException ex) {
			// An initialization failure closes the input ends and the output queue so neighbours
			// do not wait, then stops with code 101.
			String s = MessageFormat.format(Messages.getString("DMTransformer.1"), getName());
			log.error(s, ex);
			if (this.inputQueue[0] != null)
				inputQueue[0].closeRightEnd();
			if (this.inputQueue[1] != null)
				inputQueue[1].closeRightEnd();
			closeOutputQueue();
			stopFlag = true;
			returnCode = 101;
			return;
		}

		startProcessTime = System.currentTimeMillis();

		recordOffset = 0;

		try {
			// Every record is stored in either mode, since this run's copy becomes the baseline of
			// the next run.
			while (!stopFlag) {
				DMRecord record = getFromDataQueue();
				if (record == null) {
					if (this.inputQueue[0].isLeftEndClosed()) {
						break;
					} else
						continue;
				}

				// The delimiter set here is the one parseRecord later splits the stored text on.
				record.setDelimiter(delimiter);

				buildHashStorage(record);

				if (!bSecondCopy) {
					// Without a previous copy every record is output as inserted
					record.addData(0, "I");
					this.outputQueue[0].add(record);
				}
			}

		} catch (DMTransformerException e) {
			e.printStackTrace();
			log.warning(MessageFormat.format(Messages.getString("DMTransformer.transformerName"), getName(),
					e.getMessage()), e);
			this.returnCode = 102;
		} catch (RuntimeException e) {
			e.printStackTrace();
			log.warning(MessageFormat.format(Messages.getString("DMTransformer.transformerName"), getName(),
					e.getMessage()), e);
			this.returnCode = 103;
		} finally {
			// Closing the right end tells the producer no more records will be taken, including
			// after an error.
			if (this.inputQueue[0] != null)
				inputQueue[0].closeRightEnd();
		}

		// Writes the last partial block; without it, records still in outputBuffer would be
		// missing from OriginalData.txt while their offsets are already in the pages.
		try {
			if (obuf_pos > 0) {
				originalDataFile.write(outputBuffer, 0, obuf_pos);
				obuf_pos = 0;
			}
		} catch (IOException e) {
			e.printStackTrace();
			returnCode = 104;
		}

		// The written pages are closed first so they can be reopened for reading by the
		// comparison.
		try {
			hashStorageWorking.closePages();
		} catch (DMTransformerException e) {
			e.printStackTrace();
			returnCode = 105;
		}

		// Codes set up to here, such as 104 or 106, make the comparison thread return without
		// comparing.
		if (bSecondCopy) {
			try {
				hashStorageFirst.openPagesForRead();
				hashStorageSecond.openPagesForRead();
			} catch (DMTransformerException e) {
				e.printStackTrace();
				returnCode = 106;
			}

			// A daemon thread cannot keep the JVM alive by itself; run still waits for it below.
			CDCDataProcess cdc = new CDCDataProcess();
			Thread tCDC = new Thread(cdc);
			tCDC.setDaemon(true);
			tCDC.start();

			// Waits in 500 ms steps, then for the end of the diff thread, because it reads the
			// files and pages that are closed below.
			try {
				while (!stopFlag) {
					if (tCDC.isAlive()) {
						tCDC.join(500L);
					} else
						break;
				}
				tCDC.join();
			} catch (InterruptedException e1) {
				log.error(e1.getMessage(), e1);
				returnCode = 107;
			} catch (RuntimeException e) {
				log.error(e.getMessage(), e);
				returnCode = 108;
			}

			// Closed only after the thread has ended, since it seeks and reads in both files.
			try {
				originalDataFileFirst.close();
				originalDataFileSecond.close();
			} catch (IOException e) {
				e.printStackTrace();
				returnCode = 109;
			}

			try {
				hashStorageFirst.closePages();
				hashStorageSecond.closePages();
			} catch (DMTransformerException e) {
				e.printStackTrace();
				returnCode = 105;
			}
		} else {
			try {
				originalDataFileFirst.close();
			} catch (IOException e) {
				e.printStackTrace();
				returnCode = 109;
			}
		}

		// Signals downstream that no more records follow; in both modes this comes after every
		// change record was written.
		outputQueue[0].closeLeftEnd();

		endProcessTime = System.currentTimeMillis();
	}

	/**
	 * Takes one object from the first input queue. Returns null only when nothing was removed and
	 * the queue's left end is closed. A null from a queue still open, or an object that is not a
	 * DMRecord, throws.
	 */
	protected DMRecord getFromDataQueue() throws DMTransformerException {
		Object obj = this.inputQueue[0].remove();
		if (obj == null) {
			if (this.inputQueue[0].isLeftEndClosed())
				return null;
			else {
				String s = Messages.getString("DMTransformer.10");
				DMTransformerException e = new DMTransformerException(s);
				throw e;
			}
		}

		// Counted before the type check, so a bad object's message reports its position, e.g. 7
		// for the seventh object.
		recordCount++;

		DMRecord record = null;

		if (obj instanceof DMRecord) {
			record = (DMRecord) obj;
		} else {
			String s = MessageFormat.format(Messages.getString("DMTransformer.11"), recordCount);
			DMTransformerException e = new DMTransformerException(s);
			throw e;
		}
		return record;
	}

	/**
	 * Stores one record: its text is GZIP-compressed, buffered for OriginalData.txt, and indexed
	 * in the working page storage under its key with the offset and length needed to read it back.
	 */
	protected void buildHashStorage(DMRecord record) throws DMTransformerException {
		byte[] byteRecord = null;
		byte[] byteStr = null;
		// rawText, when present, is stored as received; otherwise the record's toString form is
		// used.
		if ((record.rawText) != null)
			byteStr = record.rawText.getBytes();
		else
			byteStr = record.toString().getBytes();

		StringBuffer kbuf = new StringBuffer();
		// Key values are joined without separators in keyColumns order, e.g. AB and 7 give AB7.
		for (int i = 0; i < keyColumns.length; i++) {
			kbuf.append(record.getData(keyColumns[i]));
		}
		String k = kbuf.toString();

		try {
			byteRecord = cu.compressDataGZIP(byteStr);
			// Flushes before the record would fill the buffer: with 2,097,100 bytes waiting, a
			// 200-byte record first writes the block and then starts at position 0.
			if ((obuf_pos + byteRecord.length) >= OBUF_SIZE) {
				originalDataFile.write(outputBuffer, 0, obuf_pos);
				obuf_pos = 0;
			}
			System.arraycopy(byteRecord, 0, outputBuffer, obuf_pos, byteRecord.length);
			obuf_pos += byteRecord.length;
			short fileid = 0;
			byte[] keybuf = k.getBytes();
			int hashcode = k.hashCode();
			// recordOffset is the record's place in OriginalData.txt, counted from 0 set in run().
			hashStorageWorking.put(hashcode, byteRecord, keybuf, fileid, recordOffset, byteRecord.length);
			// Offsets advance by the compressed length, e.g. records of 30 and 45 bytes sit at 0
			// and 30 and the next starts at 75; buffering does not change this because blocks are
			// written in order.
			recordOffset += byteRecord.length;
		} catch (IOException e) {
			throw new DMTransformerException(e);
		}
	}

	/**
	 * Runs on the daemon thread started by run and compares the two copies one page at a time, so
	 * only one page of digests from each copy is held in memory.
	 */
	private class CDCDataProcess implements Runnable {

		@Override
		public void run() {
			// A failed load leaves the second copy incomplete, so nothing is compared.
			if (returnCode != 0) return;
			// Presized to a million entries with load factor 0.5, so each map resizes only after
			// about 500,000 entries.
			HashMap<String, CDCRecordDigest> hmFirstKeyDigest = new HashMap<String, CDCRecordDigest>(
					1000000, 0.5F);
			HashMap<String, CDCRecordDigest> hmSecondKeyDigest = new HashMap<String, CDCRecordDigest>(
					1000000, 0.5F);

			// Page numbers are matched across copies, so a key is looked up only in the same page
			// number of the other copy; the first storage's page count bounds the loop.
			for (int page = 0; page < hashStorageFirst.number_of_page; page++) {
				try {
					hashStorageFirst.readPage(page, hmFirstKeyDigest);
					hashStorageSecond.readPage(page, hmSecondKeyDigest);

					// Loop second copy data and check with first copy data

					checkCDCData(hmFirstKeyDigest, hmSecondKeyDigest);
				} catch (DMTransformerException e) {
					log.error(e.getMessage(), e);
					returnCode = 102;
				} finally {
					// Clearing in finally, even after a failure, stops one page's entries from
					// being compared again with the next page.
					hmFirstKeyDigest.clear();
					hmSecondKeyDigest.clear();
				}
			}
		}
	}

}
