/*
 * Computes change data between two loads of the same keyed record stream, keeping each load as
 * paged digest storage under CDC_PATH/UUID in a firstcopy and a secondcopy directory. run pulls
 * DMRecords from the first input queue into the working storage; when there is no usable earlier
 * copy, every record is also passed on tagged "I". When an earlier copy is valid, the new load
 * goes to secondcopy, and after input ends a background thread compares both copies page by page
 * and writes rows tagged I, U, C or D to the first output queue. initialize must run first, and
 * run calls it when needed. uninitialize writes the meta file that marks a copy complete for the
 * next run.
 */
package com.lanmeren.dm.cdc2;

import com.lanmeren.dm.cdc.dev.CDCMetaFile;
import com.lanmeren.dm.cdc.hashdigest.CDCPageStorage1;
import com.lanmeren.dm.cdc.hashdigest.CDCRecordDigest;
import com.lanmeren.dm.core.DMKeyColumn;
import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.core.DMTransformer;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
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

public class CDCTransformer2 extends DMTransformer {
	private static Log log = Log.logFor(CDCTransformer2.class);
	private String workingPath = null;
	private String workingFullPath = null;
	private String workingFullPathFirst = null;
	private String workingFullPathSecond = null;
	private CDCPageStorage1 hashStorageFirst = null;
	private CDCPageStorage1 hashStorageSecond = null;
	/**
	 * Points to whichever storage receives records in this run: secondcopy when a baseline exists,
	 * otherwise firstcopy.
	 */
	private CDCPageStorage1 hashStorageWorking = null;
	private String uuid = "";
	/**
	 * Set from REFRESH_LOAD; forces the old copy to be discarded so the run builds a fresh
	 * baseline.
	 */
	private boolean bRefershLoad = false;
	/**
	 * True when firstcopy holds a complete earlier load, so this run writes secondcopy and then
	 * compares; decided in initializeWorkingPath and read by initialize, run and uninitialize.
	 */
	private boolean bSecondCopy = false;
	private char delimiter = '|';
	private int recordCountUpdate = 0;
	private int recordCountInsert = 0;
	private int recordCountDelete = 0;

	private int cdcFirstCopyRecordCount = 0;
	private int cdcSecondCopyRecordCount = 0;
	/**
	 * Page count handed to both storages and meta files; NUMBER_OF_KDPAGE overrides the default of
	 * 64.
	 */
	private int hashPages = 64;
	private boolean bOutputChangeData = false;

	protected long recordOffset = 0;
	/**
	 * Indexes of key columns in column order, so keys at columns 0 and 2 give {0, 2}; passed to
	 * both storages.
	 */
	protected int[] keyColumns = null;
	
	public int errorCode = 0;

