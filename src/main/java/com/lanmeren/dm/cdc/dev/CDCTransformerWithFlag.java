/*
 * Detects changes between an earlier load and the current load of a delimited data set, and passes
 * each row on with a leading flag of I, U, C or D. run drains the input queue. It appends each
 * record's text to OriginalData.txt and stores its key hash and offset in CDCPageStorage pages,
 * inside the copy directory chosen by initializeWorkingPath. With no usable earlier copy, every
 * record is forwarded at once flagged I. Otherwise, after loading, a background CDCDataProcess
 * reads the same page of both copies, and checkCDCData rereads the changed rows from both text
 * files by offset and length. uninitialize writes the meta file only after a run with return code
 * 0, and that file is what marks a copy as complete for the next run.
 */
package com.lanmeren.dm.cdc.dev;

import com.lanmeren.dm.cdc.hashdigest.CDCPageStorage;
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

public class CDCTransformerWithFlag extends DMTransformer {

	private static Log log = Log.logFor(CDCTransformerWithFlag.class);

	/**
	 * Root directory taken from CDC_PATH, or user.dir/cdc when blank; each UUID gets its own
	 * subdirectory here, which holds firstcopy and secondcopy.
	 */
	private String workingPath = null;
	private String workingFullPath = null;
	private String workingFullPathFirst = null;
	private String workingFullPathSecond = null;
	private CDCPageStorage hashStorageFirst = null;
	private CDCPageStorage hashStorageSecond = null;
	/**
	 * Storage that receives the current load: the first copy on a full load, and the second copy
	 * when the load is compared against an earlier copy.
	 */
	private CDCPageStorage hashStorageWorking = null;
	private String uuid = "";
	private boolean bRefershLoad = false;
	/**
	 * True when firstcopy holds an earlier complete load whose meta matches, so this run writes to
	 * secondcopy and emits differences instead of flagging every record I.
	 */
	private boolean bSecondCopy = false;
	private String originalDataFileNameFirst = null;
	private String originalDataFileNameSecond = null;
	private RandomAccessFile originalDataFileFirst = null;
	private RandomAccessFile originalDataFileSecond = null;
	/**
	 * Alias of the data file being written, paired with hashStorageWorking; the offsets stored in
	 * the pages point into this file.
	 */
	private RandomAccessFile originalDataFile = null;
	private static final int OBUF_SIZE = 2 * (1024 * 1024);
	/**
	 * Write buffer for OriginalData.txt; obuf_pos counts the bytes pending in it, which are
	 * flushed when the buffer is full and once more at the end of run.
	 */
	private byte[] outputBuffer = new byte[OBUF_SIZE];
	private int obuf_pos = 0;
	private byte[] newline_byte = "\n".getBytes();
	private char delimiter = '|';
	private int recordCountUpdate = 0;
	private int recordCountInsert = 0;
	private int recordCountDelete = 0;
	private int cdcFirstCopyRecordCount = 0;
	private int cdcSecondCopyRecordCount = 0;
	/**
	 * Page count passed to CDCPageStorage and CDCMetaFile; it is 64 unless NUMBER_OF_KDPAGE is
	 * set.
	 */
	private int hashPages = 64;
	private boolean bOutputChangeData = false;

	/**
	 * Byte position in the data file where the next record starts, counting bytes still held in
	 * outputBuffer; run resets it to 0 before loading.
	 */
	protected long recordOffset = 0;
	/**
	 * Indices of the key columns in column order, used by buildHashStorage to assemble the hash
	 * key.
	 */
	protected int[] keyColumns = null;

	public int errorCode = 0;
	
