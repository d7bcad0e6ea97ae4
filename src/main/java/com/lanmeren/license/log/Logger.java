/*
 * Formats timestamped INFO and ERROR lines and hands them to the current LogFileWriter, prints
 * optional debug text to standard output, and turns a Throwable into a short description.
 */
package com.lanmeren.license.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Logger {
	public Logger() {
		
	}
	
	public static boolean debugEnabled = false;
	
	/**
	 * Produces lines such as [MM/dd HH:mm:ss.SSS] [INFO] class-name : text. The method is
	 * synchronized on the class, so logInfo and logError never run at the same time.
	 */
	public static synchronized void logInfo(Class clazz, String info){
		StringBuilder sb = new StringBuilder();
		sb.append(timestamp()).append("[INFO] ").append(clazz.getName()).append(" : ").append(info);
		LogFileWriter.getInstance().append(sb.toString());
	}
	
	public static synchronized void logError(Class clazz, String error){
		StringBuilder sb = new StringBuilder();
		sb.append(timestamp()).append("[ERROR] ").append(clazz.getName()).append(" : ").append(error);
		LogFileWriter.getInstance().append(sb.toString());
	}

	/**
	 * Falls back to the full stack trace only when the message is null; an empty message is
	 * returned as is.
	 */
	public static String describe(Throwable t) {
		if (t.getMessage() == null) {
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);
			t.printStackTrace(printWriter);
			return stringWriter.toString();
		} else {
			return t.getMessage();
		}
	}

	private static String timestamp() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm:ss.SSS");

		StringBuilder sb = new StringBuilder();
		sb.append("[").append(sdf.format(cal.getTime())).append("] ");
		return sb.toString();
	}	
	
	public static void printDebug(String debug) {
		if (debugEnabled) {
			System.out.println(timestamp()+ " "+  debug);
		}
	}
}
