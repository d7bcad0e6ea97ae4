/*
 * Deletes Notes documents that match incoming records and reports each deletion on output queues.
 * initialize requires column metadata, an input queue, the USE_FORM form name and the Notes
 * connection properties, and open creates the Domingo session and database. For each record,
 * writeRecord builds a selection formula from key columns that have a mapping and deletes every
 * matching document of that form. The record goes to outputQueue[0] with the document's note id
 * and universal id on success, or to outputQueue[1] with two empty strings on failure. close adds
 * the delete and error counters to DMContext and closes the left ends of both output queues.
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Notes writer.
 * 
 */
public class NotesDeleteWriter extends DMWriter {
	protected String notesDBName = "";
	protected String notesHostIP = "";
	protected String notesServerName = "";
	protected String notesIOR = "";
	protected String notesUser = "";
	protected String notesPassword = "";
	protected boolean bRecycle = true;
	protected String notesFormName = "";
	protected DNotesFactory notesFactory = DNotesFactory.newInstance("de.bea.domingo.proxy.NotesProxyFactory"); 
	protected DSession notesSession = null;
	protected DDatabase notesDatabase = null;

	
	/**
	 * Initialize notes object.
	 */
	public void initialize() throws DMWriterException {		
		if (initialized) {
			return;
		}
		
		columnMeta = prop.getColumnMeta();
		if (columnMeta == null) {
			throw new DMWriterException(Messages.getString("System.Initial.ColumnMetaEmpty")); 
		}
		if (columnMeta.size() == 0) {
			throw new DMWriterException(Messages.getString("System.Initial.ColumnMetaZero")); 
		}
		// An existing dataQueue is kept; otherwise the first input queue is required, so this
		// writer always has records to read.
		if (dataQueue == null) {
			if (inputQueue[0] == null) {
				throw new DMWriterException(Messages.getString("System.Initial.InputQueueObjectNull")); 
			}
			dataQueue = inputQueue[0];
		}
	
		
		notesDBName = prop.getProperty("NOTESDBNAME");
		notesHostIP = prop.getProperty("NOTESHOSTIP");
		notesServerName = prop.getProperty("NOTESSERVERNAME");
		notesIOR = prop.getProperty("NOTESIOR");
		if (notesIOR == null) {
			notesIOR = "";
		}
		notesUser = prop.getProperty("USERID");
		notesPassword = prop.getPropertyDecrypt("PASSWORD", notesUser);
		
		// use "Notes Form" as the document form name
		notesFormName = prop.getProperty("USE_FORM");
		if (notesFormName == null || notesFormName.equals("")) {
			String msg = "The property of 'Notes Form' is empty. Unable to do insert.";
			throw new DMWriterException(msg);
		}
		
		// A blank DO_RECYCLE keeps the default true; otherwise only the exact string "true"
		// enables recycling.
		String recycle = prop.getProperty("DO_RECYCLE");
		if (!StringUtil.isBlank(recycle)) {
			if (recycle.equals("true")) {
				bRecycle = true;
			}
			else {
				bRecycle = false;
			}
		}
		
		initialized = true;
	}
		
	protected void open() throws IOException, DMWriterException {
		try {
			log.message("Try to open notes connection: IP=" + notesHostIP + ", Server=" + notesServerName + ", DB=" + notesDBName + ", UserID=" + notesUser);
			if (notesIOR.equals("")) {
				notesSession = notesFactory.getSession(notesHostIP, notesUser, notesPassword);
			}else{
				log.message("Connect with IOR string.");
				notesSession = notesFactory.getSessionWithIOR(notesHostIP, notesIOR, notesUser, notesPassword);
			}
			notesDatabase = notesSession.getDatabase(notesServerName, notesDBName);
			log.message("Connection to notes database ok:" + notesDatabase.toString() + ", Category:" + notesDatabase.getCategories() + ", Title:" + notesDatabase.getTitle());
		} catch (Exception e) {
			log.error(e.getMessage());
			throw new DMWriterException(e);
		}
	}	
	
	protected void close() throws DMWriterException {		
		DMContext.addRecordDelete(recordDelete);
		DMContext.addRecordError1(recordError1);
		if(outputQueue[0] != null)
				outputQueue[0].closeLeftEnd();
		if(outputQueue[1] != null)
				outputQueue[1].closeLeftEnd();
	}
	