	/*
	 * @see DMTransformer#initialize()
	 */
	public void initialize() throws DMTransformerException {
		// Runs at most once; run calls it only while the flag is still false.
		if (initialized)
			return;
		columnMetaInput = prop.getColumnMeta();
		if (columnMetaInput == null) {
			DMTransformerException e = new DMTransformerException(Messages.getString("System.Initial.ColumnMetaEmpty"));
			throw e;
		}
		
		// Counts the key columns first so keyColumns can be sized exactly, then fills it in a
		// second pass; a layout without key columns cannot be compared and is rejected.
		int kcnt=0;
		for (int col=0; col< columnMetaInput.size()-1; col++) {
			if (columnMetaInput.get(col).keyColumn) 
				kcnt++;
		}		
		if (kcnt == 0) {
			DMTransformerException e = new DMTransformerException(Messages.getString("CDCTransformer.NoKeyColumnDefine"));
			throw e;			
		}
		keyColumns = new int[kcnt];
		kcnt =0;
		for (int col=0; col< columnMetaInput.size()-1; col++) {
			if (columnMetaInput.get(col).keyColumn) 
				keyColumns[kcnt++]=col;
		}
		
		if (inputQueue[0] == null) {
			DMTransformerException e = new DMTransformerException(Messages.getString("System.Initial.InputQueueObjectNull"));
			throw e;
		}

		if (outputQueue[0] == null) {
			DMTransformerException ex = new DMTransformerException(Messages.getString("System.Initial.OutputQueueObjectNull"));
			throw ex;
		}

		String deli = prop.getProperty("DELIMITER");
		if (deli == null || deli.equals("")) {
			DMTransformerException ex = new DMTransformerException(Messages.getString("System.Initial.DelimiterEmpty"));
			throw ex;
		}
		// A one-character value is the delimiter itself; a longer value is read as a numeric
		// character code through getPropertyInt, so 9 gives a tab, and a code of 0 is rejected.
		if (deli.length() == 1)
			delimiter = deli.charAt(0);
		else {
			delimiter = (char) prop.getPropertyInt("DELIMITER");
			if (delimiter == 0) {
				DMTransformerException ex = new DMTransformerException(Messages.getString("System.Initial.DelimiterIllegal"));
				throw ex;
			}
		}

		// Hash number of pages 
		if (prop != null) {
			String value = prop.getProperty("NUMBER_OF_KDPAGE");
			if ( value != null && !value.equals("")) {
				int n = prop.getPropertyInt("NUMBER_OF_KDPAGE");
				hashPages = n;
			} 
		} 
		
		// Any casing of true, with or without surrounding spaces, turns on a refresh load, whereas
		// OUTPUT_CHANGE_DATA below must be exactly true.
		String refresh = prop.getProperty("REFRESH_LOAD");
		if ( refresh !=null) {
			refresh = refresh.trim().toLowerCase();
			if (refresh.equals("true"))
				bRefershLoad =true;
		}	
		
		// The UUID names this job's subdirectory, so reusing the same UUID across runs is what
		// lets a later load be compared with the earlier one.
		uuid = prop.getProperty("UUID");
		if (uuid == null || uuid.equals(""))
			throw new DMTransformerException(Messages.getString("CDCTransformer.UUIDIsNull"));
		
		// Initialize CDC Working Path
		String cdcpath = prop.getProperty("CDC_PATH");
		if (StringUtil.isBlank(cdcpath))
			cdcpath = System.getProperty("user.dir") + File.separatorChar	+ "cdc" ;
		File fcdcpath = new File (cdcpath);
		if (!fcdcpath.exists())
			throw new DMTransformerException(Messages.getString("CDCTransformer.WorkingPathNotExist", cdcpath));
		if (!fcdcpath.isDirectory())
			throw new DMTransformerException(Messages.getString("CDCTransformer.WorkingPathNotDirectory", cdcpath));
		
		workingPath = cdcpath;
		
		// Must run before the storages are built, because it sets bSecondCopy and the two copy
		// paths they use.
		if (!this.initializeWorkingPath()) {
			DMTransformerException ex = new DMTransformerException(Messages.getString("CDCTransformer.WorkingPathFailed"));
			throw ex;
		}
		
		String ocd = prop.getProperty("OUTPUT_CHANGE_DATA");
		if ( ocd !=null && ocd.equals("true"))
			bOutputChangeData = true;
		
		// With an earlier copy, both storages are initialised but only the second is opened for
		// writing; the first is only read later, during the comparison.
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
		
		// Mode rw does not truncate, but the directory written to was either just created or
		// cleared of .txt files by cleanWorkingPath, so writing starts at offset 0, as
		// recordOffset assumes.
		try {
			originalDataFileNameFirst = workingFullPathFirst + File.separator + "OriginalData.txt";

			originalDataFileFirst = new RandomAccessFile(originalDataFileNameFirst, "rw");
			if (bSecondCopy) {
				originalDataFileNameSecond = workingFullPathSecond + File.separator + "OriginalData.txt";
				originalDataFileSecond = new RandomAccessFile(originalDataFileNameSecond, "rw");
				originalDataFile = originalDataFileSecond;
			} else {	
				originalDataFile = originalDataFileFirst;
			}
		} catch (IOException e) {
			throw new DMTransformerException(e);
		}		
		
		initialized = true;
	}

	/**
	 * clean working path
	 */
	private void cleanWorkingPath(String path) {
		// Deletes only .meta, .page and .txt files directly inside the directory; other files and
		// subdirectories stay, and a path that is not a directory is ignored.
		File targetPath = new File(path);
		if (targetPath.isDirectory()) {
			File[] list = targetPath.listFiles();
			for (int i = 0; i < list.length; i++) {
				if (list[i].getName().endsWith(".meta")
						|| list[i].getName().endsWith(".page")
						|| list[i].getName().endsWith(".txt"))
					list[i].delete();
			}
		}
	}	

