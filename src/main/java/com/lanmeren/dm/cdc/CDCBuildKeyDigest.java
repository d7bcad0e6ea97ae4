/*
 * Computes change data capture for a list of data files by hashing each record with MD5 and
 * comparing the hashes against key-digest maps saved by an earlier run. A file reader thread,
 * started by run, fills a queue with records and end-of-file marks, and run drains that queue
 * through getFromQueue. In compare mode each data file is read twice: first from the current path,
 * to find inserts and updates against the previous map, then from the previous path, to find
 * deletes against the map just built. Callers set the reader property, compare flag, data files
 * and the three output queues, then call initialize before running the object on a thread.
 */
package com.lanmeren.dm.cdc;

import com.lanmeren.dm.core.DMKeyColumn;
import com.lanmeren.dm.core.DMProperty;
import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.dataqueue.DMQueue;
import com.lanmeren.dm.dataqueue.FastFixedSizeQueue;
import com.lanmeren.dm.reader.DMFileReader;
import com.lanmeren.dm.reader.DMFixedFileReaderOld;
import com.lanmeren.dm.reader.DMVariableFileReaderOld;
import com.lanmeren.util.Log;
import com.lanmeren.util.Messages;

import java.io.File;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.ArrayList;

public class CDCBuildKeyDigest implements Runnable
{
    private static Log		log				= Log.logFor(CDCBuildKeyDigest.class);
	private CDCDigest 		md5Digest 		= null;
	/**
	 * Digests of the records read from the current file, keyed by the key column's text; saved
	 * under workingPath once that file is finished.
	 */
	private CDCKeyDigestMap keyDigestCurrent= null;
	/**
	 * Digests loaded from workingPathPrevious for the same page; only used when compareFlag is
	 * set.
	 */
	private CDCKeyDigestMap keyDigestPrevious= null;
	
	/**
	 * Parallel lists filled by addDataFile: entry i is a file name and the page id of the
	 * key-digest map for that file.
	 */
	private ArrayList<String>	dataFileList= new ArrayList<String>();
	private ArrayList<Integer>	filePageId	= new ArrayList<Integer>();
	
	private DMProperty				readerProp	= null;
	DMFileReader	        		fileReader	= null;
	private DMQueue					queue		= null;	// Queue between File Reader and this thread

	private DMQueue					queueInsert	= null; // Queue for inserted records
	private DMQueue					queueUpdate	= null; // Queue for updated records
	private DMQueue					queueDelete	= null; // Queue for deleted records
	
	private String					workingPath			= null;
	private String					workingPathPrevious	= null;
	
	private final String			eofMark		= "*** EOF ***";
	/**
	 * Set by getFromQueue when the EOF mark arrives, and cleared by run after it has handled the
	 * end of that file.
	 */
	private boolean					goForNextFile= false;
	private boolean					compareFlag	= false;
	/**
	 * Volatile so that a stop requested through interrupt on another thread is seen by the loop in
	 * run.
	 */
	private volatile boolean		stopFlag	= false;
	/**
	 * Counts every non-string object taken from the queue, across all files, so an error message
	 * can give the position of a bad item.
	 */
	private int						recordCount	= 0;
	/**
	 * 0 after a normal run, 1 after a DMTransformerException, 2 after any other runtime exception;
	 * errorText then holds the message.
	 */
	private int						returnCode	= 0;
	private String					errorText	= "";
	
	protected PrintStream	logger = System.out;

	
	/**
	 * path1 is the directory of the current files and maps, path2 the directory of the previous
	 * ones.
	 */
	public CDCBuildKeyDigest(String path1, String path2)
	{
		workingPath= path1;
		workingPathPrevious= path2;
		md5Digest = CDCDigest.getInstance();
	}
	
    public PrintStream getLogger() {
        return logger;
    }

    public void setLogger(PrintStream logger) {
        this.logger = logger;
    }	
	
	
    public void setReaderProperty(DMProperty prop)
    {
      this.readerProp = prop;
    }	
	
    /**
     * Must be set before initialize, which reads it to decide whether the previous copy of each
     * file is queued too.
     */
    public void setCompareFlag(boolean b)
    {
      this.compareFlag = b;
    }	
    
    /**
     * Needs initialize to have run first, because the queue is created there.
     */
    public void interrupt()
    {
    	stopFlag= true;
    	queue.closeRightEnd();
    }    
    
    public void addDataFile(String file,int page)
    {
      this.dataFileList.add(file);
      this.filePageId.add(new Integer(page));
    } 	
    
    public void setQueueForInsert(DMQueue q)
    {
      this.queueInsert = q;
    }	

