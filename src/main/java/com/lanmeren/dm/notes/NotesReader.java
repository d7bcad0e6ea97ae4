/*
 * Reads documents from a Notes view over a Domingo session and turns them into records that are
 * put on the reader's queue. initialize must run first: it loads the column metadata, flags,
 * delimiter, record limit and connection settings once. open then builds the session, database,
 * view and an iterator over all of the view's documents. read drives the loop through hasNext,
 * which also enforces LIMITED_RECORD. Each document becomes either one record, holding typed or
 * delimiter-joined values, or several records when MULTI_RECORD expands multi-value items into
 * rows. close adds the number of documents read to DMContext and can fail when none were read.
 */
package com.lanmeren.dm.notes;

import com.lanmeren.dm.core.DMContext;
import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMReader;
import com.lanmeren.dm.core.DMReaderException;
import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.util.Messages;
import com.lanmeren.util.StringUtil;

import de.bea.domingo.DDatabase;
import de.bea.domingo.DDocument;
import de.bea.domingo.DNotesFactory;
import de.bea.domingo.DSession;
import de.bea.domingo.DView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NotesReader extends DMReader {
	protected String notesDBName    = "";
	protected String notesHostIP = "";
	protected String notesServerName = "";
	protected String notesIOR = "";
	protected String notesUser = "";
	protected String notesPassword = "";
	protected boolean bFailIfNoData = false;
	protected boolean bRecycle = true;
	protected boolean bMultiRecord = true;
	protected boolean bCombineValue = false;
	/**
	 * delimiterChar is only used when DELIMITER is given as a decimal code; delimiter stays ""
	 * unless DELIMITER is set, so combined values are joined with nothing, for example ["a","b"]
	 * becomes "ab".
	 */
	protected char delimiterChar = '|';
	protected String delimiter = "";
	/**
	 * 0 means no limit; any other value caps how many documents are read, not how many rows are
	 * produced.
	 */
	protected long limitedRecord = 0;
	/**
	 * Date columns use sdf and datetime columns use ldf in getNotesDocumentField.
	 */
	protected SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	protected SimpleDateFormat ldf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	protected DNotesFactory factory = DNotesFactory.newInstance("de.bea.domingo.proxy.NotesProxyFactory");
	protected DSession session = null;
	protected DDatabase database = null;
	protected DView view = null;
	protected Iterator iterView = null;
	protected String notesViewName = "";
	/**
	 * Maps each column name to its index in columnMeta; a repeated column name keeps the later
	 * index.
	 */
	protected Map<String, Integer> fieldMapping = new HashMap<String, Integer>();
	
	public NotesReader() {
	}

	@Override
	public void initialize() throws DMReaderException {
		// 如果之前已经初始化过, 则直接返回
		if( initialized )  return ;
		
		columnMeta = prop.getColumnMeta();
		if( columnMeta == null || !hasColumDefined() ) {
			DMReaderException e = new DMReaderException(Messages.getString("System.Initial.ColumnMetaEmpty"));
			throw e;
		}
		for(int i=0; i<this.columnMeta.size(); i++) {
			// Filled in metadata order, after the column list has been checked to be non-empty.
			this.fieldMapping.put(this.columnMeta.get(i).columnName, new Integer(i));
		}
		String failifnodata = prop.getProperty("FAIL_IF_NODATA");
		if( StringUtil.isBlank(failifnodata) ) {
			bFailIfNoData = false;
		}
		else {
			if( failifnodata.equals("true") ) {
				bFailIfNoData = true;
			}
			else {
				bFailIfNoData = false;
			}
		}
		String recycle = prop.getProperty("DO_RECYCLE");
		if( !StringUtil.isBlank(recycle) ) {
			if( recycle.equals("true") )  bRecycle = true;
			else  bRecycle = false;
		}

		// MULTI_RECORD defaults to true, so read uses getNextRecordMulti unless the property says
		// otherwise.
		String multirec = prop.getProperty("MULTI_RECORD");
		if( !StringUtil.isBlank(multirec) ) {
			if( multirec.equals("true") )  bMultiRecord = true;
			else  bMultiRecord = false;
		}

		String combinevalue = prop.getProperty("COMBINE_VALUE");
		if( !StringUtil.isBlank(combinevalue) ) {
			if( combinevalue.equals("true") )  bCombineValue = true;
			else  bCombineValue = false;
		}
		
		String deli = prop.getProperty("DELIMITER");
		if( deli != null && !deli.equals("") ) {
			// A single character is used as-is. A longer value starting with '0' is read as a
			// decimal character code, for example "044" gives 44, which is ','. Any other string,
			// such as "||", is used literally.
			if( deli.length() == 1 ) {
				this.delimiter = String.valueOf(deli.charAt(0));
			}
			else if( deli.charAt(0) == '0' ) {  // 使用十进制数的方式表示特殊符号
				this.delimiterChar = (char)this.prop.getPropertyInt("DELIMITER");
				this.delimiter = String.valueOf(this.delimiterChar);
			}
			else {
				this.delimiter = deli;
			}
		}
		
		String limitedrec = prop.getProperty("LIMITED_RECORD");
		if( limitedrec != null && !limitedrec.equals("") ) {
			this.limitedRecord = this.prop.getPropertyInt("LIMITED_RECORD");
		}
		
		notesDBName = prop.getProperty("NOTESDBNAME");
		notesHostIP = prop.getProperty("NOTESHOSTIP");
		notesServerName = prop.getProperty("NOTESSERVERNAME");
		notesIOR = prop.getProperty("NOTESIOR");
		// Normalised to "" because open calls notesIOR.equals("").
		if( notesIOR == null )  notesIOR = "";
		notesUser = prop.getProperty("USERID");
		notesPassword = prop.getPropertyDecrypt("PASSWORD", notesUser);
		notesViewName = prop.getProperty("READ_VIEW");

		initialized = true;
	}

	@Override
	protected void open() throws IOException, DMReaderException {
		try {
			log.message("Try to open notes connection: IP="+this.notesHostIP+
					", Server="+this.notesServerName+", DB="+this.notesDBName+", UserID="+this.notesUser);
			if( this.notesIOR.equals("") ) {
				this.session = this.factory.getSession(this.notesHostIP, this.notesUser, this.notesPassword);
			}
			else {
				log.message("Connect with IOR string.");
		    	this.session = this.factory.getSessionWithIOR(this.notesHostIP, this.notesIOR, this.notesUser, this.notesPassword);
			}
			log.message("Notes session established ok.");
	    	this.database = this.session.getDatabase(this.notesServerName, this.notesDBName);
	    	log.message("Connection to notes database ok:"+database.toString()+", Category:"+database.getCategories()+", Title:"+database.getTitle());
	    	log.message("Open notes view: "+this.notesViewName);
	    	this.view = database.getView(this.notesViewName);
        	// The iterator is consumed by hasNext, getNextRecord and getNextRecordMulti, so open
        	// must run before read.
        	this.iterView = view.getAllDocuments();
		}
		catch(Exception e) {
			log.error(e.getMessage());
			
			throw new DMReaderException(e);
		}
	}

	@Override
	protected void close() throws DMReaderException {
		DMContext.addRecordRead(this.recordCount);
		// With FAIL_IF_NODATA set to exactly "true", reading zero documents makes close throw
		// after the count has been added to the context.
		if( this.bFailIfNoData && this.recordCount == 0 ) {
			String msg = "The SQL Select return 0 record count";
			throw new DMReaderException(msg);
		}
	}
	
	@Override
	protected IDMRecord getNextRecord() throws IOException, DMReaderException {
		DDocument doc = (DDocument)this.iterView.next();
		// recordCount counts documents, which is what hasNext compares against limitedRecord.
		recordCount ++;
		IDMRecord record = new DMRecord();
        // Combine mode joins every value of each item as text; otherwise only one value per column
        // is read, formatted by data type.
        if( this.bCombineValue ) {
        	this.getNotesDocumentFieldCombine(doc, record);
        }
        else {
        	this.getNotesDocumentField(doc, record);
        }
        // Recycling happens only after all values have been copied into the record.
        if( this.bRecycle ) {
        	doc.recycle();
        }
		return record;
	}
	
	protected int getNextRecordMulti() throws IOException, DMReaderException {
		DDocument doc = (DDocument)this.iterView.next();
		recordCount ++;
		Map<String, Object> datamap = getNotesDocumentFieldList(doc);
		// The row count equals the longest item list among the columns.
		Integer maxcount = (Integer)datamap.get("@@MAX@@");
		for(int row=0; row<maxcount; row++) {
			IDMRecord record = new DMRecord();
			for(int n=0; n<this.columnMeta.size(); n++) {
				DMMetaColumn meta = this.columnMeta.get(n);
				List<Object> ldata = (List<Object>)datamap.get(meta.columnName);
				String data = "";
				// Shorter lists repeat their last value and empty lists give "". For example, Name
				// ["A"] and Qty ["1","2","3"] give three rows: A/1, A/2 and A/3.
				if( ldata.size() > row ) {
					data = ldata.get(row).toString();
				}
				else if( ldata.size() > 0 ) {
					data = ldata.get(ldata.size()-1).toString();
				}
				record.addData(data);
			}
			
			int ret = putIntoQueue(record);
			// A -1 from the queue stops this document at once, and read then leaves its loop.
			if( ret == -1 )  return -1;
		}
        if( this.bRecycle ) {
        	doc.recycle();
        }
		return 1;
	}
	
	// 循环读取数据到队列中
	protected void read() throws IOException, DMReaderException {
		// 定义与循环无关的变量
		int ret = 0;
		long t1 = 0, t2 = 0;
	    while( hasNext() ) {
	    	t1 = System.currentTimeMillis();
	    	// In multi mode the queue writes happen inside getNextRecordMulti, so their time adds
	    	// to readElapsedTime.
	    	if( this.bMultiRecord ) {
	    		ret = getNextRecordMulti();
	    		t2 = System.currentTimeMillis();
	    		readElapsedTime += (t2-t1);	// 累计读耗费的时间
	    	  if( ret == -1 )  break;
	    	  else  writeElapsedTime += (System.currentTimeMillis() - t2);
	    	}
	    	else {
				IDMRecord record = getNextRecord();  // 只读一条记录
				t2 = System.currentTimeMillis();
				readElapsedTime += (t2-t1);	// 累计读耗费的时间
				if( record == null )  continue;  // 记录为空时跳过本记录
				ret = putIntoQueue(record);  // 写队列
				writeElapsedTime += (System.currentTimeMillis() - t2);  // 累计写耗费的时间
	    	  if( ret == -1 )  break;
	    	}
	    }
	}


	@Override
	protected boolean hasNext() throws DMReaderException {
		// The limit is checked before the iterator, so with LIMITED_RECORD 5 exactly five
		// documents are consumed.
		if( this.limitedRecord != 0 && this.recordCount ==this.limitedRecord ) {
			return false;
		}
		return this.iterView.hasNext();
	}
	
	@Override
	public String getDataSourceType() {
		return "db";
	}
	
	protected boolean hasColumDefined() {
		if( columnMeta.size() > 0 )  return true;
		return false;
	}

    /**
     * Appends one value per column in metadata order. dataType 0 is text, trimmed when meta.trim
     * is set; 2 is a date formatted yyyy-MM-dd; 3 is a date-time formatted yyyy-MM-dd HH:mm:ss;
     * other types are text without trimming. A missing value becomes "".
     */
    public void getNotesDocumentField(DDocument doc, IDMRecord record) {
    	for(int n=0; n<this.columnMeta.size(); n++) {
    		DMMetaColumn meta = this.columnMeta.get(n);
    		
    		if( meta.dataType == 0 ) {  // String
		        String data = doc.getItemValueString(meta.columnName);
		        if( data == null ) {
		        	 record.addData("");
		        }
		        else {
		        	if( meta.trim )  data = data.trim();
		        	record.addData(data);
		        }
    		}
    		else if( meta.dataType == 2 ) {  // Date
    			Calendar cal = doc.getItemValueDate(meta.columnName);
    			if( cal == null )  record.addData("");
    			else {
    				String s = this.sdf.format(cal.getTime());
    				record.addData(s);
    			}
    		}
    		else if( meta.dataType == 3 ) {  // Datetime
    			Calendar cal = doc.getItemValueDate(meta.columnName);
    			if( cal == null )  record.addData("");
    			else {
    				String s = this.ldf.format(cal.getTime());
    				record.addData(s);
    			}
    		}
    		else {  // other types
    	        String data = doc.getItemValueString(meta.columnName);
    	        if( data == null )  record.addData("");
    	        else  record.addData(data);
    		}
    	}
    }

    /**
     * Ignores dataType: every value of the item is converted with toString and joined with the
     * delimiter, so ["x","y"] with "|" becomes "x|y".
     */
    public void getNotesDocumentFieldCombine(DDocument doc, IDMRecord record) {
    	for(int n=0; n<this.columnMeta.size(); n++) {
    		DMMetaColumn meta = this.columnMeta.get(n);
    		List<Object> listdata = doc.getItemValue(meta.columnName);
    		StringBuffer sbuf = new StringBuffer();
    		for(int i=0; i<listdata.size(); i++) {
    			if( i > 0 )  sbuf.append(this.delimiter);
    			sbuf.append(listdata.get(i).toString());
    		}
    		record.addData(sbuf.toString());
    	}
    }

    public Map<String, Object> getNotesDocumentFieldList(DDocument doc) {
    	Map<String, Object> datamap = new HashMap<String, Object>();
    	int maxcount = 0;
    	for(int n=0; n<this.columnMeta.size(); n++) {
    		DMMetaColumn meta = this.columnMeta.get(n);
    		List<Object> listdata = doc.getItemValue(meta.columnName);
    		if( listdata.size() > maxcount )  maxcount = listdata.size();
    		datamap.put(meta.columnName, listdata);
    	}
    	datamap.put("@@MAX@@", new Integer(maxcount));
    	return datamap;
    }

}
