/*
 * Runs a named Notes agent through the Domingo API instead of writing record data. initialize
 * reads the connection properties and the required AGENT_NAME, and open creates the session and
 * database. Each record taken from the input queue triggers one server-side run of the agent; with
 * no input queue the agent runs once. run fixes the order: initialize, open, write or the single
 * run, then close in a finally block, which adds counters to DMContext.
 */
package com.lanmeren.dm.notes;

import com.lanmeren.dm.core.DMContext;
import com.lanmeren.dm.core.DMWriter;
import com.lanmeren.dm.core.DMWriterException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.util.Messages;

import de.bea.domingo.DAgent;
import de.bea.domingo.DDatabase;
import de.bea.domingo.DNotesFactory;
import de.bea.domingo.DSession;

import java.io.IOException;

/**
 * Notes writer.
 * 
 */
public class NotesAgent extends DMWriter {
	protected String notesDBName = "";
	protected String notesHostIP = "";
	protected String notesServerName = "";
	protected String notesIOR = "";
	protected String notesUser = "";
	protected String notesPassword = "";
	protected String notesAgentName = "";
	/**
	 * Each instance creates its own Domingo proxy factory, and open takes its sessions from it.
	 */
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
		
		// Falls back to the first input queue; if both are null, run later takes the single-run
		// path.
		if (dataQueue == null && inputQueue[0] != null) {
			dataQueue = inputQueue[0];
		}
		
		notesDBName = prop.getProperty("NOTESDBNAME");
		notesHostIP = prop.getProperty("NOTESHOSTIP");
		notesServerName = prop.getProperty("NOTESSERVERNAME");
		notesIOR = prop.getProperty("NOTESIOR");
		// Set to empty rather than null so open can call notesIOR.equals directly; an empty value
		// selects a plain host session.
		if (notesIOR == null) {
			notesIOR = "";
		}
		notesUser = prop.getProperty("USERID");
		// The password is read through getPropertyDecrypt, with the user id passed as the second
		// argument.
		notesPassword = prop.getPropertyDecrypt("PASSWORD", notesUser);
		
		// use "Agent Name" as the execute agent name
		notesAgentName = prop.getProperty("AGENT_NAME");
		if (notesAgentName == null || notesAgentName.equals("")) {
			String msg = "The property of 'Agent Name' is empty. Unable to do call Notes Agnet.";
			throw new DMWriterException(msg);
		}else{
			String msg = "Prepare to call agent name '" + notesAgentName + "'";
			log.message(msg);
		}
		initialized = true;
	}
		
	protected void open() throws IOException, DMWriterException {
		try {
			log.message("Try to open notes connection: IP=" + notesHostIP + ", Server=" + notesServerName + ", DB=" + notesDBName + ", UserID=" + notesUser);
			// A configured IOR string selects getSessionWithIOR; otherwise the session opens with
			// host, user and password. Any failure is logged and rethrown wrapped in
			// DMWriterException.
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
		DMContext.addRecordInsert(recordInsert);
		DMContext.addRecordError1(recordError1);
	}
	
	/**
	 * Run agent on server.
	 */
	protected void runAgentOnServer() throws DMWriterException {
		// The agent is looked up by name on every call, so a missing agent fails at its first run
		// rather than in initialize.
		DAgent agent = notesDatabase.getAgent(notesAgentName);
		if (agent == null) {
			String msg = "Can not find agent '" + notesAgentName + "'";
			throw new DMWriterException(msg);
		}
		agent.runOnServer();
	}
	
	/**
	 * Run agent on client.
	 */
	protected void runAgentOnClient() throws DMWriterException {
		DAgent agent = notesDatabase.getAgent(notesAgentName);
		if (agent == null) {
			String msg = "Can not find agent '" + notesAgentName + "'";
			throw new DMWriterException(msg);
		}
		agent.run();
	}

	/**
	 * The record's data is never read; each queued record only triggers one server run of the
	 * agent.
	 */
	protected void writeRecord(IDMRecord record) throws DMWriterException {
		// record will be ignoded.
		runAgentOnServer();
	}
	
	protected void write() throws DMWriterException {
		long t1 = 0;
		long t2 = 0;
		while (true) {
			t1 = System.currentTimeMillis();
			IDMRecord record = (IDMRecord)getFromQueue();
			t2 = System.currentTimeMillis();
			readElapsedTime += (t2 - t1);
			// The loop ends only when no record is returned and the producer has closed the left
			// end.
			if (record == null && dataQueue.isLeftEndClosed()) {
				break;
			}			
			writeRecord(record);
			long t5 = System.currentTimeMillis();
			writeElapsedTime += (t5 - t2);
		}
	}	
	
	/**
	 * The main body of notes writer. The void open() method creates 
	 * connection with notes session. The close() always called in any status.
	 */
	public void run() {
		try {
			if (initialized == false) {
				initialize();
			}
		}
		catch(DMWriterException ex) {
			log.error("Initialize error at writer plug-in [" + description + "]");
			log.error(ex.getMessage());
			// Closing the right end tells the producer that this writer no longer reads.
			if (dataQueue != null) {
				dataQueue.closeRightEnd();
			}
			return;
		}
		startProcessTime = System.currentTimeMillis();
		
		try {
			try{
				open();
			}
			catch(Exception e){
				setError(e);
				String msg = Messages.getString("DMWriter.ExceptionMessage",
					getName(), e.getMessage());
				log.error(msg, e);
				// The early return still passes through the finally below, so the queue is closed
				// and close() runs even when the connection fails; endProcessTime is set here
				// because the line after the finally is skipped.
				endProcessTime = System.currentTimeMillis();
				return;
			}
			// Without an input queue the agent runs exactly once instead of once per record.
			if (dataQueue == null) {
				runAgentOnServer();
			}
			else {
				write();
			}
		}
		catch(Exception e){
			setError(e);
			String msg = Messages.getString("DMWriter.ExceptionMessage",
				getName(), e.getMessage());
			log.error(msg, e);
		}		
		finally{
			if (dataQueue != null) {
				dataQueue.closeRightEnd();
			}
			try{
				close();		// assure that close() always called.
			}
			catch(DMWriterException e){
				setError(e);
				String msg = Messages.getString("DMWriter.ExceptionMessage",
					getName(), e.getMessage());
				log.error(msg, e);
			}
		}
		endProcessTime = System.currentTimeMillis();
	}
}
