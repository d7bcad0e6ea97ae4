/*
 * Runs one job made of plug-in threads. It parses command-line flags, adds the jars in lib to the
 * system class path, and loads a job configuration from a file or from standard input. It then
 * runs plug-ins in strict phases. First come the before SQL executors, which are waited on. Next
 * come joiners and stored-procedure transformers, also waited on. Then readers, within SQL
 * executors, transformers and writers run together and are polled by monitor until every thread
 * ends, after which the after SQL executors run. State shared between steps lives in static flags,
 * in hmAction (filled by checkArguments before any instance exists) and in thread maps keyed by
 * plug-in UID, which the run methods fill and the monitor methods read. Most failures end the JVM
 * through System.exit, with a code that depends on the kind of plug-in that failed.
 */
package com.lanmeren.dm.wrapper;

import com.lanmeren.dm.core.DMConstant;
import com.lanmeren.dm.core.DMContext;
import com.lanmeren.dm.core.DMPacket;
import com.lanmeren.dm.core.DMReader;
import com.lanmeren.dm.core.DMReaderException;
import com.lanmeren.dm.core.DMTransformer;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.DMWriter;
import com.lanmeren.dm.core.DMWriterException;
import com.lanmeren.dm.core.IDMPluginExecutor;
import com.lanmeren.dm.dataqueue.DMQueue;
import com.lanmeren.dm.handler.ErrorHandler;
import com.lanmeren.dm.joiner.JoinerTransformer;
import com.lanmeren.dm.storedprocedure.StoredProcedureTransformer;
import com.lanmeren.dm.util.DMConfig;
import com.lanmeren.dm.util.DMPacketSender;
import com.lanmeren.util.Log;
import com.lanmeren.util.Messages;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.xml.sax.InputSource;

/**
 * One instance is created per run by startup; flags and parsed options are static because
 * checkArguments runs before that instance exists.
 */
public class DMWrapper {
	/**
	 * Each option has a key used in hmAction and its literal command-line spelling; matching is
	 * exact and case-sensitive, so "-Debug" matches no flag.
	 */
	public final static String ArgumentConfigKey = "config";
	public final static String sArgConfig = "-config";
	public final static String ArgumentLogfileKey = "logfile";
	public final static String sArgLogFile = "-logfile";
	public final static String ArgumentDebugKey = "debug";
	public final static String sArgDebug = "-debug";
	public final static String ArgumentProfileKey = "profile";
	public final static String sArgProfile = "-profile";
	public final static String ArgumentSimpleKey = "simple";
	public final static String sArgSimple = "-simple";
	public final static String ArgumentStatKey = "stat";
	public final static String sArgStat = "-stat";
	public final static String ArgumentPushdownKey = "pushdown";
	public final static String sArgPushdown = "-pushdown";

	/**
	 * Process-wide switches set only by checkArguments and mirrored into DMContext; -debug sets
	 * PROFILE as well as DEBUG.
	 */
	public static boolean DEBUG = false;
	public static boolean PROFILE = false;
	public static boolean SIMPLE = false;
	public static boolean STAT = false;
	public static boolean PUSHDOWN = false;

	private static Log log = Log.logFor(DMWrapper.class);
	/**
	 * Stays null until setApplicationLog builds a name from -logfile, so getLogFileName returns
	 * null when no log file was requested.
	 */
	private static String logFileName = null;

	/**
	 * Message for the first failed argument check, printed by main before it exits.
	 */
	private static String errorText = "";
	/**
	 * Parsed options keyed by the Argument*Key constants: flags store "true", while -config and
	 * -logfile store the argument that follows them.
	 */
	private final static Map<String, String> hmAction = new HashMap<String, String>();
	private DMConfig config;
	private long dmTaskStartTime = 0;
	private long dmTaskEndTime = 0;
	/**
	 * Thread maps keyed by plug-in UID. This one holds readers, transformers and writers together,
	 * so a UID shared across those kinds would overwrite an entry and hide that thread from
	 * isFinished.
	 */
	private LinkedHashMap<String, Thread> pluginThreadMap;
	private LinkedHashMap<String, Thread> pluginSQLExecThreadMap;
	private LinkedHashMap<String, Thread> pluginJoinerThreadMap;
	private LinkedHashMap<String, Thread> pluginSPThreadMap;
	/**
	 * Refreshed on every monitor pass and sent by sendStatistics; they are not the final totals,
	 * which printRecordInformation takes from DMContext.
	 */
	private long currentReadCount = 0;
	private long currentWriteCount = 0;
	/**
	 * Becomes true only when the loaded configuration supplies a sender, together with the task,
	 * job and step UIDs.
	 */
	private boolean bReplyStatistics = false;
	private DMPacketSender statSender = null;
	private String taskUID = "";
	private String jobUID = "";
	private String stepUID = "";
	public static Map<String, JoinerTransformer> JoinerPool = new HashMap<String, JoinerTransformer>();
	public static Map<String, StoredProcedureTransformer> SPPool = new HashMap<String, StoredProcedureTransformer>();
	public static Map<String, ErrorHandler> ErrorHandlerPool = new HashMap<String, ErrorHandler>();

	/**
	 * Set by callSystemExit; startup's error path uses it in place of the default code 2.
	 */
	private int currentExitCode = 0;

	/**
	 * print program information.
	 */
	public static void printProgramInfo() {
		String prginfo = Messages.getString("DMWrapper.Program.Info");
		String prgver = Messages.getString("DMWrapper.Program.Version");
		String buildnum = Messages.getString("DMWrapper.Program.BuildNumber");
		// Builds "<info> Version <version>, Build <build>" from three message-bundle entries.
		String info = prginfo + " Version " + prgver + ", Build " + buildnum;
		log.message(info);
	}