	/**
	 * create working path
	 */	
	protected boolean initializeWorkingPath() throws DMTransformerException {

		// Decides from the directories left by earlier runs whether this run compares against a
		// previous load. It returns false only when the UUID directory cannot be created, and
		// throws on rename or mkdir failures.
		workingFullPath = workingPath + File.separator + uuid;
		workingFullPathFirst = workingFullPath + File.separator +"firstcopy";
		workingFullPathSecond = workingFullPath + File.separator +"secondcopy";
		
		log.message(MessageFormat.format(Messages.getString("CDCTransformer.WorkingPath"), workingFullPath));
		log.message(MessageFormat.format(Messages.getString("CDCTransformer.FirstDataSetPath"), workingFullPathFirst));
		log.message(MessageFormat.format(Messages.getString("CDCTransformer.SecondDataSetPath"), workingFullPathSecond));

		File path = new File(workingFullPath);
		File pathFirst = new File(workingFullPathFirst);
		File pathSecond = new File(workingFullPathSecond);
		try {
			if (!path.isDirectory()) {
				if (!path.mkdirs())
					return false;
			}

			// When both copies are present, a meta file in secondcopy means the last run finished,
			// so its data replaces firstcopy; without one, the unfinished secondcopy is dropped
			// and firstcopy stays the baseline.
			if (pathFirst.isDirectory() && pathSecond.isDirectory()) {
				// check second copy data meta file
				if (CDCMetaFile.isMetaFileExisting(workingFullPathSecond)) {
					// clean firstcopy dataset
					cleanWorkingPath(workingFullPathFirst);
					pathFirst.delete();
					if (!pathSecond.renameTo(pathFirst)) {
						DMTransformerException ex = new DMTransformerException("Can not rename diretcory secondcopy to firstcopy");
						throw ex;
					}
				} else {
					// clean secondcopy dataset
					log.warning("Can not find cdc meta file in second copy directory.");
					cleanWorkingPath(workingFullPathSecond);
					pathSecond.delete();
				}

				bSecondCopy = true;
			} else if ( pathFirst.isDirectory()) {
				// With only firstcopy present, it is the candidate baseline, still subject to the
				// meta check below.
				bSecondCopy = true;	
			} else if ( pathSecond.isDirectory() ) {
				// With only secondcopy present, it is renamed to firstcopy and becomes the
				// candidate baseline.
				if (!pathSecond.renameTo(pathFirst)) {
					DMTransformerException ex = new DMTransformerException("Can not rename diretcory secondcopy to firstcopy");
					throw ex;
				}				
				bSecondCopy = true;
			} else {
				// With no earlier data, firstcopy is created and this run is a full initial load.
				if (!pathFirst.mkdir()) {
					DMTransformerException ex = new DMTransformerException(Messages.getString("CDCTransformer.FirstDataSetPathFailed"));
					throw ex;
				}				
			}
			
			// A baseline without a meta file, one whose meta differs from the current column
			// layout, or any refresh load is cleared, and this run becomes a full load into
			// firstcopy.
			if (bSecondCopy) {
				if (!CDCMetaFile.isMetaFileExisting(workingFullPathFirst)) {
					log.warning("Can not find cdc meta file in first copy directory.");
					cleanWorkingPath(workingFullPathFirst);
					bSecondCopy = false;
				} else {
					if ( bRefershLoad || !this.compareCDCMeta(workingFullPathFirst) ) {
						cleanWorkingPath(workingFullPathFirst);
						bSecondCopy = false;						
					}					
				}
			}
			
			// The comparison target must start empty, so an existing secondcopy is cleared or a
			// new one is made.
			if (bSecondCopy) {
				if(pathSecond.isDirectory()) {
					cleanWorkingPath(workingFullPathSecond);
				} else {
					if (!pathSecond.mkdir()) {
						DMTransformerException ex = new DMTransformerException(Messages.getString("CDCTransformer.SecondDataSetPathFailed"));
						throw ex;
					}					
				}				
			}

		}  catch (SecurityException e1) {
			// Security and runtime failures during the directory work are logged and rethrown as
			// DMTransformerException, so initialize fails instead of returning.
			log.error(e1.getMessage(), e1);
			DMTransformerException ex = new DMTransformerException(e1.getMessage());
			throw ex;	
		} catch (RuntimeException e2) {
			log.error(e2.getMessage(), e2);
			DMTransformerException ex = new DMTransformerException(e2.getMessage());
			throw ex;
		}

		return true;
	}

