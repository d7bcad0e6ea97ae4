/*
 * Reads delimited text lines from a list of data files and turns each line into a record, cutting
 * columns at the configured delimiter and checking each column's length. Files are registered into
 * four parallel lists (path, record count, size, control file) that share one index, and nextFile
 * opens them in that order while advancing currentFileNumber. The reading loop alternates hasNext
 * and getNextRecord: getNextRecord sets EOF and drops the reader at the end of a file, and hasNext
 * then moves to the next file. In wait mode, hasNext first queues eofMark and blocks until
 * setReadyForNextFile(true) is called. initialize must succeed before reading, because it loads
 * the column metadata, delimiter and start line that parsing uses.
 */
package com.lanmeren.dm.cdc.dev;

import com.lanmeren.dm.core.DMContext;
import com.lanmeren.dm.core.DMKeyColumn;
import com.lanmeren.dm.reader.DMFileReader;
import com.lanmeren.dm.core.DMReaderException;
import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.core.IDMPluginFile;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.util.Messages;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Reading delimited records from one or more data files.
 * Each line is split into columns by the configured delimiter.
 */
public class CDCVariableFileReader extends DMFileReader implements IDMPluginFile {
	protected BufferedReader bufferedReader = null;
	protected ArrayList<String> dataFileList = new ArrayList<String>();
	protected ArrayList<String> controlFileList = new ArrayList<String>();
	/**
	 * Kept parallel to dataFileList by index; -1 is stored when no count or size is supplied.
	 */
	protected ArrayList<Long> dataFileRecordCount = new ArrayList<Long>();
	protected ArrayList<Long> dataFileSize = new ArrayList<Long>();
	protected String currentFileFullName;
	protected String currentFileShortName;
	protected String currentControlFile;
	protected boolean multipleFiles = false;
	protected boolean waitForNextFile = false;
	protected boolean readyForNextFile = false;
	protected boolean waitingForNextFileSignal = false;
	protected int currentFileNumber = 0;
	/**
	 * Compared with recordCount in getNextRecord; while it stays 0, no record limit applies.
	 */
	protected Long totalCount = 0l; //Total records from all the files
	
	/**
	 * Placed into the data queue by hasNext between files when waitForNextFile is set.
	 */
	public final String eofMark = "*** EOF ***";	
	protected long fileRecCount = 0; //Counter of current file.
	protected long startRecordLine = 0; //The start record line in each file to read in.
	private char delimiter = '|';
	private long parseTimeStart = 0;

	/**
	 * Open the first data file.
	 */
	@Override
	protected void open() throws IOException, DMReaderException {
		bufferedReader = nextFile();
	}
	
	/**
	 * Close file.
	 */
	@Override
	protected void close() throws DMReaderException {
		try {
			if (bufferedReader != null)
				closeFile(bufferedReader);			
		} catch(DMReaderException e){
			e.printStackTrace();
		}
		// recordCount is reported after the close and includes lines skipped by START_RECORD_LINE;
		// a close error is printed, not thrown.
		DMContext.addRecordRead(recordCount);
	}

	/**
	 * Do some additional initialization.
	 */
	public void initialize() throws DMReaderException {
		if (initialized) {
			return;
		}		
		if (dataQueue == null) {
			String s = Messages.getString("System.Initial.QueueObjectNull");
			DMReaderException e = new DMReaderException(s);			
			throw e;
		}
		if (dataFileList.size() == 0) {
			DMReaderException e = new DMReaderException(Messages.getString("FileReader.DataFileEmpty"));			
			throw e;
		}	
		columnMeta = prop.getColumnMeta();

		if (columnMeta == null) {
			DMReaderException e = new DMReaderException(Messages.getString("System.Initial.ColumnMetaEmpty"));			
			throw e;
		}

		// DELIMITER must be present. A single character is used as is, e.g. "|" gives '|'. A
		// longer value is read through getPropertyInt and cast to char, and a result of 0 is
		// rejected.
		String deli = prop.getProperty("DELIMITER");		
		if(deli == null || deli.equals(""))
		{
			DMReaderException ex = new DMReaderException(Messages.getString("System.Initial.DelimiterEmpty"));
			throw ex;
		}
		if(deli.length() == 1) //Not a hex value as delimiter
			delimiter = deli.charAt(0);
		else
		{
			delimiter = (char) prop.getPropertyInt("DELIMITER");	
			if (delimiter == 0) {
				DMReaderException ex = new DMReaderException(Messages.getString("System.Initial.DelimiterIllegal"));
				throw ex;
			}
		}
		// START_RECORD_LINE is optional; when it is absent, startRecordLine stays 0 and no lines
		// are skipped.
		String startline = prop.getProperty("START_RECORD_LINE");		
		if(startline != null && !startline.equals("")){
			 this.startRecordLine= prop.getPropertyInt("START_RECORD_LINE");
		}
		initialized = true;
	}