	public void initialize() throws DMTransformerException {
		if (initialized)
			return;

		columnMetaInput = prop.getColumnMeta();
		if (columnMetaInput == null) {
			DMTransformerException e = new DMTransformerException(Messages
					.getString("System.Initial.ColumnMetaEmpty"));
			throw e;
		}

		// Counts the key columns first so the array can be sized exactly, then a second pass fills
		// it.
		int kcnt = 0;
		for (int col = 0; col < columnMetaInput.size() - 1; col++) {
			if (columnMetaInput.get(col).keyColumn == true)
				kcnt++;
		}
		
		if (kcnt == 0) {
			DMTransformerException e = new DMTransformerException(Messages
					.getString("CDCTransformer.NoKeyColumnDefine"));
			throw e;
		}
		else {
			keyColumns = new int[kcnt];
			kcnt = 0;
			for (int col = 0; col < columnMetaInput.size() - 1; col++) {
				if (columnMetaInput.get(col).keyColumn == true)
					keyColumns[kcnt++] = col;
			}
		}

		if (inputQueue[0] == null) {
			DMTransformerException e = new DMTransformerException(Messages
					.getString("System.Initial.InputQueueObjectNull"));
			throw e;
		}

		if (outputQueue[0] == null) {
			DMTransformerException ex = new DMTransformerException(Messages
					.getString("System.Initial.OutputQueueObjectNull"));
			throw ex;
		}

		String deli = prop.getProperty("DELIMITER");
		if (deli == null || deli.equals("")) {
			DMTransformerException ex = new DMTransformerException(Messages
					.getString("System.Initial.DelimiterEmpty"));
			throw ex;
		} else {
			// A one-character value is the delimiter itself; a longer one is read as a number and
			// used as a character code, so a value giving 9 yields a tab. A code of zero is
			// rejected.
			if (deli.length() == 1)
				delimiter = deli.charAt(0);
			else {
				delimiter = (char) prop.getPropertyInt("DELIMITER");
				if (delimiter == 0) {
					DMTransformerException ex = new DMTransformerException(
							Messages.getString("System.Initial.DelimiterIllegal"));
					throw ex;
				}
			}
		}
		
		if (prop != null) {
			// An absent or empty NUMBER_OF_KDPAGE keeps the default page count.
			String value = prop.getProperty("NUMBER_OF_KDPAGE");
			if (value != null && value.equals("") == false) {
				int n = prop.getPropertyInt("NUMBER_OF_KDPAGE");
				hashPages = n;
			}
		}

		// Only the text true, in any case and with surrounding spaces, turns on refresh load.
		String refresh = prop.getProperty("REFRESH_LOAD");
		if (refresh != null) {
			refresh = refresh.trim().toLowerCase();
			if (refresh.equals("true")) {
				bRefershLoad = true;
			}
		}

		// The UUID names the subdirectory holding this stream's copies, so it must stay the same
		// between runs for a load to be compared with the previous one.
		uuid = prop.getProperty("UUID");
		if (uuid == null || uuid.equals(""))
			throw new DMTransformerException(Messages
					.getString("CDCTransformer.UUIDIsNull"));

		String cdcpath = prop.getProperty("CDC_PATH");
		// Defaults to a cdc directory under the process working directory, which must already
		// exist.
		if (StringUtil.isBlank(cdcpath)) {
			cdcpath = System.getProperty("user.dir") + File.separatorChar + "cdc";
		}
		
		File fcdcpath = new File(cdcpath);
		if (!fcdcpath.exists())
			throw new DMTransformerException(Messages
					.getString("CDCTransformer.WorkingPathNotExist", cdcpath));
		
		if (!fcdcpath.isDirectory())
			throw new DMTransformerException(Messages
					.getString("CDCTransformer.WorkingPathNotDirectory", cdcpath));
		
		this.workingPath = cdcpath;
		
		if (!initializeWorkingPath()) {
			DMTransformerException ex = new DMTransformerException(Messages
					.getString("CDCTransformer.WorkingPathFailed"));
			throw ex;
		}

		String ocd = prop.getProperty("OUTPUT_CHANGE_DATA");
		// Unlike REFRESH_LOAD, this value is neither trimmed nor lowercased, so only the exact
		// text true enables it.
		if (ocd != null && ocd.equals("true")) {
			bOutputChangeData = true;
		}

		// In compare mode the old copy is only initialized here and opened for reading after the
		// load, while the new copy is opened for writing now. Otherwise firstcopy itself receives
		// the load.
		if (bSecondCopy) {
			hashStorageFirst = new CDCPageStorage1( workingFullPathFirst, hashPages );
			hashStorageFirst.init();
			hashStorageFirst.setKeyColumns(keyColumns);
			
			hashStorageSecond = new CDCPageStorage1( workingFullPathSecond, hashPages );
			hashStorageSecond.init();
			hashStorageSecond.setKeyColumns(keyColumns);
			hashStorageSecond.openPagesForWrite();
				
			this.hashStorageWorking = hashStorageSecond;
		}
		else {
			hashStorageFirst = new CDCPageStorage1( workingFullPathFirst, hashPages );
			hashStorageFirst.init();
			hashStorageFirst.setKeyColumns(keyColumns);
			hashStorageFirst.openPagesForWrite();
			
			this.hashStorageWorking = hashStorageFirst;
		}

		this.initialized = true;
	}

	/**
	 * Deletes only files with the meta, page, data and txt suffixes directly inside the directory.
	 * Other files and subdirectories are kept, and a path that is not a directory is ignored.
	 */
	private void cleanWorkingPath(String path) {
		File targetPath = new File(path);
		if (targetPath.isDirectory()) {
			File[] list = targetPath.listFiles();
			for (int i = 0; i < list.length; i++) {
				if (list[i].getName().endsWith(".meta")
						|| list[i].getName().endsWith(".page")
						|| list[i].getName().endsWith(".data")
						|| list[i].getName().endsWith(".txt")) {
					list[i].delete();
				}
			}

		}
	}