	/**
	 * compare cdc meta file 
	 * @param path
	 */
	private boolean compareCDCMeta(String path) {
		// Returns whether the meta file in path matches the current column metadata, as judged by
		// CDCMetaFile.compare.
		CDCMetaFile metafile = new CDCMetaFile(path, hashPages);
		if (!metafile.compare(columnMetaInput) ) {
			return false;
		}
		return true;
	}	
	
	/**
	 * create cdc meta file
	 * @param path
	 */
	private void createCDCMeta(String path) {
		CDCMetaFile metafile = new CDCMetaFile(path, hashPages);
		metafile.create(columnMetaInput);		
	}
	
	/**
	 * after transform record, write to next component <br>
	 * 
	 * <p>
	 * Marks the actions adds a I tag before record 
	 * 
	 * @see DMTransformer#transform(IDMRecord)
	 */
	protected IDMRecord transform(IDMRecord record) throws DMTransformerException {
		record.addData(0,"I");
		return record;
	}

	/**
	 * write to output queue
	 */
	protected void writeRecord(IDMRecord record) throws DMTransformerException {
		this.outputQueue[0].add(record);
	}
	
	public String getWorkingPath()
	{
		return this.workingPath;
	}	

	/*
	 * @see DMTransformer#close()
	 */
	protected void close() throws DMTransformerException {

	}

	/**
	 * after read End process
	 */
	public void uninitialize() {
		// Writing the meta file only after a clean run is what later lets initializeWorkingPath
		// accept this copy; after a failure the copy has no meta file and is dropped or cleared on
		// the next run.
		if ( returnCode==0) {
			if (!bSecondCopy)
				this.createCDCMeta(workingFullPathFirst);
			else
				this.createCDCMeta(workingFullPathSecond);
		}
	}

	/**
	 * parse string data to DMRecord
	 * 
	 * @param line
	 * @return
	 * @throws DMTransformerException
	 */
	private DMRecord parseRecord(String line) throws DMTransformerException {

		// create data record
		DMRecord record = new DMRecord(columnMetaInput.size());

		// assign key columns
		DMKeyColumn key = new DMKeyColumn();

		// set delimiter
		record.setDelimiter(delimiter);

		// base is the start of the current field and index is the delimiter that ends it; for
		// example, a|b|c with three columns yields a and b in the loop and c as the remainder
		// after it.
		int col = 0;
		int base = 0;
		int index = 0;

		// get data by delimiter char
		for (col = 0; col < columnMetaInput.size()-1; col++) {

			index = line.indexOf(delimiter, base);

			// A line with too few delimiters is rejected; extra delimiters stay inside the last
			// field.
			if (index == -1) {
				String s = Messages.getString("FileReader.ParseRecord.ColumnNotMatch", record, columnMetaInput.size(), col)
						+ "\n" + line;
				log.error(s);
				DMTransformerException e = new DMTransformerException(s);
				throw e;
			}

			String stemp = line.substring(base, index);

			int slen = stemp.length();
			// Each field's length must lie between the dataMinLength and dataMaxLength of its
			// column, otherwise the line is rejected.
			if (slen < columnMetaInput.get(col).dataMinLength || slen > columnMetaInput.get(col).dataMaxLength) {

				if (slen < columnMetaInput.get(col).dataMinLength) {
					String s = MessageFormat.format(Messages.getString("FileReader.ParseRecord.ColumnLengthLess"), recordCount, col + 1, columnMetaInput
							.get(col).dataMinLength, slen);
					log.error(s + "\n" + line);
					DMTransformerException e = new DMTransformerException(s);
					throw e;
				} else {
					String s = MessageFormat.format(Messages.getString("FileReader.ParseRecord.ColumnLengthGreater"), recordCount, col + 1,
							columnMetaInput.get(col).dataMaxLength, slen);
					log.error(s + "\n" + line);
					DMTransformerException e = new DMTransformerException(s);
					throw e;
				}
			}

			// support nullif
			if (columnMetaInput.get(col).getNullif() != null && columnMetaInput.get(col).getNullif().equals(stemp)) {
				// A field equal to the column's nullif text is stored as null, while the key still
				// receives the raw text.
				record.data.add(null);
			} else {
				record.data.add(stemp);
			}

			// create key columns
			if (columnMetaInput.get(col).keyColumn)
				key.addKey(stemp);

			base = index + 1;
		}

		// The last column takes the rest of the line and gets the same length, nullif and key
		// handling.
		String stemp = line.substring(base);
		if (stemp.length() < columnMetaInput.get(col).dataMinLength || stemp.length() > columnMetaInput.get(col).dataMaxLength) {

			if (stemp.length() < columnMetaInput.get(col).dataMinLength) {
				String s = MessageFormat.format(Messages.getString("FileReader.ParseRecord.ColumnLengthLess"), recordCount, col + 1, columnMetaInput
						.get(col).dataMinLength, stemp.length());
				log.error(s + "\n" + line);
				DMTransformerException e = new DMTransformerException(s);
				throw e;
			} else {
				String s = MessageFormat.format(Messages.getString("FileReader.ParseRecord.ColumnLengthGreater"), recordCount, col + 1,
						columnMetaInput.get(col).dataMaxLength, stemp.length());
				log.error(s + "\n" + line);
				DMTransformerException e = new DMTransformerException(s);
				throw e;
			}
		}

		// support nullif
		if (columnMetaInput.get(col).getNullif() != null && columnMetaInput.get(col).getNullif().equals(stemp)) {
			record.data.add(null);
		} else {
			record.data.add(stemp);
		}

		if (columnMetaInput.get(col).keyColumn)
			key.addKey(stemp);

		// set key columns to data record
		record.setKeyColumn(key);

		return record;
	}
	
