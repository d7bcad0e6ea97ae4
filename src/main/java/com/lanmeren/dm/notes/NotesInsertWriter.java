/*
 * Creates one Notes document per record through a Domingo session, using a configured form, and
 * forwards the outcome to optional output queues. initialize must run first: it loads the column
 * metadata, the connection settings and the flags, and it binds the input queue. open then builds
 * the session and database handle that writeRecord uses. writeRecord fills the document from the
 * record's output columns, can validate it with computeWithForm, and saves it. A saved record
 * gains its NoteID and UniversalID and goes to outputQueue[0]; a failed one gains two empty values
 * and goes to outputQueue[1], or raises an exception when that queue is null.
 */
package com.lanmeren.dm.notes;

import com.lanmeren.dm.core.DMContext;
import com.lanmeren.dm.core.DMMetaColumn;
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

public class NotesInsertWriter extends DMWriter {
	protected String notesDBName    = "";
	protected String notesHostIP = "";
	protected String notesServerName = "";
	protected String notesIOR = "";
	protected String notesUser = "";
	protected String notesPassword = "";
	/**
	 * Defaults to true, so documents are recycled unless DO_RECYCLE is set to a non-blank value
	 * other than "true".
	 */
	protected boolean bRecycle = true;
	protected boolean bComputeForm = false;
	protected String notesFormName = "";
	/**
	 * The factory is built with the proxy factory class name when the writer is constructed, so
	 * open only has to request a session from it.
	 */
	protected DNotesFactory notesFactory = DNotesFactory.newInstance("de.bea.domingo.proxy.NotesProxyFactory");
	protected DSession notesSession = null;
	protected DDatabase notesDatabase = null;

	public NotesInsertWriter() {
    }
	
	public void initialize() throws DMWriterException {
		// 如果之前已经初始化过, 则直接返回
		if( initialized )  return ;
		
		columnMeta = prop.getColumnMeta();
		// A null list and an empty list are reported with different messages.
		if( columnMeta == null )  throw new DMWriterException(Messages.getString("System.Initial.ColumnMetaEmpty"));
		if( columnMeta.size() == 0 )  throw new DMWriterException(Messages.getString("System.Initial.ColumnMetaZero"));
	
		// dataQueue refers to the same queue object as inputQueue[0], so the two share state.
		if( dataQueue == null ) {
			if( inputQueue[0] == null )  throw new DMWriterException(Messages.getString("System.Initial.InputQueueObjectNull"));
			// 将inputQueue直接赋值给dataQueue, 不复制队列
			dataQueue = inputQueue[0];
		}

		notesDBName = prop.getProperty("NOTESDBNAME");
		notesHostIP = prop.getProperty("NOTESHOSTIP");
		notesServerName = prop.getProperty("NOTESSERVERNAME");
		notesIOR = prop.getProperty("NOTESIOR");
		// Normalised to "" because open calls notesIOR.equals(""), which needs a non-null value.
		if( notesIOR == null )  notesIOR = "";
		notesUser = prop.getProperty("USERID");
		notesPassword = prop.getPropertyDecrypt("PASSWORD", notesUser);
		notesFormName = prop.getProperty("USE_FORM");
		// A form name is required because writeRecord stores it in the "Form" item of every
		// document.
		if( notesFormName == null || notesFormName.equals("") ) {
			String msg = "The property of 'Notes Form' is empty. Unable to do insert.";
			throw new DMWriterException(msg);
		}
		
		String recycle = prop.getProperty("DO_RECYCLE");
		// Only the exact text "true" enables the flag; "TRUE" or "yes" disable it, and a blank
		// value keeps the default.
		if( !StringUtil.isBlank(recycle) ) {
			if( recycle.equals("true") )  bRecycle = true;
			else  bRecycle = false;
		}

		String computeform = prop.getProperty("COMPUTE_FORM");
		// Same rule as DO_RECYCLE, but the default stays false, so validation runs only when
		// COMPUTE_FORM is exactly "true".
		if( !StringUtil.isBlank(computeform) ) {
			if( computeform.equals("true") )  bComputeForm = true;
			else  bComputeForm = false;
		}		
		initialized = true;
	}

