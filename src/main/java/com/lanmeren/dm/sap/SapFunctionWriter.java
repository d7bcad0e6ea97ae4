/*
 * Runs one remote SAP function call as a pipeline writer step. run() calls initialize(), which
 * reads connection settings and parameter definitions from prop, checks data-store joiners and
 * connects. open() then fetches the function and fills its scalar, structure and table import
 * parameters from bound input queues, joiner data stores or configured constants. batchCall()
 * executes the function and pushes export values and export table rows as records into output
 * queues matched by name. close() releases the connection and adds the number of records taken
 * from input queues to the shared insert count.
 */
package com.lanmeren.dm.sap;

import com.lanmeren.dm.core.DMContext;
import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.DMWriter;
import com.lanmeren.dm.core.DMWriterException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.dataqueue.DMQueue;
import com.lanmeren.dm.joiner.JoinerTransformer;
import com.lanmeren.dm.wrapper.DMWrapper;
import com.lanmeren.sap.core.Connection;
import com.lanmeren.sap.driver.SapDriver;
import com.lanmeren.util.Log;
import com.lanmeren.util.Messages;
import com.lanmeren.util.StringUtil;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SapFunctionWriter extends DMWriter {
	private static Log log = Log.logFor(SapFunctionWriter.class);
	/**
	 * Upper bound on input slots scanned when binding queues to import parameters by name.
	 */
	public static final int MAXIMUM_INPUT_QUEUE_NUMBER = 16;
	/**
	 * Upper bound on output slots scanned in initialize, when binding export parameters and when
	 * closing output queues.
	 */
	public static final int MAXIMUM_OUTPUT_QUEUE_NUMBER = 16;
	
	/**
	 * Count of leading non-null input slots, set in initialize; closeInputQueue uses it as its
	 * limit, so slots after the first null slot are not counted.
	 */
	protected int nAvailableQueue = 0;
	
	/**
	 * True when at least one output slot is bound; closeOutputQueue does nothing while it is
	 * false.
	 */
	protected boolean bWriteToNext = false;	
	protected String sapName = null;
	protected String sapHost = null;
	protected String sapClient = null;
	protected String sapSystem = null;
	protected String sapCodepage = null;
	protected String sapLanguage = null;
	protected String sapUser = null;
	protected String sapPassword = null;
	
	/**
	 * Opened in initialize and released in close; open and batchCall use it, so they need
	 * initialize to have succeeded.
	 */
	protected Connection sapcon = null;

	/**
	 * Fetched in open and filled with import values; batchCall executes this same object and reads
	 * its export values back from it.
	 */
	protected JCoFunction jcoWriteFunction = null;
	protected String writeFunctionName = "";
	protected boolean bBatchCall = false; //Batch call or single call
	
	/**
	 * These four lists are copied from prop in initParameter, and each list is processed in order,
	 * one entry per named SAP parameter.
	 */
	protected List<SapFunctionParamTable> importParameters = new ArrayList<SapFunctionParamTable>();
	protected List<SapFunctionParamTable> exportParameters = new ArrayList<SapFunctionParamTable>();
	protected List<SapFunctionTable> tableImportParameters = new ArrayList<SapFunctionTable>();
	protected List<SapFunctionTable> tableExportParameters = new ArrayList<SapFunctionTable>();
	
	/**
	 * Incremented once per table export parameter, whether or not a queue is bound to it.
	 */
	protected int nCurrentOutQueue = 0;
	/**
	 * Created in initialize; getSapData uses it to render Date values as year, month and day
	 * joined by hyphens.
	 */
	protected SimpleDateFormat sdf_out = null;
	
	public SapFunctionWriter() {
		super();
	}
	
	@Override
	public void initialize() throws DMWriterException {
		// Guard makes a second call return at once; run calls this only when initialized is still
		// false.
		if(initialized)
			return;
		
		columnMeta = prop.getColumnMeta();
				
		//Find how many input queue has been assigned to this instance
		nAvailableQueue = 0;
		// Counting stops at the first empty slot, so only a contiguous run of bound slots from
		// slot 0 is counted.
		for(int q = 0; q < inputQueue.length; q++) {
			if( inputQueue[q] == null)
				break;
			nAvailableQueue++;
		}
		
		if(nAvailableQueue == 0) {
			//Don't have any input queue assigned for the instance
		}
		
		// Export queues are bound by name in any slot, so any bound slot counts.
		bWriteToNext = false;
		for(int q = 0; q < MAXIMUM_OUTPUT_QUEUE_NUMBER; q++) {
			if( outputQueue[q] != null )
				bWriteToNext = true;
		}

		// Parameter checks run before connecting, so a missing or query-mode joiner fails without
		// opening an SAP connection.
		initParameter();
		
		String sbcall = prop.getProperty("BATCH_CALL");
		if(!StringUtil.isBlank(sbcall)) {
			// Only the text true, in any letter case, sets batch mode; a blank, missing or other
			// value leaves it false.
			if(sbcall.equalsIgnoreCase("true"))
				bBatchCall = true;
			else
				bBatchCall = false;
		}
		else {
			bBatchCall = false;
		}
		
		//Get or Check attribute or property
		String stemp = null;
		stemp = prop.getProperty("WRITE_FUNCTION");
		// When WRITE_FUNCTION is blank, writeFunctionName keeps the value it already had.
		if( !StringUtil.isBlank(stemp))
			writeFunctionName = stemp;
		String msg = "Use function '" + writeFunctionName +"' to write data";
		log.message(msg);
		
		sapName = prop.getProperty("SAPSYSTEMNAME");
		sapHost = prop.getProperty("SAPHOSTIP");
		sapClient = prop.getProperty("SAPCLIENT");
		sapSystem = prop.getProperty("SAPSYSTEMNUMBER");
		sapCodepage = prop.getProperty("SAPCODEPAGE");
		sapLanguage = prop.getProperty("SAPLANGUAGE");
		
		// A missing or empty codepage or language falls back to fixed defaults before connecting.
		if(sapCodepage == null || sapCodepage.equals(""))
			sapCodepage = "ms950";
		if(sapLanguage == null || sapLanguage.equals(""))
			sapLanguage = "ZF";
		sapUser = prop.getProperty("USERID");
		sapPassword = prop.getPropertyDecrypt("PASSWORD",sapUser);		

		//SAP Connect
		msg = "Try to connect SAP system.";
		log.message(msg);
		
		try {
			msg = "Prepare to connect to SAP system: Name=" + sapName + ", Host=" + sapHost + ", Client=" + sapClient +
				  ", System=" + sapSystem + ", Lang=" + sapLanguage + ", Codepage=" + sapCodepage + ", User=" + sapUser;
			log.message(msg);
			// Any failure from the driver or getAttribute, including a runtime exception, becomes
			// a DMWriterException that keeps the cause, and initialized stays false.
			sapcon = SapDriver.connect(sapName,sapHost,sapClient,sapSystem,sapLanguage,sapCodepage,sapUser,sapPassword);
			log.message("Connect to SAP system ok.");
			log.message("SAP Attribute:\n" + sapcon.getAttribute());
		}
		catch(Exception e) {
			msg = "Connect to SAP system failed\n" + e.getMessage();
			log.error(msg);
			DMWriterException ex = new DMWriterException(msg, e);
			throw ex;
		}
		
		sdf_out = new SimpleDateFormat("yyyy-MM-dd");
		
		// Set only after every earlier step has succeeded.
		initialized = true;
	}
	
	/**
	 * Copies the four parameter lists from prop, skipping any that are null, then validates the
	 * data-store references of the import lists; the export lists are not checked.
	 */
	private void initParameter() throws DMWriterException {
		if(prop.getSapImport() != null) 
			importParameters.addAll(prop.getSapImport());

		if(prop.getSapExport() != null) 
			exportParameters.addAll(prop.getSapExport());
		
		if(prop.getSapTableImport() != null) 
			tableImportParameters.addAll(prop.getSapTableImport());
		
		if(prop.getSapTableExport() != null) 
			tableExportParameters.addAll(prop.getSapTableExport());

		String msg="";
		//Check Import Parameters
		for(int i = 0; i < importParameters.size(); i++) {
			SapFunctionParamTable sapparat = importParameters.get(i);
			String paraname = sapparat.name;
			if(sapparat.bUseDataStore) {
				String dsname = sapparat.sDataStoreName;
				// The data store name is upper-cased before the pool lookup.
				JoinerTransformer joinTransformer = DMWrapper.JoinerPool.get(dsname.toUpperCase());
				if(joinTransformer == null) {
					msg = "SAP Function Writer init exception: could not find the joiner reference name '" + dsname + "'" +
					      " at parameter table '" + paraname + "'";
					log.error(msg);
					throw new DMWriterException(msg);
				}
				// A joiner in query mode is rejected, so every reference that passes has a pooled
				// joiner that is not in query mode.
				if(joinTransformer.isQueryMode() == true) {
					msg = "SAP Function Writer init exception: joiner reference name '" + dsname + "' is in QueryMode";
					log.error(msg);
					throw new DMWriterException(msg);
				}
			}
		}

		//Check Table Import Parameters
		for(int i = 0; i < tableImportParameters.size(); i++) {
			SapFunctionTable saptable = tableImportParameters.get(i);
			String tablename = saptable.name;
			if(saptable.bUseDataStore) {
				String dsname = saptable.sDataStoreName;
				JoinerTransformer joinTransformer = DMWrapper.JoinerPool.get(dsname.toUpperCase());
				if(joinTransformer == null) {
					msg = "SAP Function Writer init exception: could not find the joiner reference name '" + dsname + "'" +
				      " at parameter table '" + tablename + "'";
					log.error(msg);
					throw new DMWriterException(msg);
				}
				if(joinTransformer.isQueryMode() == true) {
					msg = "SAP Function Writer init exception: joiner reference name '" + dsname + "' is in QueryMode";
					log.error(msg);
					throw new DMWriterException(msg);
				}
			}
		}
	}
	
	@Override
	protected void open() throws DMWriterException {
		try {
			// Any exception from the lookup is replaced by a DMWriterException that names only the
			// function.
			jcoWriteFunction = sapcon.getFunction(writeFunctionName);
		}
		catch (Exception e) {
			String msg = "Unable to get function '" + writeFunctionName + "'";
			log.error(msg);
			DMWriterException ex = new DMWriterException(msg);
			throw ex;
		}
		
		//Mapping Import Parameters
		processImportParameters(jcoWriteFunction);
		// Scalar and structure imports are filled before tables, and both are set here, before
		// batchCall executes the function.
		processTableImportParameters(jcoWriteFunction);
	}
	
	/**
	 * Fills each import parameter either as a structure, when bSingle is false, or as one scalar
	 * value, taking values from the bound input queue or from configured constants.
	 */
	protected void processImportParameters(JCoFunction writeFuncton) throws DMWriterException {
		if (importParameters.size() == 0)
			return;

		try {
			JCoParameterList impList = writeFuncton.getImportParameterList();
			
			for (int i = 0; i < importParameters.size(); i++) {
				SapFunctionParamTable sapparat = importParameters.get(i);
				String importname = sapparat.name;

				// Binding inputQueue
				DMQueue importQueue = null;
				// The first input slot whose right end name matches the parameter name, ignoring
				// case, is bound; empty slots are skipped instead of ending the scan.
				for (int q = 0; q < MAXIMUM_INPUT_QUEUE_NUMBER; q++) {
					if (null == inputQueue[q])
						continue;
					if (inputQueue[q].getRightEndName().equalsIgnoreCase(importname)) {
						importQueue = inputQueue[q];
						break;
					}
				}

				String type = sapparat.type;

				if (!sapparat.bSingle) {
					JCoStructure struct = impList.getStructure(importname);
					if (importQueue != null) {
						// Polls every 50 ms until a record arrives or the producer closes its end;
						// only the first record is used, and the right end is closed at once, so
						// later records are not read.
						while (true) {
							if (!importQueue.isEmpty()) {
								long t1 = System.currentTimeMillis();
								IDMRecord record = getFromQueue(importQueue);
								long t2 = System.currentTimeMillis();
								readElapsedTime += (t2 - t1);
								importQueue.closeRightEnd();

								for (int j = 0; j < sapparat.params.size(); j++) {
									SapFunctionParameter member = sapparat.getParameter(j);
									// Fields map by position: members A, B with a record holding
									// x, y set A=x and B=y.
									struct.setValue(member.name, record.getData(j));
								}
								break;
							} else if (importQueue.isLeftEndClosed())
								break;
							else {
								try {
									Thread.sleep(50);
								} catch (InterruptedException e) {
								}
							}
						}
					} else {
						// Use Constant Value
						for (int j = 0; j < sapparat.params.size(); j++) {
							SapFunctionParameter member = sapparat.getParameter(j);
							struct.setValue(member.name, member.value);
						}
					}
				} else {
					// bSingle=true
					// Get Value from importQueue for first datarow
					if (importQueue == null) {
						// no binding any queue then use default value
						if (sapparat.params.size() == 1) {
							SapFunctionParameter member = sapparat.getParameter(0);
							impList.setValue(member.name, member.value);
						}
					} else {
						// Unlike the structure case, this does not wait: if the queue is empty at
						// this moment, the parameter stays unset.
						if (!importQueue.isEmpty()) {
							long t1 = System.currentTimeMillis();
							IDMRecord record = getFromQueue(importQueue);
							long t2 = System.currentTimeMillis();
							readElapsedTime += (t2 - t1);
							importQueue.closeRightEnd();

							SapFunctionParameter member = sapparat.getParameter(0);
							impList.setValue(member.name, record.getData(0));
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception raised in the loop is wrapped as a DMWriterException.
			throw new DMWriterException(e);
		}
	}
	
	/**
	 * Runs after the call; each export parameter becomes one record on the output queue whose left
	 * end name matches it, ignoring case, and parameters with no bound queue produce nothing.
	 */
	protected void processExportParameters(JCoFunction writeFuncton) throws DMWriterException {
		if(exportParameters.size() == 0)
			return;
		try {
			JCoParameterList expList = writeFuncton.getExportParameterList();
			for(int i = 0; i < exportParameters.size(); i++) {
				SapFunctionParamTable sapparat = exportParameters.get(i);
				String exportname = sapparat.name;
				
				//Binding outputQueue
				DMQueue exportQueue = null;
				for(int q = 0; q < MAXIMUM_OUTPUT_QUEUE_NUMBER; q++) {
					if( null == outputQueue[q])
						continue;
					if( outputQueue[q].getLeftEndName().equalsIgnoreCase(exportname)) {
						exportQueue = outputQueue[q];
						break;
					}
				}//for q
				
				if(!sapparat.bSingle) {
					JCoStructure struct = expList.getStructure(exportname);
					if( exportQueue != null) {
						IDMRecord record = new DMRecord();
						for(int j = 0; j < sapparat.params.size(); j++) {
							SapFunctionParameter member = sapparat.getParameter(j);
							Object obj = struct.getValue(member.name);
							// Each value is converted to text by getSapData and also stored on the
							// member, so the configured parameter holds the returned value.
							String value = getSapData(obj); 
							member.setValue(value);
							record.addData(value);
						}
						exportQueue.add(record);
					}//if exportQueue
				}
				else {
					//bSingle=true
					// Pass by value
					if(sapparat.params.size() == 1) {
						if( exportQueue != null) {
							IDMRecord record = new DMRecord();
							SapFunctionParameter member = sapparat.getParameter(0);
							Object obj = expList.getValue(member.name);
							String value = getSapData(obj);
							member.setValue(value);
							record.addData(value);
							exportQueue.add(record);
						}
					}
				}//if bSingle
			}//for params
		}//try
		catch(Exception e) {
			throw new DMWriterException(e);
		}
	}
	
	/**
	 * Appends rows to each table parameter from one of three sources, in this order of precedence:
	 * a joiner data store, a bound input queue, or configured constant rows.
	 */
	protected void processTableImportParameters(JCoFunction writeFuncton) throws DMWriterException {
		if(tableImportParameters.size() == 0)
			return;
		
		try {
			JCoParameterList tabImpList = writeFuncton.getTableParameterList();
			for(int i = 0; i < tableImportParameters.size(); i++) {
				SapFunctionTable saptable = tableImportParameters.get(i);
				String importname = saptable.name;
				
				//Binding inputQueue
				DMQueue importQueue = null;
				for(int q = 0; q < MAXIMUM_INPUT_QUEUE_NUMBER; q++) {
					if( null == inputQueue[q])
						continue;
					if( inputQueue[q].getRightEndName().equalsIgnoreCase(importname)) {
						importQueue = inputQueue[q];
						break;
					}
				}//for q
				
				JCoTable jcotable = tabImpList.getTable(importname);
				// Each data store row becomes one table row; header names are upper-cased and used
				// both as map keys and as table column names.
				if(saptable.bUseDataStore) {
					JoinerTransformer joinTransformer = DMWrapper.JoinerPool.get(saptable.sDataStoreName.toUpperCase());
					
				    Collection<Map<String,String>> ds = joinTransformer.getDataStore();
				    List<String> header = saptable.getHeader();
					if(!ds.isEmpty()) {
						Iterator<Map<String,String>> iter = ds.iterator();
						while(iter.hasNext()) { //each row
							Map<String,String> map = iter.next();
							jcotable.appendRow();
							
							StringBuffer sbuf = new StringBuffer();
							for(int hcnt = 0; hcnt < header.size(); hcnt++) {
								String colname = header.get(hcnt).toUpperCase();
								String colvalue = map.get(colname);
								// A column absent from the data store row is written as an empty
								// string.
								if( colvalue == null )
									colvalue = "";
								if( hcnt > 0 )
									sbuf.append(",");
								sbuf.append(colname).append("=").append(colvalue);
								jcotable.setValue(colname,colvalue);
							}//for hcnt
							// The row is logged only in debug mode and only when the header has at
							// least one column.
							if( DMWrapper.DEBUG && sbuf.length() > 0 )
								log.message("Input Table Parameter["+importname+"]:"+sbuf.toString());
						} // while
					}
				}//if bUseDataStore
				else {
					// Without a queue, each configured row is appended with its members' constant
					// values.
					if(importQueue == null) {
						//Using constant value
						for(int row = 0; row < saptable.sizeOfRow(); row++) { //each row
							jcotable.appendRow();
							for(int col = 0; col < saptable.sizeOfHeader(); col++) { //each col
								SapFunctionParameter member = saptable.getParameter(row,col);
								jcotable.setValue(member.name,member.value);
							}//for col
						} // for row
					}//if no input queue
					else {
						// Read records until the upstream side closes the queue
						while( true ) {
							if( !importQueue.isEmpty() ) {
								long t1 = System.currentTimeMillis();
								IDMRecord record = getFromQueue(importQueue);
								long t2 = System.currentTimeMillis();
								readElapsedTime += (t2-t1);
								// Each record appends sizeOfRow rows, and every one of those rows
								// takes column col from the record's col-th value; with two
								// configured rows and three columns, a record a,b,c adds two rows
								// that both hold a,b,c.
								for(int row = 0; row < saptable.sizeOfRow(); row++) { //each row
									jcotable.appendRow();
									for(int col = 0; col < saptable.sizeOfHeader(); col++) { //each col
										SapFunctionParameter member = saptable.getParameter(row,col);
										jcotable.setValue(member.name,record.getData(col));
									}//for col
								} // for row
							} else if (importQueue.isLeftEndClosed()) {
								// The loop ends only once the queue is empty and the producer's
								// end is closed, so every record sent before the close is
								// appended.
								importQueue.closeRightEnd();
								break;
							}
							// The sleep runs after every pass, including passes that read a
							// record, so each record costs at least 50 ms.
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								// ignore
							}
						} // while
					} // if has input queue
				} // else not use data store
			}//for tableImportParameters
		}
		catch(Exception e) {
			throw new DMWriterException(e);
		}
	}
	
	/**
	 * Sends each row of each export table as one record to the output queue matched by left end
	 * name, and also stores the rows in the parameter table as TEXT members in header order.
	 */
	protected void processTableExportParameters(JCoFunction writeFuncton) throws DMWriterException {
		if(tableExportParameters.size() == 0)
			return;
		try {
			JCoParameterList tabExpList = writeFuncton.getTableParameterList();
			for(int i = 0; i < tableExportParameters.size(); i++) {
				SapFunctionTable saptable = tableExportParameters.get(i);
				String exporttablename = saptable.name;
				
				//binding outputQueue
				DMQueue exportQueue = null;
				for(int q = 0; q < MAXIMUM_OUTPUT_QUEUE_NUMBER; q++) {
					if( null == outputQueue[q])
						continue;
					if( outputQueue[q].getLeftEndName().equalsIgnoreCase(exporttablename)) {
						exportQueue = outputQueue[q];
						break;
					}
				}//for q
				
				JCoTable table = tabExpList.getTable(exporttablename);
				// The row count check is needed because the do/while body reads the current row
				// before nextRow is first tested.
				if( exportQueue != null && table.getNumRows() > 0 ) { //queue to write and export table is not empty
					table.firstRow();
					do { //each row
						IDMRecord record = new DMRecord();
						//Add row to parameter table
						int row = saptable.addRow();
						for(int col = 0; col < saptable.sizeOfHeader(); col++) {
							//Get value by column name
							String colname = saptable.getHeader(col);
							// Values are read by header column name as strings.
							String value = table.getString(colname);

							SapFunctionParameter member = new SapFunctionParameter(colname,"TEXT");
							member.setValue(value);
							saptable.addParameter(row,member);
							
							record.addData(value);
						}//for col
						exportQueue.add(record);
					} while (table.nextRow());
				}//if exportQueue
				nCurrentOutQueue++;
			}//for i
		}
		catch(Exception e) {
			throw new DMWriterException(e);
		}
	}
	
	/**
	 * Exports are read only after execute returns, so a failed call sends nothing downstream.
	 */
	protected void batchCall() throws DMWriterException {
		try {
			sapcon.execute(jcoWriteFunction);
		}
		catch(JCoException e) {
			String msg = "Error when call sap function!\n" + e.getMessage();
			log.error(msg);
			String msgkey = e.getMessage();
			AbapException abapex = jcoWriteFunction.getException(msgkey);
			if( abapex != null )
				abapex.getMessage();
			// The thrown exception carries the message text but not the JCoException as its cause.
			throw new DMWriterException(msg);
		}
		
		processExportParameters(jcoWriteFunction);
		processTableExportParameters(jcoWriteFunction);
	}
	
	@Override
	protected void close() throws DMWriterException {
		if( sapcon != null )
			SapDriver.close(sapcon);
		DMContext.addRecordInsert(recordCount);
	}
	
	@Override
	protected void writeRecord(IDMRecord record) throws DMWriterException {
	}
	
	protected void writeRecord(int qnum,IDMRecord record) throws DMWriterException {
	}
	

	/**
	 * True when at least one column is defined in columnMeta.
	 */
	protected boolean hasColumDefined() {
		if ( columnMeta.size() > 0)
			return true;
		return false;
	}

	/**
	 * A null from remove means end of data only when the producer has closed its end; otherwise it
	 * is an error. recordCount counts every non-null object removed, including one that then fails
	 * the type check, so the error message reports that object's position.
	 */
	protected IDMRecord getFromQueue(int q) throws DMTransformerException {
		Object obj = inputQueue[q].remove();
		if(obj == null) {
			if( inputQueue[q].isLeftEndClosed() ) {
				return null;
			}
			else {
				String s = Messages.getString("DMTransformer.10");
				DMTransformerException e = new DMTransformerException(s);
				throw e;
			}
		}
		
		recordCount++;
		
		if( !(obj instanceof IDMRecord) ) {
			String s = MessageFormat.format(Messages.getString("DMTransformer.11"), recordCount);
			DMTransformerException e = new DMTransformerException(s);
			throw e;
		}
		
		return (IDMRecord) obj;
	}
	
	/**
	 * Same as the slot-index version but takes the queue itself; the parameter methods use this
	 * one.
	 */
	protected IDMRecord getFromQueue(DMQueue q) throws DMTransformerException {
		Object obj = q.remove();
		if(obj == null) {
			if( q.isLeftEndClosed() )
				return null; //getting null means no more record
			else {
				String s = Messages.getString("DMTransformer.10");
				DMTransformerException e = new DMTransformerException(s);
				throw e;
			}
		}
		
		recordCount++;
		
		if( !(obj instanceof IDMRecord) ) {
			String s = MessageFormat.format(Messages.getString("DMTransformer.11"), recordCount);
			DMTransformerException e = new DMTransformerException(s);
			throw e;
		}
		
		return (IDMRecord) obj;
	}

	/**
	 * Drives the fixed sequence initialize, open, batchCall; each failure logs, closes all queues
	 * and records the error with setError.
	 */
	@Override
	public void run() {
		//Invoke initialize
		try {
			if( !initialized )
				initialize();
		}
		catch(DMWriterException ex) {
			log.error("Initialize error at sapwriter plug-in ["+description+"]");
			log.error(ex.getMessage());
			closeInputQueue();
			closeOutputQueue();
			setError(ex);
			// Output queues are closed on every failure path, so consumers polling isLeftEndClosed
			// stop.
			return;
		}

		//Invoke open
		try {
			open();
		}
		catch(DMWriterException ex) {
			log.error("Call open() error at sapwriter plug-in ["+description+"]");
			log.error(ex.getMessage());
			closeInputQueue();
			closeOutputQueue();
			setError(ex);
			// Releases the connection opened by initialize; a failure here is ignored because the
			// open error is already recorded.
			try {
				close();
			} catch (DMWriterException e) {
			}
			return;
		}

		startProcessTime = System.currentTimeMillis();
        try {
        	try {
        		batchCall();
        	}
    		catch(DMWriterException ex) {
    			log.error("Call bacthCall() error at sapwriter plug-in ["+description+"]");
    			log.error(ex.getMessage());
    			closeInputQueue();
    			closeOutputQueue();
    			setError(ex);
    			// This return still passes through the finally block, so the queues are closed
    			// again, close() runs, and endProcessTime is not set.
    			return;
    		}

        } catch ( Exception e) {
            // Catches exceptions from batchCall that are not DMWriterException.
            setError (e);
            String msg = Messages.getString("DMTransformer.ExceptionMessage", getName(), e.getMessage());
            log.error(msg, e);
        } finally {
        	closeInputQueue();
        	closeOutputQueue();
        	try {
        		close();
        	} catch (DMWriterException e) {
        		setError(e);
        	}
        }
        // Reached only when batchCall finished or threw an exception other than DMWriterException.
        endProcessTime = System.currentTimeMillis();
	}
	
	protected void closeInputQueue() {
    	// Closes right ends only in the first nAvailableQueue slots.
    	for(int q = 0; q < nAvailableQueue; q++) {
			if(inputQueue[q] != null)
				inputQueue[q].closeRightEnd();
		}
	}

	protected void closeOutputQueue() {
		// Closes the left end of every bound output slot, marking end of data for downstream
		// readers.
		if( bWriteToNext ) {
			for(int i = 0; i < MAXIMUM_OUTPUT_QUEUE_NUMBER; i++) {
				if( outputQueue[i] != null)
					outputQueue[i].closeLeftEnd();
			}
		}
	}
	
	protected String getSapData(Object obj) {
		// A null becomes an empty string, Date values use sdf_out, and any other value uses
		// toString.
		String value = "";
		if( obj != null ) {
			if( obj instanceof Date )
				value = sdf_out.format((Date) obj);
			else
				value = obj.toString();
		}
		return value;
	}

}