	/**
	 * Reads at most maxlen bytes into buf, stopping at the first CR or LF and returning the count
	 * before it. Stored lengths exclude the newline, so a full-length read returns maxlen. Reading
	 * past the end of file raises an IOException from readByte.
	 */
	private int readLine(RandomAccessFile f, byte[] buf, int maxlen) throws IOException
	{
	    try {
	    	for (int i=0; i< maxlen; i++) {
	    		buf[i] = f.readByte();
	    		if (buf[i] == '\r' || buf[i] =='\n') {  	    				
	    			return i;
	    		}
	    	}
	    	return maxlen;
        } catch (IOException e) {
           throw e;
        }
	}	

	
	private void checkCDCData(HashMap<String, CDCRecordDigest> hmFirstKeyDigest, HashMap<String, CDCRecordDigest> hmSecondKeyDigest)throws DMTransformerException {
		Set<Map.Entry<String,CDCRecordDigest> > firstSet =  hmFirstKeyDigest.entrySet();
		Set<Map.Entry<String,CDCRecordDigest> > secondSet =  hmSecondKeyDigest.entrySet();

		
		String keyDigest1;
		String keyDigest2;
		CDCRecordDigest record1;
		CDCRecordDigest record2;
		// The buffer starts at 16000 bytes and is enlarged before a longer stored record is
		// reread, since readLine copies up to getLength() bytes into it.
		int buflen = 16000;
		byte[] buf = new byte[buflen];
		
		Iterator<Map.Entry<String,CDCRecordDigest> > iSecond = secondSet.iterator(); 
		while(iSecond.hasNext()){
			// The counters accumulate across pages, since checkCDCData is called once per page.
			cdcSecondCopyRecordCount++;
			
			Map.Entry<String, CDCRecordDigest> e = iSecond.next();
			keyDigest2 = e.getKey();
			record2 = e.getValue();
			
			record1 = hmFirstKeyDigest.get(keyDigest2);
			if (record2.getLength() > buf.length)
				buf = new byte[record2.getLength()];
			if (record1 != null && record1.getLength() > buf.length)
				buf = new byte[record1.getLength()];
			if (record1 == null) {
				recordCountInsert++;
				// Rows are reread from the data file by their stored offset and length and parsed
				// again; an I/O failure on one row is logged and that row is skipped.
				try {
					originalDataFileSecond.seek(record2.getOffset());
					int n = this.readLine(originalDataFileSecond, buf, record2.getLength());
					String line = new String( buf, 0, n);
					DMRecord record = parseRecord(line);
					record.addData(0,"I");
					this.writeRecord(record);
				} catch (IOException ex) {
					log.error(ex.getMessage(), ex);
				}
				
			} else {
				
				// Equal digests mean the row is unchanged, and an unchanged row produces no
				// output.
				if ( ! record1.equalsRecordDigest(record2)) {
					recordCountUpdate++;		
					try {
						if (this.bOutputChangeData) {
							originalDataFileFirst.seek(record1.getOffset());
							int n1 = this.readLine(originalDataFileFirst, buf, record1.getLength());
							String line1 = new String( buf, 0, n1);
							DMRecord rec1 = this.parseRecord(line1);
							rec1.addData(0,"C");
							this.writeRecord(rec1);
						}
						originalDataFileSecond.seek(record2.getOffset());
						int n2 = this.readLine(originalDataFileSecond, buf, record2.getLength());
						String line2 = new String( buf, 0, n2);
						DMRecord rec2 = parseRecord(line2);
						rec2.addData(0, "U");
						this.writeRecord(rec2);		
					} catch (IOException ex) {
					    log.error(ex.getMessage(), ex);
					} 
				} 
			}
		}
		
		Iterator<Map.Entry<String,CDCRecordDigest> > iFirst = firstSet.iterator(); 
		while(iFirst.hasNext()){
			cdcFirstCopyRecordCount++;
			
			Map.Entry<String, CDCRecordDigest> e = iFirst.next();
			keyDigest1 = e.getKey();
			
			// Only keys missing from the second copy are handled here; shared keys were already
			// dealt with in the loop above.
			if (!hmSecondKeyDigest.containsKey(keyDigest1)) {
				record1 = e.getValue();
				if (record1.getLength() > buf.length)
					buf = new byte[record1.getLength()];
				recordCountDelete++;
				try {
					originalDataFileFirst.seek(record1.getOffset());
					int n = this.readLine(originalDataFileFirst, buf, record1.getLength());
					String line = new String( buf, 0, n);
					 DMRecord record = parseRecord(line);
					 record.addData(0,"D");
					 this.writeRecord(record);
				} catch (IOException ex) {
					log.error(ex.getMessage(), ex);
				} 
			} 
		}
		
	}	
	
