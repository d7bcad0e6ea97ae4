/*
 * Batch-inserts rows, given as maps from column name to string value, through one prepared insert
 * statement. The caller sets a connection, may call initialize to load string converters, prepares
 * the insert SQL and then calls write. write turns each map into a record in column-metadata
 * order, and writeRecord binds each output column by its type code, adds the row to the batch and
 * flushes or commits at fixed record intervals. write then flushes any remaining rows and commits
 * when auto-commit is off. Date strings are parsed with SimpleDateFormat instances held as fields,
 * and those are not thread-safe.
 */
package com.lanmeren.dm.joiner;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.core.DMWriterException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.util.DMConverter;
import com.lanmeren.util.DMConverterFactory;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.rowset.serial.SerialClob;

public class JoinerJDBCBatchWriter {
	protected Connection dbCon = null;
	protected PreparedStatement pstmtInsert = null;
	protected List<DMMetaColumn> columnMeta = null;
	/**
	 * Counts the records of the current write call, starting at 1, and writeRecord tests it
	 * against batchRecord and commitRecord.
	 */
	protected int recordCount = 0;
	/**
	 * Must be non-zero, since writeRecord takes recordCount modulo this value.
	 */
	protected int batchRecord = 200; 
	protected int commitRecord = 1000; 
	/**
	 * True while rows have been added since the last executeBatch, so write knows to flush the
	 * remainder.
	 */
	protected boolean bNeedExecuteBatch = false;
	/**
	 * Only affects type 0 columns; the other types always treat an empty string as NULL, except
	 * CLOB.
	 */
	protected boolean bEmptyAsNull = false;
	
	/**
	 * Stays null unless initialize loads converters; applied to every non-null type 0 value.
	 */
	protected List<DMConverter> converters;
	protected String convert_ext_cfg = null;

	/**
	 * getDate and getDateTime pick one of these formats by the input's length and by the character
	 * at index 4.
	 */
	protected SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");
	protected SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMddHHmmss");
	protected SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd");
	protected SimpleDateFormat sdf4 = new SimpleDateFormat("yyyy/MM/dd");
	protected SimpleDateFormat sdf5 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	protected SimpleDateFormat sdf6 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	protected SimpleDateFormat sdf7 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
	protected SimpleDateFormat sdf8 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.S");	

	public JoinerJDBCBatchWriter() {
		
	}

	public JoinerJDBCBatchWriter(Connection con) {
		dbCon = con;
	}

	/**
	 * initialize, load converter configuration
	 */
	public void initialize() throws Exception {
		// Converters are loaded only when the factory reports that the configuration calls for
		// them.
		if ( DMConverterFactory.useTurnKey(convert_ext_cfg) ) {
			try {
				converters = DMConverterFactory.getConverter(convert_ext_cfg);
			} catch (Exception e) {
				throw new Exception("Unable to load converter module. " + e.getMessage(),e);
			}
		}
	}
	
	/**
	 * assign connection object to writer.
	 * @param con
	 */
	public void setConnection(Connection con) {
		dbCon = con;
	}

	/**
	 * prepare insert statement
	 * @param sql
	 * @throws SQLException
	 */
	public void setInsertStatement(String sql) throws SQLException {
		// dbCon must be set first. Placeholders must follow the order of the output columns in the
		// metadata.
		pstmtInsert = dbCon.prepareStatement(sql);
	}

	public int write(List<DMMetaColumn> columnMeta, Collection<Map<String, String>> data) throws Exception {
		// The counter is reset on each call, so batch and commit intervals restart with every
		// write.
		this.recordCount = 0;
		this.columnMeta = columnMeta;

		Iterator<Map<String, String>> it = data.iterator();
		while (it.hasNext()) {
			Map<String, String> map = it.next();
			try {
				IDMRecord record = new DMRecord();
				
				for (int i = 0; i < columnMeta.size(); i++) {
					// Map keys must be upper case. A missing key adds null, which binds as NULL
					// for the string-based types.
					String cname = columnMeta.get(i).columnName.toUpperCase();
					// The record's value index matches the metadata index i, which writeRecord
					// relies on.
					record.addData(map.get(cname));
				}
				
				// The counter is incremented before writing, so with batchRecord 200 the 200th
				// record triggers executeBatch.
				recordCount++;
				writeRecord(record);
			} catch (DMWriterException e) {				
				throw e;
			}
		}
		
		// Flushes the tail: for 450 records, batches run at 200 and 400, and the last 50 are sent
		// here.
		if (bNeedExecuteBatch) {
			try {
				pstmtInsert.executeBatch();
			} catch (SQLException e) {
				// The chained exception often carries the driver's actual cause, so it is
				// preferred when present.
				SQLException e1 = e.getNextException();
				if ( e1 != null ) {
					throw new Exception(e1);
				} else {
					throw new Exception(e);
				}
			}
			bNeedExecuteBatch = false;
		}
		
		// Commits the records after the last multiple of commitRecord, for example records 1001 to
		// 1450.
		if (!dbCon.getAutoCommit()) {
			dbCon.commit();
		} 

		return recordCount;
	}

