/*
 * Runs one data source reader as a thread: run() initializes once, opens the source, then read()
 * loops over hasNext()/getNextRecord() and pushes each non-null record onto the DMQueue. Once
 * initialization succeeds, run() always closes the queue's left end and calls close(), whatever
 * happened during open or read. runInitialization(), runOpen() and runRead() each turn a failure
 * into a logged error, a setError() call and a false return instead of a thrown exception.
 * Subclasses supply initialize, open, close, hasNext, getNextRecord and getDataSourceType. The
 * per-record timings gathered in read() are reported by printProcessTime() and getProcessTime().
 */
package com.lanmeren.dm.core;

import com.lanmeren.dm.dataqueue.DMQueue;
import com.lanmeren.dm.metadata.IJDBCMetadata;
import com.lanmeren.util.Log;
import com.lanmeren.util.Messages;

import java.io.IOException;
import java.io.PrintStream;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;

/**
 * Base DMReader class
 * 
 * All data reader plug-in should extends this class
 * 
 * This class implements Runnable; subclasses supply initialize(), open(), close(),
 * hasNext() and getNextRecord()
 * 
 *
 */
public abstract class DMReader extends DMPlugin implements Runnable {
	
	/**
	 * A single logger shared by every reader instance, since the field is static.
	 */
	protected static Log log = Log.logFor(DMReader.class);
	
	//Data queue for FIFO
	protected DMQueue dataQueue = null;
	//End of file indicator
	protected boolean EOF = false;
	
	//For meta data
	protected List<DMMetaColumn> columnMeta = null;
	
	//for MQ content
	protected String mqContentPath;
	
	// Metadata for all JDBC types.
	protected IJDBCMetadata jdbcMetadata;	
	
	public DMReader() {
		
	}
	
	public DMReader(PrintStream logger) {
		super(logger);
	}
		