	@SuppressWarnings("unused")
	private void checkCDCDataOld(HashMap<String, CDCRecordDigest> hmFirstKeyDigest, HashMap<String, CDCRecordDigest> hmSecondKeyDigest)throws DMTransformerException {
		Set<Map.Entry<String,CDCRecordDigest> > firstSet =  hmFirstKeyDigest.entrySet();
		Set<Map.Entry<String,CDCRecordDigest> > secondSet =  hmSecondKeyDigest.entrySet();

		
		String keyDigest1;
		String keyDigest2;
		CDCRecordDigest record1;
		CDCRecordDigest record2;
		int buflen = 16000;
		byte[] buf = new byte[buflen];
		
		Iterator<Map.Entry<String,CDCRecordDigest> > iFirst = firstSet.iterator(); 
		while(iFirst.hasNext()){
			cdcFirstCopyRecordCount++;
			
			Map.Entry<String, CDCRecordDigest> e = iFirst.next();
			keyDigest1 = e.getKey();
			record2 = hmSecondKeyDigest.get(keyDigest1);
			if (record2 == null) {
				record1 = e.getValue();
				recordCountDelete++;

				try {
					originalDataFileFirst.seek(record1.getOffset());
					int n = this.readLine(originalDataFileFirst, buf, record1.getLength());
					 String line = new String( buf, 0, n);
					 DMRecord record = parseRecord(line);
					 record.addData(0,"D");
					 this.writeRecord(record);
				} catch (IOException ex) {
					log.error(ex.getMessage(), ex);
				} 
			} 
		}		
		
		Iterator<Map.Entry<String,CDCRecordDigest> > iSecond = secondSet.iterator(); 
		while(iSecond.hasNext()){
			cdcSecondCopyRecordCount++;
			
			Map.Entry<String, CDCRecordDigest> e = iSecond.next();
			keyDigest2 = e.getKey();
			record2 = e.getValue();
			
			record1 = hmFirstKeyDigest.get(keyDigest2);
			if (record1 == null) {
				recordCountInsert++;
				
				try {
					originalDataFileSecond.seek(record2.getOffset());
					int n = this.readLine(originalDataFileSecond, buf, record2.getLength());
					String line = new String( buf, 0, n);
					DMRecord record = parseRecord(line);
					record.addData(0,"I");
					this.writeRecord(record);
				} catch (IOException ex) {
					log.error(ex.getMessage(), ex);
				}
				
			} else {
				
				if ( ! record1.equalsRecordDigest(record2)) {
					recordCountUpdate++;		
					try {
						if (this.bOutputChangeData) {
							originalDataFileFirst.seek(record1.getOffset());
							int n1 = this.readLine(originalDataFileFirst, buf, record1.getLength());
							String line1 = new String( buf, 0, n1);
							DMRecord rec1 = this.parseRecord(line1);
							rec1.addData(0,"C");
							this.writeRecord(rec1);
						}
						originalDataFileSecond.seek(record2.getOffset());
						int n2 = this.readLine(originalDataFileSecond, buf, record2.getLength());
						String line2 = new String( buf, 0, n2);
						DMRecord rec2 = parseRecord(line2);
						rec2.addData(0, "U");
						this.writeRecord(rec2);		
					} catch (IOException ex) {
					    log.error(ex.getMessage(), ex);
					} 
				} 
			}
		}
	}	
	
