package com.lanmeren.dm.file.nio;

import com.lanmeren.dm.core.DMContext;
import com.lanmeren.dm.core.DMKeyColumn;
import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMReader;
import com.lanmeren.dm.core.DMReaderException;
import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.core.IDMPluginFile;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.util.DMReaderEntryInfo;
import com.lanmeren.dm.util.DMReaderEntryUtil;
import com.lanmeren.util.Messages;
import com.lanmeren.util.StringUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * To read Variable Length file, such as CSV, PSV, etc.
 */
public class DMVarLenFileNIOReader extends DMReader implements IDMPluginFile {

	protected static final int BUFFER_SIZE = 1024 * 1024;
	protected ReadableByteChannel inputChannel = null;
	protected ByteBuffer buffer = null;
	protected int bufferReadSize = 0;
	protected byte[] linebytes = new byte[32000];

	// data files
	protected ArrayList<String> dataFileList = new ArrayList<String>();
	// control file
	protected ArrayList<String> controlFileList = new ArrayList<String>();
	// file record count. -1 is default not available
	protected ArrayList<Long> dataFileRecordCount = new ArrayList<Long>();
	// file size. -1 is default not available
	protected ArrayList<Long> dataFileSize = new ArrayList<Long>();
	// file currently being read, full name including path
	protected String currentFileFullName;
	// file currently being read, only name without path, e.g. abc.txt
	protected String currentFileShortName;
	// control file currently being read
	protected String currentControlFile;
	// if the job includes multiple files for this object
	protected boolean multipleFiles = false;
	// flag to ask reader to wait for next file from another thread
	// if this is false, job will be stopped after last file of this object
	// if this is true, reader will wait for next file signal after last record of
	// every file of this object.
	protected boolean waitForNextFile = false;
	// flag to send signal to reader to continue reading next file
	protected boolean readyForNextFile = false;
	// flag for the reader is waiting for next file signal
	protected boolean waitingForNextFileSignal = false;
	// current index of file list to be read
	protected int currentFileNumber = 0;
	// total count of data to be read in all files of this data stream
	protected Long totalCount = 0L;
	// line count read in current data file
	protected Long fileRecCount = 0L;

	protected boolean bIgnoreError = false;
	protected boolean bIgnoreEmptyLine = false;
	protected boolean bTrimData = false;
	protected long startRecordLine = 0l;
	protected long limitedRecord = 0l;
	protected long ignoreErrorCount = 0l;
	protected long errorCount = 0l;
	protected String delimiter = "|";
	protected int deliLength = 1;
	protected byte[] delimiterBytes = null;
	protected long parseTimeStart = 0l;
	protected boolean bEncoding = false;
	protected String fileEncoding = "";
	protected long timeOfDataRead = 0;
	protected int countOfDataRead = 0;

	protected enum EOLTYPE {
		NL, CRNL, CR
	}

	protected EOLTYPE endLineType = EOLTYPE.NL;
	public final String eofMark = "*** EOF ***";

	@Override
	protected void open() throws IOException, DMReaderException {
		// nextFile() advances currentFileNumber, so the first file read is index 0 and later calls
		// go on from there.
		inputChannel = nextFile(); // this can be null if number exceeds array size
		if (inputChannel == null) {
			// since it had been checked in initialize() method, the dataFileList can't be
			// null
			throw new DMReaderException("Unable to get next file.");
		}

		// A first block of -1 means the stream was at end before any byte was read. That is
		// treated as a failure, so an empty first file aborts open().
		bufferReadSize = loadDataBlock();
		if (bufferReadSize == -1) {
			throw new DMReaderException("Unable to read data block from file.");
		}
		probeNewlineType();
	}