	protected void writeRecord(IDMRecord record) throws DMWriterException {			
		DDocument doc = null;
		List<DDocument> findDoc = null;		
		try {
			// query document
			findDoc = findDocument(record);
			// With no mapped key column or no match, the record is dropped without a count and
			// without output.
			if (findDoc == null || findDoc.size() == 0) {
				return;
			}
		} catch (Exception e) {
			log.error(e.getMessage());
			throw new DMWriterException(e);
		}
		
		try {
			if (findDoc.size() > 0) {
				// The column count is taken before any ids are appended, so copies made for later
				// documents hold only the input columns. Example: a record (a, b) matching two
				// documents yields (a, b, id1, uid1) and (a, b, id2, uid2).
				int nCols = record.size();
				for (int i = 0; i < findDoc.size(); i++) {
					doc = findDoc.get(i);
					// Each document gets its own output row: a copy of the input columns plus the
					// two ID columns of that document.
					if (i > 0) {
						IDMRecord copy = new DMRecord();
						for (int c = 0; c < nCols; c++) copy.addData(record.getDataObject(c));
						record = copy;
					}
					// The ids are read before remove() so the log line and the output row still
					// carry them.
					String notesid = getNotesID(doc);
					String universalid = getUniversalID(doc);
					boolean bret = doc.remove();
					if (bret == true) {
						log.message("Delete document success, notesid=" + notesid + ", universalid=" + universalid);
						recordDelete++;
						if(outputQueue[0] != null){
							// The ids are appended to this document's record, so each deleted
							// document is sent with its own ids.
							record.addData(notesid);
							record.addData(universalid);
							int r = outputQueue[0].add(record);
							// When add returns -1 and the consumer has closed its right end,
							// writing stops: the catch below rewraps the exception, and documents
							// later in the list are not handled.
							if (r == -1 && outputQueue[0].isRightEndClosed()) {
								String s = Messages.getString("Error.QueueClosedRight");
								DMWriterException e = new DMWriterException(s);
								throw e;
							}
						}
					}
					else {
						log.error("Delete document failed, notesid=" + notesid + ", universalid=" + universalid);
						recordError1++;
						if(outputQueue[1] != null){
							// The empty placeholders keep failure rows the same width as success
							// rows.
							record.addData("");
							record.addData("");
							int r = outputQueue[1].add(record);
							if (r == -1 && outputQueue[1].isRightEndClosed()) {
								String s = Messages.getString("Error.QueueClosedRight");
								DMWriterException e = new DMWriterException(s);
								throw e;
							}
						}
					}
					// DO_RECYCLE releases each document's backend handle once it is handled.
					if (bRecycle) doc.recycle();
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage());
			throw new DMWriterException(e);
		}
	}
	
	/**
	 * Returns null, never an empty list, when no key column is mapped or the search finds nothing;
	 * otherwise returns every non-null document the search iterator yields.
	 */
	private List<DDocument> findDocument(IDMRecord record){
		StringBuffer querybuf = new StringBuffer();
		// Key columns that have a mapping are joined with " & " into a field="value" selection
		// formula. Example: keys F1=a and F2=b give F1="a" & F2="b". The form name is added in
		// front of them. If no key column has a mapping, no document is searched.
		boolean bflag = false;
		for (int i = 0; i < columnMeta.size(); i++) {
			DMMetaColumn mc = columnMeta.get(i);
			if (mc.getKeyColumn()) {
				String mapping = mc.getMapping();
				if (mapping != null && !mapping.equals("")) {
					// Key columns are matched by position, so metadata column i reads record value
					// i.
					String value = escapeFormulaString(record.getData(i));
					if (bflag) {
						querybuf.append(" & ");
					}
					querybuf.append(mapping).append("=").append("\"").append(value).append("\"");					
					bflag = true;
				}
			}			
		}
		if (!bflag) {
			return null;
		}
		// The form name is escaped the same way as the key values.
		String criteria = "Form=\"" + escapeFormulaString(notesFormName) + "\" & " + querybuf.toString();
		log.message("Seach for document by '" + criteria + "'");
		Iterator<DDocument> it = notesDatabase.search(criteria);
		if (it.hasNext() == false) {
			return null;
		}
		List<DDocument> findDoc = new ArrayList<DDocument>();
		while (it.hasNext()) {
			DDocument doc = it.next();
			if (doc != null) {
				findDoc.add(doc);
			}				
		}
		return findDoc;
	}
	
	// escape backslashes and quotes so a value stays inside its formula string literal
	private static String escapeFormulaString(String value) {
		// Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
		// are not doubled again; for example a"b becomes a\"b and a\b becomes a\\b.
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}
	
	protected String getNotesID(DDocument doc) {
		// Both id getters return null for a null document; findDocument drops null entries before
		// writeRecord reads any ids.
		if (doc == null) {
			return null;
		}
		return doc.getNoteID();
	}
	
	protected String getUniversalID(DDocument doc) {
		if (doc == null) {
			return null;
		}
		return doc.getUniversalID();
	}
}