	public String getProcessTime() {

		// Builds a status message from the transformer name and the counts of records read,
		// inserted, updated and deleted, not from elapsed time.
		String msg = MessageFormat.format(Messages.getString("CDCTransformer.ProcessStatus"), this.getName(), this.recordCount, this.recordCountInsert, this.recordCountUpdate,this.recordCountDelete);

		return msg;
	}	
	
	/**
	 * Transformer single threaded processing <br>
	 * 
	 * <p>
	 * ·	Check Compare Meta Data <br>
	 * ·	Build Hash Storage for Original Data <br> 
	 * ·	Check CDC Data <br>
	 */
	public void run() {

		try {
			if (!initialized)
				initialize();
		} catch (DMTransformerException ex) {
			// A failed initialisation closes both input queues and the output queue, so threads on
			// those queues see their end, and sets return code 101.
			String s = MessageFormat.format(Messages.getString("DMTransformer.1"), getName());
			log.error(s, ex);
			if (inputQueue[0] != null)
				inputQueue[0].closeRightEnd();
			if (inputQueue[1] != null)
				inputQueue[1].closeRightEnd();
			closeOutputQueue();
			// thread has been stopped
			stopFlag = true;
			// set return code
			returnCode = 101;
			return;
		}

		startProcessTime = System.currentTimeMillis();
		
		recordOffset = 0;
		
		// processing loop
		DMRecord record = null;

		try {
			while (!stopFlag) {
				// getFromDataQueue returns null only once the upstream end has closed, which ends
				// the loop.
				record = getFromDataQueue();
				if (record == null) {
					if (inputQueue[0].isLeftEndClosed())
						break;
					continue;
				}
				record.setDelimiter(delimiter);

				// processing record
				this.buildHashStorage(record);
				
				// On a full load every record is new, so it is forwarded at once; with an earlier
				// copy, output waits for the comparison after loading.
				if (!bSecondCopy) {
					// marks the action adds a I tag before record
					record.addData(0,"I");
					this.outputQueue[0].add(record);
				}
			}

		} catch (DMTransformerException e) {
			e.printStackTrace();
			log.warning(MessageFormat.format(Messages
					.getString("DMTransformer.transformerName"), getName(),
					e.getMessage()), e);
			returnCode = 102;
		} catch (RuntimeException e) {
			e.printStackTrace();
			log.warning(MessageFormat.format(Messages
					.getString("DMTransformer.transformerName"), getName(),
					e.getMessage()), e);
			returnCode = 103;
		} finally {
			if( inputQueue[0] != null)
				inputQueue[0].closeRightEnd();
		}
		
		try {
			// Flushes what remains in outputBuffer, so the data file holds every offset recorded
			// in the pages before they are reread.
			if (obuf_pos > 0) {
				originalDataFile.write(outputBuffer, 0, obuf_pos);
				obuf_pos = 0;
			}
		} catch (IOException e) {
			e.printStackTrace();
			returnCode = 104;
		}	
		
		try {
			// The written pages are closed before being reopened for reading below.
			hashStorageWorking.closePages();
		}catch (DMTransformerException e) {
			e.printStackTrace();
			returnCode = 105;
		}	
		
		if (bSecondCopy) {
			
			try {
				hashStorageFirst.openPagesForRead();
				hashStorageSecond.openPagesForRead();
			}catch (DMTransformerException e) {
				e.printStackTrace();
				returnCode = 106;
			}	
				

			//Check CDC Data 
			CDCDataProcess cdc = new CDCDataProcess();
			// The comparison runs in its own daemon thread and does nothing if an earlier step has
			// set a nonzero returnCode.
			Thread tCDC = new Thread(cdc);
			tCDC.setDaemon(true);
			tCDC.start();

			// Wait until thread has finished
			try {
				// Waits in 500 ms steps, then for the end of the comparison, because it reads the
				// files and pages that are closed below.
				while (!stopFlag && tCDC.isAlive()) {
					tCDC.join(500);
				}
				tCDC.join();
			} catch (InterruptedException e) {
				log.error(e.getMessage(), e);
				returnCode = 107;
			} catch (RuntimeException e) {
				log.error(e.getMessage(), e);
				returnCode = 108;
			}

			try {
				// Closed only after the comparison thread has finished, because it rereads rows
				// from both files.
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
	
		// Closing the output's left end tells the downstream side that no more records follow,
		// after all comparison output has been added.
		outputQueue[0].closeLeftEnd();
		endProcessTime = System.currentTimeMillis();
	}
	
	/**
	 * read data record from input queue
	 */
	protected DMRecord getFromDataQueue() throws DMTransformerException {
		// Returns null only when the queue is empty and its upstream end has closed; an empty
		// queue that is still open is treated as an error. recordCount is raised before the type
		// check, so the error message gives that record's 1-based position.
		Object obj = inputQueue[0].remove();
		// check queue is empty
		if (obj == null) {
			// left queue is closed
			if (inputQueue[0].isLeftEndClosed())
				return null;
			// something wrong
			String s = Messages.getString("DMTransformer.10");
			DMTransformerException e = new DMTransformerException(s);
			throw e;
		}
		recordCount++;
		// cast to data record
		if (!(obj instanceof DMRecord)) {
			String s = MessageFormat.format(Messages.getString("DMTransformer.11"), recordCount);
			DMTransformerException e = new DMTransformerException(s);
			throw e;
		}
		return (DMRecord) obj;
	}
	
	/**
	 * build hash storage <br>
	 *
	 * <p>
	 * ·	Load Original Data to Disk <br> 
	 * ·	Build Hash Storage <br>
	 *
	 */
	protected void buildHashStorage(DMRecord record) throws DMTransformerException {

		// Appends the record's text and a newline to the buffered data file, and stores the key
		// hash, text and offset in the working page storage.
		byte[] byteRecord = null;

		String s = record.toString();
		byteRecord = s.getBytes();
		
		//assemble key columns
		StringBuffer kbuf = new StringBuffer();
		// The key is the key column values concatenated without separators, and its
		// String.hashCode is passed to the storage as the hash.
		for (int i=0; i<this.keyColumns.length; i++) {
			kbuf.append(record.getData(keyColumns[i]));
		}
		String k= kbuf.toString();
		
		try {
		
			// Flushes first if the record and its newline would fill the buffer. For example, with
			// 2097100 bytes pending and a 100-byte record, 2097201 reaches OBUF_SIZE of 2097152,
			// so the buffer is written and reset.
			if (obuf_pos + byteRecord.length + newline_byte.length >= OBUF_SIZE) {		
				originalDataFile.write(outputBuffer, 0, obuf_pos);
				obuf_pos = 0;
			}
	
			System.arraycopy(byteRecord, 0, outputBuffer, obuf_pos, byteRecord.length);
			obuf_pos += byteRecord.length;
			System.arraycopy(newline_byte, 0, outputBuffer, obuf_pos, newline_byte.length);
			obuf_pos += newline_byte.length;
			
			short fileid = 0;
			byte[] keybuf = k.getBytes();
		    int hashcode = k.hashCode();
			hashStorageWorking.put(hashcode, byteRecord, keybuf, fileid, recordOffset, byteRecord.length);
			// The offset advances by the record and its newline, matching where the next record
			// lands in the file: a 10-byte first record sits at 0 and the next one at 11.
			recordOffset += byteRecord.length + newline_byte.length;

		} catch (IOException e) {
			throw new DMTransformerException(e);
		}			
	}		
	
	/**
	 * Inner class for process CDC data, page by page
	 */	
	private class CDCDataProcess implements  Runnable {
	
		public void run() {
			// A failed load leaves the second copy incomplete, so nothing is compared.
			if (returnCode != 0) return;
			
			// The large initial capacity with load factor 0.5 limits rehashing while a page is
			// loaded; both maps are reused for every page.
			HashMap<String, CDCRecordDigest>  hmFirstKeyDigest = new HashMap<String, CDCRecordDigest>(1000000, 0.5f);
			HashMap<String, CDCRecordDigest>  hmSecondKeyDigest = new HashMap<String, CDCRecordDigest>(1000000, 0.5f);
			
			// Each page index is read from both copies and compared on its own, so a key matches
			// only if it sits on the same page index in both; the maps are cleared between pages,
			// so memory holds one page pair at a time.
			for (int page = 0; page < hashStorageFirst.number_of_page; page++) {		
				try {
					hashStorageFirst.readPage(page, hmFirstKeyDigest);
					hashStorageSecond.readPage(page, hmSecondKeyDigest);
					
					checkCDCData(hmFirstKeyDigest, hmSecondKeyDigest);
					hmFirstKeyDigest.clear();
					hmSecondKeyDigest.clear();
								
				} catch (DMTransformerException e) {
					// Any failure stops the comparison at this page and sets returnCode, so
					// uninitialize writes no meta file for this copy.
					returnCode = 201;
					log.error(e.getMessage(), e);
					return;
				} catch (Throwable e) {
					returnCode = 202;
					log.error(e.getMessage(), e);
					return;
				}
			}
		}
	}
	
}