	//Initialize required variables and connection
	protected boolean runInitialization() {
		// initialize() is skipped when initialized is already true. On failure the queue's left
		// end is closed here, because run() returns before its own finally block and would never
		// close it.
		try {
			if (! initialized){
				initialize();
			}
		}
		catch (DMReaderException ex) {
			log.error("Initialize error at reader plug-in [" + description + "]");
			setError(ex);
			String msg = MessageFormat.format(Messages.getString("DMReader.1"), getName());
			log.error(msg, ex);
			if (dataQueue != null) {
	            dataQueue.closeLeftEnd();
	        }
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the SQLException itself when it is the direct cause, after logging its SQL state and
	 * vendor error code. Otherwise it returns the wrapper unchanged, and the caller records
	 * whichever is returned as the error.
	 */
	private Throwable handleErrorPrintSQLExceptionInfo(DMReaderException e) {
		
		if (e.getCause() instanceof SQLException) {
			Throwable sqlEx = e.getCause();	
			String sqlState = ((SQLException) sqlEx).getSQLState();	
    		int sqlErrorCode = ((SQLException) sqlEx).getErrorCode(); 
    		String errorMsg = Messages.getString("DMReader.Error.3", getName(), sqlState, "" + sqlErrorCode);	
    		log.error(errorMsg);	
    		return sqlEx;	
		} else {	
			 return  e;	
		}
	}
	
	protected boolean runOpen() {
		Throwable error = null;
		// The catch order matters: DMReaderException first, then any other RuntimeException, then
		// any other Exception. OutOfMemoryError gets an extra memory-usage line, and any other
		// Throwable is caught last. The return value is decided in the catch blocks, but the
		// finally block still runs before the method returns.
		try {
			log.debug(Messages.getString("DMReader.Debug.1", getName(), "open()"));
			open();
			return true;
		} catch (DMReaderException dmException){	
			error = handleErrorPrintSQLExceptionInfo(dmException);
			return false;	
	    } catch (RuntimeException runtimeException) {
	    	error = runtimeException;
	    	return false;
	    } catch (Exception exception){	
	    	error = exception;
	    	return false;
	    }  catch (OutOfMemoryError oome) {
	    	error = oome;
	    	String errorMsg = Messages.getString("DMReader.Error.OOME", getName(), Messages.getMemoryUsage());
	    	log.error(errorMsg);
	    	return false;
	    } catch (Throwable fatelError) {
	    	error = fatelError;
	    	return false;	
		} finally {
	    	// error stays null only when open() succeeded, so a successful open logs just the two
	    	// debug lines.
	    	if (null != error) {
	    		String errorMsg = Messages.getString("DMReader.Error.1", getName(), error.getClass().getSimpleName(), "open()");
	    		log.error(errorMsg);
	    		setError(error);
	    		String errorMsgStackTrace = Messages.getString("DMReader.ExceptionMessage", getName(),  error.getMessage());
				log.error(errorMsgStackTrace, error);
	    	}
	    	log.debug(Messages.getString("DMReader.Debug.2", getName(), "open()"));
	    }
	}
	
	protected boolean runRead() {
		Throwable error = null;
		// Uses the same catch-and-report pattern as runOpen(), applied to read().
		try {
			log.debug(Messages.getString("DMReader.Debug.1", getName(), "read()"));
			read();
			return true;
		} catch (DMReaderException dmException){	
			error = handleErrorPrintSQLExceptionInfo(dmException);
			return false;	
	    } catch (RuntimeException runtimeException) {
	    	error = runtimeException;
	    	return false;
	    } catch (Exception exception){	
	    	error = exception;
	    	return false;
	    }  catch (OutOfMemoryError oome) {
	    	error = oome;
	    	String errorMsg = Messages.getString("DMReader.Error.OOME", getName(), Messages.getMemoryUsage());
	    	log.error(errorMsg);
	    	return false;
	    } catch (Throwable fatelError) {
	    	error = fatelError;
	    	return false;	
		} finally {
	    	if (null != error) {
	    		String errorMsg = Messages.getString("DMReader.Error.1", getName(), error.getClass().getSimpleName(), "read()");
	    		log.error(errorMsg);
	    		setError(error);
	    		String errorMsgStackTrace = Messages.getString("DMReader.ExceptionMessage", getName(),  error.getMessage());
				log.error(errorMsgStackTrace, error);
	    	}
	    	log.debug(Messages.getString("DMReader.Debug.2", getName(), "read()"));
	    }
	}
	
	/**
	 * Starts reading
	 */
	@Override
	public void run() {
		//Initialize
		if (! runInitialization())
			return;
		// The start time is set only after initialization succeeds. If initialization fails, both
		// process times keep their earlier values.
		startProcessTime = System.currentTimeMillis();
		try {
			// Open connection for reading
			if (runOpen())
				runRead();
		//Close the queue when reading ends
		} finally {
			if (dataQueue != null) {
		        dataQueue.closeLeftEnd();
		    }
			try {
				// close() runs even when open() failed, so a subclass close() must cope with a
				// source that was never fully opened.
				close();
			} //close connection
			catch (DMReaderException e) {//connection closing error
				setError(e);
				String error = Messages.getString("DMReader.ExceptionMessage", getName(), e.getMessage());
				log.error(error);
			}
			// The end time is recorded after close(), so it includes the time spent closing.
			endProcessTime = System.currentTimeMillis();	
		}	
	}
	
	private void handleErrorPrintLastSuccessRecord(Object lastRecord) {
		String errorMsg = null;
		if (null == lastRecord) {
			// With no last record, the message depends on the count: recordCount 0 yields "failed
			// begin read record", and any other count yields "last read record is missing".
			errorMsg = Messages.getString("DMReader.Error.2", getName(), "" + recordCount, recordCount == 0 ? "failed begin read record" : "last read record is missing");
		} else if (null != lastRecord && !(lastRecord instanceof IDMRecord)) {
			errorMsg = Messages.getString("DMReader.Error.2", getName(), "" + recordCount, "cannot identify last record value");
		} else {
			try {
				String pkvalue = getKeyValue((IDMRecord)lastRecord);
				errorMsg = Messages.getString("DMReader.Error.2", getName(), "" + recordCount, pkvalue);
			} catch (ClassCastException e) {
				errorMsg = Messages.getString("DMReader.Error.2", getName(), "" + recordCount, "cannot identify last record value");
			}
		} 
		log.error(errorMsg);
	}
	
	private String getKeyValue(IDMRecord record) {
		// Key columns from the column metadata come first, using each column's list position as
		// the record field index. For example, columns id(key), name, code(key) with data 7, a, X
		// give "key value = [id=7,code=X]"; the trailing comma is cut by the substring.
		StringBuilder pkvalue = new StringBuilder(255);
		if (null != columnMeta) {
			for (int index = 0; index < columnMeta.size(); index++ ) {
				DMMetaColumn meta = columnMeta.get(index);
				if (meta.keyColumn) {
					pkvalue.append(meta.getColumnName()).append("=").append(record.getData(index)).append(",");
				}
			}
			int length = pkvalue.length();
			if (length > 0) {
				return "key value = [" + pkvalue.substring(0, length - 1) + "]";
			}
		}
		// The builder is still empty here, because a non-empty metadata result has already
		// returned. When neither source yields keys, the result is "undefined pk columns".
		DMKeyColumn keyColumns = record.getKeyColumn();
		if (null != keyColumns) {
			int length = keyColumns.size();
			for (int index = 0; index < length; index++ ) {
				pkvalue.append(keyColumns.getKey(index)).append(',');
			}
			length = pkvalue.length();
			if (length > 0) {
				return "key value = [" + pkvalue.substring(0, length - 1) + "]";
			}
		}
		return "undefined pk columns";
	}
	/**
	 * Reads data and puts into queue
	 */
	protected void read() throws IOException, DMReaderException {
		// Holds the last record that went into the queue, so that a read failure can report where
		// reading stopped.
		Object lastSuccessfulRecord = null;
		int ret = 0;
		long t1=0, t2=0;
		
		while (hasNext()) {
			t1 = System.currentTimeMillis();
			Object record = null;	
			try {
				// A read error is logged with the last record's key and then rethrown, so that
				// runRead() still records it as the failure.
				record = getNextRecord(); //Read
			}  catch (IOException e) {
				handleErrorPrintLastSuccessRecord(lastSuccessfulRecord);
				throw e;
			} catch (DMReaderException e) {
				handleErrorPrintLastSuccessRecord(lastSuccessfulRecord);
				throw e;
			}
			t2 = System.currentTimeMillis();
			// readElapsedTime covers only getNextRecord(), not hasNext(). writeElapsedTime below
			// covers putIntoQueue().
			readElapsedTime += (t2 - t1);

			// A null record is skipped without queueing or write timing, and the loop continues as
			// long as hasNext() is true.
			if (record == null)
				continue;
								
			//Put into queue
			ret = putIntoQueue(record);
			writeElapsedTime += (System.currentTimeMillis() - t2);
			lastSuccessfulRecord = record;
			//Queue refused the record
			if (ret == -1) // DMQueue.close() called but data reading not complete
				break;
		}
	}
	
	public void printProcessTime() {
		printProcessTime(logger);
	}
	
	public void printProcessTime(PrintStream out) {
		// The start and end times are epoch milliseconds, printed as Dates.
		String msg = MessageFormat.format(Messages.getString("DMReader.8"), new Date(startProcessTime));
		out.println(msg);
		msg = MessageFormat.format(Messages.getString("DMReader.9"), new Date(endProcessTime));
		out.println(msg);
		msg = MessageFormat.format(Messages.getString("DMReader.10"), getName(), recordCount, readElapsedTime, parseElapsedTime, writeElapsedTime);
		out.println(msg);
	}
	
	public String getProcessTime() {
		String msg = 
				Messages.getString("DMReader.10", getName(), recordCount, readElapsedTime, parseElapsedTime, writeElapsedTime);
			return msg;
	}
		
	/**
	 * Sets DMQueue for FIFO
	 * @param dataQueue
	 */
	public void setDataQueue (DMQueue dataQueue) {
		this.dataQueue = dataQueue;
	}
	
	/**
	 * Puts a record object into queue
	 * @param record
	 * @throws DMReaderException
	 */
	protected int putIntoQueue (Object record) throws DMReaderException {
		
		// dataQueue is not null-checked, so setDataQueue() must be called before read() or
		// interrupt().
		int r = dataQueue.add(record); // Add to queue
		// A -1 while the right end is closed becomes an exception that aborts read(). Any other -1
		// is returned so that read() stops quietly.
		if (r == -1 && dataQueue.isRightEndClosed()) {//If queue is closed by right end
			String s = Messages.getString("DMReader.11");
			DMReaderException e = new DMReaderException(s);
			throw e;
		}
		return r;
	}
	
	public void interrupt() {
		// Close errors are ignored here, unlike in run(), where they are recorded with setError().
		dataQueue.closeLeftEnd();
        try { close(); } catch (DMReaderException e) { }
	}
	
	public abstract void initialize() throws DMReaderException;
	
	protected abstract void open() throws IOException, DMReaderException;
	
	protected abstract void close() throws DMReaderException;
	
	protected abstract IDMRecord getNextRecord() throws IOException, DMReaderException;
	
	protected abstract boolean hasNext() throws DMReaderException;
	
	public abstract String getDataSourceType();
	
	/**
	 * Sets UID of this plugin
	 * @param uid
	 */
	@Override
	public void setUID(String uid) {
		super.setUID(uid);
		// The queue's left end is named after the UID only when the queue is set before setUID().
		// A queue set afterwards is not renamed.
		if (dataQueue != null) 
			dataQueue.setLeftEndName(uid);
	}

	public String getMqContentPath() {
		return mqContentPath;
	}

	public void setMqContentPath(String mqContentPath) {
		this.mqContentPath = mqContentPath;
	}

	public String trimIVC(String data) throws DMReaderException {
		if (data == null)
			return null;
		StringBuffer sbuf = new StringBuffer();
		// Drops every char below 32, including tab, CR and LF, so "a\tb\n" becomes "ab". Null
		// input returns null.
		for (int i = 0; i < data.length(); i++) {
			char ch = data.charAt(i);
			//drop control characters only, keep all other unicode characters
			if (ch >= 32 )
				sbuf.append(ch);
		}
		return sbuf.toString();
	}
}