	/**
	 * this is main program entry.
	 * 
	 * @param args program arguments
	 */
	public static void main(String[] args) {
		// check arguments
		if (!checkArguments(args)) {
			// Logging is not configured yet at this point, so argument errors go straight to
			// standard output.
			System.out.println(Messages.getString("DMWrapper.Argument.Error", errorText));
			System.exit(DMConstant.EXIT_CODE_ARGUMENT_ERROR);
		}

		// Set application log
		setApplicationLog();

		// print program information
		printProgramInfo();

		String osName = System.getProperty("os.name");
		String osVersion = System.getProperty("os.version");
		String osArch = System.getProperty("os.arch");

		String javaVersion = System.getProperty("java.version");
		String javaVendor = System.getProperty("java.vendor");

		log.message("OS: " + osName + ", " + osVersion);
		log.message("JAVA: " + javaVersion + ", " + osArch + ", " + javaVendor);

		try {
			// lib is resolved against the working directory. A failure is only printed, and
			// startup continues without those jars.
			String libpath = getCorePath() + "lib";
			addFile(libpath);
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		// startup program
		startup();
	}

	/**
	 * startup program. startup plug-in and run them, monitor them until end.
	 * 
	 */
	public static void startup() {
		// Final so the anonymous shutdown-hook thread can capture it.
		final DMWrapper wrapper = new DMWrapper();

		Throwable cause = null;
		try {
			// The order matters. The configuration must exist before any initialize call, and the
			// before SQL executors finish before the other plug-ins are initialized.
			wrapper.loadConfig();

			wrapper.initSQLExecutorPlugin();
			wrapper.runSQLExecutorBeforePlugin();

			wrapper.initPlugin();

			//Open  hook thread
			Thread st = new Thread() {
				public void run() {
					wrapper.shutdownHook();
				}
			};
			// Registered only after initialization, so an exit during configuration or init does
			// not run the writer-stopping hook.
			Runtime.getRuntime().addShutdownHook(st);
			
			// Start time is taken just before the threads start; monitor stamps the end time and
			// logs both.
			wrapper.dmTaskStartTime = System.currentTimeMillis();
			wrapper.runTask();

			wrapper.monitor();
			wrapper.uninitializePlugin();

			log.message("Program exit code=0");
			wrapper.printRecordInformation();
			// Removing the hook means a normal exit skips the writer interrupt pass and log.close
			// in shutdownHook.
			Runtime.getRuntime().removeShutdownHook(st);
			System.exit(DMConstant.EXIT_CODE_NOERROR);
			
		}
		catch (RuntimeException runtimeException) {
			cause = runtimeException;
		}
		catch (Error error) {
			cause = error;
		}
		catch (Throwable fatel) {
			cause = fatel;
		}
		finally {
			// All three catch blocks only record the cause. Exit code 2 is used unless
			// callSystemExit has stored a nonzero code first.
			if (null != cause) {
				log.error("DMWrapper Startup uncaught error ["
						+ cause.getClass().getSimpleName()
						+ "]: " + cause.getMessage());

				int exitcode = 2;
				if (wrapper.currentExitCode != 0 ) {
					exitcode = wrapper.currentExitCode;
				}

				log.error("", cause);
				log.message("Program exit code=" + exitcode);
				System.exit(exitcode);
			}
		}
	}

	/**
	 * this method adds all jar files of a directory to classpath, except
	 * dmplugin.jar.
	 * 
	 * @param s path to search jar files, e.g. /opt/dm/lib
	 * @exception IOException occur error while find file
	 */
	public static void addFile(String s) throws IOException {
		// File.list returns null when the path is not a readable directory; nothing is then added
		// and no exception is raised.
		File f = new File(s);
		String[] fileNameArray = f.list();

		if (!SIMPLE && DEBUG)
			log.message("Loading jar file from lib path...");

		if (fileNameArray != null && fileNameArray.length > 0) {
			for (int i = 0; i < fileNameArray.length; i++) {
				// The match is done on a lower-cased copy, so "Util.JAR" qualifies and is added
				// under its original spelling, while "DMPlugin.jar" is skipped. Only top-level
				// entries are examined.
				String jarfile = fileNameArray[i].toLowerCase();
				if (jarfile.endsWith(".jar") && !jarfile.equals("dmplugin.jar")) {
					String fulljarfile = s + File.separatorChar + fileNameArray[i];
					if (!SIMPLE && DEBUG)
						log.message(fulljarfile + " will be loaded!");
					addFile(new File(fulljarfile));
				}
			}
		}
	}

	/**
	 * this method adds a jar file to classpath.
	 * 
	 * @param f jar file
	 * @exception IOException occur error while find file
	 */
	public static void addFile(File f) throws IOException {
		addURL(f.toURI().toURL());
	}

	/**
	 * Parameter signature used to look up URLClassLoader.addURL(URL) by reflection.
	 */
	private static final Class[] parameters = new Class[] { URL.class };

	/**
	 * this method adds a URL to system class loader.
	 * 
	 * @param u URL to add
	 * @exception IOException occur error while call method
	 */
	public static void addURL(URL u) throws IOException {
		Class sysclass = URLClassLoader.class;

		try {
			// The cast to URLClassLoader holds only where the system class loader is one (before
			// Java 9); elsewhere its ClassCastException is rethrown as IOException below.
			URLClassLoader sysloader = (URLClassLoader) ClassLoader
					.getSystemClassLoader();
			// addURL is protected on URLClassLoader, so it is fetched by reflection and made
			// accessible before it is invoked on the system loader.
			Method method = sysclass.getDeclaredMethod("addURL", parameters);
			method.setAccessible(true);
			method.invoke(sysloader, new Object[] { u });
		}
		catch (Throwable t) {
			t.printStackTrace();
			// Any failure, including the cast noted above, becomes one IOException; main prints it
			// and carries on.
			throw new IOException("Error, could not add URL to system classloader");
		}
	}

	/**
	 * this method return current application path, e.g. /opt/dm/
	 * 
	 * @return application path
	 */
	public static String getCorePath() {
		// Returns the JVM working directory, not the install location. For example, user.dir
		// "/opt/dm" gives "/opt/dm/", and main then loads "/opt/dm/lib".
		return System.getProperty("user.dir") + File.separatorChar;
	}

	/**
	 * this method return application classloader
	 * 
	 * @return application classloader
	 */
	public static ClassLoader getLoader() {
		// Returns the loader that loaded DMWrapper, which need not be the system loader that
		// addURL extends.
		return DMWrapper.class.getClassLoader();
	}

	
	
	/**
	 * this method check application argument.
	 * 
	 * @param args application arguments
	 * @return true while has correct arguments, or false
	 */
	private static boolean checkArguments(String[] args) {
		String key = "";
		String value = "";

		// DEBUG defaults to false in DMContext, so it is always present even when -debug is
		// absent.
		DMContext.put("DEBUG", new Boolean(false));

		for (int i = 0; i < args.length; i++) {
			if (args[i].equals(sArgConfig)) {
				// A second -config is rejected instead of replacing the first one.
				if (hmAction.containsKey(ArgumentConfigKey)) // duplicate configuration
				{
					errorText = Messages.getString("DMWrapper.Argument.ConfigurationDuplicate", args[i]);
					return false;
				}

				// -config given as the last argument has no file name to take.
				if (i == args.length - 1) // no configuration file
				{
					errorText = Messages.getString("DMWrapper.Argument.NoConfigurationFile", args[i]);
					return false;
				}

				key = ArgumentConfigKey;
				// The pre-increment consumes the file name, so the loop does not treat it as an
				// option. For example, "-config job.xml -debug" stores config=job.xml and then
				// handles -debug.
				value = args[++i];// Configuration File
			}
			else if (args[i].equals(sArgLogFile)) {
				if (hmAction.containsKey(ArgumentLogfileKey)) {
					errorText = Messages.getString("DMWrapper.Argument.LogDuplicate", args[i]);
					return false;
				}

				if (i == args.length - 1)  {
					errorText = Messages.getString("DMWrapper.Argument.NoLogFile", args[i]);
					return false;
				}
				
				key = ArgumentLogfileKey;
				String s;
				if (i == args.length - 1) 
					s = getCorePath() + "log" + File.separator;
				else
					s = args[++i];
				value = s;
			}
			else if (args[i].equals(sArgDebug)) {
				// -debug turns on profiling too, so progress messages appear without also passing
				// -profile.
				hmAction.put(ArgumentDebugKey, "true");

				DEBUG = true;
				DMContext.put("DEBUG", new Boolean(true));
				hmAction.put(ArgumentProfileKey, "true");
				PROFILE = true;
				DMContext.put("PROFILE", new Boolean(true));
				// Flags store themselves in hmAction, so they skip the shared put at the end of
				// the loop.
				continue;
			}
			else if (args[i].equals(sArgSimple)) {
				hmAction.put(ArgumentSimpleKey, "true");

				SIMPLE = true;
				DMContext.put("SIMPLE", new Boolean(true));
				continue;
			}
			else if (args[i].equals(sArgProfile)) {
				hmAction.put(ArgumentProfileKey, "true");
				PROFILE = true;
				DMContext.put("PROFILE", new Boolean(true));
				continue;
			}
			else if (args[i].equals(sArgPushdown)) {
				hmAction.put(ArgumentPushdownKey, "true");
				PUSHDOWN = true;
				DMContext.put("PUSHDOWN", new Boolean(true));
				continue;
			}
			else if (args[i].equals("-v") || args[i].equals("-ver") || args[i].equals("-version")){
				// Version output exits with code 0 right away, and any later arguments are never
				// checked.
				printProgramInfo();
				
				String osName = System.getProperty("os.name"); 
				String osVersion = System.getProperty("os.version"); 
				String osArch = System.getProperty("os.arch"); 
				
				String javaVersion = System.getProperty("java.version");
				String javaVendor = System.getProperty("java.vendor"); 

				System.out.println("OS: " + osName + ", " + osVersion);
				System.out.println("JAVA: " + javaVersion + ", " + osArch + ", " + javaVendor);
				System.exit(DMConstant.EXIT_CODE_NOERROR);
			}
			// Stores the key and value collected by the -config or -logfile branch.
			hmAction.put(key, value);
		} // end for

		return true;
	} // end checkArguments

	/**
	 * this method set application log.
	 * 
	 * 
	 */
	public static void setApplicationLog() {
		// The console always logs at MESSAGE level; a file is added at DEBUG level only when
		// -logfile was given.
		Log.logToConsole(Log.MESSAGE);
		if (!hmAction.containsKey(ArgumentLogfileKey)) return;

		String logFile = hmAction.get(ArgumentLogfileKey);
		DateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss");
		// For example, "-logfile run" gives a name of the form "run@yyyyMMdd-HHmmss.log", placed
		// under the working directory.
		logFileName = logFile + "@" + df.format(new Date()) + ".log";
		Log.logToFile(Log.DEBUG, getCorePath(), logFileName);
	}

	public static String getLogFileName() {
		return logFileName;
	}

	/**
	 * this method run all reader plug-in.
	 */
	public void runReaderPlugin() {
		// Iterates in the configuration's map order, starting one thread per reader.
		HashMap<String, DMReader> readers = config.getReaders();
		Set<Entry<String, DMReader>> set = readers.entrySet();
		Iterator<Entry<String, DMReader>> item = set.iterator();
		while (item.hasNext()) {
			Entry<String, DMReader> entry = item.next();
			String msg = Messages.getString("DMWrapper.Startup.RunReader", entry.getValue().getName());
			log.message(msg);
			
			DMReader reader = entry.getValue();

			Thread thread = new Thread(reader, reader.getName());
			// Each thread's context class loader is the plug-in's own loader, so lookups through
			// the context loader inside the plug-in resolve from it. Only readers are given
			// maximum priority.
			thread.setContextClassLoader(reader.getClass().getClassLoader());
			thread.setPriority(Thread.MAX_PRIORITY);
			thread.start();

			// Stored by UID, but monitorReaderPlugin looks threads up by the configuration map
			// key. The two must be equal or that lookup returns null.
			pluginThreadMap.put(reader.getUID(), thread);
		}
	}

	/**
	 * this method run all transformer plug-in.
	 */
	public void runTransformerPlugin() {
		HashMap<String, DMTransformer> transformers = config.getTransformers();
		Set<Entry<String, DMTransformer>> set = transformers.entrySet();
		Iterator<Entry<String, DMTransformer>> item = set.iterator();
		while (item.hasNext()) {
			Entry<String, DMTransformer> entry = item.next();
			String msg = Messages.getString("DMWrapper.Startup.RunTransformer", entry.getValue().getName());
			log.message(msg);

			DMTransformer transformer = entry.getValue();

			// Same pattern as readers, without the priority change; the thread is also registered
			// by UID in the shared map.
			Thread thread = new Thread(transformer, transformer.getName());
			thread.setContextClassLoader(transformer.getClass().getClassLoader());
			thread.start();

			pluginThreadMap.put(transformer.getUID(), thread);
		}
	}

	/**
	 * this method run all SQL Executor of before SQL Execution.
	 */
	public void runBeforeSQLExecutorPlugin() {
		HashMap<String, DMReader> sqlexecutors = config.getSQLExecutors();
		Set<Entry<String, DMReader>> set = sqlexecutors.entrySet();
		for (Iterator<Entry<String, DMReader>> item = set.iterator(); item.hasNext();) {
			Entry<String, DMReader> entry = item.next();
			// Passes run mode 1; runDMReaderExecutor starts only the executors whose own run mode
			// matches.
			runDMReaderExecutor(entry.getValue().getName(), (IDMPluginExecutor) entry.getValue(), 1); // before
		}
	}

	/**
	 * this method run all SQL Executor of after SQL Execution.
	 */
	public void runAfterSQLExecutorPlugin() {
		// Clearing drops earlier-phase threads, so the wait that follows sees only after-phase
		// executors.
		pluginSQLExecThreadMap.clear();

		HashMap<String, DMReader> sqlexecutors = config.getSQLExecutors();
		Set<Entry<String, DMReader>> set = sqlexecutors.entrySet();
		for (Iterator<Entry<String, DMReader>> item = set.iterator(); item.hasNext();) {
			Entry<String, DMReader> entry = item.next();
			runDMReaderExecutor(entry.getValue().getName(), (IDMPluginExecutor) entry.getValue(), 2); // after
		}
	}

	/**
	 * this method run all SQL Executor of within SQL Execution.
	 */
	public void runWithinSQLExecutorPlugin() {
		// Clearing drops the before-phase threads, so monitor's isFinished check waits only on
		// within-phase executors.
		pluginSQLExecThreadMap.clear();

		HashMap<String, DMReader> sqlexecutors = config.getSQLExecutors();
		Set<Entry<String, DMReader>> set = sqlexecutors.entrySet();
		for (Iterator<Entry<String, DMReader>> item = set.iterator(); item.hasNext();) {
			Entry<String, DMReader> entry = item.next();
			runDMReaderExecutor(entry.getValue().getName(), (IDMPluginExecutor) entry.getValue(), 3); // within
		}
	}

	/**
	 * this method run reader plug-in.
	 * 
	 * @param name reader's name
	 * @param executor reader plug-in
	 * @param runMode running mode: before SQL Execution, after SQL Execution,
	 *            within SQL Execution.
	 */
	protected void runDMReaderExecutor(String name, IDMPluginExecutor executor, int runMode) {
		// Run modes are 1 for before, 2 for after and 3 for within. Each executor must also be a
		// DMReader, since it is cast to one to run and name its thread.
		if (executor.getRunMode() == runMode) {
			String msg = Messages.getString("DMWrapper.Startup.RunExecutor", name);
			log.message(msg);

			Thread thread = new Thread((DMReader) executor, ((DMReader) executor).getName());
			thread.setContextClassLoader(executor.getClass().getClassLoader());
			thread.start();

			// Keyed by UID; the monitorSQLExec methods look up by configuration key, so the two
			// must match.
			pluginSQLExecThreadMap.put(((DMReader) executor).getUID(), thread);
		}
	}

	/**
	 * this method run all join transformer plug-in.
	 */
	public void runJoinerPlugin() {
		HashMap<String, DMTransformer> joiners = config.getJoiners();
		Set<Entry<String, DMTransformer>> set = joiners.entrySet();
		for (Iterator<Entry<String, DMTransformer>> item = set.iterator(); item.hasNext();) {
			Entry<String, DMTransformer> entry = item.next();
			String msg = Messages.getString("DMWrapper.Startup.RunJoiner", entry.getValue().getName());
			log.message(msg);

			DMTransformer transformer = entry.getValue();

			Thread thread = new Thread(transformer, transformer.getName());
			thread.setContextClassLoader(transformer.getClass().getClassLoader());
			thread.start();

			// Joiner threads get their own map, so they are waited on separately and never delay
			// monitor's end check.
			pluginJoinerThreadMap.put(transformer.getUID(), thread);
		}
	}

	/**
	 * this method run all store produce transformer plug-in.
	 */
	public void runStoreProcedurePlugin() {
		HashMap<String, DMTransformer> sprocs = config.getStoreProcedures();
		Set<Entry<String, DMTransformer>> set = sprocs.entrySet();
		for (Iterator<Entry<String, DMTransformer>> item = set.iterator(); item.hasNext();) {
			Entry<String, DMTransformer> entry = item.next();
			String msg = Messages.getString("DMWrapper.Startup.RunStoreProcedure", entry.getValue().getName());
			log.message(msg);

			DMTransformer transformer = entry.getValue();

			Thread thread = new Thread(transformer, transformer.getName());
			thread.setContextClassLoader(transformer.getClass().getClassLoader());
			thread.start();

			// Stored-procedure threads are kept apart in the same way as joiners.
			pluginSPThreadMap.put(transformer.getUID(), thread);
		}
	}

	/**
	 * this method run all writer plug-in.
	 */
	public void runWriterPlugin() {
		HashMap<String, DMWriter> writers = config.getWriters();
		Set<Entry<String, DMWriter>> set = writers.entrySet();
		for (Iterator<Entry<String, DMWriter>> item = set.iterator(); item.hasNext();) {
			Entry<String, DMWriter> entry = item.next();
			String msg = Messages.getString("DMWrapper.Startup.RunWriter", entry.getValue().getName());
			log.message(msg);

			DMWriter writer = entry.getValue();

			Thread thread = new Thread(writer, writer.getName());
			thread.setContextClassLoader(writer.getClass().getClassLoader());
			thread.start();

			// Writers share pluginThreadMap with readers and transformers; shutdownHook later
			// looks them up there by configuration key.
			pluginThreadMap.put(writer.getUID(), thread);
		}
	}

	/**
	 * this method runs the SQL Executors of before SQL Execution and waits
	 * until they are done.
	 */
	protected void runSQLExecutorBeforePlugin() {
		// A fresh map is created here because this is the first executor phase. The call blocks
		// until every before executor has ended.
		pluginSQLExecThreadMap = new LinkedHashMap<String, Thread>();

		runBeforeSQLExecutorPlugin();
		monitorSQLExecBeforePlugin();
	}

	/**
	 * this method runs joiner and store procedure plug-ins until done, then
	 * starts reader, within SQL Executor, transformer and writer plug-ins.
	 */
	protected void runTask() {
		log.message(Messages.getString("DMWrapper.Startup.RunTask"));

		// The maps are created here, so the hook's null check covers exits that happen before
		// runTask.
		pluginThreadMap = new LinkedHashMap<String, Thread>();
		pluginJoinerThreadMap = new LinkedHashMap<String, Thread>();
		pluginSPThreadMap = new LinkedHashMap<String, Thread>();

		// Joiners and stored procedures start together and are then waited on one group after the
		// other. Readers start only once both groups have ended.
		runJoinerPlugin();
		runStoreProcedurePlugin();
		monitorJoinerPlugin();
		monitorStoreProcedurePlugin();
		
		// Readers and within executors start before transformers and writers; none of these calls
		// waits for the threads it starts.
		runReaderPlugin();
		runWithinSQLExecutorPlugin();
		runTransformerPlugin();
		runWriterPlugin();
	}

	/**
	 * this method load configuration file, or the configuration from standard
	 * input when no file is given.
	 */
	public void loadConfig() {
		config = new DMConfig();

		String configFile = hmAction.get(ArgumentConfigKey);
		
		StringBuffer message = new StringBuffer();
		boolean readFromStandardInput = false;
		
		// A missing or empty -config value both switch to reading the whole configuration from
		// standard input.
		if (configFile != null && !configFile.equals("")) {
			log.message(Messages.getString("DMWrapper.LoadingConfigurationFile", configFile));
		}
		else {
			readFromStandardInput = true;
			BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
			
			try {			    
				// Reads until end of stream, so the caller must close the input or this blocks.
				// Each line is kept with a "\n" appended.
				while (true) {
				    String str = stdin.readLine();
					if(str == null) {
						stdin.close();
						break;
					}
					message.append(str).append("\n");
				}
			} 
			catch (IOException e) {
				// An I/O error is only printed, and whatever was read before it is still parsed.
				e.printStackTrace();
			}
			
			log.message(Messages.getString("DMWrapper.LoadingConfigurationFile", "<Standard Input>"));
			// In debug mode the whole configuration text read from input is echoed to the log.
			if (DEBUG) log.message(message.toString());
		}

		try {
			if (readFromStandardInput)
			    config.loadConfig(new InputSource(new StringReader(message.toString())));
			else
				config.loadConfig(configFile);
			
			
			// Statistics reporting is switched on only when the configuration defines a sender.
			if (config.getSender() != null) {
				statSender = config.getSender();
				bReplyStatistics = true;
				taskUID = config.getTaskUID();
				jobUID = config.getJobUID();
				stepUID = config.getStepUID();
			}
		}
		catch (Exception e) {
			String msg = Messages.getString("DMWrapper.LoadingConfigurationFile.Error",
					(Object)(new Integer(config.getErrorCode())),
					(Object)e.getMessage());
			log.error(msg);
			
			// callSystemExit does not return, so loadPlugin is never reached after a parse error. A
			// failure that set no code, such as a job without <dm> or <wrapper>, exits with 2.
			callSystemExit(config.getErrorCode() != 0 ? config.getErrorCode() : DMConstant.EXIT_CODE_CONFIG_LOADING_WRAPPER_ERROR);
		}

		try {
			config.loadPlugin();
		}
		catch (Exception e) {
			log.error(e.getMessage());
			if (DEBUG) log.error("", e);
			
			// A plug-in loading failure exits with whatever error code the configuration recorded.
			callSystemExit(config.getErrorCode());
		}
	}

	/**
	 * initialize SQL Executor Plugin, to read parameter from configuration
	 * file.
	 */
	public void initSQLExecutorPlugin() {
		try {
			// initialize SQL Executor before plug-in run.
			config.initializeSQLExecutorPlugin();
		}
		catch (DMReaderException e) {
			log.error(e.getMessage());
			if (DEBUG) log.error("", e);
			
			callSystemExit(8);
		}
	}

	/**
	 * initialize Reader, Writer, Transformer Plugin, to read parameter from
	 * configuration file.
	 */
	public void initPlugin() {
		try {
			// Joiners and stored procedures share one try block, so a joiner failure skips
			// stored-procedure initialization and exits with 9.
			config.initializeJoinerPlugin();
			config.initializeSPPlugin();
		}
		catch (DMTransformerException e) {
			if (DEBUG)
				log.error(e.getMessage(), e);
			else
				log.error(e.getMessage());
			
			callSystemExit(9);
		}

		// initialize reader plug-in
		try {
			// Reader initialization failures exit with 8.
			config.initializeReaderPlugin();
		}
		catch (DMReaderException e) {
			if (DEBUG)
				log.error(e.getMessage(), e);
			else
				log.error(e.getMessage());
			
			callSystemExit(8);
		}

		// Without pushdown, transformers are initialized before writers; with pushdown the order
		// is reversed. Exit codes stay 9 for transformers and 10 for writers either way.
		if (!PUSHDOWN) {
			// initialize transformer plug-in.
			try {
				config.initializeTransformerPlugin();
			}
			catch (DMTransformerException e) {
				if (DEBUG)
					log.error(e.getMessage(), e);
				else
					log.error(e.getMessage());
				
				callSystemExit(9);
			}

			// initialize writer plug-in
			try {
				config.initializeWriterPlugin();
			}
			catch (DMWriterException e) {
				log.error(e.getMessage());
				if (DEBUG) log.error("", e);
				
				callSystemExit(10);
			}
		}
		else {
			// initialize writer plug-in
			try {
				config.initializeWriterPlugin();
			}
			catch (DMWriterException e) {
				log.error(e.getMessage());
				if (DEBUG) log.error("", e);
				
				callSystemExit(10);
			}
			
			// initialize transformer plug-in.
			try {
				config.initializeTransformerPlugin();
			}
			catch (DMTransformerException e) {
				if (DEBUG)
					log.error(e.getMessage(), e);
				else
					log.error(e.getMessage());
				
				callSystemExit(9);
			}
		}
	}

	/**
	 * this method check thread status
	 * 
	 * @param threadMap thread map
	 * @return false while alive thread finded in thread map, or true
	 */
	public boolean isFinished(LinkedHashMap<String, Thread> threadMap) {
		// Returns true for an empty map. A single live thread is enough to return false.
		Set<Entry<String, Thread>> threadSet = threadMap.entrySet();
		for (Iterator<Entry<String, Thread>> item = threadSet.iterator(); item.hasNext();) {
			Entry<String, Thread> entry = item.next();
			Thread thread = entry.getValue();
			if(thread.isAlive()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Checks every reader's return code whether or not its thread has ended.
	 */
	private boolean isReaderPluginReturnOK() {
		HashMap<String, DMReader> readers = config.getReaders();
		Set<Entry<String, DMReader>> setReader = readers.entrySet();
		for (Iterator<Entry<String, DMReader>> item = setReader.iterator(); item.hasNext();) {
			Entry<String, DMReader> entry = item.next();
			DMReader reader = entry.getValue();
			if (reader.getReturnCode() != 0)
				return false;
		}

		return true;
	}

	/**
	 * Only transformers whose thread has ended are checked; a running one counts as OK.
	 */
	private boolean isTransformerPluginReturnOK() {
		HashMap<String, DMTransformer> transformers = config.getTransformers();
		Set<Entry<String, DMTransformer>> set = transformers.entrySet();
		for (Iterator<Entry<String, DMTransformer>> item = set.iterator(); item.hasNext();) {
			Entry<String, DMTransformer> entry = item.next();

			String transformerID = entry.getKey();
			if (!pluginThreadMap.get(transformerID).isAlive()) {
				DMTransformer transformer = entry.getValue();
				if (transformer.getReturnCode() != 0)
					return false;
			}
		}

		return true;
	}

	private boolean isWriterPluginReturnOK() {
		HashMap<String, DMWriter> writers = config.getWriters();
		Set<Entry<String, DMWriter>> setWriter = writers.entrySet();
		for (Iterator<Entry<String, DMWriter>> item = setWriter.iterator(); item.hasNext();) {
			Entry<String, DMWriter> entry = item.next();
			DMWriter writer = entry.getValue();
			if (writer.getReturnCode() != 0)
				return false;
		}

		return true;
	}

	/**
	 * this method monitor program and order, end program while program and
	 * order completed.
	 */
	
	public void monitor() {
		// Turns true once all plug-in and within-executor threads have ended. The loop then makes
		// one more full pass so that final counts and failures are gathered before the end block.
		boolean endMonitor = false;

		try {
			while (true) {
				// Order matters for counts: monitorReaderPlugin resets the read count and sums
				// readers, and monitorSQLExecWithinPlugin then adds the within executors.
				monitorWriterPlugin();
				monitorTransformerPlugin();

				monitorReaderPlugin();
				monitorSQLExecWithinPlugin();
				monitorQueueProfiling();

				// send statistics
				if (bReplyStatistics) sendStatistics();

				if (endMonitor) {
					// Later checks overwrite earlier ones. For example, a failed reader and a
					// failed writer leave return_code at 15.
					if (!isReaderPluginReturnOK())
						DMContext.return_code = 13L;

					if (!isTransformerPluginReturnOK())
						DMContext.return_code = 9L;

					if (!isWriterPluginReturnOK())
						DMContext.return_code = 15L;

					// The after SQL executors run only when no failure code has been set.
					if (DMContext.return_code == 0L) {
						runAfterSQLExecutorPlugin();
						monitorSQLExecAfterPlugin();
					}

					dmTaskEndTime = System.currentTimeMillis();

					printQueueProfiling();
					printReaderProcessTime();
					printTransformerProcessTime();
					printWriterProcessTime();

					String t1 = Messages.getString("DMWrapper.Monitor.TaskStartTime", new Date(dmTaskStartTime).toString());
					String t2 = Messages.getString("DMWrapper.Monitor.TaskEndTime", new Date(dmTaskEndTime).toString());
					log.message(t1);
					log.message(t2);

					// Exit codes follow a fixed priority: a reader failure exits with 13 before
					// transformer (9) or writer (15) failures are checked.
					if (!isReaderPluginReturnOK()) {
						log.message("Reader plugin error, program exit code=13");
						System.exit(DMConstant.EXIT_CODE_RUN_READER_ERROR);
					}

					if (!isTransformerPluginReturnOK()) {
						log.message("Transformer plugin error, program exit code=9");
						System.exit(9);
					}

					if (!isWriterPluginReturnOK()) {
						log.message("Writer plugin error, program exit code=15");
						System.exit(DMConstant.EXIT_CODE_RUN_WRITER_ERROR);
					}

					break; /* end monitor */
				}
				else {
					try {
						// wait up to 5 seconds for all plug-in threads to finish
						for (int i = 0; i < 10; i++) {
							if (isFinished(pluginThreadMap) && isFinished(pluginSQLExecThreadMap)) {
								endMonitor = true;
								break;
							}
							else {
								Thread.sleep(500);
							}
						}
					}
					catch (InterruptedException e) {
						log.warning(Messages.getString("DMWrapper.Monitor.Error", e.getMessage()));
						// An interrupted wait ends the program at once.
						System.exit(DMConstant.EXIT_CODE_TASK_MONITOR_INTERRUPTED);
					}
				}
			} // end while
		}
		catch (Exception e) {
			log.warning(Messages.getString("DMWrapper.Monitor.Error", e.getMessage()));
			e.printStackTrace();
			System.exit(DMConstant.EXIT_CODE_TASK_MONITOR_ERROR);
		}
		catch (Error e) {
			log.warning(Messages.getString("DMWrapper.Monitor.Error", e.getMessage()));
			e.printStackTrace();
			System.exit(DMConstant.EXIT_CODE_TASK_MONITOR_ERROR);
		}

	}

	public void uninitializePlugin() {
		log.message("Call plug-in's uninitialize method.");

		// uninitialize reader plug-in
		HashMap<String, DMReader> readers = config.getReaders();
		Set<Entry<String, DMReader>> readerSet = readers.entrySet();
		for (Iterator<Entry<String, DMReader>> item = readerSet.iterator(); item.hasNext();) {
			Entry<String, DMReader> entry = item.next();
			DMReader reader = entry.getValue();
			reader.uninitialize();
		}

		// uninitialize joiner
		HashMap<String, DMTransformer> joiners = config.getJoiners();
		Set<Entry<String, DMTransformer>> joinerSet = joiners.entrySet();
		for (Iterator<Entry<String, DMTransformer>> item = joinerSet.iterator(); item.hasNext();) {
			Entry<String, DMTransformer> entry = item.next();
			DMTransformer joiner = entry.getValue();
			joiner.uninitialize();
		}

		// uninitialize transform plug-in
		HashMap<String, DMTransformer> transformers = config.getTransformers();
		Set<Entry<String, DMTransformer>> transformerSet = transformers.entrySet();
		for (Iterator<Entry<String, DMTransformer>> item = transformerSet.iterator(); item.hasNext();) {
			Entry<String, DMTransformer> entry = item.next();
			DMTransformer transformer = entry.getValue();
			transformer.uninitialize();
		}
		
		// uninitialize writer plug-in
		HashMap<String, DMWriter> writers = config.getWriters();
		Set<Entry<String, DMWriter>> writerSet = writers.entrySet();
		for (Iterator<Entry<String, DMWriter>> item = writerSet.iterator(); item.hasNext();) {
			Entry<String, DMWriter> entry = item.next();
			DMWriter writer = entry.getValue();
			writer.uninitialize();
		}
	}

	private void sendStatistics() {
		// Guard repeated here because the SQL executor monitors also call this method.
		if (!bReplyStatistics) return;

		StringBuffer sbuf = new StringBuffer();
		sbuf
				.append("<jcs method=\"setrecord\">")
				.append("\n");
		// Produces a <jcs method="setrecord"> message holding one <statistic> element with the
		// three UIDs, followed by one <prop> element per counter.
		sbuf.append("<statistic taskuid=\"");
		sbuf.append(taskUID);
		sbuf.append("\" stepuid=\"");
		sbuf.append(stepUID);
		sbuf.append("\" jobuid=\"");
		sbuf.append(jobUID).append("\"/>").append("\n");

		// read and insert come from the live per-pass counts; the other counters come from
		// DMContext.
		sbuf.append("<prop name=\"read\" value=\"").append(currentReadCount).append("\"/>").append("\n");
		sbuf.append("<prop name=\"insert\" value=\"").append(currentWriteCount).append("\"/>").append("\n");
		sbuf.append("<prop name=\"update\" value=\"").append(DMContext.record_update).append("\"/>").append("\n");
		sbuf.append("<prop name=\"delete\" value=\"").append(DMContext.record_delete).append("\"/>").append("\n");
		sbuf.append("<prop name=\"error1\" value=\"").append(DMContext.record_error1).append("\"/>").append("\n");
		sbuf.append("<prop name=\"error2\" value=\"").append(DMContext.record_error2).append("\"/>").append("\n");
		sbuf.append("<prop name=\"error3\" value=\"").append(DMContext.record_error3).append("\"/>").append("\n");

		sbuf.append("</jcs>").append("\n");

		try {
			// Send failures are ignored, so a statistics problem never stops the job.
			statSender.send(new DMPacket(sbuf.toString()));
		}
		catch (Exception e) {
		}
	}

	public void printRecordInformation() {
		StringBuffer sbuf = new StringBuffer();
		sbuf.append("*****<record information>*****\n");
		sbuf.append("<record>\n");
		// Final totals come from DMContext, not from the per-pass counts used by sendStatistics.
		sbuf.append("<read>").append(DMContext.record_read).append("</read>\n");
		sbuf.append("<insert>").append(DMContext.record_insert).append("</insert>\n");
		sbuf.append("<update>").append(DMContext.record_update).append("</update>\n");
		sbuf.append("<delete>").append(DMContext.record_delete).append("</delete>\n");
		sbuf.append("<error1>").append(DMContext.record_error1).append("</error1>\n");
		sbuf.append("<error2>").append(DMContext.record_error2).append("</error2>\n");
		sbuf.append("<error3>").append(DMContext.record_error3).append("</error3>\n");
		sbuf.append("</record>\n");
		System.out.flush();
		System.out.print(sbuf.toString());
	}

	public void monitorReaderPlugin() {
		HashMap<String, DMReader> readers = config.getReaders();
		Set<Entry<String, DMReader>> set = readers.entrySet();
		// The sum is rebuilt on every pass. For example, readers at 300 and 450 records give 750.
		currentReadCount = 0;
		for (Iterator<Entry<String, DMReader>> item = set.iterator(); item.hasNext();) {
			Entry<String, DMReader> entry = item.next();
			String readerID = entry.getKey();

			DMReader reader = entry.getValue();
			currentReadCount += reader.getRecordCount();
			// Any finished reader with a nonzero code ends the program immediately with 13 while
			// other threads may still run; the registered hook then stops the writers.
			if (!pluginThreadMap.get(readerID).isAlive()) {
				if (reader.getReturnCode() != 0) {
					System.out.println("Program exit with code:13");
					System.exit(DMConstant.EXIT_CODE_RUN_READER_ERROR);
				}
			}
			else {
				if (PROFILE) {
					String msg = Messages.getString("DMWrapper.Monitor.ReaderProcess", readerID, reader.getRecordCount());
					log.message(msg);
				}
			}
		}
	}

	public void monitorTransformerPlugin() {
		HashMap<String, DMTransformer> transformers = config.getTransformers();
		Set<Entry<String, DMTransformer>> set = transformers.entrySet();
		for (Iterator<Entry<String, DMTransformer>> item = set.iterator(); item.hasNext();) {
			Entry<String, DMTransformer> entry = item.next();
			String transformerID = entry.getKey();

			// A finished transformer with a nonzero code ends the program; a running one is only
			// reported when profiling is on.
			if (!pluginThreadMap.get(transformerID).isAlive()) {
				DMTransformer transformer = entry.getValue();
				if (transformer.getReturnCode() != 0)
					System.exit(DMConstant.EXIT_CODE_RUN_TRANSFORMER_ERROR);
			}
			else {
				if (PROFILE) {
					DMTransformer transformer = entry.getValue();
					String msg = Messages.getString("DMWrapper.Monitor.TransformerProcess", transformerID, transformer.getRecordCount());
					log.message(msg);
				}
			}
		}
	}

	public void monitorSQLExecBeforePlugin() {
		HashMap<String, DMReader> sqlexecutors = config.getSQLExecutors();
		Set<Entry<String, DMReader>> set = sqlexecutors.entrySet();
		boolean bAllDone = true;
		do {
			bAllDone = true;
			// Only live before executors are counted, so the count drops back once they finish.
			currentReadCount = 0;
			for (Iterator<Entry<String, DMReader>> item = set.iterator(); item.hasNext();) {
				Entry<String, DMReader> entry = item.next();
				IDMPluginExecutor sqlexec = (IDMPluginExecutor) entry.getValue();
				String sqlexecID = entry.getKey();

				if (sqlexec.getRunMode() == 1) {
					if (!pluginSQLExecThreadMap.get(sqlexecID).isAlive()) {
						DMReader sqlexecutor = entry.getValue();
						if (sqlexecutor.getReturnCode() != 0) {
							// Exits with the executor's own return code instead of a fixed one.
							System.exit(sqlexecutor.getReturnCode());
						}
					}
					else {
						bAllDone = false;
						
						DMReader reader = entry.getValue();
						currentReadCount += reader.getRecordCount();
						if (bReplyStatistics) sendStatistics();
					}
				}
			}
			
			try {
				// Sleeps on every pass, including the final one, so this call always takes at
				// least 500 ms even with no before executors. Interrupts are ignored.
				Thread.sleep(500);
			}
			catch (InterruptedException e) {
			}
		}
		while (!bAllDone);
	}

	public void monitorSQLExecAfterPlugin() {
		HashMap<String, DMReader> sqlexecutors = config.getSQLExecutors();
		Set<Entry<String, DMReader>> set = sqlexecutors.entrySet();
		boolean bAllDone = true;
		// Starts from the read count reached when monitor ended. For example, a base of 100 with a
		// live after executor at 20 reports 120, and the count falls back to 100 once that
		// executor ends.
		long baseReadCount = currentReadCount;
		do {
			bAllDone = true;
			currentReadCount = baseReadCount;
			for (Iterator<Entry<String, DMReader>> item = set.iterator(); item.hasNext();) {
				Entry<String, DMReader> entry = item.next();
				IDMPluginExecutor sqlexec = (IDMPluginExecutor) entry.getValue();
				String sqlexecID = entry.getKey();

				if (sqlexec.getRunMode() == 2) {
					if (!pluginSQLExecThreadMap.get(sqlexecID).isAlive()) {
						DMReader sqlexecutor = entry.getValue();
						if (sqlexecutor.getReturnCode() != 0) {
							System.exit(sqlexecutor.getReturnCode());
						}
					}
					else {
						bAllDone = false;
						DMReader reader = entry.getValue();
						currentReadCount += reader.getRecordCount();
						if (bReplyStatistics) sendStatistics();
					}
				}
			}
			
			try {
				Thread.sleep(500);
			}
			catch (InterruptedException e) {
			}
		}
		while (!bAllDone);
	}

	public void monitorSQLExecWithinPlugin() {
		HashMap<String, DMReader> sqlexecutors = config.getSQLExecutors();
		Set<Entry<String, DMReader>> set = sqlexecutors.entrySet();
		for (Iterator<Entry<String, DMReader>> item = set.iterator(); item.hasNext();) {
			Entry<String, DMReader> entry = item.next();
			IDMPluginExecutor sqlexec = (IDMPluginExecutor) entry.getValue();
			String sqlexecID = entry.getKey();

			if (sqlexec.getRunMode() == 3) {
				DMReader reader = entry.getValue();
				// Adds to the total built by monitorReaderPlugin in the same pass. Calling it
				// without that reset first would keep growing the count across passes.
				currentReadCount += reader.getRecordCount();
				
				if (!pluginSQLExecThreadMap.get(sqlexecID).isAlive()) {
					if (reader.getReturnCode() != 0)
						System.exit(reader.getReturnCode());
				}
			}
		}
	}

	public void monitorJoinerPlugin() {
		HashMap<String, DMTransformer> joiners = config.getJoiners();
		Set<Entry<String, DMTransformer>> set = joiners.entrySet();
		// Blocks until every joiner thread has ended, checking once per second.
		boolean bAllDone = true;
		do {
			bAllDone = true;
			for (Iterator<Entry<String, DMTransformer>> item = set.iterator(); item.hasNext();) {
				Entry<String, DMTransformer> entry = item.next();
				String transformerID = entry.getKey();

				if (!pluginJoinerThreadMap.get(transformerID).isAlive()) {
					DMTransformer joiner = entry.getValue();
					if (joiner.getReturnCode() != 0)
						System.exit(DMConstant.EXIT_CODE_RUN_TRANSFORMER_ERROR);
				}
				else {
					bAllDone = false;
					if (PROFILE) {
						DMTransformer joiner = entry.getValue();
						String msg = Messages.getString("DMWrapper.Monitor.JoinerProcess", transformerID, joiner.getRecordCount());
						log.message(msg);
					}
				}
			}
			try {
				Thread.sleep(1000);
			}
			catch (InterruptedException e) {
			}
		}
		while (!bAllDone);
	}

	public void monitorStoreProcedurePlugin() {
		HashMap<String, DMTransformer> sprocs = config.getStoreProcedures();
		Set<Entry<String, DMTransformer>> set = sprocs.entrySet();
		// Same waiting loop as monitorJoinerPlugin over the stored-procedure threads, checking
		// every 500 ms.
		boolean bAllDone = true;
		do {
			bAllDone = true;
			for (Iterator<Entry<String, DMTransformer>> item = set.iterator(); item.hasNext();) {
				Entry<String, DMTransformer> entry = item.next();
				String transformerID = entry.getKey();

				if (!pluginSPThreadMap.get(transformerID).isAlive()) {
					DMTransformer joiner = entry.getValue();
					if (joiner.getReturnCode() != 0)
						System.exit(DMConstant.EXIT_CODE_RUN_TRANSFORMER_ERROR);
				}
				else {
					bAllDone = false;
					if (PROFILE) {
						DMTransformer joiner = entry.getValue();
						String msg = Messages.getString("DMWrapper.Monitor.JoinerProcess", transformerID, joiner.getRecordCount());
						log.message(msg);
					}
				}
			}
			
			try {
				Thread.sleep(500);
			}
			catch (InterruptedException e) {
			}
		}
		while (!bAllDone);
	}

	public void monitorWriterPlugin() {
		HashMap<String, DMWriter> writers = config.getWriters();
		Set<Entry<String, DMWriter>> set = writers.entrySet();
		// Rebuilt on every pass in the same way as the read count, and reported as "insert" by
		// sendStatistics.
		currentWriteCount = 0;
		for (Iterator<Entry<String, DMWriter>> item = set.iterator(); item.hasNext();) {
			Entry<String, DMWriter> entry = item.next();
			String writerID = entry.getKey();

			DMWriter writer = entry.getValue();
			currentWriteCount += writer.getRecordCount();

			if (!pluginThreadMap.get(writerID).isAlive()) {
				if (writer.getReturnCode() != 0)
					System.exit(DMConstant.EXIT_CODE_RUN_WRITER_ERROR);
			}
			else {
				if (PROFILE) {					
					String msg = Messages.getString("DMWrapper.Monitor.WriterProcess", writerID, writer.getRecordCount());
					log.message(msg);
				}
			}
		}
	}

	public void monitorQueueProfiling() {
		if (PROFILE) {
			HashMap<String, DMQueue> queues = config.getQueues();
			Set<Entry<String, DMQueue>> set = queues.entrySet();
			for (Iterator<Entry<String, DMQueue>> item = set.iterator(); item.hasNext();) {
				Entry<String, DMQueue> entry = item.next();
				String queueID = entry.getKey();

				DMQueue queue = entry.getValue();
				// Message arguments, in order: the queue id, the left-end wait time, the right-end
				// wait time and the number of objects in the queue.
				String msg = MessageFormat.format(Messages.getString("DMWrapper.Monitor.QueueStatus"), (Object)queueID, (Object)(new Long(queue.getLeftEndWaitTime())),
						(Object)(new Long(queue.getRightEndWaitTime())), (Object)(new Integer(queue.getObjectInQueue())));
				
				log.message(msg);
			}
		}
	}

	public void printQueueProfiling() {
		HashMap<String, DMQueue> queues = config.getQueues();
		Set<Entry<String, DMQueue>> set = queues.entrySet();
		for (Iterator<Entry<String, DMQueue>> item = set.iterator(); item.hasNext();) {
			Entry<String, DMQueue> entry = item.next();
			String queueID = entry.getKey();

			DMQueue queue = entry.getValue();
			// Unlike monitorQueueProfiling, this summary is logged at the end of every run whether
			// or not profiling is on.
			String msg = MessageFormat.format(Messages.getString("DMWrapper.Monitor.QueueProfile"), (Object)queueID, (Object)(new Long(queue.getLeftEndWaitTime())),
					(Object)(new Long(queue.getRightEndWaitTime())));

			log.message(msg);
		}
	}

	private void printReaderProcessTime() {
		HashMap<String, DMReader> readers = config.getReaders();
		Set<Entry<String, DMReader>> set = readers.entrySet();
		for (Iterator<Entry<String, DMReader>> item = set.iterator(); item.hasNext();) {
			Entry<String, DMReader> entry = item.next();
			DMReader reader = entry.getValue();
			// Logs the text each plug-in reports as its process time, in configuration order.
			log.message(reader.getProcessTime());
		}
	}

	public void printTransformerProcessTime() {
		HashMap<String, DMTransformer> transformers = config.getTransformers();
		Set<Entry<String, DMTransformer>> set = transformers.entrySet();
		for (Iterator<Entry<String, DMTransformer>> item = set.iterator(); item.hasNext();) {
			Entry<String, DMTransformer> entry = item.next();
			DMTransformer transformer = entry.getValue();
			log.message(transformer.getProcessTime());
		}
	}

	private void printWriterProcessTime() {
		HashMap<String, DMWriter> writers = config.getWriters();
		Set<Entry<String, DMWriter>> set = writers.entrySet();
		for (Iterator<Entry<String, DMWriter>> item = set.iterator(); item.hasNext();) {
			Entry<String, DMWriter> entry = item.next();
			DMWriter writer = entry.getValue();
			log.message(writer.getProcessTime());
		}
	}
	
	private void shutdownHook() {
		// Runs on any JVM exit while registered, including the System.exit calls inside the
		// monitor methods.
		System.out.println("Shutdown hook execute to stop writer plugin");
		
		HashMap<String, DMWriter> writers = config.getWriters();
		Set<Entry<String, DMWriter>> set = writers.entrySet();
		for (Iterator<Entry<String, DMWriter>> item = set.iterator(); item.hasNext();) {
			Entry<String, DMWriter> entry = item.next();
			String writerID = entry.getKey();
			DMWriter writer = entry.getValue();
			
			// pluginThreadMap is null if the exit happens before runTask, and that case is
			// skipped.
			if (pluginThreadMap != null && pluginThreadMap.get(writerID) != null && pluginThreadMap.get(writerID).isAlive()) {
				writer.interrupt();
				// Waits at most three one-second intervals per writer after interrupting it, so
				// each live writer can add about three seconds to shutdown.
				for (int i=0; i<3; i++) {
					if (pluginThreadMap.get(writerID).isAlive()) {
						try {
							Thread.sleep(1000);
						}
						catch (InterruptedException ie) {
							break;
						}
					}
					else 
						break;
				}
			}
		}
		
		// The log is closed last, after every writer has been handled.
		log.close();
	}
	
	private void callSystemExit(int exitCode) {
		// The code is recorded before exiting so that startup's error path can use it instead of
		// 2.
		currentExitCode = exitCode;
		String msg = Messages.getString("DMWrapper.ExitProgram", (Integer)exitCode);
		log.error(msg);

		System.exit(exitCode);
	}
	
}