	/**
	 * Returns the first registered file; ArrayList.get throws IndexOutOfBoundsException when none
	 * has been added.
	 */
	public String getDataFile() {
		return dataFileList.get(0);
	}

	/**
	 * Replaces slot 0 of all four lists, or creates it when the lists are empty, resetting count
	 * and size to -1 and the control file to empty; multipleFiles is left unchanged.
	 */
	public void setDataFile(String filePath) {
		if(dataFileList.size() == 0){
			dataFileList.add(filePath);			
			dataFileRecordCount.add(new Long(-1));
			dataFileSize.add(new Long(-1));
			controlFileList.add("");
		} else {
			dataFileList.set(0, filePath);
			dataFileRecordCount.set(0, new Long(-1));
			dataFileSize.set(0, new Long(-1));
			controlFileList.set(0, "");
		}		
	}
	
	/**
	 * Appends to all four lists so they keep one index per file. The returned size minus one is
	 * the new file's index, and a second file turns on multipleFiles.
	 */
	public int addDataFile(String file) {
		dataFileList.add(file);
		dataFileRecordCount.add(new Long(-1));
		dataFileSize.add(new Long(-1));
		controlFileList.add("");
		if(dataFileList.size()>1)
			multipleFiles = true;
		return dataFileList.size();
	}	

	public int addDataFile(String file, Long count, Long size) {
		dataFileList.add(file);
		dataFileRecordCount.add(count);
		dataFileSize.add(size);
		controlFileList.add("");
		if(dataFileList.size()>1)
			multipleFiles = true;
		return dataFileList.size();
	}
	
	/**
	 * n must be an index already created by setDataFile or addDataFile.
	 */
	public void setDataFileRecordCount(int n, Long count) {
		dataFileRecordCount.set(n, count);
	}

	public void setDataFileSize(int n, Long size) {
		dataFileSize.set(n, size);
	}	
	
	public void setControlFile(int n, String controlFile) {
		controlFileList.set(n, controlFile);
	}
	
	public boolean isMultipleFiles() {
		return multipleFiles;
	}

	public void setMultipleFiles(boolean b) {
		this.multipleFiles = b;
	}

	public boolean isWaitForNextFile() {
		return waitForNextFile;
	}

	public void setWaitForNextFile(boolean b) {
		this.waitForNextFile = b;
	}

	public boolean isReadyForNextFile() {
		return readyForNextFile;
	}
	
	public boolean isWaitingForNextFileSignal(){
		return waitingForNextFileSignal;
	}

	/**
	 * Synchronized so that notify can wake the wait(100) in hasNext; even without that wake-up,
	 * hasNext rechecks the flag every 100 ms.
	 */
	public synchronized void setReadyForNextFile(boolean b) {
		this.readyForNextFile = b;
		notify();
	}

	/**
	 * Checks for more data.
	 * If more than one input file and waitForNextFile is false, then will go to next input file
	 */
	@Override
	protected boolean hasNext() throws DMReaderException {
		// With a single file, the EOF set by getNextRecord ends the read and no other file is
		// opened.
		if(!multipleFiles)
			return !EOF;
		if(!EOF)
			return true;
		if(bufferedReader != null){
			closeFile(bufferedReader);
			bufferedReader = null;
		}
		// In wait mode it returns false once the last file is used. Otherwise it flags
		// waitingForNextFileSignal, queues eofMark and polls until setReadyForNextFile(true); an
		// interruption becomes a DMReaderException.
		if(waitForNextFile){
			if(this.currentFileNumber == dataFileList.size())
				return false;
			waitingForNextFileSignal = true; //To tell Engine to start a thread to process new file.
			putIntoQueue(eofMark);
			try {
				while (!readyForNextFile) {
					synchronized (this) {
						wait(100);
					}
				}
			} catch (InterruptedException e) {
				String msg = Messages.getString("FileReader.Interrupted",
						e.getMessage());
				throw new DMReaderException(msg, e);
			}
		}
		// Resets the per-file line counter so that START_RECORD_LINE applies to each file; a null
		// reader from nextFile means every file has been opened.
		this.fileRecCount = 0;
		bufferedReader = nextFile();
		if(bufferedReader == null)
			return false;
		return true;
	}