    public void setQueueForUpdate(DMQueue q)
    {
      this.queueUpdate = q;
    }
    
    public void setQueueForDelete(DMQueue q)
    {
      this.queueDelete = q;
    }    
    
    public int getReturnCode(){ return returnCode; }
    public String getErrorText(){ return errorText; }
    
    
    public void initialize() throws DMTransformerException 
    {
        // A DELIMITER that is one character other than "0", or a nonzero character code, selects
        // the variable-length reader; zero selects the fixed-length reader.
        String deli = readerProp.getProperty("DELIMITER");
        if (deli.length() == 1 ? !deli.equals("0") : readerProp.getPropertyInt("DELIMITER") != 0)
        {
          fileReader = new DMVariableFileReaderOld();
        }
        else
        {
          fileReader = new DMFixedFileReaderOld();
        }
        
        fileReader.setUID("KeyDigest Builder");
        queue = new FastFixedSizeQueue(2084);
        fileReader.setProperty(this.readerProp);
        fileReader.setDataQueue(queue);

        // With compareFlag, each current file is queued directly before its previous copy, so for
        // "a.dat" under "/cur" and "/prev" the reader delivers "/cur/a.dat" and then
        // "/prev/a.dat". The phase switching in run depends on this order.
        for (int i = 0; i < dataFileList.size(); i++)
        {
          String fname1= workingPath+File.separator+dataFileList.get(i);
          fileReader.addDataFile(fname1);
          
          if(compareFlag)
          {
        	  String fname2= workingPathPrevious+File.separator+dataFileList.get(i);
        	  fileReader.addDataFile(fname2);
          }
        }

        // run calls setReadyForNextFile(true) after it handles each EOF mark, which pairs with
        // this setting.
        fileReader.setWaitForNextFile(true);
        try
        {
          fileReader.initialize();
        }
        catch (Exception e)
        {
          errorText = e.getMessage();
          throw new DMTransformerException(e);
        }
    }	
    
    
    