	@Override
	protected void close() throws DMReaderException {
		try {
			if (inputChannel != null) {
				closeFile(inputChannel);
			}
		} catch (DMReaderException e) {
			e.printStackTrace();
		}
		// Totals are added to the shared context on close only; DMReader.run calls close() after
		// an error too.
		DMContext.addRecordRead(recordCount);
		DMContext.addRecordError3(errorCount);
		log.message("File read operation time=" + timeOfDataRead + "ms, read count=" + countOfDataRead);
	}

	@Override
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
		// the data length mismatch check should be done inside parseRecord(line)

		String deli = prop.getProperty("DELIMITER");
		if (deli == null || deli.equals("")) {
			DMReaderException e = new DMReaderException(Messages.getString("System.Initial.DelimiterEmpty"));
			throw e;
		}
		// A one-character value is used as is. Longer values go through getDelimiterString, and an
		// empty result there means the name was not recognized.
		if (deli.length() == 1) {
			delimiter = deli;
		} else {
			delimiter = StringUtil.getDelimiterString(deli);
			if (delimiter.equals("")) {
				DMReaderException e = new DMReaderException(Messages.getString("System.Initial.DelimiterIllegal"));
				throw e;
			}
		}

		log.message("The delimiter is '" + delimiter + "'");
		deliLength = delimiter.length();
		// Uses the platform default charset no matter what ENCODING says; only length and the
		// string are used while parsing.
		delimiterBytes = delimiter.getBytes();

		String startline = prop.getProperty("START_RECORD_LINE");
		if (!(startline == null || startline.equals(""))) {
			startRecordLine = prop.getPropertyInt("START_RECORD_LINE");
		}

		String limitedrec = prop.getProperty("LIMITED_RECORD");
		if (!(limitedrec == null || limitedrec.equals(""))) {
			limitedRecord = prop.getPropertyInt("LIMITED_RECORD");
		}

		String stemp = prop.getProperty("ENCODING");
		if (!StringUtil.isBlank(stemp)) {
			fileEncoding = stemp;
			bEncoding = true;
		}

		stemp = prop.getProperty("IGNORE_ERROR");
		if (!StringUtil.isBlank(stemp)) {
			if (stemp.equalsIgnoreCase("true")) {
				bIgnoreError = true;
			} else {
				bIgnoreError = false;
			}
		}

		stemp = prop.getProperty("IGNORE_EMPTYLINE");
		if (!StringUtil.isBlank(stemp)) {
			if (stemp.equalsIgnoreCase("true")) {
				bIgnoreEmptyLine = true;
			} else {
				bIgnoreEmptyLine = false;
			}
		}

		String ignoreerrcnt = prop.getProperty("IGNORE_ERROR_COUNT");
		if (!(ignoreerrcnt == null || ignoreerrcnt.equals(""))) {
			ignoreErrorCount = prop.getPropertyInt("IGNORE_ERROR_COUNT");
		}

