/*
 * Upserts each incoming record into a Notes database. initialize reads the connection settings and
 * column metadata, open starts a session and opens the database and a view, and writeRecord then
 * searches for documents whose Form and key fields equal the record's key values. When matches
 * exist, each matched document has its output fields replaced and is saved; otherwise a new
 * document is created from the output fields plus the form name. Saved records go to output queue
 * 0 with the note ID and universal ID appended, and failed records go to queue 1 with two empty
 * strings appended, or abort the run when that queue is absent. The index of each column metadata
 * entry is also the index of that column in the record.
 */
package com.lanmeren.dm.notes;

import com.lanmeren.dm.core.DMContext;
import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.core.DMWriter;
import com.lanmeren.dm.core.DMWriterException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.util.Messages;
import com.lanmeren.util.StringUtil;

import de.bea.domingo.DDatabase;
import de.bea.domingo.DDocument;
import de.bea.domingo.DNotesFactory;
import de.bea.domingo.DSession;
import de.bea.domingo.DView;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class NotesUpsertWriter extends DMWriter
{
	protected String notesDBName = "";
	protected String notesHostIP = "";
	protected String notesServerName = "";
	protected String notesIOR = "";
	protected String notesUser = "";
	protected String notesPassword = "";
	
	/**
	 * Controls whether a document is recycled once writeRecord has finished with it; initialize
	 * sets it to false for any non-blank DO_RECYCLE other than exactly "true".
	 */
	protected boolean bRecycle = true;
	/**
	 * When true, each document is run through computeWithForm before saving, and a false result or
	 * an exception counts as a validation failure.
	 */
	protected boolean bComputeForm = false;
	
	protected String notesFormName = "";
	
	/**
	 * Built once per writer instance from the proxy factory class name; open takes its session
	 * from this factory.
	 */
	protected DNotesFactory notesFactory = DNotesFactory.newInstance("de.bea.domingo.proxy.NotesProxyFactory");
	protected DSession notesSession = null;
	protected DDatabase notesDatabase = null;
	protected DView	notesView = null;
	
	
	/**
	 * Initialize Notes Upsert Writer
	 * 
	 * @exception DMWriterException
	 */
	@Override
	public void initialize() throws DMWriterException 
	{
		// Repeated calls return at once, so the checks and property reads run only on the first
		// call.
		if(initialized) return;
		
		this.columnMeta = prop.getColumnMeta();
		
		if(columnMeta==null)
		{
			throw new DMWriterException(Messages.getString("System.Initial.ColumnMetaEmpty"));
		}
		
		if(columnMeta.size()==0)
		{
			throw new DMWriterException(Messages.getString("System.Initial.ColumnMetaZero"));
		}
		
		// At least one key column is required because findDocument builds its search from key
		// columns; with none, the criteria would hold only the Form test and would match every
		// document of that form.
		boolean bKeyExist = false;
		for(int i=0; i<columnMeta.size(); i++)
		{
			if(columnMeta.get(i).getKeyColumn())
			{
				bKeyExist = true;
				break;
			}
		}
		if(!bKeyExist)
		{
			log.error(Messages.getString("System.Initial.NoKeyColumnDefined"));
			log.error("Key column is necessary for Notes Upsert Writer.");
			
			throw new DMWriterException(Messages.getString("System.Initial.NoKeyColumnDefined"));
		}
		
		// An input queue set beforehand is kept; otherwise the first input queue becomes the data
		// source.
		if(dataQueue==null)
		{
			if(inputQueue[0]==null)
			{
				throw new DMWriterException(Messages.getString("System.Initial.InputQueueObjectNull"));
			}
			else
			{
				dataQueue = inputQueue[0];
			}
		}
		
		notesDBName = prop.getProperty("NOTESDBNAME");
		notesHostIP = prop.getProperty("NOTESHOSTIP");
		notesServerName = prop.getProperty("NOTESSERVERNAME");
		notesIOR = prop.getProperty("NOTESIOR");
		// Normalised to an empty string so that open can call equals on it to choose between the
		// plain and the IOR session.
		if(notesIOR==null)
		{
			notesIOR = "";
		}
		
		notesUser = prop.getProperty("USERID");
		// The password is read through the decrypting accessor, with the user ID passed as its
		// second argument.
		notesPassword = prop.getPropertyDecrypt("PASSWORD",notesUser);
		
		notesFormName = prop.getProperty("USE_FORM");
		if(notesFormName==null || notesFormName.equals(""))
		{
			String msg = "The property of 'Notes Form' is empty. Unable to do insert.";
			throw new DMWriterException(msg);
		}
		
		String recycle = prop.getProperty("DO_RECYCLE");
		// A blank or missing value keeps the default of true; for example "TRUE" or "yes" turns
		// recycling off, because only the exact lowercase "true" enables it.
		if( !StringUtil.isBlank(recycle) )
		{
			if(recycle.equals("true"))
			{
				bRecycle = true;
			}
			else
			{
				bRecycle = false;
			}
		}
		log.message("Notes Upsert Writer - Property DO_RECYCLE = "+bRecycle);
		
		String computeform = prop.getProperty("COMPUTE_FORM");
		// Same rule as DO_RECYCLE, except that a blank value keeps the default of false.
		if( !StringUtil.isBlank(computeform) )
		{
			if(computeform.equals("true"))
			{
				bComputeForm = true;
			}
			else
			{
				bComputeForm = false;
			}
		}
		
		log.message("Notes Upsert Writer - Property COMPUTE_FORM = "+bComputeForm);
		
		initialized = true;
	}
	
	/**
	 * Open and connect to Notes DB 
	 * 
	 * @throws IOException, DMWriterException
	 */
	@Override
	protected void open() throws IOException, DMWriterException
	{
		try
		{
			log.message("Try to open notes connection: IP="+notesHostIP+", Server="+notesServerName+", DB="+notesDBName+", UserID="+notesUser);
			
			// An empty IOR string selects a session by host address; otherwise the IOR string is
			// passed along with the host.
			if(notesIOR.equals(""))
			{
				notesSession = notesFactory.getSession(notesHostIP, notesUser,notesPassword);
			}
			else
			{
				log.message("Connect with IOR string.");
				notesSession = notesFactory.getSessionWithIOR(notesHostIP, notesIOR, notesUser, notesPassword);
			}
			
			notesDatabase = notesSession.getDatabase(notesServerName, notesDBName);
			log.message("Connection to notes database ok:"+notesDatabase.toString()+", Category:"+notesDatabase.getCategories()
						+", Title:"+notesDatabase.getTitle());
			log.message("Notes DB Property [DelayUpdates="+notesDatabase.isDelayUpdates()+"]");
			
			// The view is only read by findDocumentByViewKey; writeRecord searches the database
			// through findDocument.
			notesView = notesDatabase.getView("vCostList");
		}
		catch(Exception e)
		{
			log.error(e.getMessage());
			throw new DMWriterException(e);
		}
		
	}
	
	/**
	 * Close the output queues
	 * 
	 * @throws DMWriterException
	 */
	@Override
	protected void close() throws DMWriterException 
	{
		// Queue 0 receives records that were saved and queue 1 receives records that failed;
		// either may be null and is then skipped.
		if(outputQueue[0]!=null)
		{
			outputQueue[0].closeLeftEnd();
		}
		
		if(outputQueue[1]!=null)
		{
			outputQueue[1].closeLeftEnd();
		}
	}

	/**
	 * Write one record into Notes DB 
	 * 		if no document matches the key field(s), a new document is created, otherwise the found documents are updated
	 * 
	 * @throws DMWriterException
	 */
	@Override
	protected void writeRecord(IDMRecord record) throws DMWriterException 
	{
		DDocument doc = null;
		List<DDocument> findDoc = null;
		// Millisecond timestamps used only for the timing log lines.
		long t1=0, t2=0, t3=0;
		
		try
		{
			//Search document by key filed(s)
			findDoc = findDocument(record);
			
			// findDocument returns null when the search yields nothing; an empty list is treated
			// the same, and both lead to a new document.
			if(findDoc==null || findDoc.size()==0)
			{
				//Create a new document 
				doc = notesDatabase.createDocument();
				
				if(doc==null)
				{
					log.error("Can not create document in Notes DB");
					throw new DMWriterException("Can not create document in Notes DB");
				}
			}
		}
		catch(Exception e)
		{
			log.error(e.getMessage());
			throw new DMWriterException(e);
		}
		
		
		if(findDoc!=null && findDoc.size()>0)
		{
			//Has document(s) had been found
			int nCols = record.size();
			for(int i=0; i<findDoc.size(); i++)
			{
				doc = findDoc.get(i);
				
				// Each document gets its own output row: a copy of the input columns plus the two
				// ID columns of that document.
				if(i > 0)
				{
					IDMRecord copy = new DMRecord();
					for(int c=0; c<nCols; c++) copy.addData(record.getDataObject(c));
					record = copy;
				}
				
				t1 = 0;
				t2 = 0;
				t3 = 0;
				
				//Replace document fields value
				t1 = System.currentTimeMillis();
				setDocumentValues(doc, record);
				t2 = System.currentTimeMillis();
				log.message("Set document values spent "+(t2-t1)+"ms");
				
				boolean bValidateOk = true;
				try
				{
					if(bComputeForm)
					{
						if( !doc.computeWithForm())
						{
							bValidateOk = false;
							log.error("Document failes validation, not saved.");
							// On the update path failures are counted as error type 2; the insert
							// path counts them as type 1.
							DMContext.addRecordError2(1);
							recordError2 ++;
						}
					}
				}
				catch(Exception e)
				{
					bValidateOk = false;
					log.error("Document failes validation, not saved.");
					DMContext.addRecordError2(1);
					recordError2 ++;
				}
				
				// When validation fails and a failure queue exists, the record is queued as failed
				// and this document is not saved.
				if(!bValidateOk)
				{
					if(outputQueue[1]==null)
					{
						dumpRecordValues(record);
						
						throw new DMWriterException("Error occured during call notes computeWithForm().");
					}
					else
					{
						// Two empty strings stand in for the note ID and universal ID, so failure
						// rows have the same width as success rows.
						record.addData("");
						record.addData("");
						
						int r = outputQueue[1].add(record);
						// A result of -1 from add only aborts when the queue's right end is
						// closed.
						if( r==-1 && outputQueue[1].isRightEndClosed() )
						{
							String s = Messages.getString("Error.QueueClosedRight");
							DMWriterException e1 = new DMWriterException(s);
							throw e1;
						}
						// Recycled here because continue skips the recycle at the end of the loop
						// body.
						if(bRecycle) doc.recycle();
						continue;
					}
				}
				
				//Save and commit change
				boolean bret=false;
				try
				{
					t1 = System.currentTimeMillis();
					// The update path calls save with true and the insert path calls save without
					// arguments; an exception during save leaves bret false and goes down the
					// failure branch.
					bret = doc.save(true);
					t2 = System.currentTimeMillis();
				}
				catch(Exception e)
				{
					log.error(e.getMessage());
				}
				
				if(bret)
				{
					// The IDs are read only after a successful save, and both are appended to the
					// record sent to the success queue.
					String notesid = getNotesID(doc);
					String universalid = getUniversalID(doc);
					
					t3 = System.currentTimeMillis();
					
					log.message("Update and save document success, noteid="+notesid+", universalid="+universalid);
					log.message("Save document spent "+(t2-t1)+"ms, "+(t3-t2)+"ms");
					
					//Add to report
					DMContext.addRecordUpdate(1);
					recordUpdate ++;
					
					//Output to success queue
					if(outputQueue[0]!=null)
					{
						record.addData(notesid);
						record.addData(universalid);
						
						int r = outputQueue[0].add(record);
						if( r==-1 && outputQueue[0].isRightEndClosed() )
						{
							String s = Messages.getString("Error.QueueClosedRight");
							DMWriterException e = new DMWriterException(s);
							throw e;
						}
					}
				}
				else
				{
					//Save document failed
					log.error("Save document failed");
					
					//Add to report
					DMContext.addRecordError2(1);
					recordError2 ++;
					
					//Output to failed queue
					if(outputQueue[1]==null)
					{
						// Without a failure queue the output field values are logged before the
						// whole run is aborted.
						dumpRecordValues(record);
						
						throw new DMWriterException("Error occured during call notes save().");
					}
					else
					{
						record.addData("");
						record.addData("");
						
						int r = outputQueue[1].add(record);
						if( r==-1 && outputQueue[1].isRightEndClosed() )
						{
							String s = Messages.getString("Error.QueueClosedRight");
							DMWriterException e1 = new DMWriterException(s);
							throw e1;
						}
					}
				}
				
				if(bRecycle)
				{
					doc.recycle();
				}
			}
		}
		else
		{
			//Document key not exist, append to a new document.
			
			appendDocumentValues(doc, record);
			
			//Validated document
			boolean bValidateOk = true;
			try
			{
				if(bComputeForm)
				{
					if( !doc.computeWithForm())
					{
						bValidateOk = false;
						log.error("Document failes validation, not saved.");
						
						//Add to report
						DMContext.addRecordError1(1);
						recordError1 ++;
					}
				}
			}
			catch(Exception e)
			{
				bValidateOk = false;
				log.error("Document failes validation, not saved.");
						
				//Add to report
				DMContext.addRecordError1(1);
				recordError1 ++;
			}
					
			// On the insert path a document that fails validation is queued as failed and not saved.
			if(!bValidateOk)
			{
				if(outputQueue[1]==null)
				{
					dumpRecordValues(record);
					
					throw new DMWriterException("Error occured during call notes computeWithForm().");
				}
				else
				{
					record.addData("");
					record.addData("");
					
					int r = outputQueue[1].add(record);
					if( r==-1 && outputQueue[1].isRightEndClosed() )
					{
						String s = Messages.getString("Error.QueueClosedRight");
						DMWriterException e1 = new DMWriterException(s);
						throw e1;
					}
					// Recycled before returning, because the return skips the recycle at the end
					// of the method.
					if(bRecycle) doc.recycle();
					return;
				}
			}
			
			boolean bret=false;
			
			t1 = 0;
			t2 = 0;
			t3 = 0;
			
			try
			{
				t1 = System.currentTimeMillis();
				bret = doc.save();
				t2 = System.currentTimeMillis();
			}
			catch(Exception e)
			{
				log.error(e.getMessage());
			}
			
			if(bret)
			{
				String notesid = getNotesID(doc);
				String universalid = getUniversalID(doc);
				
				t3 = System.currentTimeMillis();
				
				log.message("Create and save document success, noteid="+notesid+", universalid="+universalid);
				log.message("Save document spent "+(t2-t1)+"ms, "+(t3-t2)+"ms");
				
				//Add to report
				DMContext.addRecordInsert(1);
				recordInsert ++;
				
				//Output to success queue
				if(outputQueue[0]!=null)
				{
					record.addData(notesid);
					record.addData(universalid);
					
					int r = outputQueue[0].add(record);
					if( r==-1 && outputQueue[0].isRightEndClosed() )
					{
						String s = Messages.getString("Error.QueueClosedRight");
						DMWriterException e = new DMWriterException(s);
						throw e;
					}
				}
			}
			else
			{
				//Save document failed
				log.error("Save document failed");
				
				//Add to report
				DMContext.addRecordError1(1);
				recordError1 ++;
				
				//Output to failed queue
				if(outputQueue[1]==null)
				{
					dumpRecordValues(record);
					
					throw new DMWriterException("Error occured during call notes save().");
				}
				else
				{
					record.addData("");
					record.addData("");
					
					int r = outputQueue[1].add(record);
					if( r==-1 && outputQueue[1].isRightEndClosed() )
					{
						String s = Messages.getString("Error.QueueClosedRight");
						DMWriterException e1 = new DMWriterException(s);
						throw e1;
					}
				}
			}
			
			if(bRecycle)
			{
				doc.recycle();
			}
		}
		
		
	}
	
	/**
	 * Escape a value for use inside a quoted Notes formula string
	 * 
	 * @param value
	 * @return escaped value, null stays null
	 */
	private static String escapeFormulaString(String value)
	{
		// A backslash is doubled before the quote is escaped, so the backslash added before a
		// quote is not doubled again. Example: a"b\c becomes a\"b\\c.
		if(value==null) return null;
		
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}
	
	/**
	 * Search document by query string
	 * 
	 * @param record
	 * @return DDocument List
	 */
	private List<DDocument>  findDocument(IDMRecord record)
	{
		// Builds a formula such as Form="Orders" & CustNo="42", with one term for each key column
		// that has a non-empty mapping; key columns without a mapping are left out of the search.
		StringBuffer querybuf = new StringBuffer();
		boolean bflag = false;
		
		querybuf.append("Form=\"").append( escapeFormulaString(this.notesFormName) ).append("\"");
		
		for(int i=0; i<columnMeta.size(); i++)
		{
			DMMetaColumn mc = columnMeta.get(i);
			if(mc.getKeyColumn())
			{
				String mapping = mc.getMapping();
				if(mapping!=null && !mapping.equals(""))
				{
					// The record is read at the metadata index, so record columns must be in the
					// same order as the column metadata.
					String value = record.getData(i);
					
					querybuf.append(" & ");
					querybuf.append(mapping).append("=").append("\"").append(escapeFormulaString(value)).append("\"");
					bflag = true;
				}
			}
		}
		
		
		String criteria = querybuf.toString();
		
		log.message("Seach for document by '"+criteria+"'");
		
		long t1 = System.currentTimeMillis();
		Iterator<DDocument> it = notesDatabase.search(criteria);
		long t2 = System.currentTimeMillis();
		
		// Returns null rather than an empty list when nothing matches; writeRecord treats both as
		// "create a new document".
		if(!it.hasNext())
		{
			log.message("Search spent "+(t2-t1)+"ms, get 0 document.");
			return null;
		}
		
		//Collect document(s) found
		List<DDocument> findDoc = new ArrayList<DDocument>();
		
		do
		{
			DDocument doc = it.next();
			// Null entries from the iterator are skipped, so the list may end up empty even though
			// hasNext was true.
			if(doc!=null)
			{
				findDoc.add(doc);
			}
		}
		while(it.hasNext());
		
		log.message("Search spent "+(t2-t1)+"ms, get "+findDoc.size()+" document.");
		
		return findDoc;
	}
	
	/**
	 * Search document by view key
	 * 
	 * @param record
	 * @return DDocument List
	 */
	private List<DDocument>  findDocumentByViewKey(IDMRecord record)
	{
		StringBuffer keyvalue = new StringBuffer();
		List<Object> keyList = new ArrayList<Object>();
		boolean bflag = false;
		
		
		for(int i=0; i<columnMeta.size(); i++)
		{
			DMMetaColumn mc = columnMeta.get(i);
			if(mc.getKeyColumn())
			{
				String mapping = mc.getMapping();
				if(mapping!=null && !mapping.equals(""))
				{
					String value = record.getData(i);
					
					
					//Date key column is passed to the view as a Calendar
					if( mc.dataType==2 )
					{
						SimpleDateFormat sdf_in = new SimpleDateFormat("yyyy/MM/dd");
						Date dt;
						try 
						{
							dt = sdf_in.parse(value);
							
							Calendar cal = Calendar.getInstance();
							
							cal.setTime(dt);
							keyList.add(cal);
							
						}
						catch (ParseException e) 
						{
							e.printStackTrace();
						}
					}
					else
					{
						keyList.add(value);
					}
					
					if(bflag)
					{
						keyvalue.append(", ");
					}
					// The key text is built only for the log line; the lookup itself uses keyList.
					keyvalue.append(mapping).append("=\"").append(record.getData(i)).append("\"");
					bflag = true;
				}
			}
		}
		
		log.message("Seach for document in view by key "+keyvalue.toString());
		
		long t1 = System.currentTimeMillis();
		// Keys are passed in key-column order, with exact matching requested.
		Iterator<DDocument> it = notesView.getAllDocumentsByKey(keyList,true);
		long t2 = System.currentTimeMillis();
		
		if(!it.hasNext())
		{
			log.message("Search spent "+(t2-t1)+"ms, return 0 document.");
			return null;
		}
		
		//Collect document(s) found
		List<DDocument> findDoc = new ArrayList<DDocument>();
		
		do
		{
			DDocument doc = it.next();
			if(doc!=null)
			{
				findDoc.add(doc);
			}
		}
		while(it.hasNext());
		
		log.message("Search spent "+(t2-t1)+"ms, return "+findDoc.size()+" document.");
		
		return findDoc;
	}
	
	/**
	 * Search document by full text query string
	 * 
	 * @param record
	 * @return DDocument List
	 */
	private List<DDocument>  fullSearchDocument(IDMRecord record)
	{
		StringBuffer querybuf = new StringBuffer();
		boolean bflag = false;
		
		// Builds a full-text query such as [_Form] = "Orders" AND [CustNo] = "42" from the same
		// key columns as findDocument.
		querybuf.append("[_Form] = \"").append( this.notesFormName ).append("\"");
		
		for(int i=0; i<columnMeta.size(); i++)
		{
			DMMetaColumn mc = columnMeta.get(i);
			if(mc.getKeyColumn())
			{
				String mapping = mc.getMapping();
				if(mapping!=null && !mapping.equals(""))
				{
					String value = record.getData(i);
					
					querybuf.append(" AND ");
					querybuf.append("[").append(mapping).append("] = ").append("\"").append(value).append("\"");
					bflag = true;
				}
			}
		}
		
		
		String criteria = querybuf.toString();
		
		log.message("Full Text Seach for document by '"+criteria+"'");
		
		long t1 = System.currentTimeMillis();
		Iterator<DDocument> it = notesDatabase.fullTextSearch(criteria,0);
		long t2 = System.currentTimeMillis();
		
		log.message("Search spent "+(t2-t1)+"ms");
		
		// As in the other searches, no hits give null instead of an empty list.
		if(!it.hasNext())
		{
			return null;
		}
		
		//Collect document(s) found
		List<DDocument> findDoc = new ArrayList<DDocument>();
		
		do
		{
			DDocument doc = it.next();
			if(doc!=null)
			{
				findDoc.add(doc);
			}
		}
		while(it.hasNext());
		
		return findDoc;
	}
	
	
	/**
	 * Set existing document new field values and replace original value
	 * 
	 * @param doc, record
	 */
	private void setDocumentValues(DDocument doc, IDMRecord record)
	{
		for(int i=0; i<columnMeta.size(); i++)
		{
			DMMetaColumn mc = columnMeta.get(i);
			
			// Only output columns are written; the field name is the mapping, or the column name
			// when the mapping is empty.
			if(mc.getOutputColumn())
			{
				String mapping = mc.getMapping();
				if(mapping==null || mapping.equals(""))
				{
					mapping = mc.getColumnName();
				}
				
				String value = record.getData(i);
				// replaceItemValue overwrites any existing value of the field, which suits
				// documents found by the search.
				doc.replaceItemValue(mapping, value);
			}
		}
	}
	
	/**
	 * Append new field values to an empty document object
	 * 
	 * @param doc, record
	 */
	private void appendDocumentValues(DDocument doc, IDMRecord record)
	{
		for(int i=0; i<columnMeta.size(); i++)
		{
			DMMetaColumn mc = columnMeta.get(i);
			
			if(mc.getOutputColumn())
			{
				String mapping = mc.getMapping();
				if(mapping==null || mapping.equals(""))
				{
					mapping = mc.getColumnName();
				}
				
				String value = record.getData(i);
				// appendItemValue is used because the document is new and has no items yet.
				doc.appendItemValue(mapping, value);
			}
		}
		
		//Append Form field
		doc.appendItemValue("Form", this.notesFormName);
	}
	
	/**
	 * Output new document new field values to log
	 * 
	 * @param record
	 */
	private void dumpRecordValues(IDMRecord record)
	{
		StringBuffer sbuf = new StringBuffer();
		
		sbuf.append("Document values cause error.\n");
		
		for(int i=0; i<columnMeta.size(); i++)
		{
			DMMetaColumn mc = columnMeta.get(i);
			
			// Uses the same field-name rule as setDocumentValues, so the log shows the Notes field
			// each value was meant for.
			if(mc.getOutputColumn())
			{
				String mapping = mc.getMapping();
				if(mapping==null || mapping.equals(""))
				{
					mapping = mc.getColumnName();
				}
				String value = record.getData(i);
				
				sbuf.append("Notes Document Field="+mapping+", Value="+value);
				sbuf.append("\n");
			}
		}
		
		log.error( sbuf.toString() );
	}
		
	/**
	 * Output document new field values to log
	 * 
	 * @param doc
	 */
	private void dumpNotesDocument(DDocument doc)
	{
		StringBuffer sbuf = new StringBuffer();
		
		sbuf.append("Notes Document values as follow:\n");
		
		for(int i=0; i<columnMeta.size(); i++)
		{
			DMMetaColumn mc = columnMeta.get(i);
			
			if(mc.getOutputColumn())
			{
				String mapping = mc.getMapping();
				if(mapping==null || mapping.equals(""))
				{
					mapping = mc.getColumnName();
				}
				// Reads the values back from the document, not from the record, and logs them at
				// message level rather than as an error.
				String value = doc.getItemValueString(mapping);
				
				sbuf.append("Notes Field="+mapping+", Value="+value);
				sbuf.append("\n");
			}
		}
		
		log.message( sbuf.toString() );
	}
	
	protected String getNotesID(DDocument doc)
	{
		// A null document gives a null ID instead of an exception.
		if(doc==null) return null;
		
		String notesid = doc.getNoteID();
		
		return notesid;
	}
	
	protected String getUniversalID(DDocument doc)
	{
		// Same null handling as getNotesID; the result is appended to the success row after the
		// note ID.
		if(doc==null) return null;
		
		String universalid = doc.getUniversalID();
		
		return universalid;
	}
}