	/**
	 * Resolves CDC_PATH/UUID/firstcopy and secondcopy and sets bSecondCopy from what the previous
	 * run left. It returns false only when the UUID directory cannot be created and throws on
	 * other directory failures.
	 */
	protected boolean initializeWorkingPath() throws DMTransformerException {
		workingFullPath = workingPath + File.separator + uuid;

		workingFullPathFirst = workingFullPath + File.separator	+ "firstcopy";
		workingFullPathSecond = workingFullPath + File.separator	+ "secondcopy";

		log.message(MessageFormat.format(Messages.getString("CDCTransformer.WorkingPath"), workingFullPath));
		log.message(MessageFormat.format(Messages
				.getString("CDCTransformer.FirstDataSetPath"),	workingFullPathFirst));
		log.message(MessageFormat.format(Messages
				.getString("CDCTransformer.SecondDataSetPath"),	workingFullPathSecond));

		File path = new File(workingFullPath);
		File pathFirst = new File(workingFullPathFirst);
		File pathSecond = new File(workingFullPathSecond);

		try {
			if (!path.isDirectory()) {
				if (!path.mkdirs()) {
					return false;
				}
			}
			
			// Both directories present: a meta file in secondcopy means the last run finished, so
			// that load becomes the new baseline by replacing firstcopy. Without it the last run
			// failed, and its partial copy is dropped while the older firstcopy is kept.
			if (pathFirst.isDirectory() && pathSecond.isDirectory()) {
				if(CDCMetaFile.isMetaFileExisting(workingFullPathSecond)) {
					cleanWorkingPath(workingFullPathFirst);
					// File.delete removes only an empty directory, so any file not matched by
					// cleanWorkingPath makes this fail and the rename below throw.
					pathFirst.delete();	
					//silently rename
					if (!pathSecond.renameTo(pathFirst)) {
						DMTransformerException ex = new DMTransformerException(
							"Can not rename diretcory secondcopy to firstcopy");
						throw ex;		
					}
				}
				else {
			        //silently delete
					log.warning("Can not find cdc meta file in second copy directory.");
					cleanWorkingPath(workingFullPathSecond);
					pathSecond.delete();
				}
				this.bSecondCopy = true;
			}
			else if (pathFirst.isDirectory()) {
				this.bSecondCopy = true;

			}
			else if (pathSecond.isDirectory()) {
				//silently rename
				if (!pathSecond.renameTo(pathFirst)) {
					DMTransformerException ex = new DMTransformerException(
							"Can not rename diretcory secondcopy to firstcopy");
					throw ex;		
				}
				this.bSecondCopy = true;
			} 
			else {
				//create first copy directory
				if (!pathFirst.mkdir()) {
					// Reached on a first run with neither directory; bSecondCopy stays false, so
					// this load becomes the baseline.
					DMTransformerException ex = new DMTransformerException(
						Messages.getString("CDCTransformer.FirstDataSetPathFailed"));
					throw ex;					
				}
			}

			// A baseline counts only when it has a meta file that CDCMetaFile.compare accepts
			// against the current columns and REFRESH_LOAD is off. Otherwise it is emptied and
			// this run rewrites firstcopy as a new baseline.
			if (this.bSecondCopy) {
				if (!CDCMetaFile.isMetaFileExisting(	workingFullPathFirst)) {
					//silently delete
					log.warning("Can not find cdc meta file in first copy directory.");
					cleanWorkingPath(workingFullPathFirst);
					this.bSecondCopy = false;
				} 
				else {
					if (this.bRefershLoad || !compareCDCMeta(workingFullPathFirst)) {
						//silently delete
						cleanWorkingPath(workingFullPathFirst);
						this.bSecondCopy = false;
					}
				}
			}
			
			// secondcopy is emptied or created so the new load starts with no pages.
			if (this.bSecondCopy == true) {
				if (pathSecond.isDirectory()) {
					cleanWorkingPath(workingFullPathSecond);
				}
				else {
					if (!pathSecond.mkdir()) {
						DMTransformerException ex = new DMTransformerException(
							Messages.getString("CDCTransformer.SecondDataSetPathFailed"));
						throw ex;					
					}
				}
			}
		} 
		catch (SecurityException ex1) {
			// SecurityException and other runtime errors from the file operations are logged and
			// rethrown as DMTransformerException, so initialize fails through its own check.
			log.error(ex1.getMessage(), ex1);
			DMTransformerException ex = new DMTransformerException(ex1
					.getMessage());
			throw ex;
		} catch (RuntimeException ex2) {
			log.error(ex2.getMessage(), ex2);
			DMTransformerException ex = new DMTransformerException(ex2
					.getMessage());
			throw ex;
		}

		return true;
	}