		// if true, trim data to column specified length if data length exceeds it
		String trimData = prop.getProperty("TRIM_DATA");
		if (!StringUtil.isBlank(trimData)) {
			bTrimData = Boolean.valueOf(trimData);
		}
		buffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
		initialized = true;
	}

	@Override
	public String getDataFile() {
		// Throws if no file has been set or added yet.
		return dataFileList.get(0);
	}

	@Override
	public void setDataFile(String filePath) {
		// Replaces only the first entry and leaves multipleFiles unchanged. Its parallel lists
		// stay the same size, with -1 meaning unknown.
		if (dataFileList.size() == 0) {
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
	 * Add a file path to the data file list.
	 * 
	 * @param file
	 * @return number of files in list
	 */
	@Override
	public int addDataFile(String file) {
		dataFileList.add(file);
		dataFileRecordCount.add(new Long(-1));
		dataFileSize.add(new Long(-1));
		controlFileList.add("");
		// The four lists are kept parallel by index; multipleFiles turns on once a second file is
		// added.
		if (dataFileList.size() > 1) {
			multipleFiles = true;
		}
		return dataFileList.size();
	}

	/**
	 * Add a file path with record count and size to the data file list.
	 * 
	 * @param file
	 * @param count
	 * @param size
	 * @return number of files in list
	 */
	@Override
	public int addDataFile(String file, Long count, Long size) {
		dataFileList.add(file);
		dataFileRecordCount.add(count);
		dataFileSize.add(size);
		controlFileList.add("");
		if (dataFileList.size() > 1) {
			multipleFiles = true;
		}
		return dataFileList.size();
	}

	@Override
	public void setDataFileRecordCount(int n, Long count) {
		dataFileRecordCount.set(n, count);
	}

	@Override
	public void setDataFileSize(int n, Long size) {
		dataFileSize.set(n, size);
	}

	@Override
	public void setControlFile(int n, String controlFile) {
		controlFileList.set(n, controlFile);
	}

	public boolean isMultipleFiles() {
		return multipleFiles;
	}

	public void setMultipleFiles(boolean b) {
		multipleFiles = b;
	}

	public boolean isWaitForNextFile() {
		return waitForNextFile;
	}

	public void setWaitForNextFile(boolean b) {
		waitForNextFile = b;
	}

	public boolean isReadyForNextFile() {
		return readyForNextFile;
	}

	public boolean isWaitingForNextFileSignal() {
		return waitingForNextFileSignal;
	}

	public synchronized void setReadyForNextFile(boolean b) {
		readyForNextFile = b;
		notify();
	}

	@Override
	protected boolean hasNext() throws DMReaderException {
		// limitedRecord 0 means no limit. The test is equality, so it relies on recordCount
		// growing by one per counted record.
		if (limitedRecord != 0 && recordCount == limitedRecord) {
			return false;
		}

		if (!multipleFiles) {
			return !EOF; // EOF indicates if current read position is end of current file
		} else {
			if (!EOF) {
				return true;
			} else {
				// end of current file reached
				if (inputChannel != null) {
					closeFile(inputChannel);
					inputChannel = null;
				}
				if (waitForNextFile) {
					// With waiting on, the reader stops after the last file instead of waiting for
					// a signal that would never come.
					if (currentFileNumber == dataFileList.size()) {
						return false; // all files had been read
					}
					// have more files to read, wait for signal from control thread
					// send EOF mark to the data queue first
					waitingForNextFileSignal = true;
					// The EOF mark goes into the same data queue as the records, so consumers can
					// tell where each file ends before the reader blocks.
					putIntoQueue(eofMark);
					try {
						// The loop polls every 100 ms as well as waking on notify() from
						// setReadyForNextFile, so a signal set before the wait starts is still
						// seen.
						while (!readyForNextFile) {
							synchronized (this) {
								wait(100);
							}
						}
					} catch (InterruptedException e) {
						String msg = Messages.getString("FileReader.Interrupted", e.getMessage());
						throw new DMReaderException(msg, e);
					}
					waitingForNextFileSignal = false;
				}

				// now can read next file
				fileRecCount = 0L;
				inputChannel = nextFile(); // this can be a NULL pointer if next file number is larger than array size
				if (inputChannel == null) {
					return false; // all files had been read
				} else {
					bufferReadSize = loadDataBlock();
					if (bufferReadSize == -1) {
						throw new DMReaderException("Unable to load data block from file.");
					}
					probeNewlineType();
					return true;
				}
			}
		}
	}

	protected ReadableByteChannel nextFile() throws DMReaderException {
		if (currentFileNumber == dataFileList.size()) {
			return null;
		}

		int count = currentFileNumber++;
		currentFileFullName = dataFileList.get(count);
		currentControlFile = controlFileList.get(count);
		try {
			DMReaderEntryInfo ze = DMReaderEntryUtil.getReaderEntryInfo(getClass(), currentFileFullName, fileEncoding,
					prop);
			currentFileShortName = ze.getEntryName();
			log.message("Reading File=" + ze.getEntryDetailName() + ", ControlFile=" + currentControlFile);
			ReadableByteChannel rbc = Channels.newChannel(ze.getEntryStream());
			// The ready flag is cleared per file, so each later file needs its own signal.
			readyForNextFile = false;
			EOF = false;
			return rbc;
		} catch (DMReaderException e) {
			throw e;
		}
	}

	protected void closeFile(ReadableByteChannel channel) throws DMReaderException {
		try {
			if (channel != null && channel.isOpen()) {
				channel.close();
			}
		} catch (IOException e) {
			String str = Messages.getString("FileReader.FileCloseError", currentFileFullName);
			throw new DMReaderException(str, e);
		}
	}

	@Override
	public String getDataSourceType() {
		return "file";
	}

	protected int loadDataBlock() throws DMReaderException {
		try {
			long t1 = System.currentTimeMillis();
			// clear then flip leaves position 0 and limit n. When read returns -1, the limit
			// becomes 0, so hasRemaining() is false and the caller sees the -1.
			buffer.clear();
			int n = inputChannel.read(buffer);
			buffer.flip();
			timeOfDataRead += System.currentTimeMillis() - t1;
			countOfDataRead++;
			return n;
		} catch (IOException e) {
			throw new DMReaderException(e);
		}

	}

	protected void probeNewlineType() {
		// Only the first line break in the first data block of each file is checked. If that block
		// holds no CR or LF, the type from the previous file is kept.
		for (int i = 0; i < bufferReadSize; i++) {
			if (buffer.get(i) == '\n') {
				if (i == 0) {
					endLineType = EOLTYPE.NL;
				} else if (buffer.get(i - 1) == '\r') {
					endLineType = EOLTYPE.CRNL;
				} else {
					endLineType = EOLTYPE.NL;
				}
				break;
			}
			if (buffer.get(i) == '\r') {
				// A CR at the very end of the block cannot be paired with a following LF, because
				// that byte has not been read yet, so it is taken as CR.
				if (i == bufferReadSize - 1) {
					endLineType = EOLTYPE.CR;
				} else if (buffer.get(i + 1) == '\n') {
					endLineType = EOLTYPE.CRNL;
				} else {
					endLineType = EOLTYPE.CR;
				}
				break;
			}
		}

		if (endLineType == EOLTYPE.NL) {
			log.message("File content's line terminated char is NL");
		} else if (endLineType == EOLTYPE.CRNL) {
			log.message("File content's line terminated char is CR + NL");
		} else {
			log.message("File content's line terminated char is CR");
		}
	}

	protected String getNextLine() throws DMReaderException {
		int start = 0;
		byte b;
		while (true) {
			// refill line buffer if there is no new line return
			while (buffer.hasRemaining()) {
				b = buffer.get();
				// LF ends a line, and so does CR in a file probed as CR-only.
				if (b == '\n' || (b == '\r' && endLineType == EOLTYPE.CR)) {
					if (endLineType == EOLTYPE.CRNL && start > 0 && linebytes[start - 1] == '\r') {
						// In CRNL mode the CR was already copied into linebytes, so dropping the
						// last byte removes it. A lone LF line in a CRNL file keeps all its
						// bytes.
						--start;
					}
					if (bEncoding) {
						try {
							return new String(linebytes, 0, start, fileEncoding);
						} catch (UnsupportedEncodingException e) {
							throw new DMReaderException(e);
						}
					} else {
						return new String(linebytes, 0, start);
					}
				}
				// The line buffer doubles whenever it is full (32000, 64000, 128000 ...), so a
				// line has no fixed length limit; the grown array is kept for later lines.
				if (start == linebytes.length) {
					linebytes = Arrays.copyOf(linebytes, linebytes.length * 2);
				}
				linebytes[start++] = b;
			}
			bufferReadSize = loadDataBlock();
			if (bufferReadSize != -1) {
				continue;
			}

			// reach end of stream
			if (start == 0) {
				// returns null if nothing to return
				return null;
			}
			if (bEncoding) {
				try {
					return new String(linebytes, 0, start, fileEncoding);
				} catch (UnsupportedEncodingException e) {
					throw new DMReaderException(e);
				}
			} else {
				return new String(linebytes, 0, start);
			}
		}
	}

	@Override
	public IDMRecord getNextRecord() throws IOException, DMReaderException {
		String line = getNextLine();
		// totalCount above 0 caps records across all files. Zero means no cap.
		if (line == null || (totalCount > 0 && recordCount == totalCount)) {
			EOF = true;
			closeFile(inputChannel); // inputChannel is supposed to be not null
			inputChannel = null;
			return null; // got the end of file
		}

		// skip the start rows and empty lines if any
		// fileRecCount is line count of current file
		fileRecCount++;
		if (startRecordLine > 0 && fileRecCount < startRecordLine) {
			// A null return here means the line was skipped, not end of file. EOF is only set
			// above.
			return null;
		}
		if (bIgnoreEmptyLine && line.equals("")) {
			return null;
		}

		// recordCount counts only lines that reach parsing, including ones that later fail, and it
		// is the record number used in error messages.
		recordCount++;
		parseTimeStart = System.currentTimeMillis();
		IDMRecord record = parseRecord(line);
		parseElapsedTime += System.currentTimeMillis() - parseTimeStart;
		return record;
	}

	private IDMRecord parseRecord(String line) throws DMReaderException {
		IDMRecord record = new DMRecord(columnMeta.size());
		DMKeyColumn key = new DMKeyColumn();

		int col = 0;
		int base = 0;
		int index = 0;
		boolean lastcol = false;
		String stemp;
		int slen;
		for (col = 0; col < columnMeta.size(); col++) {
			// data type 4: value taken from the column name, not from the line
			if (columnMeta.get(col).dataType == 4) {
				stemp = "";
				if (columnMeta.get(col).columnName.startsWith("%")) {
					if (columnMeta.get(col).columnName.equals("%DATAFILE%")) {
						stemp = currentFileShortName;
					} else if (columnMeta.get(col).columnName.equals("%CONTROLFILE%")) {
						stemp = currentControlFile;
					} else {
						stemp = columnMeta.get(col).columnName;
					}
				} else {
					stemp = columnMeta.get(col).columnName;
				}
				record.addData(stemp);

				// add the key column info
				if (columnMeta.get(col).keyColumn) {
					key.addKey(stemp);
				}
				continue;
			}

			// The delimiter is searched as a literal string from base, which is just past the
			// previous delimiter, so no quoting or escaping is recognized.
			index = line.indexOf(delimiter, base);
			final DMMetaColumn metacol;

			if (index == -1) {
				// lastcol means the previous column already took the rest of the line; with no
				// delimiter and nothing left, the line has too few fields. Extra fields beyond the
				// meta are never detected and are silently ignored.
				if (lastcol == true && base == line.length()) {
					// no data left for this column: the line has fewer fields than the
					// column meta
					if (bIgnoreError)
						errorCount++;
					// This amounts to failing unless IGNORE_ERROR is true and the error count is
					// still within IGNORE_ERROR_COUNT. The same test repeats for every error
					// below, and in ignore mode errorCount is raised first, so the nth error is
					// compared as n.

					String s = Messages.getString("FileReader.ParseRecord.ColumnNotMatch",
							Long.valueOf(recordCount), // record number
							Integer.valueOf(columnMeta.size()), // expected columns
							Integer.valueOf(col)); // actual columns
					if (!(bIgnoreError && (!bIgnoreError || errorCount <= ignoreErrorCount))) {
						DMReaderException e = new DMReaderException(s);
						throw e;
					}
					log.error(s);
					// An ignored bad line returns null just like a skipped line. recordCount has
					// already been incremented for it.
					return null;
				} else {
					// With no further delimiter, the rest of the line is this column's value.
					// Setting base to the length marks that the line is used up for later columns.
					stemp = line.substring(base);
					base = line.length();
					lastcol = true;
				}
			} else {
				stemp = line.substring(base, index);
				// base skips the full delimiter length, because multi-character delimiters are
				// allowed.
				base = index + deliLength;
			}

			// check column length meta
			metacol = columnMeta.get(col); // for column information
			slen = stemp.length();
			// Length is checked in UTF-16 chars after decoding and before trimming, so padding
			// spaces count toward the min and max.
			if (slen < metacol.dataMinLength || slen > metacol.dataMaxLength) {
				if (slen < metacol.dataMinLength) {
					if (bIgnoreError) {
						errorCount++;
					}
					log.error("Column length error, data=" + stemp);

					String s = Messages.getString("FileReader.ParseRecord.ColumnLengthLess", Long.valueOf(recordCount),
							Integer.valueOf(col + 1),
							Integer.valueOf(columnMeta.get(col).dataMinLength), Integer.valueOf(slen));
					if (!(bIgnoreError && (!bIgnoreError || errorCount <= ignoreErrorCount))) {
						DMReaderException e = new DMReaderException(s);
						throw e;
					}
					return null;
				} else {
					if (!bTrimData) {
						if (bIgnoreError) {
							errorCount++;
						}
						log.error("Column length error, data=" + stemp);

						String s = Messages.getString("FileReader.ParseRecord.ColumnLengthGreater",
								Long.valueOf(recordCount), Integer.valueOf(col + 1),
								Integer.valueOf(columnMeta.get(col).dataMaxLength), Integer.valueOf(slen));
						if (!(bIgnoreError && (!bIgnoreError || errorCount <= ignoreErrorCount))) {
							DMReaderException e = new DMReaderException(s);
							throw e;
						}
						return null;
					} else {
						// truncate the data if need trim to max length
						slen = metacol.dataMaxLength;
						stemp = stemp.substring(0, slen);
					}
				}
			}

			// nullif in column meta
			if (metacol.getNullif() != null && metacol.getNullif().equals(stemp)) {
				stemp = null;
			} else {
				if (metacol.getTrim()) {
					stemp = stemp.trim();

					// replace the SUBSTITUTE control char (0x1A) with a space
					char ch1 = 0x1a;
					// This replacement runs only for columns with trim enabled, and after the
					// trim, so a 0x1A at an edge becomes a space that stays.
					stemp = stemp.replace(ch1, ' ');
				}

				// reformat date/time columns
				if (metacol.useOutputFormat) {
					// Date/time types 2, 3, 6 and 7 are rewritten only when an output format is
					// set. Without an input format the value must already parse in the output
					// format, which both checks and normalizes it.
					switch (metacol.dataType) {
					case 2:
					case 3:
					case 6:
					case 7:
						if (metacol.useInputFormat) {
							try {
								stemp = metacol.outSDF.format(metacol.inSDF.parse(stemp));
							} catch (ParseException e) {
								if (bIgnoreError) {
									errorCount++;
								}
								String errmsg = e.getMessage();
								log.error(errmsg);
								if (!(bIgnoreError && (!bIgnoreError || errorCount <= ignoreErrorCount))) {
									DMReaderException ex = new DMReaderException(errmsg);
									throw ex;
								}
								return null;
							}
						} else {
							try {
								stemp = metacol.outSDF.format(metacol.outSDF.parse(stemp));
							} catch (ParseException e) {
								if (bIgnoreError) {
									errorCount++;
								}
								String errmsg = e.getMessage();
								log.error(errmsg);
								if (!(bIgnoreError && (!bIgnoreError || errorCount <= ignoreErrorCount))) {
									DMReaderException ex = new DMReaderException(errmsg);
									throw ex;
								}
								return null;
							}
						}
						break;
					}
				}
			}

			record.addData(stemp);

			// add the key column info
			if (metacol.keyColumn) {
				key.addKey(stemp);
			}
		}

		record.setKeyColumn(key);
		return record;
	}

}
