/*
 * Updates existing Notes documents from incoming records. initialize reads the column metadata and
 * connection properties, and open builds a Notes session and database handle. writeRecord then
 * finds the documents whose key items match the record's key columns, overwrites their output
 * items, optionally validates them with the form, saves them and sends the record to one of two
 * output queues. Saved records carry the document's note ID and universal ID as two extra columns,
 * while failed ones carry two empty strings. close adds the counters to DMContext and closes the
 * left end of each output queue.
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

public class NotesUpdateWriter extends DMWriter
{
    protected String notesDBName = "";
    protected String notesHostIP = "";
    protected String notesServerName = "";
    
    protected String notesIOR = "";
    protected String notesUser = "";
    protected String notesPassword = "";
    
    protected boolean bRecycle = true;
    protected boolean bComputeForm = false;
    
    protected String notesFormName = "";
    
    /**
     * The factory is created along with the writer, from the proxy factory class named by the
     * string; open gets its session from it.
     */
    protected DNotesFactory notesFactory = DNotesFactory.newInstance("de.bea.domingo.proxy.NotesProxyFactory");
    protected DSession notesSession = null;
    protected DDatabase notesDatabase = null;
    
    /**
     * Returns at once after a successful call; if any check throws, initialized stays false and a
     * later call repeats every check.
     */
    public void initialize() throws DMWriterException
    {
        if(initialized)
        {
            return;
        }
        columnMeta = prop.getColumnMeta();
        if(columnMeta == null)
        {
            throw new DMWriterException(Messages.getString("System.Initial.ColumnMetaEmpty"));
        }
        if(columnMeta.size() == 0)
        {
            throw new DMWriterException(Messages.getString("System.Initial.ColumnMetaZero"));
        }
        
        // findDocument builds its search only from key columns, so without one the search formula
        // would test the form name alone.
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
            log.error("Key column is necessary for Notes Update Writer.");
            throw new DMWriterException(Messages.getString("System.Initial.NoKeyColumnDefined"));
        }
        
        // A dataQueue that is already set is kept; otherwise the first input queue is used, and it
        // must not be null.
        if(dataQueue == null)
        {
            if(inputQueue[0] == null)
            {
                throw new DMWriterException(Messages.getString("System.Initial.InputQueueObjectNull"));
            }
            dataQueue = inputQueue[0];
        }
        
        notesDBName = prop.getProperty("NOTESDBNAME");
        notesHostIP = prop.getProperty("NOTESHOSTIP");
        notesServerName = prop.getProperty("NOTESSERVERNAME");
        
        notesIOR = prop.getProperty("NOTESIOR");
        // open tests for an empty string to choose a plain session, so a missing IOR is stored as
        // "" rather than null.
        if(notesIOR == null)
        {
        	notesIOR = "";
        }
        
        notesUser = prop.getProperty("USERID");
        // The password property is decrypted with the user ID passed as the second argument.
        notesPassword = prop.getPropertyDecrypt("PASSWORD", notesUser);
        
        notesFormName = prop.getProperty("USE_FORM");
        
        if(notesFormName == null || notesFormName.equals(""))
        {
            String msg = "The property of 'Notes Form' is empty. Unable to do insert.";
            throw new DMWriterException(msg);
        }

        // A blank DO_RECYCLE keeps the default true. Any other value except exactly "true" turns
        // recycling off, so "TRUE" gives false.
        String recycle = prop.getProperty("DO_RECYCLE");
        if(!StringUtil.isBlank(recycle))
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
        log.message("DO_RECYCLE is " + bRecycle);
        
    	// The rule is the same as for DO_RECYCLE, but the default is false, so computeWithForm
    	// runs only when the property is exactly "true".
    	String computeform = prop.getProperty("COMPUTE_FORM");
        if(!StringUtil.isBlank(computeform))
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
        log.message("COMPUTE_FORM is " + bComputeForm);
        
        initialized = true;
    }

    /**
     * Uses the host, IOR, user, password, server and database name read by initialize, so it must
     * follow that call. Any exception, including one from the success log line, is logged and
     * wrapped in DMWriterException.
     */
    protected void open() throws IOException, DMWriterException
    {
        try
        {
            log.message("Try to open notes connection: IP=" + notesHostIP + ", Server=" + notesServerName +
            		", DB=" + notesDBName + ", UserID=" + notesUser);
            if(notesIOR.equals(""))
            {
            	notesSession = notesFactory.getSession(notesHostIP, notesUser, notesPassword);
            }
            else //With IOR
            {
                log.message("Connect with IOR string.");
            	notesSession = notesFactory.getSessionWithIOR(notesHostIP, notesIOR, notesUser, notesPassword);
            }
            
            notesDatabase = notesSession.getDatabase(notesServerName, notesDBName);
            log.message("Connection to notes database ok:" + notesDatabase.toString() + 
            		", Category:" + notesDatabase.getCategories() + ", Title:" + notesDatabase.getTitle());
        }
        catch(Exception e)
        {
            log.error(e.getMessage());
            
            throw new DMWriterException(e);
        }
    }
    
    /**
     * Publishes this writer's update count and both error counts to DMContext, then closes the
     * left end of each output queue that exists.
     */
    protected void close() throws DMWriterException
    {
        DMContext.addRecordUpdate(recordUpdate);
        DMContext.addRecordError1(recordError1);
        DMContext.addRecordError2(recordError2);
        if(outputQueue[0] != null)
        {
            outputQueue[0].closeLeftEnd();
        }
        if(outputQueue[1] != null)
        {
            outputQueue[1].closeLeftEnd();
        }
    }
    
    /**
     * Needs the notesDatabase set by open. If the search finds nothing, recordError2 goes up by
     * one and the method returns with no output. An exception from the search is rethrown as
     * DMWriterException. A validation failure or a save failure sends the record to outputQueue[1]
     * with empty ID columns, or throws when that queue is absent. Validation failures count in
     * recordError2 and save failures in recordError1.
     */
    protected void writeRecord(IDMRecord record) throws DMWriterException
    {
        DDocument doc = null;
        List<DDocument> findDoc = null;
        try
        {
            findDoc = this.findDocument(record);
            if(findDoc == null || findDoc.size() == 0)
            {
            	recordError2++;
            	return;
            }
        }
        catch(Exception e)
        {
            log.error(e.getMessage());
            throw new DMWriterException(e);
        }
        
        if(findDoc.size() > 0)
        {
        	// nCols is taken before any ID columns are added. Copies for later documents therefore
        	// hold only the input values, for example 3 columns, and grow to 5 once their own IDs
        	// are added.
        	int nCols = record.size();
        	for(int i=0; i<findDoc.size(); i++)
        	{
        		doc = findDoc.get(i);
                // Each document gets its own output row: a copy of the input columns plus the
                // two ID columns of that document.
                if(i > 0)
                {
                	IDMRecord copy = new DMRecord();
                	for(int c=0; c<nCols; c++) copy.addData(record.getDataObject(c));
                	record = copy;
                }
                // Form is written before the mapped values, so an output column mapped to the item
                // Form would replace it.
                doc.replaceItemValue("Form", notesFormName);
                setDocumentValues(doc, record);
                
                // A false result from computeWithForm and an exception from it are handled the
                // same way: one recordError2 is counted and the save is skipped.
                boolean bValidateOk = true;
                try
                {
                	if(bComputeForm)
                	{
                    	if(!doc.computeWithForm())
                    	{
                    		bValidateOk = false;
                    		log.error("Document failes validation, not saved.");
                    		recordError2++;
                    	}
                	}
                }
                catch(Exception e)
                {
            		bValidateOk = false;
            		log.error("Document failes validation, not saved.");
                	recordError2++;
                }
                
                if(!bValidateOk)
                {
                    // Without an error queue, the first validation failure logs the output values
                    // and stops the writer.
                    if(outputQueue[1] == null)
                    {
                        dumpRecordValues(record);
                        
                        throw new DMWriterException("Error occured during call notes computeWithForm().");
                    }
                    
                	// The two empty strings keep error rows as wide as success rows, which carry
                	// the note ID and universal ID.
                	record.addData("");
                	record.addData("");
                	int r = outputQueue[1].add(record);
                    // A result of -1 is fatal only when the queue's right end is closed; otherwise
                    // the result is not checked further.
                    if(r == -1 && outputQueue[1].isRightEndClosed())
                    {
                    	String s = Messages.getString("Error.QueueClosedRight");
                    	DMWriterException e = new DMWriterException(s);
                    	throw e;
                    }
                    // The document is recycled here because continue skips the recycle at the end
                    // of the loop.
                    if(bRecycle)
                    {
                    	doc.recycle();
                    }
                	continue;
                }
                
                // An exception from save is logged and handled like save returning false, and td
                // then stays 0.
                boolean bret = false;
                long td = 0;
                try
                {
                	long t1 = System.currentTimeMillis();
                    bret = doc.save();
                    long t2 = System.currentTimeMillis();
                    td = (t2 - t1);
                }
                catch(Exception e)
                {
                    log.error(e.getMessage());
                }
                // The IDs are read before the document may be recycled at the end of this
                // iteration.
                if(bret)
                {
                    String notesid = getNotesID(doc);
                    String universalid = getUniversalID(doc);
                    log.message("Update and save document success, noteid=" + notesid + ", universalid=" + universalid);
                    log.message("Save document spent " + td + "ms");
                    recordUpdate++;
                    // Without a success queue the update is still counted, but the record is not
                    // forwarded.
                    if(outputQueue[0] != null)
                    {
                    	record.addData(notesid);
                    	record.addData(universalid);
                    	int r = outputQueue[0].add(record);
                        if(r == -1 && outputQueue[0].isRightEndClosed())
                        {
                        	String s = Messages.getString("Error.QueueClosedRight");
                        	DMWriterException e = new DMWriterException(s);
                        	throw e;
                        }
                    }
                }
                else
                {
                    log.error("Save document failed");
                    recordError1++;
                    
                    // As with validation, a save failure with no error queue dumps the values and
                    // throws.
                    if(outputQueue[1] == null)
                    {
                        dumpRecordValues(record);
                        throw new DMWriterException("Error occured during call notes save().");
                    }
                    
                    record.addData("");
                	record.addData("");
                	int r = outputQueue[1].add(record);
                    if(r == -1 && outputQueue[1].isRightEndClosed())
                    {
                    	String s = Messages.getString("Error.QueueClosedRight");
                    	DMWriterException e = new DMWriterException(s);
                    	throw e;
                    }
                }
                if(bRecycle)
                {
                	doc.recycle();
                }
        	}
        }
    }
    
    /**
     * Builds a Notes selection formula from the form name and each key column that has a mapping.
     * For example, form "Cust" with key mapping CustNo and value 42 gives Form="Cust" &
     * CustNo="42". Key columns without a mapping are left out. Returns null when the search yields
     * nothing; otherwise returns the non-null documents from the iterator.
     */
    private List<DDocument> findDocument(IDMRecord record)
    {
    	StringBuffer querybuf = new StringBuffer();
    	boolean bflag = false;
    	
        querybuf.append("Form=").append("\"").append(notesFormName).append("\"");
    	for(int i=0; i<columnMeta.size(); i++)
        {
    		DMMetaColumn mc = columnMeta.get(i);
            if(!mc.getKeyColumn()) //not a key column, skip
            {
                continue;
            }
            String mapping = mc.getMapping();
            if(mapping == null || mapping.equals(""))
            {
                continue;
            }
            // The record value is read by the same index as columnMeta, so the metadata order must
            // match the record's column order.
            String value = escapeFormulaValue(record.getData(i));
            
            querybuf.append(" & ");
            querybuf.append(mapping).append("=").append("\"").append(value).append("\"");
            bflag = true;
        }
        
        String criteria = querybuf.toString();
        log.message("Seach for document by '" + criteria + "'");
        long t1 = System.currentTimeMillis();
        Iterator<DDocument> it = notesDatabase.search(criteria);
        long t2 = System.currentTimeMillis();
        log.message("Search spent " + (t2 - t1) + "ms");
        
        // The caller treats this null and an empty list the same way, as no match.
        if(!it.hasNext())
        {
        	return null;
        }
        else
        {
        	List<DDocument> findDoc = new ArrayList<DDocument>();
        	do
        	{
        		DDocument doc = it.next();
        		if(doc != null)
        		{
        			findDoc.add(doc);
        		}
        	} while(it.hasNext());
        	
        	return findDoc;
        }
    }

    // Escapes backslashes and quotes so a value stays inside its quoted formula literal
    private static String escapeFormulaValue(String value)
    {
        if(value == null)
        {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again; a"b\c becomes a\"b\\c.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Writes each output column into the item named by its mapping, or by its column name when the
     * mapping is blank. replaceItemValue overwrites any earlier value of that item.
     */
    private void setDocumentValues(DDocument doc, IDMRecord record)
    {
        for(int i=0; i<columnMeta.size(); i++)
        {
            DMMetaColumn mc = columnMeta.get(i);
            if(!mc.getOutputColumn()) //not an output column, skip
            {
                continue;
            }
            
            String mapping = mc.getMapping();
            if(mapping == null || mapping.equals(""))
            {
                mapping = mc.getColumnName();
            }
            String value = record.getData(i);
            doc.replaceItemValue(mapping, value);
        }
    }
    
    /**
     * Logs, as one error message, the same field and value pairs that setDocumentValues wrote,
     * just before the writer throws.
     */
    private void dumpRecordValues(IDMRecord record)
    {
    	StringBuffer sbuf = new StringBuffer();
    	sbuf.append("Document values cause error.\n");
        for(int i=0; i<columnMeta.size(); i++)
        {
            DMMetaColumn mc = columnMeta.get(i);
            if(!mc.getOutputColumn()) //not an output column, skip
            {
                continue;
            }
            
            String mapping = mc.getMapping();
            if(mapping == null || mapping.equals(""))
            {
                mapping = mc.getColumnName();
            }
            String value = record.getData(i);
            
            sbuf.append("Notes Document Field=" + mapping + ", Value=" + value);
            sbuf.append("\n");
        }
        log.error(sbuf.toString());
    }

    /**
     * Supplies the note ID appended to successful records, and returns null for a null document
     * instead of failing.
     */
    protected String getNotesID(DDocument doc)
    {
        if(doc == null)
        {
            return null;
        }
        return doc.getNoteID();
    }
    
    /**
     * Supplies the universal ID column, which is the second of the two columns added after the
     * input values.
     */
    protected String getUniversalID(DDocument doc)
    {
        if(doc == null)
        {
            return null;
        }
        return doc.getUniversalID();
    }
}