	private boolean compareCDCMeta(String path) {
		CDCMetaFile metafile = new CDCMetaFile(path, hashPages);
		if (!metafile.compare(columnMetaInput))
			return false;
		return true;
	}

	/**
	 * Writes the current column metadata as the meta file whose presence marks the directory as a
	 * complete copy.
	 */
	private void createCDCMeta(String path) {
		CDCMetaFile metafile = new CDCMetaFile(path, hashPages);
		metafile.create(columnMetaInput);
	}

	protected IDMRecord transform(IDMRecord record)
			throws DMTransformerException {
		record.addData(0, "I");
		
		return record;
	}

	@Override
	protected void writeRecord(IDMRecord record) throws DMTransformerException {
		outputQueue[0].add(record);
	}

	public String getWorkingPath() {
		return workingPath;
	}

	protected void close() throws DMTransformerException {

	}

	public void uninitialize() {
		
		//write the column meta into metafile
		if (returnCode == 0) {
			if (!bSecondCopy) {
				createCDCMeta(workingFullPathFirst);
			} 
			else {
				createCDCMeta(workingFullPathSecond);
			}
		}
	}

	/**
	 * Splits a stored line back into a DMRecord in column order. Each field but the last ends at
	 * the next delimiter, and the last runs to the end of the line: for three columns and
	 * delimiter |, the line x|yy|z gives x, yy and z. Each field's length must lie within the
	 * column's minimum and maximum, or an exception naming the record and column is thrown. A
	 * field equal to the column's nullif becomes null, while key fields are collected from the raw
	 * text.
	 */
	private DMRecord parseRecord(String line) throws DMTransformerException {
		DMRecord record = new DMRecord(columnMetaInput.size());
		DMKeyColumn key = new DMKeyColumn();
		
		record.setDelimiter(delimiter);
		int col = 0;
		int base = 0;
		int index = 0;

		for (col = 0; col < columnMetaInput.size() - 1; col++) {
			index = line.indexOf(delimiter, base);
			// The line has fewer delimiters than the column count needs.
			if (index == -1) {
				String s = Messages.getString("FileReader.ParseRecord.ColumnNotMatch",
							this.recordCount) + "\n" + line;
				log.error(s);
				DMTransformerException e = new DMTransformerException(s);
				throw e;
			} 
			else {
				String stemp = line.substring(base, index);
				int slen = stemp.length();
				if ( slen >= columnMetaInput.get(col).dataMinLength &&
					 slen <= columnMetaInput.get(col).dataMaxLength ) {
					if (columnMetaInput.get(col).getNullif() != null 
							&& columnMetaInput.get(col).getNullif().equals(stemp)) {
						record.data.add(null);
					} 
					else {
						record.data.add(stemp);
					}
					if (columnMetaInput.get(col).keyColumn)
						key.addKey(stemp);
				} 
				else {
					if (slen < columnMetaInput.get(col).dataMinLength) {
						String s = MessageFormat.format(Messages
								.getString("FileReader.ParseRecord.ColumnLengthLess"),
								this.recordCount, (col + 1),
								columnMetaInput.get(col).dataMinLength, slen);
						log.error(s + "\n" + line);
						DMTransformerException e = new DMTransformerException(s);
						throw e;
					} 
					else {
						String s = MessageFormat.format(Messages
								.getString("FileReader.ParseRecord.ColumnLengthGreater"),
								this.recordCount, (col + 1),
								columnMetaInput.get(col).dataMaxLength, slen);
						log.error(s + "\n" + line);
						DMTransformerException e = new DMTransformerException(s);
						throw e;
					}
				}
				// The next field starts just after this delimiter.
				base = index + 1;
			}
		}

		// col equals size-1 here, so this is the last column.
		String stemp = line.substring(base);
		if ( stemp.length() >= columnMetaInput.get(col).dataMinLength &&
			 stemp.length() <= columnMetaInput.get(col).dataMaxLength ) {
			if (columnMetaInput.get(col).getNullif() != null 
					&& columnMetaInput.get(col).getNullif().equals(stemp)) {
				record.data.add(null);
			} 
			else {
				record.data.add(stemp);
			}
			if (columnMetaInput.get(col).keyColumn)
				key.addKey(stemp);
			
			// The key is attached only after every field has passed its checks.
			record.setKeyColumn(key);
		} 
		else {
			if (stemp.length() < columnMetaInput.get(col).dataMinLength) {
				String s = MessageFormat.format(Messages
						.getString("FileReader.ParseRecord.ColumnLengthLess"),
						this.recordCount, (col + 1),
						columnMetaInput.get(col).dataMinLength, stemp.length());
				log.error(s + "\n" + line);
				DMTransformerException e = new DMTransformerException(s);
				throw e;
			} 
			else {
				String s = MessageFormat.format(Messages
								.getString("FileReader.ParseRecord.ColumnLengthGreater"),
								this.recordCount, (col + 1),
								columnMetaInput.get(col).dataMaxLength, stemp
										.length());
				log.error(s + "\n" + line);
				DMTransformerException e = new DMTransformerException(s);
				throw e;
			}
		}

		return record;
	}