	@Override
	protected void open() throws IOException, DMWriterException {
		try {
			log.message("Try to open notes connection: IP="+this.notesHostIP+
					", Server="+this.notesServerName+", DB="+this.notesDBName+", UserID="+this.notesUser);
			// An empty IOR selects a plain host, user and password session; otherwise the IOR
			// string is also passed.
			if( this.notesIOR.equals("") ) {
				this.notesSession = this.notesFactory.getSession(this.notesHostIP, this.notesUser, this.notesPassword);
			}
			else {
				log.message("Connect with IOR string.");
		    	this.notesSession = this.notesFactory.getSessionWithIOR(this.notesHostIP, this.notesIOR, this.notesUser, this.notesPassword);
			}
	    	this.notesDatabase = this.notesSession.getDatabase(this.notesServerName, this.notesDBName);
	    	log.message("Connection to notes database ok:"+notesDatabase.toString()+", Category:"+notesDatabase.getCategories()+", Title:"+notesDatabase.getTitle());
		}
		catch(Exception e) {
			log.error(e.getMessage());
			
			throw new DMWriterException(e);
		}
	}
	
	
	@Override
	protected void close() throws DMWriterException {
		// Adds this writer's insert and error counters to the shared context totals.
		DMContext.addRecordInsert(this.recordInsert);
		DMContext.addRecordError1(this.recordError1);
		// Each output queue is optional, so only those present have their left end closed.
		if( this.outputQueue[0] != null ) {
			this.outputQueue[0].closeLeftEnd();
		}
		if( this.outputQueue[1] != null ) {
			this.outputQueue[1].closeLeftEnd();
		}
	}

	// 处理单条记录的写操作
	@Override
	protected void writeRecord(IDMRecord record) throws DMWriterException {
		// 创建新的一条记录
    	DDocument doc = null;
    	try {
            // A null document is turned into an exception inside the try and then wrapped again by
            // the catch.
            doc = this.notesDatabase.createDocument();
            if( doc == null ) {
            	this.log.error("Can not create document in Notes DB");
            	throw new DMWriterException("Can not create document in Notes DB");
            }
    	}
    	catch(Exception e) {
    		this.log.error(e.getMessage());
    		throw new DMWriterException(e);
    	}

    	// Form is set before the field values so that computeWithForm validates against the
    	// configured form.
    	doc.replaceItemValue("Form", notesFormName);
    	// 设置document各个输出域的值
    	this.setDocumentValues(doc, record);

    	boolean bValidateOk = true;
    	try {
    		// An exception thrown during validation counts the same as computeWithForm returning
    		// false.
    		if( this.bComputeForm ) {
    		    if( !doc.computeWithForm() ) {
    		    	bValidateOk = false;
                    log.error("Document failes validation, not saved.");
                    this.recordError1 ++;
    		    }
    		}
    	}
    	catch(Exception e) {
    		bValidateOk = false;
            log.error("Document failes validation, not saved.");
            this.recordError1 ++;    		
    	}
    	if( !bValidateOk ) {
    		// Without an error queue, the field values are logged and the whole write aborts.
    		if( this.outputQueue[1] == null ) {
    			this.dumpRecordValues(record);
    			throw new DMWriterException("Error occured during call notes computeWithForm().");
    		}
    		else {
    			// 写错误记录
    			record.addData("");  // NoteID值置空
    			record.addData("");  // UniversalID值置空
    			int r = this.outputQueue[1].add(record);
    			// A -1 from add raises an exception only when the queue's right end is closed;
    			// otherwise processing continues.
    			if( r == -1 ) {
    				if( this.outputQueue[1].isRightEndClosed() ) {
    					String s = Messages.getString("Error.QueueClosedRight");
    					DMWriterException e = new DMWriterException(s);
    					throw e;
    				}
    			}
    			// 校验失败的文档不保存
    			if( this.bRecycle ) {
    				doc.recycle();
    			}
    			// A document that fails validation is never saved.
    			return;
    		}
    	}

    	boolean bret = false;
    	try {
            // An exception from save is only logged; bret stays false, so it is handled as a
            // failed save.
            bret = doc.save();
    	}
    	catch(Exception e) {
    		log.error(e.getMessage());
    	}
        if( bret == true ) {
        	String notesid = this.getNotesID(doc);
        	String universalid = this.getUniversalID(doc);
        	log.message("Create and save document success, noteid="+notesid+", universalid="+universalid);
        	log.message("Key value = "+this.getKeyValue(record));
        	this.recordInsert ++;
        	// Without a success queue, the document is still saved and counted, but the IDs are
        	// only logged.
        	if( this.outputQueue[0] != null ) {
        		record.addData(notesid);  // 设置NoteID的值
        		record.addData(universalid);  // 设置UniversalID的值
        		// 写成功记录
        		int r = this.outputQueue[0].add(record);
        		if( r == -1 ) {
        			if( this.outputQueue[0].isRightEndClosed() ) {
        				String s = Messages.getString("Error.QueueClosedRight");
        				DMWriterException e = new DMWriterException(s);
        				throw e;
        			}
        		}
        	}
        }
        else {
        	log.error("Save document failed");
        	this.recordError1 ++;
        	// Handled the same way as a validation failure, with empty ID values.
        	if( this.outputQueue[1] == null ) {
        		this.dumpRecordValues(record);
        		throw new DMWriterException("Error occured during call notes save().");
        	}
        	else {
        		// 写错误记录
        		record.addData("");  // NoteID值置空
        		record.addData("");  // UniversalID值置空
        		int r = this.outputQueue[1].add(record);
        		if( r == -1 ) {
        			if( this.outputQueue[1].isRightEndClosed() ) {
        				String s = Messages.getString("Error.QueueClosedRight");
        				DMWriterException e = new DMWriterException(s);
        				throw e;
        			}
        		}
        	}
        }
        
        // Recycling happens after the IDs have been read, because getNotesID and getUniversalID
        // need the live document.
        if( this.bRecycle ) {
        	doc.recycle();
        }
	}

