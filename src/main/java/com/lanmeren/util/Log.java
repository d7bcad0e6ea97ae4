package com.lanmeren.util;

import java.io.File;
import java.io.IOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class Log {

	/**
	 * MESSAGE and NOTICE are both INFO, so a level filter can't tell them apart.
	 */
	public static final Level DEBUG = Level.FINE;
	public static final int debug = 0;
	public static final Level MESSAGE = Level.INFO;
	public static final int message = 1;
	public static final Level NOTICE = Level.INFO;
	public static final int notice = 2;
	public static final Level WARNING = Level.WARNING;
	public static final int warning = 3;
	public static final Level ERROR = Level.SEVERE;
	public static final int error = 4;

	/**
	 * Unknown codes fall back to DEBUG.
	 */
	public static Level getLevel(int level) {
		switch(level) {
		case debug:
			return DEBUG;
		case message:
			return MESSAGE;
		case notice:
			return NOTICE;
		case warning:
			return WARNING;
		case error:
			return ERROR;
		default:
			return DEBUG;
		}
	}
	
	/**
	 * Records reach the handlers added by logToConsole and logToFile only when the name lies under
	 * "com.lanmeren", since those handlers sit on that logger.
	 */
	public static Log logFor( Class<?> cls ) {
		Logger logger = 
			Logger.getLogger( cls.getName() );
		return new Log(logger);
	}
	
	public static Log logFor( String clsName ) {
		Logger logger = 
			Logger.getLogger( clsName );
		return new Log(logger);
	}
	
	public static Logger getLogger() {
		return Logger.getLogger("com.lanmeren");
	}
	
	private Logger logger;
	
	public final static LogFormatter formatter = new LogFormatter();

	public Log( Logger logger ) {
		this.logger = logger;
	}

	public void debug(String message) {
		log(DEBUG, message);
	}
	/**
	 * A Throwable param becomes the record's thrown exception, not a format parameter.
	 */
	public void debug(String message, Object param) {
		if( param instanceof java.lang.Throwable )
			log(Log.DEBUG, message, (java.lang.Throwable)param, null);
		else
			log(Log.DEBUG, message, null, param);
	}
	public void message(String message) {
		log(Log.MESSAGE, message);
	}
	public void message(String message, Object param) {
		if( param instanceof java.lang.Throwable )
			log(Log.MESSAGE, message, (java.lang.Throwable)param, null);
		else
			log(Log.MESSAGE, message, null, param);
	}
	public void notice(String message) {
		log(Log.NOTICE, message);
	}
	public void notice(String message, Object param) {
		if( param instanceof java.lang.Throwable )
			log(Log.NOTICE, message, (java.lang.Throwable)param, null);
		else
			log(Log.NOTICE, message, null, param);
	}
	public void warning(String message) {
		log(Log.WARNING, message);
	}
	public void warning(String message, Object param) {
		if( param instanceof java.lang.Throwable )
			log(Log.WARNING, message, (java.lang.Throwable)param, null);
		else
			log(Log.WARNING, message, null, param);
	}
	public void error(String message) {
		log(Log.ERROR, message);
	}
	public void error(String message, Object param) {
		if( param instanceof java.lang.Throwable )
			log(Log.ERROR, message, (java.lang.Throwable)param, null);
		else
			log(Log.ERROR, message, null, param);
	}
	public void log( Level level, String msg ) {
		log(level, msg, null, null);
	}
	public void log( Level level, String msg, Throwable thrown, Object param ) {
		LogRecord lr = new LogRecord(level, msg);
		Object[] params = null;
		// An Object[] param is used as the whole parameter array; any other value becomes a
		// one-element array.
		if( param != null )
			params = param instanceof Object[] ? 
					((Object[])param) : new Object[]{param};
		lr.setParameters(params);
		lr.setThrown(thrown);
		inferCaller( lr, thrown );
		logger.log( lr );
	}
	// Used to reset sourceClassName and sourceMethodName 
	// in case we are being called through intermediate methods
    private void inferCaller( LogRecord lr, Throwable thrown ) {
        // Get the stack trace.
        Throwable t = thrown;
        // With a thrown exception, the trace searched is the exception's own, not the current call
        // stack.
        if( t == null )
        	t = new Throwable();
        StackTraceElement stack[] = t.getStackTrace();
        int ix = 0;
        // Find first frame that is really in class com.lanmeren.util.Log
        while (ix < stack.length) {
            StackTraceElement frame = stack[ix];
            String cname = frame.getClassName();
            // The class name is matched as a literal, so moving or renaming this class stops the
            // scan from matching.
            if (cname.equals("com.lanmeren.util.Log")) {
            	break;
            }
            ix++;
        }
        // Find first frame after which was create the log
        while (ix < stack.length) {
            StackTraceElement frame = stack[ix];
            String cname = frame.getClassName();
            if (!cname.equals("com.lanmeren.util.Log")) {
                // We've found the relevant frame.
                lr.setSourceClassName(cname);
                lr.setSourceMethodName(frame.getMethodName());
                return;
            }
            ix++;
        }
        // We haven't found a suitable frame, so just punt.  This is
        // OK as we are only committed to making a "best effort" here.
    }
	
	public static void logToConsole( Level level ) {
		Log.getLogger().setLevel( level );
		// Stops records also going to parent handlers. Each call adds another handler, so repeated
		// calls duplicate output.
		Log.getLogger().setUseParentHandlers(false);
		ConsoleHandler ch = new ConsoleHandler();
		ch.setLevel(level);
		ch.setFormatter(formatter);
		getLogger().addHandler( ch );
	}
	public static Handler logToFile( Level level, String logFilePath, String logFileName ) {
		Log.getLogger().setLevel( level );
		Log.getLogger().setUseParentHandlers(false);
		FileHandler fh = null;
		try {
			File logDir = new File(logFilePath);
			if( !logDir.exists() )
				logDir.mkdir();
			// A file name with folders in it gets those folders too.
			new File(logFileName).getAbsoluteFile().getParentFile().mkdirs();
			fh = new FileHandler(logFileName,
					true /*append*/);
			fh.setFormatter(new SimpleFormatter());
			// The handler takes everything from FINE up; the logger level set above does the
			// filtering.
			fh.setLevel(Log.DEBUG);
			getLogger().addHandler( fh );
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// Null when the file couldn't be opened; no handler is added then.
		return fh;
	}
	public void flush() {
		Handler[] hs = getLogger().getHandlers();
		for( Handler h : hs )
			h.flush();
	}
	/**
	 * Works on the shared "com.lanmeren" logger, not this instance's logger, so it removes the
	 * handlers for every Log.
	 */
	public void close() {
		Logger logger = getLogger();
		Handler[] hs = logger.getHandlers();
		for( Handler h : hs ) {
			h.flush();
			h.close();
			logger.removeHandler(h);
		}
	}
	
	public static void close(Handler handler ) {
		if( handler != null ) {
			handler.flush();
			handler.close();
			getLogger().removeHandler(handler);
		}
	}	
}