	/**
	 * Open next file.
	 */
	protected BufferedReader nextFile() throws DMReaderException {
		if(this.currentFileNumber == dataFileList.size())
			return null; //Already at end of all data files
		//Get File to be read in
		int count = this.currentFileNumber++;
		currentFileFullName = dataFileList.get(count);
		currentControlFile = controlFileList.get(count);
		try {
			File f = new File(currentFileFullName);
			currentFileShortName = f.getName();
			log.message("Reading File=" + f.getName() + ", ControlFile=" + currentControlFile);
			FileReader fr = new FileReader(f);
			BufferedReader br = new BufferedReader(fr, 65536);
			// Clearing both flags means a new file does not start at EOF, and the next wait in
			// hasNext needs a fresh setReadyForNextFile(true).
			readyForNextFile = false; //Reset flag
			EOF = false; //Reset flag
			return br;
		} catch (FileNotFoundException e) {
			String str = Messages.getString("FileReader.FileNotExist", currentFileFullName);
			throw new DMReaderException(str, e);
		}
	}
	
	/**
	 * Close file.
	 */
	protected void closeFile(BufferedReader br)  throws DMReaderException {
		try {
			if (br != null)
				br.close();
		} catch (IOException e) {			
			String str = Messages.getString("FileReader.FileCloseError", currentFileFullName);
			throw new DMReaderException(str, e);
		}
	}

	public String getDataSourceType() {
		return "file";
	}

	/**
	 * Read and parse the next line; returns null for skipped lines and at end of file.
	 */
	public IDMRecord getNextRecord() throws IOException, DMReaderException {		
		// bufferedReader must be open; after the end of a file it is null until hasNext opens the
		// next file.
		String line = bufferedReader.readLine();
		// The end is a null line or, when totalCount is positive, recordCount reaching it; either
		// way EOF is set and the reader is released.
		if(line == null || ( totalCount > 0 && recordCount == totalCount) ) {
			EOF = true;
			closeFile(bufferedReader);
			bufferedReader = null;
			return null;
		}
		fileRecCount++;
		recordCount++;
		if(startRecordLine > 0 && fileRecCount < this.startRecordLine)
			return null;	
		parseTimeStart = System.currentTimeMillis();
		IDMRecord record = parseRecord(line);	
		parseElapsedTime += (System.currentTimeMillis() - parseTimeStart);
		return record;
	}

	/*
	 * Parse the Source DMRecord
	 */
	private IDMRecord parseRecord(String line) throws DMReaderException {
		IDMRecord record = new DMRecord(columnMeta.size());
		DMKeyColumn key = new DMKeyColumn();
		record.setRawText(line);
		int col = 0;
		int base=0;
		int index=0;		
		boolean lastcol = false;
		// Walks the columns in metadata order, cutting at each delimiter from base; text after the
		// last needed delimiter is ignored, e.g. with 3 columns "a|b|c|d" yields a, b and c.
		for(col=0; col<columnMeta.size(); col++)
		{
			index = line.indexOf(delimiter, base);
			String stemp = "";
			// With no delimiter left, the rest of the line is the column and lastcol is set; a
			// further column with base at the line's end throws. For example, with 3 columns "a|b"
			// fails at the third column, while "a|b|" gives an empty third column.
			if(index == -1)
			{
				if(lastcol && base == line.length()){
					String s = Messages.getString("FileReader.ParseRecord.ColumnNotMatch", Long.valueOf(recordCount), Integer.valueOf(columnMeta.size()), Integer.valueOf(col));
					DMReaderException e = new DMReaderException(s);					
					throw e;				
				}					
				stemp = line.substring(base);
				base = line.length();
				lastcol = true;
			}
			else
			{
				stemp = line.substring(base, index);
				base = index+1;
			}

			int slen = stemp.length();
			// Each value's length must lie within the column's dataMinLength and dataMaxLength;
			// the error names the 1-based column and the limit that was broken.
			if(slen < columnMeta.get(col).dataMinLength || slen > columnMeta.get(col).dataMaxLength)
			{
				String s = Messages.getString(slen < columnMeta.get(col).dataMinLength ? "FileReader.ParseRecord.ColumnLengthLess" : "FileReader.ParseRecord.ColumnLengthGreater", Long.valueOf(recordCount), Integer.valueOf(col + 1),
						Integer.valueOf(slen < columnMeta.get(col).dataMinLength ? 
								columnMeta.get(col).dataMinLength : columnMeta.get(col).dataMaxLength),
								Integer.valueOf(slen));
				DMReaderException e = new DMReaderException(s);				
				throw e;
			}
			record.addData(stemp);			
			// Key values are added in column order to build the record's key.
			if (columnMeta.get(col).keyColumn)
				key.addKey(stemp);				
		}

		record.setKeyColumn(key);
		return record;
	}
}
