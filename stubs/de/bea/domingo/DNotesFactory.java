/*
 * STAND-IN: not the domingo library. A small local replacement for the part of
 * de.bea.domingo that the Lotus Notes plug-ins call, so that they run without IBM's Notes.jar
 * and without a Domino server. The "server" is a folder named by the system property
 * "domingo.standin.dir"; each database is one XML file in it (see DDatabase).
 */
package de.bea.domingo;

/**
 * Stand-in for domingo's factory: creates the factory class named by the caller and opens sessions
 * to the local Domino stand-in.
 */
public abstract class DNotesFactory {

	/** System property naming the folder that holds the stand-in's databases. */
	public static final String DATA_DIR_PROPERTY = "domingo.standin.dir";

	/**
	 * Creates the factory of the given class, which must extend DNotesFactory and have a no-arg
	 * constructor (the plug-ins name "de.bea.domingo.proxy.NotesProxyFactory").
	 */
	public static DNotesFactory newInstance(String className) {
		try {
			Class<?> c = Class.forName(className);
			return (DNotesFactory)c.getDeclaredConstructor().newInstance();
		}
		catch(ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create Notes factory " + className, e);
		}
	}

	/** Opens a session to the server at host with the user's internet password. */
	public abstract DSession getSession(String host, String user, String password);

	/** Opens a session to the server at host through the server's IOR (DIIOP object reference). */
	public abstract DSession getSessionWithIOR(String host, String ior, String user, String password);
}