	protected void writeRecord(IDMRecord record) throws DMWriterException {
		try {
			// n is the 1-based parameter index and advances only for output columns, while i
			// indexes the record.
			int n = 1;
			for (int i = 0; i < columnMeta.size(); i++) {
				if ( columnMeta.get(i).getOutputColumn() ) {
					switch (columnMeta.get(i).getType()) {
						case 0:
							String data = record.getData(i);
							// The literal text "null" also becomes NULL. Trimming happens before
							// the converters run.
							if (data == null || data.equals("null") || (bEmptyAsNull && data.equals(""))) {
								pstmtInsert.setNull(n++, java.sql.Types.VARCHAR);
							} else {
								if ( columnMeta.get(i).trim ) {
									data = data.trim();
								}
								
								try {
									data = DMConverterFactory.runConverters(converters, data);
								} catch (UnsupportedEncodingException e) {
									throw new RuntimeException(e);
								}
								
								pstmtInsert.setString(n++, data);
							}
							break;
						case 1:
							if (record.getData(i) == null || record.getData(i).equals("") || record.getData(i).equals("null")) {
								pstmtInsert.setNull(n++, java.sql.Types.BIGINT);
							} else {
								// Values that are not plain integers are passed through unchanged with setObject.
								try {
									// NumberFormatException extends IllegalArgumentException, so a
									// value like "12.5" falls back to binding the raw string. n is
									// advanced once for either branch.
									pstmtInsert.setObject(n, Long.parseLong(record.getData(i)));									
								} catch (IllegalArgumentException e) {
									pstmtInsert.setObject(n, record.getData(i));
								}
								n++;
							}
							break;
						case 5:
							String number = "";
							try {
								if ( record.getData(i) != null && !record.getData(i).equals("") && !record.getData(i).equals("null") ) {
									number = record.getData(i);
									
									// Columns with a maximum length of 14 or less are bound as a
									// double, and longer ones as a BigDecimal that keeps every
									// digit. Malformed text throws NumberFormatException, which
									// reaches the RuntimeException handler.
									if ( columnMeta.get(i).dataMaxLength <= 14 ) {
										pstmtInsert.setDouble(n++, Double.parseDouble(number));
									} else {
										pstmtInsert.setBigDecimal(n++, new BigDecimal(number));
									}
								} else {
									pstmtInsert.setNull(n++, java.sql.Types.DECIMAL);
								}
							} catch (NumberFormatException e) {
								throw e;
							}
							break;
						case 2:
							if (record.getData(i) == null || record.getData(i).equals("") || record.getData(i).equals("null")) {
								pstmtInsert.setNull(n++, java.sql.Types.DATE);
							} else {
								String date = record.getData(i);
								// getDate returns null for an unrecognised or unparseable value.
								pstmtInsert.setDate(n++, getDate(date));
							}
							break;
						case 3:
							if (record.getData(i) == null || record.getData(i).equals("") || record.getData(i).equals("null")) {
								pstmtInsert.setNull(n++, java.sql.Types.TIMESTAMP);
							} else {
								String date = record.getData(i);
								// Types 3 and 7 accept only forms with a time part, so an
								// 8-character yyyyMMdd value yields null.
								pstmtInsert.setTimestamp(n++, getDateTime(date));
							}
							break;
						case 6:
							if (record.getData(i) == null || record.getData(i).equals("") || record.getData(i).equals("null")) {
								pstmtInsert.setNull(n++, java.sql.Types.TIME);
							} else {
								String time = record.getData(i);
								// Time.valueOf needs hh:mm:ss and throws IllegalArgumentException
								// otherwise.
								pstmtInsert.setTime(n++, Time.valueOf(time));
							}
							break;
						case 7:
							if (record.getData(i) == null || record.getData(i).equals("") || record.getData(i).equals("null")) {
								pstmtInsert.setNull(n++, java.sql.Types.TIMESTAMP);
							} else {
								String timestamp = record.getData(i);
								pstmtInsert.setTimestamp(n++, getDateTime(timestamp));
							}
							break;
						case 8:
							// Binary columns read raw bytes rather than the string value.
							byte[] blobbyte = record.getDataBytes(i);								
							if (blobbyte == null) {
								pstmtInsert.setNull(n++, java.sql.Types.BLOB);
							}
							else {
								pstmtInsert.setBytes(n++, blobbyte);
							}
									
							break;
						case 9:
							String s = record.getData(i);
							// Only null maps to NULL here; an empty string becomes an empty CLOB.
							if (s == null) {
								pstmtInsert.setNull(n++, java.sql.Types.CLOB);
							}
							else {
								Clob clob = new SerialClob(s.toCharArray());
								pstmtInsert.setClob(n++, clob);
							}
							break;
						default:
							// Unknown type codes pass the string to the driver for conversion.
							pstmtInsert.setObject(n++, record.getData(i));
							break;
					}
				}
			}
			pstmtInsert.addBatch();
			bNeedExecuteBatch = true;
			// The batch runs at every multiple of batchRecord: records 200, 400, and so on.
			if ( (recordCount % batchRecord == 0) ) {
				pstmtInsert.executeBatch();
				bNeedExecuteBatch = false;
			} 
			
			// Commits are independent of batch flushes. 1000 is a multiple of 200, so each commit
			// follows a flush; with other values, rows still in the batch would wait for a later
			// commit.
			if ( (recordCount % commitRecord == 0) && !dbCon.getAutoCommit()) {
				dbCon.commit();
			}
	    } catch (SQLException e) {
			String msg = "Write record failed at record " + recordCount + "\n"
			+ record.toString();

	    	// The chained driver exception is printed to stderr because the thrown exception wraps
	    	// only e.
	    	if ( e.getNextException() != null ) {
	    		e.getNextException().printStackTrace();
	    	}
			
			StringBuffer sbuf = new StringBuffer();
			
			for (int ncol = 0; ncol < columnMeta.size(); ncol++) {
				sbuf.append(columnMeta.get(ncol).getColumnName()).append("=");
				sbuf.append(record.getData(ncol)).append("\n");	
			}

			throw new DMWriterException(msg, e);
		}
		catch (RuntimeException e1) {
			StringBuffer sbuf = new StringBuffer();
			
			String msg = "Write record failed at record " + recordCount;
			sbuf.append(msg).append("\n");
			
			for (int ncol = 0; ncol < columnMeta.size(); ncol++) {
				sbuf.append(columnMeta.get(ncol).getColumnName()).append("=");
				sbuf.append(record.getData(ncol)).append("\n");	
			}
			
			throw e1;
		}
	}

