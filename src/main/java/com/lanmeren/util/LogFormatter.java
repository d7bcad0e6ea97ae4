package com.lanmeren.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line per record: time, level, the class that logged it and the message, then the stack trace of a thrown
 * exception if the record carries one.
 */
public class LogFormatter extends Formatter {

	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	@Override
	public synchronized String format(LogRecord record) {
		StringBuilder sb = new StringBuilder();
		sb.append(dateFormat.format(new Date(record.getMillis()))).append(' ');
		sb.append(record.getLevel().getName()).append(' ');
		sb.append(record.getSourceClassName() != null ? record.getSourceClassName() : record.getLoggerName()).append(": ");
		sb.append(formatMessage(record)).append(System.lineSeparator());
		if (record.getThrown() != null) {
			StringWriter sw = new StringWriter();
			record.getThrown().printStackTrace(new PrintWriter(sw));
			sb.append(sw);
		}
		return sb.toString();
	}
}