	/**
	 * Reads bytes into buf until a CR or LF and returns the count before it, leaving the
	 * terminator in buf at that index. Returns maxlen when no terminator is found, and readByte's
	 * EOFException at end of file reaches the caller.
	 */
	private int readLine(RandomAccessFile file, byte[] buf, int maxlen)
			throws IOException {
		try {
			for (int i = 0; i < maxlen; i++) {
				buf[i] = file.readByte();
				if (buf[i] == 0x0D || buf[i] == 0x0A)
					return i;
			}
			return maxlen;
		} 
		catch (IOException e) {
			throw e;
		}
	}

	/**
	 * Compares the digests of one page. A key found only in the second copy is output as "I". A
	 * key in both copies with a different digest is output as "U", preceded by the old row as "C"
	 * when OUTPUT_CHANGE_DATA is true. A key found only in the first copy is output as "D". An
	 * IOException on one row is logged and ends the comparison with a DMTransformerException.
	 */
	private void checkCDCData(int page, HashMap<String, CDCRecordDigest> hmFirstKeyDigest,	
			HashMap<String, CDCRecordDigest> hmSecondKeyDigest) throws DMTransformerException {
		Set<Map.Entry<String, CDCRecordDigest>> firstSet = hmFirstKeyDigest.entrySet();
		Set<Map.Entry<String, CDCRecordDigest>> secondSet = hmSecondKeyDigest.entrySet();

		int buflen = 16000;
		
		byte[] buf = new byte[buflen];
		Iterator<Map.Entry<String, CDCRecordDigest>> iSecond = secondSet.iterator();
		while (iSecond.hasNext()) {
			// Counts every digest in the second copy across all pages.
			cdcSecondCopyRecordCount++;
			
			Map.Entry<String, CDCRecordDigest> e = iSecond.next();
			String keyDigest2 = e.getKey();
			CDCRecordDigest record2 = e.getValue();
			// Looks up the same key digest in the first copy's page; a miss means the key is new.
			CDCRecordDigest record1 = hmFirstKeyDigest.get(keyDigest2);
			
			if (record1 == null) {
				recordCountInsert++;
				try {
					// Offset and length locate the stored line in this page of the second copy,
					// and the offset is narrowed to int.
					String line = hashStorageSecond.readLine(page, (int) record2.getOffset(), record2.getLength());
					DMRecord record = parseRecord(line);
					record.addData(0, "I");
					writeRecord(record);
					
				} 
				catch (IOException ex) {
					log.error(ex.getMessage(), ex);
					throw new DMTransformerException(ex.getMessage());
				}
			} 
			else {
				// Equal digests mean the row is unchanged, so nothing is written for it.
				if (!record1.equalsRecordDigest(record2)) {
					recordCountUpdate++;
					
					try {
						if (bOutputChangeData) {
							String line1 = hashStorageFirst.readLine(page, (int) record1.getOffset(),
									record1.getLength());
							DMRecord rec1 = parseRecord(line1);
							rec1.addData(0, "C");
							writeRecord(rec1);
						}
						
						String line2 = hashStorageSecond.readLine(page, (int) record2.getOffset(), record2.getLength());
						DMRecord rec2 = parseRecord(line2);
						rec2.addData(0, "U");
						writeRecord(rec2);
					} 
					catch (IOException ex) {
						log.error(ex.getMessage(), ex);
						throw new DMTransformerException(ex.getMessage());
					}
				}
			}
		}
		
		Iterator<Map.Entry<String, CDCRecordDigest>> iFirst = firstSet.iterator();
		while (iFirst.hasNext()) {
			// The second pass emits deletes, for keys in the old page that are absent from the new
			// one.
			cdcFirstCopyRecordCount++;

			Map.Entry<String, CDCRecordDigest> e = iFirst.next();
			String keyDigest1 = e.getKey();
			if (hmSecondKeyDigest.containsKey(keyDigest1) == false) {
				CDCRecordDigest record1 = e.getValue();
				recordCountDelete++;
				
				try {
					String line = hashStorageFirst.readLine(page, (int) record1.getOffset(), record1.getLength());
					DMRecord record = parseRecord(line);
					record.addData(0, "D");
					writeRecord(record);
				} 
				catch (IOException ex) {
					log.error(ex.getMessage(), ex);
					throw new DMTransformerException(ex.getMessage());
				}
			}
		}
    }