	/**
	 * The format is chosen by length and separator. For example, a 10-character value with '-' at
	 * index 4 uses yyyy-MM-dd, and 21 characters with '.' at index 19 uses one fractional digit.
	 * Any parsed time part stays in the millisecond value.
	 */
	protected Date getDate(String ds) {
		try {
			int len = ds.length();
			java.util.Date d = null;
			if (len == 8) {
				d = sdf1.parse(ds);
				return new Date(d.getTime());
			} else if (len == 14) {
				d = sdf2.parse(ds);
				return new Date(d.getTime());
			} else if (len == 10 && ds.charAt(4) == '-') {
				d = sdf3.parse(ds);
				return new Date(d.getTime());
			} else if (len == 10 && ds.charAt(4) == '/') {
				d = sdf4.parse(ds);
				return new Date(d.getTime());
			} else if (len == 19 && ds.charAt(4) == '-') {
				d = sdf5.parse(ds);
				return new Date(d.getTime());
			} else if (len == 19 && ds.charAt(4) == '/') {
				d = sdf6.parse(ds);
				return new Date(d.getTime());
			} else if (len == 21 && ds.charAt(4) == '-' && ds.charAt(19) == '.') {
				d = sdf7.parse(ds);
				return new Date(d.getTime());
			} else if (len == 21 && ds.charAt(4) == '/' && ds.charAt(19) == '.') {
				d = sdf8.parse(ds);
				return new Date(d.getTime());
			} else {
				return null;
			}
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Accepts the same date-time forms as getDate but no date-only forms; other lengths or parse
	 * failures return null.
	 */
	protected Timestamp getDateTime(String ds) {
		try {
			int len = ds.length();
			java.util.Date d = null;
			if (len == 14) {
				d = sdf2.parse(ds);
				return new Timestamp(d.getTime());
			} else if (len == 19 && ds.charAt(4) == '-') {
				d = sdf5.parse(ds);
				return new Timestamp(d.getTime());
			} else if (len == 19 && ds.charAt(4) == '/') {
				d = sdf6.parse(ds);
				return new Timestamp(d.getTime());
			} else if (len == 21 && ds.charAt(4) == '-' && ds.charAt(19) == '.') {
				d = sdf7.parse(ds);
				return new Timestamp(d.getTime());
			} else if (len == 21 && ds.charAt(4) == '/' && ds.charAt(19) == '.') {
				d = sdf8.parse(ds);
				return new Timestamp(d.getTime());
			} else {
				return null;
			}
		} catch (ParseException e) {
			return null;
		}
	}

}
