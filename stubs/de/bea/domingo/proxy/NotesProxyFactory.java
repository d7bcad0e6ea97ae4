/*
 * STAND-IN: not the domingo library. The factory class the Lotus Notes plug-ins name; it opens
 * sessions to the local Domino stand-in, whose databases are XML files in the folder named by the
 * system property "domingo.standin.dir".
 *
 * Without IOR the session is opened for any user and password: the stand-in does no
 * authentication and no access control. With IOR the string must equal the content (trimmed) of
 * the file "diiop_ior.txt" in that folder, which plays the server's published IOR; otherwise the
 * session is refused. The host is not contacted (no network is used); it only names the session.
 */
package de.bea.domingo.proxy;

import de.bea.domingo.DNotesFactory;
import de.bea.domingo.DSession;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class NotesProxyFactory extends DNotesFactory {

	public NotesProxyFactory() {
	}

	@Override
	public DSession getSession(String host, String user, String password) {
		return new DSession(dataDir(), host, user);
	}

	@Override
	public DSession getSessionWithIOR(String host, String ior, String user, String password) {
		File dir = dataDir();
		File iorFile = new File(dir, "diiop_ior.txt");
		String serverIor;
		try {
			serverIor = iorFile.exists() ? new String(Files.readAllBytes(iorFile.toPath()), StandardCharsets.UTF_8).trim() : null;
		}
		catch(IOException e) {
			throw new IllegalStateException("Cannot read " + iorFile, e);
		}
		if( serverIor == null || ior == null || !serverIor.equals(ior.trim()) ) {
			throw new IllegalStateException("Could not open Notes session: the IOR does not match the server's IOR");
		}
		return new DSession(dir, host, user);
	}

	private static File dataDir() {
		String dir = System.getProperty(DATA_DIR_PROPERTY);
		if( dir == null || dir.equals("") ) {
			throw new IllegalStateException("Could not open Notes session: system property " + DATA_DIR_PROPERTY + " names no folder");
		}
		File f = new File(dir);
		if( !f.isDirectory() ) {
			throw new IllegalStateException("Could not open Notes session: " + f + " is not a folder");
		}
		return f;
	}
}
