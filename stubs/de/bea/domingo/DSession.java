/*
 * STAND-IN: not the domingo library. A session to the local Domino stand-in (see DNotesFactory
 * and DDatabase).
 */
package de.bea.domingo;

import java.io.File;

/**
 * Session to the local Domino stand-in; databases are the XML files in its folder.
 */
public class DSession {
	private final File dataDir;
	private final String host;
	private final String user;

	public DSession(File dataDir, String host, String user) {
		this.dataDir = dataDir;
		this.host = host;
		this.user = user;
	}

	/**
	 * Opens the database file dbName (a path relative to the stand-in folder, e.g. "sales/orders.nsf").
	 * The stand-in is a single server, so the server name only names the database in messages.
	 * A missing database file is an error, as Domino does not create databases here.
	 */
	public DDatabase getDatabase(String serverName, String dbName) {
		File f = new File(dataDir, dbName);
		if( !f.isFile() ) {
			throw new IllegalStateException("Database " + serverName + "!!" + dbName + " has not been opened yet: file not found (session of " + user + " at " + host + ")");
		}
		return new DDatabase(DDatabase.Store.of(f), serverName, dbName);
	}
}