	/**
	 * Reports the name, the number of records read and the insert, update and delete counts.
	 */
	public String getProcessTime() {
		String msg = MessageFormat
				.format(Messages.getString("CDCTransformer.ProcessStatus"),
						getName(), this.recordCount, this.recordCountInsert,
						this.recordCountUpdate, this.recordCountDelete);
		return msg;
	}

	/**
	 * Loads the input into the working storage, runs the comparison in compare mode, then closes
	 * the output queue's left end so readers see the end of the data.
	 */
	public void run() {
		try {
			if (!this.initialized) {
				initialize();
			}
		} catch (DMTransformerException ex) {
			// On an initialization failure, closes the queues so neighbouring stages end instead
			// of waiting, and sets returnCode 101.
			String s = MessageFormat.format(Messages
					.getString("DMTransformer.1"), getName());
			log.error(s, ex);
			if (inputQueue[0] != null) {
				inputQueue[0].closeRightEnd();
			}
			if (inputQueue[1] != null) {
				inputQueue[1].closeRightEnd();
			}
			closeOutputQueue();
			stopFlag = true;
			returnCode = 101;
			return;
		}
        startProcessTime = System.currentTimeMillis();

		this.recordOffset = 0;
		try {
			while (stopFlag == false) {

				DMRecord record = getFromDataQueue();
				// getFromDataQueue returns null only after the input is closed, so this ends the
				// load.
				if (record == null) {
					if (inputQueue[0].isLeftEndClosed())
						break;
				} 
				else {
					record.setDelimiter(delimiter);
					buildHashStorage(record);
					
					// Without a baseline, each record is forwarded at once as an insert; in
					// compare mode, output waits for the comparison.
					if (!bSecondCopy) {
						record.addData(0, "I");
						outputQueue[0].add(record);
					}
				}
			}
		}  
		catch (DMTransformerException e) {
			e.printStackTrace();
			log.warning(MessageFormat.format(Messages.getString("DMTransformer.transformerName"), this.getName(), e.getMessage()), e);
			returnCode = 102;
		} catch (RuntimeException e) {
			e.printStackTrace();
			log.warning(MessageFormat.format(Messages.getString("DMTransformer.transformerName"), this.getName(), e.getMessage()), e);
			returnCode = 103;
		} 
		finally {
			if (inputQueue[0] != null) {
				inputQueue[0].closeRightEnd();
			}
		}
	
		try {
			// The working pages must be closed before they are opened for reading; a failure sets
			// 105 and skips the comparison.
			this.hashStorageWorking.closePages();	
		} 
		catch (DMTransformerException e) {
			e.printStackTrace();
			returnCode = 105;
		}

		// The comparison runs only after a clean load, because an incomplete new copy would report
		// its missing rows as deletes.
		if (bSecondCopy == true && returnCode == 0) {
			try {
				hashStorageFirst.openPagesForRead();
				hashStorageSecond.openPagesForRead();
			} 
			catch (DMTransformerException e) {
				e.printStackTrace();
				returnCode = 106;
			}

			// The comparison runs on a daemon thread, and this thread waits for it; returnCode
			// values the thread sets are visible here after join returns.
			CDCDataProcess cdc = new CDCDataProcess();
			Thread tCDC = new Thread(cdc);
			tCDC.setDaemon(true);
			tCDC.start();                                                             

			try {
			    // Waits in 500 ms steps until the comparison thread ends, because it reads the
			    // pages that are closed below.
			    while (tCDC.isAlive()) {
			        tCDC.join(500);
			    }
			} 
			catch (InterruptedException e1) {
				log.error(e1.getMessage(), e1);
				returnCode = 107;
			}
			catch (RuntimeException e2) {
				log.error(e2.getMessage(), e2);
				returnCode = 108;
			}
			
			try {
				hashStorageFirst.closePages();	
				hashStorageSecond.closePages();	
			} 
			catch (DMTransformerException e) {
				e.printStackTrace();
				returnCode = 109;
			} 
		}

		// Closing the left end marks the output complete in both modes.
		this.outputQueue[0].closeLeftEnd();
        this.endProcessTime = System.currentTimeMillis();
	}

