/*
 * Calls one SAP remote function and turns the rows of its returned tables into records. initialize
 * reads the column metadata, checks joiner references, connects to SAP and collects the import
 * parameters; it must run first because open relies on sapcon and inputParameter. A column named
 * TABLE.FIELD decides which returned tables are read. open resolves joiner references into values,
 * fills the import and table parameters, executes the function and selects the first returned
 * table. hasNext and getNextRecord then walk its rows, moving to the next listed table when one is
 * used up. close releases the connection and reports the record count.
 */
package com.lanmeren.dm.sap;

import com.lanmeren.dm.core.DMContext;
import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMParameterTable;
import com.lanmeren.dm.core.DMParameterTableRow;
import com.lanmeren.dm.core.DMReader;
import com.lanmeren.dm.core.DMReaderException;
import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.joiner.JoinerTransformer;
import com.lanmeren.dm.joiner.JoinerUtility;
import com.lanmeren.dm.wrapper.DMWrapper;
import com.lanmeren.sap.core.Connection;
import com.lanmeren.sap.driver.SapDriver;
import com.lanmeren.util.Log;
import com.lanmeren.util.Messages;
import com.lanmeren.util.StringUtil;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoTable;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class SapFunctionReader extends DMReader {
	
	private static Log log = Log.logFor(SapTableReader.class);
	
	protected String sapName = null;
	protected String sapHost = null;
	protected String sapClient = null;
	protected String sapSystem = null;
	protected String sapCodepage = null;
	protected String sapLanguage = null;
	protected String sapUser = null;
	protected String sapPassword = null;
	
	protected Connection sapcon= null;
	
	/**
	 * Obtained in open and kept, because hasNext reads each later return table from this same
	 * executed function.
	 */
	JCoFunction jcoReadFunction = null;
	
	protected boolean bFailIfNoData = false;
	
	protected String readFunctionName = "";
	protected String returnTableName = "";
	
	protected JCoTable readTableData = null;
	protected JCoRecordMetaData readTableMeta = null;
	
	/**
	 * Rows already consumed from the current return table, compared with getNumRows in hasNext and
	 * reset to 0 when another table is selected.
	 */
	protected int readPosition = 0;
	
	protected boolean bNoData = false;
	protected boolean bFetchLast = false;
	
	/**
	 * Each entry holds keys "name" and "value"; the value is kept raw, so a joiner reference is
	 * only replaced by real data in open.
	 */
	protected List<Map<String,String>> inputParameter = new ArrayList<Map<String,String>>();
	
	// Meta data array
	protected List<Map<String,Object>> metainfo = null;
	// Meta data column name and column position mapping
	protected Map<String,Integer> metaColNameMapping = new HashMap<String,Integer>();
	
	// Read table
	protected List<String> readTableList = new ArrayList<String>();
	// Current read table position
	protected int currentReadTablePos = 0;
	
	/**
	 * Index of a column named TABLENAME, or -1 if there is none; getNextRecord writes the current
	 * return table name into that slot.
	 */
	protected int tableNamePosition = -1;
	
	protected SimpleDateFormat sdf_out = null;
	
	protected JoinerUtility joinerUtil = new JoinerUtility();

	public void initialize() throws DMReaderException {

		// Repeated calls return at once, so the connection and parameter list are built only once.
		if(initialized)
			return;
		
		this.columnMeta = prop.getColumnMeta();		
		if(columnMeta == null || !hasColumDefined()) {
			DMReaderException e = new DMReaderException(Messages.getString("System.Initial.ColumnMetaEmpty"));
			throw e;
		}
		
		// Get the meta data information
		Set<String> tabset = new HashSet<String>();
		// Example: columns "ET_DATA.MATNR", "ET_DATA.WERKS", "ET_HEAD.ID", "TABLENAME" give
		// upper-cased keys at positions 0 to 3, readTableList [ET_DATA, ET_HEAD] and
		// tableNamePosition 3.
		for(int i=0;i<columnMeta.size();i++) {
			String name = columnMeta.get(i).columnName.toUpperCase();
			metaColNameMapping.put(name,new Integer(i));
			// Get the column position in the meta table for TABLENAME column
			if(name.equals("TABLENAME"))
				tableNamePosition = i;
			// Get the tablename which need read data
			int idx = name.indexOf(".");
			// Only the text before the first dot is taken as a table name, and tables keep the
			// order in which they first appear; columns without a dot are never filled from a
			// return table.
			if(idx!=-1) {
				// Get the table name
				String prefix = name.substring(0,idx);
				if(!tabset.contains(prefix)) {
					readTableList.add(prefix);
					tabset.add(prefix);
				}
			}
		}
		
		// Get the Read Function Name
		String stemp = prop.getProperty("READ_FUNCTION");
		// If the property is blank, readFunctionName stays the empty string.
		if(!StringUtil.isBlank(stemp)) {
			readFunctionName = stemp;
		}
		String msg = "Use function '"+readFunctionName+"' to read data";
		log.message(msg);
		
		String failifnodata= prop.getProperty("FAIL_IF_NODATA");
		// Only the exact lowercase text "true" turns the check on; any other value leaves it off.
		if(StringUtil.isBlank(failifnodata))
			bFailIfNoData = false;
		else if(failifnodata.equals("true"))
			bFailIfNoData = true;
		else
			bFailIfNoData = false;
		
		// Get the table parameter list
		List<DMParameterTable> paramTableList = prop.getParameterTableList();
		// Data-store joiners are checked here, before connecting, so a missing or query-mode
		// joiner fails early; their rows are read later in open.
		for(int i=0;i<paramTableList.size();i++) {
			DMParameterTable ptable = paramTableList.get(i);
			String ptname = ptable.getName();
			// Get the table information
			boolean bUseDS = ptable.getUseDataStore();
			String dsname = ptable.getDataStoreName();
			if(bUseDS) {
				// Get joiner reference
				JoinerTransformer joinTransformer = DMWrapper.JoinerPool.get(dsname.toUpperCase());
				if(joinTransformer == null) {
					msg = "SAP Function Reader init exception: could not find the joiner reference name '"+dsname+"'"+
							" at parameter table '"+ptname+"'";
					log.error(msg);
					throw new DMReaderException(msg);
				}
				// Joiner is in query mode
				if(joinTransformer.isQueryMode()) {
					msg = "SAP Function Reader init exception: joiner reference name '"+dsname+"' is in QueryMode";
					log.error(msg);
					throw new DMReaderException(msg);
				}
			}
		}
		
		// SAP connection properties
		sapName = prop.getProperty("SAPSYSTEMNAME");
		sapHost = prop.getProperty("SAPHOSTIP");
		sapClient = prop.getProperty("SAPCLIENT");
		sapSystem = prop.getProperty("SAPSYSTEMNUMBER");
		sapCodepage = prop.getProperty("SAPCODEPAGE");
		sapLanguage = prop.getProperty("SAPLANGUAGE");
		// Blank codepage and language fall back to these fixed defaults before connecting.
		if(sapCodepage == null || sapCodepage.equals(""))
			sapCodepage = "ms950";
		if(sapLanguage == null  || sapLanguage.equals(""))
			sapLanguage = "ZF";
		sapUser = prop.getProperty("USERID");
		sapPassword = prop.getPropertyDecrypt("PASSWORD",sapUser);
		
		// Connect to sap server
		String name = null;
		String value = null;
		try {
			msg =	"Prepare to connect to SAP system: "+
					"Name="+sapName+", "+
					"Host="+sapHost+", "+
					"Client="+sapClient+", "+
					"System="+sapSystem+", "+
					"Lang="+sapLanguage+", "+
					"Codepage="+sapCodepage+", "+
					"User="+sapUser;
			log.message(msg);
			// The connection stays in sapcon until close; later failures in this method close it
			// explicitly before throwing.
			sapcon = SapDriver.connect(sapName,sapHost,sapClient,sapSystem,sapLanguage,sapCodepage,sapUser,sapPassword);
			log.message("Connect to SAP system ok.");
			log.message("SAP Attribute:\n"+sapcon.getAttribute());
		} catch(Exception e) {
			msg = "Connect to SAP system failed\n";
			log.error(msg);
			DMReaderException ex = new DMReaderException(msg,e);
			throw ex;
		}
		
		// Get the Import Parameter
		Properties param = prop.getParameter();
		// Properties gives no set key order, so import parameters are stored and later set in an
		// unspecified order.
		for(Enumeration<Object> klist = param.keys();klist.hasMoreElements();) {
			name = (String)klist.nextElement();
			value = param.getProperty(name);
			// If value is a plugin reference
			if(joinerUtil.isDynamicReference(value)) {
				// Check syntax
				if(!joinerUtil.checkSynatx(value)) {
					msg = "Input parameter '"+name+"' parse error.\n"+joinerUtil.errorMsg;
					log.error(msg);
					// The connection is already open at this point, so every validation failure
					// below closes it before throwing.
					SapDriver.close(sapcon);
					throw new DMReaderException(msg);
				}
				// Get plugin reference name
				String dsname = joinerUtil.getPluginRefName(value);
				if(dsname==null) {
					msg = "Input parameter '"+name+"' parse error.\n"+joinerUtil.errorMsg;
					log.error(msg);
					SapDriver.close(sapcon);
					throw new DMReaderException(msg);
				}
				// Get joiner reference
				JoinerTransformer joinTransformer = DMWrapper.JoinerPool.get(dsname.toUpperCase());
				if(joinTransformer == null) {
					msg = "SAP Function Reader init exception: could not find the joiner reference name '"+dsname+"'"+
							" at input parameter '"+name+"'";
					log.error(msg);
					SapDriver.close(sapcon);
					throw new DMReaderException(msg);
				}
				// Joiner is in query mode
				if(joinTransformer.isQueryMode()) {
					msg = "SAP Function Reader init exception: joiner reference name '"+dsname+"' is in QueryMode";
					log.error(msg);
					SapDriver.close(sapcon);
					throw new DMReaderException(msg);
				}
			}
			// Plain values and references are both stored; references are only checked for syntax
			// and joiner state here.
			Map<String,String> m = new HashMap<String,String>();
			m.put("name",name);
			m.put("value", value);
			inputParameter.add(m);
		}
		
		// Date format for output
		sdf_out = new SimpleDateFormat("yyyy-MM-dd");
		
		initialized = true;
	}

	@Override
	protected void open() throws IOException, DMReaderException {
	
		try {
			// Only a message is thrown; the underlying exception is not attached as cause.
			jcoReadFunction = sapcon.getFunction(readFunctionName);
		}
		catch(Exception e) {
			String msg = "Unable to get function '"+readFunctionName+"'";
			log.error(msg);
			DMReaderException ex = new DMReaderException(msg);
			throw ex;
		}
		
		// Set parameters value
		JCoParameterList impList = jcoReadFunction.getImportParameterList();
		// Set import parameter
		for(int i=0;i<inputParameter.size();i++) {
			// Parameter
			Map<String,String> para = inputParameter.get(i);
			String pname = para.get("name");
			String value = para.get("value");
			// Check if value is plugin ref
			if(joinerUtil.isDynamicReference(value)) {
				String dsname = joinerUtil.getPluginRefName(value);
				String refcol = joinerUtil.getColumnRefName(value);
				// Get Data Store
				JoinerTransformer joinTransformer = DMWrapper.JoinerPool.get(dsname.toUpperCase());
				Collection<Map<String,String>> ds = joinTransformer.getDataStore();
				// Check if ds is empty
				if(ds.isEmpty()) {
					String msg = "There is no data in joiner/datastore '"+dsname+"'";
					log.error(msg);
					DMReaderException ex = new DMReaderException(msg);
					throw ex;
				}
				Iterator<Map<String,String>> iter = ds.iterator();
				// Only get the first row
				Map<String,String> map =  iter.next();
				String colvalue = map.get(refcol);
				// Check if column exists
				if(colvalue == null) {
					String msg = "Unable to get value from joiner/datastore '"+dsname+"' for column '"+refcol+"'";
					log.error(msg);
					DMReaderException ex = new DMReaderException(msg);
					throw ex;
				}
				String msg = "Get actual value '"+colvalue+"' from joiner/datastore '"+dsname+"' for '"+refcol+"'";
				log.message(msg);
				value = colvalue;
			}
			// Null or empty values are not set, so that import keeps whatever value the function
			// already holds.
			if(value != null && !value.equals("")) {
				String msg = "Set import parameter "+pname+"="+value;
				log.message(msg);
				impList.setValue(pname, value);
			}
		}
		// Set the Table parameter
		List<DMParameterTable> ptableList = prop.getParameterTableList();
		for(int i=0;i<ptableList.size();i++) {
			DMParameterTable ptable = ptableList.get(i);
			String tablename = ptable.getName();
			boolean bUseDS = ptable.getUseDataStore();
			String dsname = ptable.getDataStoreName();
			log.message("Get table parameter:"+tablename);
			// Fixed rows from the parameter definition are appended first, then one row for each
			// data-store entry.
			JCoTable tab1 = jcoReadFunction.getTableParameterList().getTable(tablename);
			// Append row
			for(int r=0;r<ptable.getRowSize();r++) {
				DMParameterTableRow tr = ptable.getRow(r);
				// Rows with no columns are skipped, so they add no blank row to the SAP table.
				if(tr.size()!=0) {
					// Append row
					tab1.appendRow();
					StringBuffer	sbuf = new StringBuffer();
					for(int c=0;c<tr.size();c++) {
						String colname = tr.getColumnName(c);
						String colvalue = tr.getColumnValue(c);
						// Set value
						if(c>0) sbuf.append(",");
						sbuf.append(colname).append("=").append(colvalue);
						tab1.setValue(colname, colvalue);
					}
					if(sbuf.length()>0)
						log.message("Input Table Parameter["+tablename+"]:"+sbuf.toString());
				}
			}
			// Use Data Store
			if(bUseDS) {
				// Parameter
				JoinerTransformer joinTransformer = DMWrapper.JoinerPool.get(dsname.toUpperCase());
				Collection<Map<String,String>> ds = joinTransformer.getDataStore();
				List<String> header = ptable.getHeader();
				// An empty data store adds no rows without error, unlike an import reference,
				// which fails on an empty store; header columns missing from an entry are sent as
				// "".
				if(!ds.isEmpty()) {
					Iterator<Map<String,String>> iter = ds.iterator();
					while(iter.hasNext()) {
						Map<String,String> map =  iter.next();
						// Append row
						tab1.appendRow();
						// Set value
						StringBuffer	sbuf = new StringBuffer();
						for(int hcnt=0;hcnt<header.size();hcnt++) {
							String colname = header.get(hcnt).toUpperCase(); // The name in table must be upper case
							String colvalue = map.get(colname);
							if(colvalue==null) colvalue = "";
							// Set value
							if(hcnt>0) sbuf.append(",");
							sbuf.append(colname).append("=").append(colvalue);
							tab1.setValue(colname, colvalue);
						}
						// Per-row logging for data-store rows happens only in debug mode, because
						// a store may hold many rows.
						if(DMWrapper.DEBUG && sbuf.length()>0)
							log.message("Input Table Parameter["+tablename+"]:"+sbuf.toString());
					}
				}
			}
		}
		
		try {
			// JCoException is turned into DMReaderException with only its message kept.
			sapcon.execute(jcoReadFunction);
		}	catch(JCoException e) {
			String msg = "Failed to execute funtion '"+readFunctionName+"'\n"+e.getMessage();
			throw new DMReaderException(msg);
		}
		
		try {
			// Init the current read table position
			returnTableName = readTableList.get(currentReadTablePos);
			log.message("Prepare to read table '"+returnTableName+"'");			
			
			readTableData = jcoReadFunction.getTableParameterList().getTable(returnTableName);
			readTableMeta = readTableData.getRecordMetaData();
		}
		catch(JCoRuntimeException e) {
			String msg = "Unable to get return table '"+returnTableName+"'\n"+e.getMessage();
			throw new DMReaderException(msg);
		}
	}
	
	@Override
	protected void close() throws DMReaderException {
		
		// The connection is closed first, so it is released even when the no-data check below
		// throws.
		if(sapcon != null)
			SapDriver.close(sapcon);
		
		// Accumulate record count
		DMContext.addRecordRead(recordCount);		
		
		// Check if SQL Select return 0 record
		if(bFailIfNoData && recordCount == 0) {
			String msg = "The SQL Select return 0 record count";
			throw new DMReaderException(msg);
		}

	}

	@Override
	protected IDMRecord getNextRecord() throws IOException, DMReaderException {

		// Every column starts as "", so columns that no return-table field matches stay empty
		// strings.
		IDMRecord record = new DMRecord(columnMeta.size());
		for(int i=0;i<columnMeta.size();i++) {
			record.addData("");
		}
		// Set the table name to table table name position
		if(tableNamePosition != -1)
			record.setData(tableNamePosition,returnTableName);
		
		// Both counters go up before the fields are read; readPosition must match the rows
		// consumed for hasNext to stop at getNumRows.
		recordCount ++;
		readPosition ++;
		
		// Scan all the column in the table and set the value to it
		for(int i=0;i<readTableMeta.getFieldCount();i++) {
			// Use table field name to search the column in column meta data
			String name = readTableMeta.getName(i);
			String value = null;
			// Find the column
			String colname = returnTableName+"."+name;
			Integer nPos = metaColNameMapping.get(colname);
			// Get the field value when the field found in the column meta
			if(nPos!=null) {
				DMMetaColumn metacol = columnMeta.get(nPos);
				try {					
					Object obj = readTableData.getValue(name);
					if(obj!=null) {
						// Date field need format
						if(obj instanceof Date) {
							value = sdf_out.format((Date)obj);
						} else {
							value = obj.toString();
						}
						// Trim spaces if the column requests it
						if(metacol.trim)
							value = value.trim();
					}
					else
						value = "";
				}
				catch(JCoRuntimeException e) {
					String msg = "Unable to get the value of field '"+name+"'\n"+e.getMessage();
					throw new DMReaderException(msg);
				}
				// Set the data to the record
				record.setData(nPos, value);
			}
		}
		// Moves the JCo row cursor so the next call reads the following row, keeping it in step
		// with readPosition.
		readTableData.nextRow();
		
		return record;
	}

	@Override
	protected boolean hasNext() throws DMReaderException {

		// Rows remain in the current table.
		if(readPosition < readTableData.getNumRows())
			return true;
		
		// If the current table is the the last one?
		if(currentReadTablePos >= readTableList.size()-1)
			return false;
		
		// reset the readPosition
		readPosition = 0;
		
		// Tables with no rows are skipped: with list [A, B, C], A used up, B empty and C holding 5
		// rows, the loop selects B, sees 0 rows, then selects C and returns true.
		while(true) {

			// Read next table
			currentReadTablePos ++;
			if(currentReadTablePos >= readTableList.size())
				return false;
			
			// Get the table data
			try {
				// Init the current read table position
				returnTableName = readTableList.get(currentReadTablePos);
				log.message("Prepare to read table '"+returnTableName+"'");			
				
				readTableData = jcoReadFunction.getTableParameterList().getTable(returnTableName);
				readTableMeta = readTableData.getRecordMetaData();
			}
			catch(JCoRuntimeException e) {
				String msg = "Unable to get return table '"+returnTableName+"'\n"+e.getMessage();
				throw new DMReaderException(msg);
			}
			if(readPosition < readTableData.getNumRows())
				return true;
		}
	}

	/**
	 * Get the Data Source Type
	 */
	public String getDataSourceType() {
		// Always reports "db" as the data source type.
		return "db";
	}

	protected boolean hasColumDefined() {
		if(columnMeta.size()>0)
			return true;
		else
			return false;
	}
}
