package com.lanmeren.dm.sap;

import com.lanmeren.dm.core.DMContext;
import com.lanmeren.dm.core.DMReader;
import com.lanmeren.dm.core.DMReaderException;
import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.core.IDMRecord;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SapTableReader extends DMReader 
{
	private static Log log = Log.logFor(SapTableReader.class);
	
	protected String sapName = null;
	protected String sapHost = null;
	protected String sapClient = null;
	protected String sapSystem = null;
	protected String sapCodepage = null;	
	protected String sapLanguage = null;
	protected String sapUser = null;
	protected String sapPassword = null;

    protected String databaseName = null;
    protected String tableName = null;
    protected String sqlWhereClause = null;
    protected Connection sapcon = null;

	protected boolean bFailIfNoData = false;
	protected String tableReadFunction = "BBP_RFC_READ_TABLE";
	
	
	protected JCoTable readTableData = null;
	protected int readRowSkip = 0;
	protected int readRowCount = 10000;
	protected int readPosition = 0;
	protected boolean bNoData = false;
	protected boolean bFetchLast = false;
	protected List<Map<String, Object>> metainfo = null;
	
	protected String encoding = "";
	
	public void initialize() throws DMReaderException {
		if (initialized) {
			return;
		}
		
		columnMeta = prop.getColumnMeta();
		if (columnMeta == null || !hasColumDefined()) {
			DMReaderException e;
			e = new DMReaderException(Messages.getString("System.Initial.ColumnMetaEmpty"));
			throw e;
		}
		
		String failifnodata = prop.getProperty("FAIL_IF_NODATA");
		if (StringUtil.isBlank(failifnodata)) {
			bFailIfNoData = false;
		} else if (failifnodata.equals("true")) {
			bFailIfNoData = true;
		} else {
			bFailIfNoData = false;
		}
				
		String stemp = prop.getProperty("READ_FUNCTION");
		if (!StringUtil.isBlank(stemp)) {
			tableReadFunction = stemp;
		}
		String msg = "Use function '" + tableReadFunction + "' to read table";
		log.message(msg);
		
		stemp = prop.getProperty("BUFFER_SIZE");
		if (!StringUtil.isBlank(stemp)) {
			try {
				int n = Integer.parseInt(stemp);
				this.readRowCount = n;
			} catch (NumberFormatException e) {				
			}
		}
		msg = "Read table record bacth size is " + this.readRowCount;
		log.message(msg);
		
		stemp = prop.getProperty("ENCODING");			
		if (!StringUtil.isBlank(stemp)) {
			encoding = stemp;
		}
		if (encoding.equals("")) {
			encoding = "utf8";
		}
		
		stemp = prop.getProperty("TABLE_NAME");
		if (!StringUtil.isBlank(stemp)) {
			tableName = stemp;
		}
		
		sqlWhereClause = prop.getProperty("SQL_WHERE_CLAUSE");
		
		sapName = prop.getProperty("SAPSYSTEMNAME");
		sapHost = prop.getProperty("SAPHOSTIP");
		sapClient = prop.getProperty("SAPCLIENT");
		sapSystem = prop.getProperty("SAPSYSTEMNUMBER");
		sapCodepage = prop.getProperty("SAPCODEPAGE");   	
		sapLanguage = prop.getProperty("SAPLANGUAGE");	   	
	   	if (sapCodepage == null || sapCodepage.equals("")) {
	   		sapCodepage = "ms950";
	   	}
		if (sapLanguage == null || sapLanguage.equals("")) {
			sapLanguage = "ZF";
		}
		
	    sapUser = prop.getProperty("USERID");
		sapPassword = prop.getPropertyDecrypt("PASSWORD", sapUser);

		try {
			msg = "Prepare to connect to SAP system: Name="+sapName+", Host="+sapHost+", Client="+sapClient+", System="+sapSystem;
			msg += ", Lang="+sapLanguage+", Codepage="+sapCodepage+", User="+sapUser;
			log.message(msg);
			sapcon = SapDriver.connect(sapName, sapHost, sapClient, sapSystem, sapLanguage, sapCodepage, sapUser, sapPassword);	
			log.message("Connect to SAP system ok.");
			log.message("SAP Attribute:\n" + sapcon.getAttribute());
		} catch (Exception e) {
	    	String msgerror = "Connect to SAP system failed\n" + e.getMessage();
	    	log.error(msgerror);
		    DMReaderException ex = new DMReaderException(msgerror, e);
		    throw ex;
		}
	 	
		initialized = true;
	}
	
	protected void open() throws IOException, DMReaderException {
		JCoParameterList importParaList = null;
		JCoParameterList exportParaList = null;
		JCoTable tableFields = null;
		JCoTable tableOptions = null;
		JCoRecordMetaData fieldmeta = null;
			
		readPosition = 0;
		JCoFunction func = sapcon.getFunction(tableReadFunction);
		
		importParaList = func.getImportParameterList();
		importParaList.setValue("QUERY_TABLE",tableName);				
		importParaList.setValue("DELIMITER", "\u0006");
		importParaList.setValue("ROWSKIPS", this.readRowSkip);
		importParaList.setValue("ROWCOUNT", this.readRowCount);
		
		try {
			exportParaList = func.getTableParameterList();
			tableFields = exportParaList.getTable("FIELDS");
			for (int c=0; c < columnMeta.size(); c++) {
				tableFields.appendRow();
				tableFields.setValue("FIELDNAME",columnMeta.get(c).columnName);
			}
			
			tableOptions = exportParaList.getTable("OPTIONS");
									
			if (sqlWhereClause != null && !sqlWhereClause.equals("")) {
				String[] wheres = sqlWhereClause.split("\n");
				for (int w=0; w < wheres.length; w++) {
					String msg = "Set where condition[" + (w+1) + "]: OPTIONS.TEXT='" + wheres[w] + "'";
					log.message(msg);
					tableOptions.appendRow();
					tableOptions.setValue("TEXT", wheres[w]);
				}
			}			
		} catch (JCoRuntimeException e) {
			throw new DMReaderException("Unable to set the parameters of function '" + tableReadFunction + "'\n" + e.getMessage(), e);
		}
		fieldmeta = tableFields.getRecordMetaData();
		
		try {
			sapcon.execute(func);
		} catch (JCoException e) {
			throw new DMReaderException("Failed to read table '" + tableName + "' with function '" + tableReadFunction + "'\n" + e.getMessage(), e);
		}
		
		metainfo = null;
		metainfo = new ArrayList<Map<String, Object>>();
		for (int n=0; n < tableFields.getNumRows(); n++) {
			Map<String, Object> m = new HashMap<String, Object>();
			for (int i=0; i < tableFields.getNumColumns(); i++) {
				String name = fieldmeta.getName(i);
				String value = tableFields.getValue(i).toString();
				if (name.equals("OFFSET") || name.equals("LENGTH")) {
					m.put(name, Integer.parseInt(value));
				} else {
					m.put(name, value);
				}
			}
			metainfo.add(m);
			tableFields.nextRow();
		}
		
		readTableData = exportParaList.getTable("DATA");	
		if (readTableData.getNumRows() == 0) {
			bNoData = true;
			return;
		}
		if (readTableData.getNumRows() < this.readRowCount) {
			bFetchLast = true;
		}
		readRowSkip = readRowSkip + readTableData.getNumRows();
	}
	
	protected void close() throws DMReaderException {
		if (sapcon != null) {
			SapDriver.close(sapcon);
		}
		DMContext.addRecordRead(recordCount);
		
	    if (bFailIfNoData && recordCount == 0) {
	    	String msg = "The SQL Select return 0 record count";
		    throw (new DMReaderException(msg));
		}		
	}
	
	/**
	 * Return next record.
	 *
	 * @return next record
	 */
	protected IDMRecord getNextRecord() throws IOException, DMReaderException {
		IDMRecord record = new DMRecord();
		
		recordCount++;
	    readPosition++;
		String data = readTableData.getValue(0).toString();
		readTableData.nextRow();
		String[] dataarray = data.split("\u0006");

		for (int c=0; c < columnMeta.size(); c++) {
			String value = null;
			if (c < dataarray.length) {
				value = dataarray[c];
				value = value.trim();
			} else {
				value = "";
			}
			// numeric values carry a trailing sign; move it to the front
	        if (columnMeta.get(c).dataType == 5 
					|| columnMeta.get(c).dataType == 1) {					
				if (value.endsWith("-")) {
					value = "-" + value.substring(0, value.length()-1);
				} else if (value.endsWith("+")) {
					value = value.substring(0, value.length()-1);					
				}
			}			
			record.addData(value);
		}
				
		return record;				           
	}
	
	protected boolean hasNext() throws DMReaderException {
		if (readPosition < readTableData.getNumRows()) {
			return true;
		}
		if (bFetchLast) {
			return false;
		}
		
		try {
			open();
		} catch (IOException e) {
			return false;
		}		
		
		if (readPosition < readTableData.getNumRows()) {
			return true;
		} else {
			return false;
		}		
	}
	
	public String getDataSourceType() {
		return "db";		
	}

	protected boolean hasColumDefined() {
		if (columnMeta.size() > 0) {
			return true;
		} else {
			return false;
		}
	}
}
