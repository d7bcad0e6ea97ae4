/*
 * Detects changes between two loads of the same table, kept per UUID under the CDC path. Each
 * input record is appended in a length-prefixed binary form to OriginalData.txt, and its key hash,
 * digest bytes and file offset are put into a paged hash storage. initializeWorkingPath uses the
 * firstcopy and secondcopy directories to decide whether a previous complete load exists. Without
 * one, run passes every record on at once flagged I. With one, the new load goes to secondcopy and
 * a daemon thread then compares it page by page with firstcopy, emitting I, U, optional C and D
 * records. uninitialize writes the meta file only when returnCode is 0, and that file is what lets
 * the next run use this load as its baseline.
 */
package com.lanmeren.dm.cdc.blob;

import com.lanmeren.dm.cdc.dev.CDCMetaFile;
import com.lanmeren.dm.cdc.hashdigest.CDCPageStorage;
import com.lanmeren.dm.cdc.hashdigest.CDCRecordDigest;
import com.lanmeren.dm.core.DMKeyColumn;
import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.core.DMTransformer;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.util.Log;
import com.lanmeren.util.Messages;
import com.lanmeren.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CDCTransformerBlobWithFlag extends DMTransformer {
	private static Log log = Log.logFor(CDCTransformerBlobWithFlag.class);
	
	private String workingPath = null;
	/**
	 * workingPath/uuid; firstcopy and secondcopy are its two subdirectories.
	 */
	private String workingFullPath = null;
	private String workingFullPathFirst = null;
	private String workingFullPathSecond = null;
	
	private CDCPageStorage hashStorageFirst = null;
	private CDCPageStorage hashStorageSecond = null;
	/**
	 * The storage this run writes to: secondcopy when a baseline exists, otherwise firstcopy.
	 */
	private CDCPageStorage hashStorageWorking = null;
	
	private String uuid = "";
	
	private boolean bRefershLoad = false;
	/**
	 * True when firstcopy holds a previous complete load with matching meta, so this run writes
	 * secondcopy and compares; false means every record is new and is output as I.
	 */
	private boolean bSecondCopy = false;
	
	private String originalDataFileNameFirst = null;
	private String originalDataFileNameSecond = null;
	private RandomAccessFile originalDataFileFirst = null;
	private RandomAccessFile originalDataFileSecond = null;
	/**
	 * The file records are appended to during the load; it is the same file as
	 * originalDataFileSecond or originalDataFileFirst, chosen the same way as hashStorageWorking.
	 */
	private RandomAccessFile originalDataFile = null;
	
	/**
	 * Marker byte written before each stored record and checked on every read-back, so an offset
	 * that does not land on a record start is detected.
	 */
	private byte[] checkbyte = new byte[] {(byte)0x1f};
	
	private int recordCountUpdate = 0;
	private int recordCountInsert = 0;
	private int recordCountDelete = 0;		

	private int cdcFirstCopyRecordCount = 0;
	private int cdcSecondCopyRecordCount = 0;
	
	/**
	 * Page count for both storages and the meta files; NUMBER_OF_KDPAGE overrides it.
	 */
	private int hashPages = 64;
	
	private boolean bOutputChangeData = false;
	
	/**
	 * Whether blob columns (dataType 8) feed the digest and the meta column list; initialize sets
	 * it from COMPARE_BLOB_DATA and leaves it false unless that is exactly "true".
	 */
	private boolean bCompareBlobData = true;
	
	/**
	 * Byte offset in originalDataFile where the next record will be written; reset to 0 at the
	 * start of run and advanced by each stored record's full length.
	 */
	protected long recordOffset = 0;	
	
	/**
	 * Indices of the columns whose values are concatenated into the record key.
	 */
	protected int[] keyColumns = null;
	
	public int errorCode = 0;
	
	
	/**
	 * Reads the properties, fixes the key columns, prepares the directories and opens the storages
	 * and data files for this load; a second call returns at once.
	 */
	public void initialize() throws DMTransformerException {

		if( initialized ) {
			return;
		}
			
		//Check column metadata from input
		columnMetaInput = prop.getColumnMeta();
		if( columnMetaInput == null ) {
			DMTransformerException e = new DMTransformerException(
					Messages.getString("System.Initial.ColumnMetaEmpty"));
			throw e;
		}	
		
		// The key flag is checked only on columns before the last one, and at least one key column
		// is required.
		int kcnt=0;
		for(int col=0; col<columnMetaInput.size()-1;col++) {
			if( columnMetaInput.get(col).keyColumn ) kcnt++;
		}
		if( kcnt == 0 ) {
			DMTransformerException e = new DMTransformerException(
					Messages.getString("CDCTransformer.NoKeyColumnDefine"));
			throw e;
		}		
		// A second pass fills the array now that its size is known; for example, key flags on
		// columns 0 and 2 give {0, 2}.
		keyColumns = new int[kcnt];
		
		kcnt=0;
		for(int col=0; col<columnMetaInput.size()-1;col++) {
			if( columnMetaInput.get(col).keyColumn ) {
				keyColumns[kcnt++] = col;
			}
		}

		//Assert initial input queue
		if(inputQueue[0] == null ) {
			DMTransformerException e = new DMTransformerException(
					Messages.getString("System.Initial.InputQueueObjectNull"));
			throw e;	
		}
		
		//Assert initial output queue
		if(outputQueue[0] == null ) {
			DMTransformerException ex = new DMTransformerException(
					Messages.getString("System.Initial.OutputQueueObjectNull"));
			throw ex;
		}

		if( prop != null ) {
			
			String value = prop.getProperty("NUMBER_OF_KDPAGE");
			if( (value != null) && (!value.equals(""))) {
				int n = prop.getPropertyInt("NUMBER_OF_KDPAGE");
				hashPages = n;
			}
			
			String refresh = prop.getProperty("REFRESH_LOAD");
			if( refresh != null ) {
				// Case and surrounding spaces are ignored, so " True " also forces a full reload.
				refresh = refresh.trim().toLowerCase();
				if( refresh.equals("true") ) {
					bRefershLoad = true;
				}
			}
			
			this.uuid = prop.getProperty("UUID");		
			// The UUID names the working subdirectory, so it is required.
			if( (uuid == null) || ( uuid.equals("") ) ) {
				String msg = Messages.getString("CDCTransformer.UUIDIsNull"); 
				throw new DMTransformerException(msg);
			}

			String cdcpath = prop.getProperty("CDC_PATH");
			if( StringUtil.isBlank(cdcpath) ) {
				// Without CDC_PATH, the cdc directory under the process working directory is used,
				// but it must already exist.
				cdcpath = System.getProperty("user.dir") + File.separatorChar + "cdc";
			}
			File fcdcpath = new File(cdcpath);
			if( !fcdcpath.exists() ) {
				throw new DMTransformerException(
						Messages.getString("CDCTransformer.WorkingPathNotExist", cdcpath));
			}
			
			if( !fcdcpath.isDirectory() ) {
				throw new DMTransformerException(
						Messages.getString("CDCTransformer.WorkingPathNotDirectory", cdcpath));
			}			
			
			String cbd = prop.getProperty("COMPARE_BLOB_DATA");
			if( (cbd != null) && (cbd.equals("true"))) {
				bCompareBlobData = true;
			} else {
				bCompareBlobData = false;
			}
			
			this.workingPath = cdcpath;
			// This has to follow the setting of bCompareBlobData and bRefershLoad, because the
			// meta comparison inside uses both, and it sets the bSecondCopy used below.
			if( !this.initializeWorkingPath() ) {
				DMTransformerException ex = new DMTransformerException(
						Messages.getString("CDCTransformer.WorkingPathFailed"));
				throw ex;
			}
			
			String ocd = prop.getProperty("OUTPUT_CHANGE_DATA");
			if( (ocd != null) && (ocd.equals("true"))) {
				bOutputChangeData = true;
			}
			
			// When comparing, both storages are initialised but only the new one is opened for
			// writing; run opens both for reading after the load.
			if( bSecondCopy ) {
				hashStorageFirst = new CDCPageStorage(workingFullPathFirst, this.hashPages);
				hashStorageFirst.init();
				
				hashStorageSecond = new CDCPageStorage(workingFullPathSecond, this.hashPages);
				hashStorageSecond.init();
				
				hashStorageSecond.openPagesForWrite();
				
				hashStorageWorking = hashStorageSecond;
			} else {
				hashStorageFirst = new CDCPageStorage(workingFullPathFirst, this.hashPages);
				hashStorageFirst.init();
				
				hashStorageFirst.openPagesForWrite();
				
				hashStorageWorking = hashStorageFirst;
			}
			
			try {
				originalDataFileNameFirst = workingFullPathFirst + File.separator + "OriginalData.txt";
				// "rw" does not truncate; the directory being written was either just created or
				// had its .txt files removed by initializeWorkingPath.
				originalDataFileFirst=new RandomAccessFile(originalDataFileNameFirst, "rw");				
				if( bSecondCopy ) {
					originalDataFileNameSecond = workingFullPathSecond + File.separator + "OriginalData.txt";
					originalDataFileSecond=new RandomAccessFile(originalDataFileNameSecond, "rw");
					originalDataFile = originalDataFileSecond;
				}else {
					originalDataFile = originalDataFileFirst;					
				}
			} catch (IOException e) {
				throw new DMTransformerException(e);
			}					
			
			initialized = true;
			
		} else {
			
			// Without properties there is no UUID, so the same error is reported.
			String msg = Messages.getString("CDCTransformer.UUIDIsNull"); 
			throw new DMTransformerException(msg);
		}		
		
	}

	/**
	 * Deletes the .meta, .page and .txt files directly inside path, leaving other files and
	 * subdirectories; a path that is not a directory is ignored. Emptying comes before
	 * File.delete, which removes only an empty directory.
	 */
	private void cleanWorkingPath(String path) {
		File targetPath = new File(path);
		if( targetPath.isDirectory() ) {
			File[] list = targetPath.listFiles();
			for(int i=0; i<list.length; i++) {
				if( (list[i].getName().endsWith(".meta")) || 
						(list[i].getName().endsWith(".page")) ||
						(list[i].getName().endsWith(".txt"))) {
					list[i].delete();
				}
			}
		}
	}
	
	/**
	 * Arranges the two directories so that firstcopy holds the baseline and secondcopy an empty
	 * place for this load, and sets bSecondCopy; it returns false only when the UUID directory
	 * cannot be created.
	 */
	protected boolean initializeWorkingPath() throws DMTransformerException{

		workingFullPath = this.workingPath + File.separator + this.uuid;
		workingFullPathFirst = workingFullPath + File.separator + "firstcopy";
		workingFullPathSecond = workingFullPath + File.separator + "secondcopy";
		log.message(MessageFormat.format(
				Messages.getString("CDCTransformer.WorkingPath"), workingFullPath));
		log.message(MessageFormat.format(
				Messages.getString("CDCTransformer.FirstDataSetPath"), workingFullPathFirst));
		log.message(MessageFormat.format(
				Messages.getString("CDCTransformer.SecondDataSetPath"), workingFullPathSecond));
		
		File path = new File(workingFullPath);
		File pathFirst = new File(workingFullPathFirst);
		File pathSecond = new File(workingFullPathSecond);

		try{
			if( !path.isDirectory() ) {
				if( !path.mkdirs() )
					return false;
			}
			
			// With both present, a secondcopy that has a meta file is a completed later load and
			// replaces firstcopy; one without a meta file is an unfinished load and is discarded,
			// leaving firstcopy as the baseline.
			if( pathFirst.isDirectory() && pathSecond.isDirectory()) {
				if( CDCMetaFile.isMetaFileExisting(workingFullPathSecond)) {				
					cleanWorkingPath(workingFullPathFirst);
					pathFirst.delete();
					if( !pathSecond.renameTo(pathFirst)) {
						DMTransformerException ex = new DMTransformerException(
								"Can not rename diretcory secondcopy to firstcopy");
						throw ex;				
					}
				} else {
					log.warning("Can not find cdc meta file in second copy directory.");
					cleanWorkingPath(workingFullPathSecond);
					pathSecond.delete();
				}
				bSecondCopy = true;
				
			} else {
				if( pathFirst.isDirectory() ) {
					bSecondCopy = true;
				} else if( pathSecond.isDirectory() ) {
					if( !pathSecond.renameTo(pathFirst)) {
						DMTransformerException ex = new DMTransformerException(
								"Can not rename diretcory secondcopy to firstcopy");
						throw ex;				
					}
					bSecondCopy = true;
				} else {
					// Neither present: this is the first load.
					if( !pathFirst.mkdir() ) {
						DMTransformerException ex = new DMTransformerException(
								Messages.getString("CDCTransformer.FirstDataSetPathFailed"));
						throw ex;	
					}
				}
			}
			
			// A baseline is used only if its meta file exists, matches the current column list and
			// REFRESH_LOAD is off; otherwise it is emptied and this load becomes the new first
			// copy.
			if( bSecondCopy ) {
				if( !CDCMetaFile.isMetaFileExisting(workingFullPathFirst) ) {
					log.warning("Can not find cdc meta file in first copy directory.");
					cleanWorkingPath(workingFullPathFirst);
					bSecondCopy = false;
				} else {
					if( bRefershLoad || !compareCDCMeta(workingFullPathFirst)) {
						cleanWorkingPath(workingFullPathFirst);
						bSecondCopy = false;
					}
				}
			}
			
			// After a rename or discard secondcopy may not exist, so it is created here; an
			// existing one is emptied.
			if( bSecondCopy ) {
				if( pathSecond.isDirectory() ) {
					cleanWorkingPath(workingFullPathSecond);
				} else {
					if( !pathSecond.mkdir() ) {
						DMTransformerException ex = new DMTransformerException(
								Messages.getString("CDCTransformer.SecondDataSetPathFailed"));
						throw ex;	
					}	
				}
			}
			
		} catch(SecurityException e) {
			log.error(e.getMessage(), e);
			DMTransformerException ex = new DMTransformerException(e.getMessage());
			throw ex;
		} catch(RuntimeException e) {
			log.error(e.getMessage(), e);
			DMTransformerException ex = new DMTransformerException(e.getMessage());
			throw ex;			
		}

		return true;
	}
	
	/**
	 * Builds the column list under the same rules as createCDCMeta, so the stored list and the
	 * compared list match for the same settings; blob columns are left out when blob data is not
	 * compared.
	 */
	private boolean compareCDCMeta(String path) {
		
		CDCMetaFile metafile = new CDCMetaFile(path, this.hashPages);
		List<DMMetaColumn> metalist = new ArrayList<DMMetaColumn>();
		for(int i=0;i<this.columnMetaInput.size();i++) {
			DMMetaColumn mc = this.columnMetaInput.get(i);
			if( this.bCompareBlobData ) {
				metalist.add(mc);
			} else {
				if( mc.dataType != 8 ) {
					metalist.add(mc);				
				}
			}
		}
		if( !metafile.compare(metalist)) {
			return false;
		}

		return true;
	}

	/**
	 * Writes the meta file for the load at path; initializeWorkingPath treats its presence as the
	 * mark of a complete load.
	 */
	private void createCDCMeta(String path) {
		
		CDCMetaFile metafile = new CDCMetaFile(path, this.hashPages);
		List<DMMetaColumn> metalist = new ArrayList<DMMetaColumn>();
		for(int i=0;i<this.columnMetaInput.size();i++) {
			DMMetaColumn mc = this.columnMetaInput.get(i);
			if( this.bCompareBlobData ) {
				metalist.add(mc);
			} else {
				if( mc.dataType != 8 ) {
					metalist.add(mc);
				}
			} 
		}
		metafile.create(metalist);

	}
		
	/**
	 * Transform input record to output record
	 * 
	 * @param record Input record
	 * @return output record 
	 * @throws DMTransformerException
	 */
	@Override
	protected IDMRecord transform(IDMRecord record)
			throws DMTransformerException {
		record.addData(0, "I");
		return record;
	}	
	
	/**
	 * Write a record to output queue
	 * 
	 * @param record  Output record
	 * @throws DMTransformerException
	 */
	@Override
	protected void writeRecord(IDMRecord record)
			throws DMTransformerException {
		// checkCDCData calls this from the comparison thread to emit flagged records.
		outputQueue[0].add(record);
	}
	
	public String getWorkingPath() {
		return workingPath;
	}	

	/**
	 * Notify transformer to close
	 * 
	 * @throws DMTransformerException
	 */
	protected void close() throws DMTransformerException {
	}	
	

	/**
	 * Close transformer, writing the CDC meta file of the current data set
	 */
	public void uninitialize(){
		// A nonzero returnCode leaves the load without a meta file, so the next
		// initializeWorkingPath discards it instead of using it as a baseline.
		if( returnCode == 0) {
			if( bSecondCopy == false ) {
				createCDCMeta( workingFullPathFirst );
			} else {
				createCDCMeta( workingFullPathSecond );
			}
		}
	}
	
	private DMRecord parseRecord(byte[] buf) throws DMTransformerException {
		// The layout must mirror getRecordByte without its 5-byte header: a 2-byte length per
		// non-blob column (-2 and a 4-byte length over 32767) and a 4-byte length per blob, where
		// -1 means null and 0 means empty.
		DMRecord record = new DMRecord(columnMetaInput.size());
		DMKeyColumn key = new DMKeyColumn();
		int col = 0;
		ByteArrayInputStream bis = new ByteArrayInputStream(buf);
		byte[] bytelen = new byte[4];

		try {
			for( col = 0; col< columnMetaInput.size(); col++ ) {
				DMMetaColumn cmeta = columnMetaInput.get(col);				
				if( cmeta.dataType != 8 ) {
					// The short length is read as signed, so -1 (0xFFFF) gives a null string and
					// -2 is followed by the 4-byte length of a string over 32767 bytes.
					bis.read(bytelen, 0, 2);
					int len = byteArrayToShort(bytelen);
					if( len == -2 ) {
						bis.read(bytelen, 0, 4);
						len = byteArrayToInt(bytelen);
					}
					// Any negative length left after the -2 case, such as -1, yields null.
					if( len > 0 ) {
						byte[] data = new byte[len];
						bis.read(data);
						// Decoded with the platform default charset, matching String.getBytes in
						// getRecordByte.
						String s = new String(data);
						
						record.addData(s);
						if( columnMetaInput.get(col).keyColumn ) {
							key.addKey(s);
						}
					} else if( len == 0 ) {
						record.addData("");
						if( columnMetaInput.get(col).keyColumn ) {
							key.addKey("");
						}
					} else {
						record.addData((String)null);
						if( columnMetaInput.get(col).keyColumn ) {
							key.addKey(null);
						}
					}
				} else {
					// Blobs always carry a 4-byte length, so FF FF FF FF reads as -1 and gives
					// null.
					bis.read(bytelen, 0, 4);
					int len = byteArrayToInt(bytelen);
					if( len > 0 ) {
						byte[] data = new byte[len];
						bis.read(data);
						record.addData(data);
					} else if( len == 0 ) {
						byte[] data = new byte[0];
						record.addData(data);
					} else {
						record.addData((byte[])null);
					}
				}
			}
		} catch(IOException e) {
			throw new DMTransformerException(e);			
		}
		
		// The record has no flag yet; callers add I, C, U or D at index 0.
		return record;
	}
	
	/**
	 * Compares one page of digests from both loads: keys only in the new load are emitted as I,
	 * keys in both with differing digests as U, preceded by the old record as C when
	 * OUTPUT_CHANGE_DATA is on, and keys only in the baseline as D. Records are re-read from the
	 * OriginalData files at their stored offsets, so both files must still be open.
	 */
	private void checkCDCData(HashMap<String,CDCRecordDigest> hmFirstKeyDigest, HashMap<String,CDCRecordDigest> hmSecondKeyDigest) throws DMTransformerException {
		Set<Map.Entry<String, CDCRecordDigest>> firstSet = hmFirstKeyDigest.entrySet();
		Set<Map.Entry<String, CDCRecordDigest>> secondSet = hmSecondKeyDigest.entrySet();
		Iterator<Map.Entry<String, CDCRecordDigest>> iSecond = secondSet.iterator();
		
		while( iSecond.hasNext() ) {
			this.cdcSecondCopyRecordCount++;
			
			Map.Entry<String, CDCRecordDigest> e = iSecond.next();
			String keyDigest2 = e.getKey();
			CDCRecordDigest record2 = e.getValue();	
			
			// Each new key is looked up in the baseline; the baseline is scanned afterwards only
			// for keys missing from the new load.
			CDCRecordDigest record1 = hmFirstKeyDigest.get(keyDigest2);
			if( record1 == null) {
				recordCountInsert++;
				
				try {
					// At the offset lie the check byte, a big-endian int length as readInt reads
					// it, and that many bytes; a stored length of 13 reads 13 bytes after the
					// 5-byte header.
					originalDataFileSecond.seek(record2.getOffset());
					byte check = originalDataFileSecond.readByte();
					if( check != checkbyte[0] ) {
						String msg = "Checksum byte incorrect at " + record2.getOffset();
						throw new DMTransformerException(msg);
					}
					
					int linelen = originalDataFileSecond.readInt();
					byte[] linebuf = new byte[linelen];
					originalDataFileSecond.read(linebuf, 0, linelen);
					DMRecord record = parseRecord(linebuf);
					record.addData(0, "I");
					this.writeRecord(record);						
				} catch (IOException ex) {
					log.error(ex.getMessage(), ex);
				}
			} else {
				if( ! record1.equalsRecordDigest(record2) ) {
					recordCountUpdate++;
					
					try {
						// The C record carries the baseline values and is written just before its
						// U record, so a consumer sees the values before and after.
						if( bOutputChangeData ) {
							originalDataFileFirst.seek(record1.getOffset());
							byte check = originalDataFileFirst.readByte();
							if( check != checkbyte[0] ) {
								String msg = "Checksum byte incorrect at " + record1.getOffset();
								throw new DMTransformerException(msg);
							}
							
							int linelen1 = originalDataFileFirst.readInt();
							byte[] linebuf1 = new byte[linelen1];
							originalDataFileFirst.read(linebuf1, 0, linelen1);
							DMRecord rec1 = parseRecord(linebuf1);
							rec1.addData(0, "C");
							this.writeRecord(rec1);	
						}

						originalDataFileSecond.seek(record2.getOffset());
						byte check = originalDataFileSecond.readByte();
						if( check != checkbyte[0] ) {
							String msg = "Checksum byte incorrect at " + record2.getOffset();
							throw new DMTransformerException(msg);
						}
						
						int linelen2 = originalDataFileSecond.readInt();
						byte[] linebuf2 = new byte[linelen2];
						originalDataFileSecond.read(linebuf2, 0, linelen2);
						DMRecord rec2 = parseRecord(linebuf2);
						rec2.addData(0, "U");
						this.writeRecord(rec2);						
					} catch (IOException ex) {
						log.error(ex.getMessage(), ex);
					}					
				}
			}
		}
		
		// Delete pass; cdcFirstCopyRecordCount counts every baseline key on this page.
		Iterator<Map.Entry<String, CDCRecordDigest>> iFirst = firstSet.iterator();
		while( iFirst.hasNext() ) {
			this.cdcFirstCopyRecordCount++;
			
			Map.Entry<String, CDCRecordDigest> e = iFirst.next();
			String keyDigest1 = e.getKey();
			if( !hmSecondKeyDigest.containsKey(keyDigest1) ) {
				CDCRecordDigest record1 = e.getValue();
				recordCountDelete++;
				
				try {
					originalDataFileFirst.seek(record1.getOffset());
					byte check = originalDataFileFirst.readByte();
					if( check != checkbyte[0] ) {
						String msg = "Checksum byte incorrect at " + record1.getOffset();
						throw new DMTransformerException(msg);
					}
					
					int linelen = originalDataFileFirst.readInt();
					byte[] linebuf = new byte[linelen];
					originalDataFileFirst.read(linebuf, 0, linelen);
					DMRecord record = parseRecord(linebuf);
					record.addData(0, "D");
					this.writeRecord(record);						
				} catch (IOException ex) {
					log.error(ex.getMessage(), ex);
				}					
			}
		}
	}

	/**
	 * Builds a status message from the name and counts: recordCount covers every input record,
	 * while the insert, update and delete counts come from the comparison.
	 */
	public String getProcessTime() {
		String msg = MessageFormat.format(Messages.getString("CDCTransformer.ProcessStatus"),
				getName(),
				recordCount,
				recordCountInsert,
				recordCountUpdate,
				recordCountDelete);
		return msg;
	}
	
	/**
	 * Runs one load: initialise, store every input record, compare on a separate thread when a
	 * baseline exists, then close the output's left end.
	 */
	public void run(){
		try {
			if( !this.initialized ) {
				initialize();
			}
		} catch (DMTransformerException ex) {
			log.error("Initialize error at transformer plug-in [" + description + "]");					
			// On failure both input queues are closed on the right end and the output queue closed
			// so neighbours do not wait; returnCode 101 also stops uninitialize from writing a
			// meta file.
			String s = Messages.getString("System.Initial.Error", getName());
			log.error(s, ex);
			if( inputQueue[0] != null )
				inputQueue[0].closeRightEnd();
			if( inputQueue[1] != null )
				inputQueue[1].closeRightEnd();				
			this.closeOutputQueue();
			this.stopFlag=true;
			returnCode = 101;
			return;			
		}
		startProcessTime = System.currentTimeMillis();
		recordOffset = 0;
		try {
			while (!stopFlag) {
				// getFromDataQueue returns null only after the input's left end is closed, and
				// throws on an empty but open queue.
				DMRecord record = getFromDataQueue();
				if( record == null ) {
					if( inputQueue[0].isLeftEndClosed()) {
						break;
					}
					
				} else {
					buildHashStorage(record);
					// Without a baseline every record is new and is output at once as I; with one,
					// output waits for the comparison.
					if( bSecondCopy == false ) {
						record.addData(0, "I");
						outputQueue[0].add(record);
					}
				}
			}
		} catch (DMTransformerException e) {
			e.printStackTrace();
			log.warning(MessageFormat.format(Messages.getString("DMTransformer.transformerName"), 
					getName(), e.getMessage()), e);
			returnCode = 102;
		} catch (RuntimeException e) {
			e.printStackTrace();
			log.warning(MessageFormat.format(Messages.getString("DMTransformer.transformerName"), 
					getName(), e.getMessage()), e);
			returnCode = 103;			
		} finally{			
			if (inputQueue[0] != null) {
				inputQueue[0].closeRightEnd();
			}
		}

		try {
			// The written pages are closed before both storages are opened for reading.
			hashStorageWorking.closePages();
		} catch (DMTransformerException e) {
			e.printStackTrace();
			returnCode = 105;
		}
		
		if( bSecondCopy ) {
			try {
				hashStorageFirst.openPagesForRead();
				hashStorageSecond.openPagesForRead();			
			} catch (DMTransformerException e) {
				e.printStackTrace();
				returnCode = 106;
			}
			
			CDCDataProcess cdc = new CDCDataProcess();
			Thread tCDC = new Thread(cdc);
			// The comparison runs on a daemon thread; the files below are closed only after that
			// thread has finished.
			tCDC.setDaemon(true);
			tCDC.start();
			try{
				// Polling with join(500) lets stopFlag end this loop, but the join after it still
				// waits for the thread to end.
				while(!stopFlag){
					if( !tCDC.isAlive() )
						break;
					tCDC.join(500);
				}
				tCDC.join();
			}catch(InterruptedException e1) {
				log.error(e1.getMessage(), e1);
				returnCode = 107;
			}catch(RuntimeException e2){
				log.error(e2.getMessage(), e2);
				returnCode = 108;
			}	
			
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
		}
		
		// Without a comparison only the first data file was opened.
		if( !bSecondCopy ) {
			try {
				originalDataFileFirst.close();
			} catch (IOException e) {
				e.printStackTrace();
				returnCode = 109;
			}
		}
		
		// Signals downstream that no more records follow, on every path after a successful
		// initialise.
		outputQueue[0].closeLeftEnd();
		endProcessTime = System.currentTimeMillis();
	}
	
	/**
	 * For each page index from 0 below the first storage's number_of_page, reads that page of both
	 * storages into two maps and compares them. The maps are cleared after each page, so a key is
	 * matched only against the same page number of the other load and only one page is held at a
	 * time.
	 */
	private class CDCDataProcess implements Runnable {
		public void run() {
			// A failed load leaves the second copy incomplete, so nothing is compared.
			if( returnCode != 0 ) return;
			// The large initial capacity and load factor 0.5 reduce rehashing, and the same maps
			// are reused for every page.
			HashMap<String,CDCRecordDigest> hmFirstKeyDigest = new HashMap<String,CDCRecordDigest>(1000000, (float)0.5);
			HashMap<String,CDCRecordDigest> hmSecondKeyDigest = new HashMap<String,CDCRecordDigest>(1000000, (float)0.5);

			for(int page=0; page<hashStorageFirst.number_of_page; page++) {
				try {
					hashStorageFirst.readPage(page, hmFirstKeyDigest);
					hashStorageSecond.readPage(page, hmSecondKeyDigest);					
					checkCDCData(hmFirstKeyDigest, hmSecondKeyDigest);
					hmFirstKeyDigest.clear();
					hmSecondKeyDigest.clear();
				} catch (DMTransformerException e) {
					// A failure stops the remaining pages, and the nonzero returnCode keeps
					// uninitialize from writing the meta file.
					returnCode = 201;
					log.error(e.getMessage(), e);
					break;
				} catch (Throwable e) {
					returnCode = 202;
					log.error(e.getMessage(),e);
					break;
				}
			}
		}		
	}
	
	/**
	 * Get a record from input queue
	 * 
	 * @return record
	 * @throws DMTransformerException
	 */
	protected DMRecord getFromDataQueue() throws DMTransformerException {
		
		DMRecord record;			
		
		// The object is counted in recordCount before the type check, so a non-DMRecord is counted
		// and then rejected.
		Object obj = inputQueue[0].remove();
		if( obj == null ) {
			if( inputQueue[0].isLeftEndClosed() ) {
				return null;
			} else {
				String s = Messages.getString("DMTransformer.10");
				DMTransformerException e = new DMTransformerException(s);
				throw e;
			}
		}
		this.recordCount++;
		
		if( !(obj instanceof DMRecord) ) {
			String s = MessageFormat.format(Messages.getString("DMTransformer.11"), recordCount);
			DMTransformerException e = new DMTransformerException(s);
			throw e;
		}

		record = (DMRecord)obj;
		return record;				
	}
	
	/**
	 * Big-endian, matching RandomAccessFile.readInt used to read back the header length; 13 gives
	 * 00 00 00 0D.
	 */
	protected final byte[] intToByteArray(int value) {
		byte[] b = new byte[] {
				(byte)(value >>> 24),
				(byte)(value >>> 16),
				(byte)(value >>> 8),
				(byte)value};
		return b;
	}
	
	/**
	 * Reverse of intToByteArray; only the top byte keeps its sign, so FF FF FF FF gives -1.
	 */
	protected final int byteArrayToInt(byte[] b) {
	    return   (b[0] << 24) 
	    	+ ((b[1] & 0xFF) << 16)
	        + ((b[2] & 0xFF) << 8)
	        + (b[3] & 0xFF);
	}
	
	/**
	 * Keeps the low 16 bits big-endian; -1 gives FF FF and -2 gives FF FE.
	 */
	protected final byte[] shortToByteArray(int value) {
		byte[] b = new byte[] {
				(byte)(value >>> 8),
				(byte)value};
		return b;
	}
	
	/**
	 * The first byte is sign-extended, so FF FF reads as -256 + 255 = -1 and FF FE as -2, while
	 * lengths up to 32767 come back unchanged.
	 */
	protected final int byteArrayToShort(byte[] b) {
	    return   (b[0] << 8) 
	    	+ (b[1] & 0xFF);
	}	
	
	/**
	 * Get whole record data
	 * 
	 * @param record
	 * @return
	 * @throws DMTransformerException
	 */
	protected byte[] getRecordByte(DMRecord record) throws DMTransformerException {

		// Serialises every column for OriginalData.txt: check byte, 4-byte length of what follows,
		// then each column as a length and its bytes; the length is patched in at the end once
		// known. A record ("AB", null, 3-byte blob) gives 1f, 00 00 00 0D, 00 02 41 42, FF FF, 00
		// 00 00 03 and the three bytes: 13 bytes of body plus the 5-byte header, 18 in all.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int totallength = 0;

		try {
			bos.write(checkbyte);
			bos.write(intToByteArray(totallength),0,4);
			
			for( int col = 0; col<this.columnMetaInput.size(); col++) {
				DMMetaColumn cmeta = this.columnMetaInput.get(col);				
				if( cmeta.dataType != 8 ) //Not Blob
				{
					String s = record.getData(col);
					if (s != null) {
						byte[] b = s.getBytes();
						// A string over 32767 bytes, which a 2-byte length cannot hold, is written
						// as the length -2 followed by its 4-byte length.
						if (b.length > Short.MAX_VALUE) {
							bos.write(shortToByteArray(-2));
							bos.write(intToByteArray(b.length));
							totallength += 4;
						} else
							bos.write(shortToByteArray(b.length));
						// This runs for both branches, so a long string adds 6 bytes of length in
						// total.
						totallength += 2;
						if (b.length > 0) {
							bos.write(b);
							totallength += b.length;
						}
					} else {
						byte[] bdlen = shortToByteArray(-1);
						bos.write(bdlen);
						totallength += 2;						
					}			
				} else { //Blob
					// Blobs are always stored, even when blob data is not compared, so emitted
					// records keep them.
					byte[] b = record.getDataBytes(col);
					if (b != null) {
						byte[] bdlen = intToByteArray(b.length);
						bos.write(bdlen);
						totallength += 4;
						if (b.length > 0) {
							bos.write(b);
							totallength += b.length;
						}
					} else {
						bos.write(intToByteArray(-1));
						totallength += 4;						
					}					
				}
			}
		} catch (IOException e) {
			throw new DMTransformerException(e);
		}
		
		byte[] bytebuf = bos.toByteArray();
		byte[] btotallen = intToByteArray(totallength);
		bytebuf[1] = btotallen[0];
		bytebuf[2] = btotallen[1];
		bytebuf[3] = btotallen[2];
		bytebuf[4] = btotallen[3];
		
		return bytebuf;		
	}

	/**
	 * Get the record data used for its digest; blob columns are included
	 * only when blob data is compared
	 * 
	 * @param record  Record to read
	 * @return bytes used for the record digest
	 * @throws DMTransformerException
	 */
	protected byte[] getRecordByteForDigest(DMRecord record) throws DMTransformerException {

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		try {
			// Values are concatenated without lengths, and a null becomes the single byte 0xFF
			// because ByteArrayOutputStream.write keeps the low 8 bits; ("AB", null) gives 41 42
			// FF. Blob columns add nothing when blob data is not compared.
			for( int col = 0; col<this.columnMetaInput.size(); col++) {
				DMMetaColumn cmeta = this.columnMetaInput.get(col);				
				if( cmeta.dataType != 8 ) //Not Blob
				{
					String s = record.getData(col);
					if (s != null) {
						byte[] b = s.getBytes();
						if (b.length > 0) {
							bos.write(b);
						}
					} else {
						bos.write(-1);
					}			
				} else { //Blob
					if( this.bCompareBlobData ) {
						byte[] b = record.getDataBytes(col);
						if (b != null) {
							if (b.length > 0) {
								bos.write(b);
							}
						} else {
							bos.write(-1);
						}						
					}
				}
			}
		} catch (IOException e) {
			throw new DMTransformerException(e);
		}
		byte[] bytebuf = bos.toByteArray();		
		return bytebuf;
	}	
	/**
	 * Build hash storage for record digest of this record.
	 * 
	 * @param record
	 * @throws DMTransformerException
	 */
	protected void buildHashStorage(DMRecord record) throws DMTransformerException {
		// Stores one record: its full bytes go to originalDataFile and the storage gets the key's
		// hashCode, the digest bytes, the key bytes, file id 0, the record's offset and its
		// length.
		byte[] byteRecord = null;
		byte[] byteForDigest = null;		
		
		byteRecord = getRecordByte(record);
		byteForDigest = getRecordByteForDigest(record);
		
		StringBuffer kbuf = new StringBuffer();
		for(int i=0; i<keyColumns.length; i++) {
			// StringBuffer.append writes a null key value as "null".
			kbuf.append(record.getData(keyColumns[i]));
		}		
		String k = kbuf.toString();
		
		try {			
			originalDataFile.write(byteRecord,0,byteRecord.length);
			
			short fileid = 0;
			byte[] keybuf = k.getBytes();
			int hashcode = k.hashCode();
			hashStorageWorking.put(hashcode, byteForDigest, keybuf, fileid, recordOffset, byteRecord.length);
			// Advancing by the full length, header included, keeps each stored offset at a check
			// byte.
			recordOffset += byteRecord.length;
		} catch (IOException e) {
			throw new DMTransformerException(e);
		}	
	}	
}