	/**
	 * Walks columnMeta by index, so record position i must hold the value for column i. Each
	 * output column becomes an item named by its mapping, falling back to the column name, and is
	 * written with appendItemValue.
	 */
	private void setDocumentValues(DDocument doc, IDMRecord record) {
		for(int i=0; i<this.columnMeta.size(); i++) {
			DMMetaColumn mc = this.columnMeta.get(i);
			if( mc.getOutputColumn() ) {
				String mapping = mc.getMapping();
				if( mapping == null || mapping.equals("") ) {
					mapping = mc.getColumnName();
				}
				String value = record.getData(i);
				doc.appendItemValue(mapping, value);
			}
		}
	}
	
	/**
	 * Builds a log text from key columns that have a non-empty mapping; unlike setDocumentValues
	 * there is no fallback to the column name. For example, key mappings Code and Name with values
	 * A1 and Bob give Code="A1", Name="Bob".
	 */
	private String getKeyValue(IDMRecord record) {
		StringBuffer sbuf = new StringBuffer();
		boolean bflag = false;
		for(int i=0; i<this.columnMeta.size(); i++) {
			DMMetaColumn mc = this.columnMeta.get(i);
			if( mc.getKeyColumn() ) {
				String mapping = mc.getMapping();
				if( mapping == null || mapping.equals("") ) {
					continue;
				}
				String value = record.getData(i);
				if( bflag )  sbuf.append(", ");
				sbuf.append(mapping).append("=").append("\"").append(value).append("\"");
				bflag = true;
			}
		}
		return sbuf.toString();
	}
	
	/**
	 * Selects and names fields exactly as setDocumentValues does, so the log shows one line for
	 * each item that was set on the failing document.
	 */
	private void dumpRecordValues(IDMRecord record) {
		StringBuffer sbuf = new StringBuffer();
		sbuf.append("Document values cause error.\n");
		for(int i=0; i<this.columnMeta.size(); i++) {
			DMMetaColumn mc = this.columnMeta.get(i);
			if( mc.getOutputColumn() ) {
				String mapping = mc.getMapping();
				if( mapping == null || mapping.equals("") )  mapping = mc.getColumnName();
				String value = record.getData(i);
				sbuf.append("Notes Document Field="+mapping+", Value="+value);
				sbuf.append("\n");
			}
		}
		this.log.error(sbuf.toString());
	}

	/**
	 * Returns null for a null document instead of calling into it.
	 */
	protected String getNotesID(DDocument doc) {
		if( doc == null ) {
			return null;
		}
		return doc.getNoteID();
	}
	
	protected String getUniversalID(DDocument doc) {
		if( doc == null ) {
			return null;
		}
		return doc.getUniversalID();
	}
}
