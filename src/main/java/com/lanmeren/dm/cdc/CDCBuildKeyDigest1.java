/*
 * Runs the same two-phase change detection on page-numbered data files, but tags each changed
 * record and sends it to one shared output queue instead of separate queues. A reader thread
 * started by run fills a queue with records and end-of-file marks, and run takes them through
 * getFromQueue. In compare mode each current file is checked against the saved previous map, and
 * then its previous copy is read to find keys that disappeared. Each page's current map is written
 * to workingPath once its files are done. The setters must be called, then initialize, then run.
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

public class CDCBuildKeyDigest1 implements Runnable
{
    private static Log		log				= Log.logFor(CDCBuildKeyDigest.class);
	private CDCDigest 		md5Digest 		= null;
	private CDCKeyDigestMap keyDigestCurrent= null;
	private CDCKeyDigestMap keyDigestPrevious= null;
	
	private ArrayList<String>	dataFileList= new ArrayList<String>();
	private ArrayList<Integer>	filePageId	= new ArrayList<Integer>();
	
	private DMProperty				readerProp	= null;
	DMFileReader	        		fileReader	= null;
	private DMQueue					queue		= null;	// Queue between File Reader and this thread

	/**
	 * Receives inserts, updates and deletes alike; the code added at data position 0 tells them
	 * apart.
	 */
	private DMQueue					queueOutput	= null; // Shared output queue
	
	private String					workingPath			= null;
	private String					workingPathPrevious	= null;
	
	private final String			eofMark		= "*** EOF ***";
	/**
	 * Set when getFromQueue sees the EOF mark, and cleared by run after the end of that file is
	 * handled.
	 */
	private boolean					goForNextFile= false;
	private boolean					compareFlag	= false;
	/**
	 * Volatile so the loop in run sees a stop requested by interrupt from another thread.
	 */
	private volatile boolean		stopFlag	= false;
	private int						recordCount	= 0;
	/**
	 * 0 on success, 1 after a DMTransformerException, 2 after any other runtime exception.
	 */
	private int						returnCode	= 0;
	private String					errorText	= "";
	
	protected PrintStream	logger = System.out;

	
	public CDCBuildKeyDigest1(String path1, String path2)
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
	
    public void setCompareFlag(boolean b)
    {
      this.compareFlag = b;
    }	
    
    /**
     * Requires initialize to have created the queue first.
     */
    public void interrupt()
    {
    	stopFlag= true;
    	queue.closeRightEnd();
    }    
    
    /**
     * Entry i of both lists describes one file: its name and the page id of its key-digest map.
     */
    public void addDataFile(String file,int page)
    {
      this.dataFileList.add(file);
      this.filePageId.add(new Integer(page));
    } 	
    
    public void setQueue(DMQueue q)
    {
      this.queue = q;
    }	

    public void setQueueOutput(DMQueue q)
    {
      this.queueOutput = q;
    }

    
    public int getReturnCode(){ return returnCode; }
    public String getErrorText(){ return errorText; }
    
    
    /**
     * A missing or empty DELIMITER property selects the fixed-length reader; any other value
     * selects the variable-length reader.
     */
    public void initialize() throws DMTransformerException 
    {
        if ((this.readerProp.getProperty("DELIMITER") == null) ||
        		(this.readerProp.getProperty("DELIMITER").equals("")))
        {
          fileReader = new DMFixedFileReaderOld();
        }
        else
        {
          fileReader = new DMVariableFileReaderOld();
        }
        
        fileReader.setUID("KeyDigest Builder");
        queue = new FastFixedSizeQueue(2084);
        fileReader.setProperty(this.readerProp);
        fileReader.setDataQueue(queue);

        // In compare mode the previous copy of each file is queued right after the current one,
        // giving run its alternating insert/update and delete phases.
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

        // Pairs with the setReadyForNextFile(true) call that run makes after each EOF mark.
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
		// Points at the page of the next file once the first map has been created.
		int processFileIndex=0;
		keyDigestCurrent= new CDCKeyDigestMap(filePageId.get(processFileIndex).intValue());
		keyDigestCurrent.setDataStorePath(workingPath);
		
		try
		{
			// If loading the first previous map fails, the queue is closed and the method returns
			// before the reader thread starts.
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
		
		// Phase flag: false while a current file is read, true while its previous copy is read.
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
			        	// The current map must survive until the delete phase of the same file
			        	// ends, so in compare mode it is saved and replaced only then; without
			        	// compare, after every file.
			        	if((compareFlag && checkForDelete) || !compareFlag)
			        	{
			    			keyDigestCurrent.writeToFile();
			    			keyDigestCurrent.clearKDMap();
			    			keyDigestCurrent= null;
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
			        	
				        // Toggling here keeps the phase in step with the reader, which alternates
				        // current and previous files.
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
		    			// Reached only once the reader closed its end or a stop was requested,
		    			// because getFromQueue throws on any other null. The map is persisted
		    			// before exit, unless a stop was requested.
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
	      // Runs on every exit, so this thread's end of the reader queue is closed even after an
	      // error.
	      if (queue != null)
	      {
	        queue.closeRightEnd();
	      }
	    }
	}
	
	
	  /**
	   * An EOF mark yields null with goForNextFile set; a null from an empty queue is accepted
	   * only once the reader has closed its end or a stop was requested.
	   */
	  private DMRecord getFromQueue()
	    throws DMTransformerException
	  {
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
	    
	    // Counted before the type check, so the error text gives the 1-based position of the
	    // offending object.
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
	   * Hashes the record's text into the current map, then tags it "I" if its key is new or "U"
	   * if its digest differs from the previous one, putting the tag at position 0 ahead of the
	   * record's data. An unchanged record is not output, and without compare every record is
	   * tagged "I".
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
				record.addData(0,"I");
				queueOutput.add(record);
			}	
			else
			{
				if(oldDigest.compareTo(digest)!=0)
				{
					record.addData(0,"U");
					queueOutput.add(record);
				}
			}
		  }	
		  else
		  {
			  record.addData(0,"I");
			  queueOutput.add(record);
		  }
		  	  
		  
	  }
	  
	  /**
	   * A record from the previous copy whose key has no digest in the current map is tagged "D"
	   * and queued.
	   */
	  private void detectDelete(DMRecord record)
			  throws DMTransformerException
	  {
		  DMKeyColumn key= record.getKeyColumn();
		  String digest= keyDigestCurrent.getDigest(key.toString());
		  if(digest==null)
		  {
              String t = "D";
              record.addData(0,t);
              queueOutput.add(record);			  
		  }
	  }
	  
	  
}
