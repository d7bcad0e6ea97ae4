package com.lanmeren.dm.cdc;

import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.core.DMTransformer;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.util.Log;
import com.lanmeren.util.Messages;

import java.io.File;
import java.text.MessageFormat;

/**
 * Spreads incoming records over hash page files in the "current" folder. On close, it builds
 * key-digest maps on several threads that feed the insert, update and delete queues, then the
 * "current" folder becomes "previous" for the next run.
 */
public class CDCTransformer
extends DMTransformer
{
	private static Log log = Log.logFor(CDCTransformer.class);
	
	public static final int MAX_KD_BUILDER = 8;
	private int number_of_builder = MAX_KD_BUILDER;
	
	private String workingPath = null;
	private String workingFullPath = null;
	private String workingFullPathCurrent = null;
	private String workingFullPathPrevious = null;
	private boolean previousDataExisting = false;
	private boolean refreshLoad = true;
	private char delimiter = '\0';
	
	
	private CDCFileHashStorage fhStorageCurrent = null;
	
	public CDCTransformer()
	{
	}

	public void initialize()
	throws DMTransformerException
	{
		if (initialized)
			return;
		
		// check queue for insert/delete/update
		if (inputQueue == null)
		{
			String s = Messages.getString("CDCTransformer.0"); //$NON-NLS-1$
			DMTransformerException e = new DMTransformerException(s);
			throw e;
		}
		
		// Output queues 1, 2 and 3 are used for insert, update and delete respectively by the
		// builders.
		if (outputQueue[1] == null)
		{
			DMTransformerException ex = new DMTransformerException (Messages.getString("CDCTransformer.1")); //$NON-NLS-1$
			throw ex;
		}

		if (outputQueue[2] == null)
		{
			DMTransformerException ex = new DMTransformerException(Messages.getString("CDCTransformer.2")); //$NON-NLS-1$
			throw ex;
		}

		if (outputQueue[3] == null)
		{
			DMTransformerException ex = new DMTransformerException(Messages.getString("CDCTransformer.3")); //$NON-NLS-1$
			throw ex;
		}
		// check initialization parameters
		if (prop.getProperty("REFRESH_LOAD") != null && prop.getProperty("REFRESH_LOAD").equals("true") )
			refreshLoad = true;
		else
			refreshLoad = false;
		
		// Page lines carry the DELIMITER the key-digest builders split them by; zero writes the
		// columns side by side for the fixed-length reader.
		String deli = prop.getProperty("DELIMITER");
		if (deli != null && (deli.length() == 1 ? !deli.equals("0") : prop.getPropertyInt("DELIMITER") != 0))
			delimiter = (deli.length() == 1 ? deli.charAt(0) : (char) prop.getPropertyInt("DELIMITER"));
		
		workingPath = prop.getProperty("WORKING_PATH");
		if (workingPath == null) {
			DMTransformerException ex = new DMTransformerException(Messages.getString("CDCTransformer.4")); //$NON-NLS-1$
			throw ex;
		}
		
		// Must run after refreshLoad is set, because a refresh load deletes the previous folder.
		if ( !initializeWorkingPath() ) {
			DMTransformerException ex = new DMTransformerException(Messages.getString("CDCTransformer.5")); //$NON-NLS-1$
			throw ex;			
		}
		
		// default number of hash pages
		int hashPages = 64;
		// optional parameters
		if (prop != null)
		{
			String value = prop.getProperty("NUMBER_OF_BUILDER");
			if (value != null) {
				// A non-numeric value throws NumberFormatException; values out of the range
				// 1..MAX_KD_BUILDER fall back to the maximum.
				int n = Integer.parseInt(value);
				if (n > 0 && n <= MAX_KD_BUILDER) 
					number_of_builder = n;
				else
					number_of_builder = MAX_KD_BUILDER;
			}
			value = prop.getProperty("NUMBER_OF_KDPAGE");
			if (value != null) {
				int n = Integer.parseInt(value);
				// Not range-checked; zero or a negative value will fail when pages are created or
				// hashed.
				hashPages = n;
			}
		}
		fhStorageCurrent = new CDCFileHashStorage(workingFullPathCurrent, hashPages);
		fhStorageCurrent.openOutputFile();
		
		File pathPrevious = new File(workingFullPathPrevious);
		// Comparison with previous data happens only when this is not a refresh load and an
		// earlier run left a previous folder.
		if (!refreshLoad && pathPrevious.isDirectory())
		{
			// previous data existing, do compare here
			previousDataExisting = true;
		}
		
		initialized = true;
	}
	
	/**
	 * Deletes only the .tmp and .map files at the top level; subfolders and other files are left,
	 * which can make a later directory delete fail.
	 */
	private void cleanWorkingPath(String path)
	{
		File targetPath = new File(path);
		if (targetPath.isDirectory())
		{
			File[] list = targetPath.listFiles();
			for (int i=0; i<list.length; i++) {
				if (list[i].getName().endsWith(".tmp") || //$NON-NLS-1$
					list[i].getName().endsWith(".map")) //$NON-NLS-1$
					list[i].delete();
			}
		}
	}
	
	protected boolean initializeWorkingPath()
	throws DMTransformerException
	{
		workingFullPath = workingPath + File.separator + "cdc";
		workingFullPathCurrent = workingFullPath + File.separator + "current";
		workingFullPathPrevious = workingFullPath + File.separator + "previous";
		log.message(MessageFormat.format(Messages.getString("CDCTransformer.9"),workingFullPath)); //$NON-NLS-1$
		if (refreshLoad)
		{
			// if in refreshLoad mode, clean the previous path and delete the folder
			log.message(MessageFormat.format(Messages.getString("CDCTransformer.16"),workingFullPathPrevious));
			cleanWorkingPath(workingFullPathPrevious);
			(new File(workingFullPathPrevious)).delete();
		}
		File path = new File(workingFullPath);		
		File pathCurrent = new File(workingFullPathCurrent);
		try {
			if (!path.isDirectory() && !path.mkdirs())
				return false;
			
			// current 
			if (pathCurrent.isDirectory()) {
				// target path exists, delete all old hash file under this folder
				cleanWorkingPath(workingFullPathCurrent);
			}
			else {
				// target path doesn't exist, create a new one
				if (!pathCurrent.mkdir())
				{
					DMTransformerException ex = new DMTransformerException(Messages.getString("CDCTransformer.12")); //$NON-NLS-1$
					throw ex;
				}
			}
		}
		catch (SecurityException e1)
		{
			log.error(e1.getMessage(), e1);
			DMTransformerException ex = new DMTransformerException(e1.getMessage());
			throw ex;
		}
		catch (RuntimeException e2)
		{
			log.error(e2.getMessage(), e2);
			DMTransformerException ex = new DMTransformerException(e2.getMessage());
			throw ex;
		}
		// successful
		return true;
	}

	/* (non-Javadoc)
	 * @see com.lanmeren.dm.core.DMTransformer#transform(com.lanmeren.dm.core.IDMRecord)
	 */
	protected IDMRecord transform(IDMRecord record)
	throws DMTransformerException
	{
		// Put the record into the hashed page files
		((DMRecord)record).setDelimiter(delimiter);
		fhStorageCurrent.put( (DMRecord)record );
		return null;
	}

	
	/* (non-Javadoc)
	 * @see com.lanmeren.dm.core.DMTransformer#writeRecord(com.lanmeren.dm.core.IDMRecord)
	 */
	protected void writeRecord(IDMRecord record)
	throws DMTransformerException
	{
		// do nothing
	}

	public String getWorkingPath()
	{
		return workingPath;
	}
	/* (non-Javadoc)
	 * @see com.lanmeren.dm.core.DMTransformer#close()
	 */
	protected void close()
	throws DMTransformerException
	{
		// close and flush all current output files
		fhStorageCurrent.flush();
		fhStorageCurrent.closeOutputFile();
		
		try {
			// start N threads to generate key-digest map file
			startCDCProcess();

			// rename current data folder to previous data folder
			renameCurrentToPrevious();
		}
		catch (DMTransformerException e1)
		{
			log.error(e1.getMessage(), e1);
			setError(e1);
			returnCode = 1;
		}
		catch (RuntimeException e2)
		{
			log.error(e2.getMessage(), e2);
			setError(e2);
			returnCode = 2;
		}
		
	}

	/**
	 * The rename result is not checked; if the old previous folder could not be removed, the
	 * rename can fail and "current" stays in place.
	 */
	private void renameCurrentToPrevious()
	{
		File pathCurrent = new File(workingFullPathCurrent);
		File pathPrevious = new File(workingFullPathPrevious);

		// clean the previous path
		cleanWorkingPath(workingFullPathPrevious);
		(new File(workingFullPathPrevious)).delete();
		
		// now the previous path has been deleted, rename current to previous
		String s = MessageFormat.format(Messages.getString("CDCTransformer.14"), //$NON-NLS-1$
				new Object[] { workingFullPathCurrent, workingFullPathPrevious } );

		log.message( s );
		
		// rename the current path to previous path for the CDC of next run
		pathCurrent.renameTo(pathPrevious);		
	}

	private void startCDCProcess()
	throws DMTransformerException
	{
		CDCBuildKeyDigest[] builder = new CDCBuildKeyDigest[number_of_builder];
		for (int i=0; i<number_of_builder; i++)
		{
			builder[i] = new CDCBuildKeyDigest(workingFullPathCurrent, workingFullPathPrevious);
			builder[i].setReaderProperty(prop);
			builder[i].setQueueForInsert(outputQueue[1]);
			builder[i].setQueueForUpdate(outputQueue[2]);
			builder[i].setQueueForDelete(outputQueue[3]);
			if ( previousDataExisting ) {
				builder[i].setCompareFlag(true);
			}
		}
		
		// assign files into different threads
		for (int i=0; i<fhStorageCurrent.getNumberOfPage(); i++) {
			int n = i%number_of_builder;
			builder[n].addDataFile( fhStorageCurrent.getFileName(i), (i+1) );
		}
		
		// initial all builder threads
		for (int i=0; i<number_of_builder; i++)
			builder[i].initialize();

		// start all threads
		Thread[] builderThread = new Thread[number_of_builder];
		for (int i=0; i<number_of_builder; i++) {
			builderThread[i] = new Thread(builder[i]);
			builderThread[i].start();
		}
	
		// wait for all threads to complete
		try {
			// Polls each thread once a second and stops at the first finished builder with a
			// nonzero return code; the other threads are left running.
			boolean noMoreRunning = false;
			do {
				noMoreRunning = true;
				for (int i=0; i<number_of_builder; i++) {
					builderThread[i].join(1000);
					if (builderThread[i].isAlive())
						noMoreRunning = false;
					else {
						if (builder[i].getReturnCode() != 0) {
							// one thread is failed
							String error = MessageFormat.format(Messages.getString("CDCTransformer.15"),
									new Object[] { Integer.valueOf(i), builder[i].getErrorText() });
							throw new DMTransformerException(error);
						}
					}
				}
			} while (!noMoreRunning);
		}		
		catch (InterruptedException e)
		{
			throw new DMTransformerException(e);
		}		
	}
	
	
}