	protected DMRecord getFromDataQueue() throws DMTransformerException {
		// Takes one object from the first input queue, and a null while the left end is still open
		// is an error. The record is counted before the type check, so the error message gives its
		// position.
		Object obj = this.inputQueue[0].remove();
		if (obj == null) {
			if (this.inputQueue[0].isLeftEndClosed()) {
				return null;
			} else {
				String s = Messages
						.getString("DMTransformer.10");
				DMTransformerException e = new DMTransformerException(s);
				throw e;
			}
		}
		this.recordCount += 1L;
        if (!(obj instanceof DMRecord)) {
            String s = MessageFormat.format(Messages.getString("DMTransformer.11"), Long.valueOf(recordCount));
            DMTransformerException e = new DMTransformerException(s);
            throw e;
        }
        
		return (DMRecord)obj;
	}

	protected void buildHashStorage(DMRecord record) throws DMTransformerException {
		// Adds the record to the storage chosen in initialize.
		this.hashStorageWorking.addRecord(record);
	}

	/**
	 * Compares the two copies one page at a time. Both pages are loaded into maps, checked, then
	 * cleared, so memory holds only one pair of pages. An error stops the loop at that page with
	 * returnCode 201 or 202, which also keeps uninitialize from writing the meta file.
	 */
	private class CDCDataProcess implements Runnable {

		public void run() {
			// Sized for about a million keys with a 0.5 load factor to limit rehashing when a page
			// is large.
			HashMap<String, CDCRecordDigest> hmFirstKeyDigest = new HashMap<String, CDCRecordDigest>(
					1 * 1000 * 1000, 0.5F);
			HashMap<String, CDCRecordDigest> hmSecondKeyDigest = new HashMap<String, CDCRecordDigest>(
					1 * 1000 * 1000, 0.5F);

			// Pages are paired by number, and both copies are walked using the first copy's page
			// count.
			for (int page = 0; page < hashStorageFirst.number_of_page; page++)  {
				try {
					hashStorageFirst.readPage(page, hmFirstKeyDigest);
	
					hashStorageSecond.readPage(page, hmSecondKeyDigest);
					
					checkCDCData(page, hmFirstKeyDigest, hmSecondKeyDigest);
				} 
				catch (DMTransformerException e) {
					returnCode = 201;
					log.error(e.getMessage(),	e);
					break;
				}
				catch (Throwable e) {
					returnCode = 202;
					log.error(e.getMessage(),	e);
					break;
				}

				hmFirstKeyDigest.clear();
				hmSecondKeyDigest.clear();
			}
		}
	}
}