	/**
	 * @see java.lang.Runnable#run()
	 */
	public void run()
	{
		// Index into filePageId; once the first map is set up, it holds the page of the next file
		// to process.
		int processFileIndex=0;
		keyDigestCurrent= new CDCKeyDigestMap(filePageId.get(processFileIndex).intValue());
		keyDigestCurrent.setDataStorePath(workingPath);
		
		try
		{
			// The previous map for the first page is loaded before the reader starts; if loading
			// fails, the queue is closed and the reader thread is never started.
			if(compareFlag)
			{
				keyDigestPrevious= new CDCKeyDigestMap(filePageId.get(processFileIndex).intValue());
				keyDigestPrevious.setDataStorePath(workingPathPrevious);
				keyDigestPrevious.readFromFile();
			}
		}
	    catch (DMTransformerException e)
	    {
	      errorText = e.getMessage();
	      returnCode = 1;
	      log.error(errorText, e);
	      if (queue != null)
	      {
	        queue.closeRightEnd();
	      }
	      return;
	    }
		
		processFileIndex++;
	    Thread t = new Thread(fileReader);
	    t.setPriority(Thread.MAX_PRIORITY);
	    t.start();
		
		// False while a current file is read (insert and update phase), true while its previous
		// copy is read (delete phase); only toggled in compare mode.
		boolean checkForDelete= false;
		
		try
		{
			while(!stopFlag)
			{
				DMRecord    dmRecord= getFromQueue();
				
				if(dmRecord==null)
				{
			        if (goForNextFile) // Reach the end of a data file
			        {	   
			        	// In compare mode the current map is saved and replaced only after the
			        	// previous copy has been checked, because detectDelete still needs it;
			        	// without compare this happens after every file.
			        	if((compareFlag && checkForDelete) || !compareFlag)
			        	{
			    			keyDigestCurrent.writeToFile();
			    			keyDigestCurrent.clearKDMap();
			    			keyDigestCurrent= null;
			    			// processFileIndex now holds the page of the next file, so the new
			    			// map, and in compare mode the previous map loaded below, belong to
			    			// that file.
			    			keyDigestCurrent= new CDCKeyDigestMap(filePageId.get(processFileIndex).intValue());
			    			keyDigestCurrent.setDataStorePath(workingPath);
			    			
					        if (compareFlag && checkForDelete)
					        {
					        	keyDigestPrevious= null;
					        	keyDigestPrevious= new CDCKeyDigestMap(filePageId.get(processFileIndex).intValue());
					        	keyDigestPrevious.setDataStorePath(workingPathPrevious);
					        	keyDigestPrevious.readFromFile();
					        }			    			
			    			
			    			processFileIndex++;

			        	}
			        	
				        // Flips the phase: after a current file the next input is its previous
				        // copy, and after that copy comes the next current file.
				        if (compareFlag)
				        {
				          if (checkForDelete)
				          {
				            checkForDelete = false;
				          }
				          else
				          {
				            checkForDelete = true;
				          }
				        }					        
				        
				        fileReader.setReadyForNextFile(true);
				        goForNextFile = false;
						continue;
			        }
			        else
			        {
		    			// A null without an EOF mark only happens once the reader has closed its
		    			// end or a stop was requested, because getFromQueue throws otherwise. The
		    			// last map is saved before the loop ends, unless a stop was requested.
		    			if (stopFlag) break;
		    			keyDigestCurrent.writeToFile();
			        	if(queue.isLeftEndClosed()) break;
			        }
				}
				
				
		        if (checkForDelete)
		        {
		          detectDelete(dmRecord);
		        }
		        else
		        {
		          detectInsertUpdate(dmRecord);
		        }				
				
			}

		    returnCode = 0;
		    errorText  = "";
		}
	    catch (DMTransformerException ex)
	    {
	      errorText = ex.getMessage();
	      returnCode = 1;
	      log.error(errorText, ex);
	    }
	    catch (RuntimeException ex)
	    {
	      errorText = ex.getMessage();
	      returnCode = 2;
	      log.error(errorText, ex);
	    }
	    finally
	    {
	      // Closes this thread's end of the reader queue on every exit path, including errors.
	      if (queue != null)
	      {
	        queue.closeRightEnd();
	      }
	    }
	}
	
	
	  /**
	   * Returns null for an EOF mark after setting goForNextFile; any other string, or an object
	   * that is not a DMRecord, throws.
	   */
	  private DMRecord getFromQueue()
	    throws DMTransformerException
	  {
	    // A null from remove() is accepted only after the reader has closed its end or a stop
	    // was requested.
	    Object obj = queue.remove();
	    if (obj == null)
	    {
	      if (queue.isLeftEndClosed() || stopFlag) {
	        return null;
	      }
	      String s = Messages.getString("CDCBuildKeyDigest.3");
	      DMTransformerException e = new DMTransformerException(s);
	      throw e;
	    }
	   
	    if ((obj instanceof String))
	    {
	      if (((String)obj).equals("*** EOF ***")) {
	        this.goForNextFile = true;
	      } else {
	        String s = Messages.getString("CDCBuildKeyDigest.4");
	        DMTransformerException e = new DMTransformerException(s);
	        throw e;
	      }
	      return null;
	    }
	    
	    // Counted before the type check, so if the third non-string object is not a record, the
	    // message reports 3.
	    this.recordCount += 1;
	    if (!(obj instanceof DMRecord))
	    {
	      String s = MessageFormat.format(Messages.getString("CDCBuildKeyDigest.5"), new Object[] { new Integer(this.recordCount) });
	      DMTransformerException e = new DMTransformerException(s);
	      throw e;
	    }
	    return (DMRecord)obj;
	  }	
	  
	  
	  /**
	   * The record's digest goes into the current map in both modes, so detectDelete can find the
	   * key later. In compare mode a key missing from the previous map is an insert, a differing
	   * digest is an update, and an equal digest sends nothing; without compare every record is an
	   * insert.
	   */
	  private void detectInsertUpdate(DMRecord record)
			  throws DMTransformerException
	  {
		  DMKeyColumn key= record.getKeyColumn();
		  String digest= md5Digest.getDigestHexString(record.toString());
		  keyDigestCurrent.put(key.toString(), digest);
		  if(compareFlag)
		  {
			String oldDigest= keyDigestPrevious.getDigest(key.toString());
			
			if(oldDigest==null)
			{
				queueInsert.add(record);
			}	
			else
			{
				if(oldDigest.compareTo(digest)!=0)
				{
					queueUpdate.add(record);
				}
			}
		  }	
		  else
		  {
			  queueInsert.add(record);
		  }
		  	  
		  
	  }
	  
	  /**
	   * Called for records of the previous copy: a key that was not seen in the current file is
	   * reported as deleted.
	   */
	  private void detectDelete(DMRecord record)
			  throws DMTransformerException
	  {
		  DMKeyColumn key= record.getKeyColumn();
		  String digest= keyDigestCurrent.getDigest(key.toString());
		  if(digest==null)
		  {
			  queueDelete.add(record);
		  }
	  }
	  
	  
}
