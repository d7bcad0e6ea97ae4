/*
 * Looks up message texts from the DM_Messages resource bundle, formatting them with MessageFormat
 * when given parameters, and reports heap usage in megabytes.
 */
package com.lanmeren.util;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "DM_Messages";
	private static ResourceBundle RESOURCE_BUNDLE = null;
	static {
		try {
			// Loads the bundle for the default locale, and if that fails retries with en_US.
			RESOURCE_BUNDLE = ResourceBundle.getBundle("DM_Messages");
		} catch( MissingResourceException e ) {
			RESOURCE_BUNDLE = ResourceBundle.getBundle( BUNDLE_NAME, new Locale("en","US"));
		}
	}

	public static String getString(String key) {
		try {
			// The text's characters are turned back into bytes as ISO-8859-1 and decoded as UTF-8,
			// which restores UTF-8 text that was read as Latin-1.
			return new String(RESOURCE_BUNDLE.getString(key).getBytes("8859_1"), "UTF8");
		} catch (UnsupportedEncodingException e) {
			// A missing key or charset yields "!key!" instead of an exception.
			return '!' + key + '!';
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
	public static String getString(String key, Object... params) {
		try {
			String pattern = new String(RESOURCE_BUNDLE.getString(key).getBytes("8859_1"),"UTF8");
			// E.g. pattern "{0} rows" with 3 gives "3 rows".
			return MessageFormat.format(pattern, (Object[])params);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		} catch (UnsupportedEncodingException e ) {
			return '!' + key + '!';
		}
	}
	
	public static String getMemoryUsage() {
		int mb = 1024*1024;
		Runtime rt = Runtime.getRuntime();
		StringBuilder sb = new StringBuilder();
		sb.append("\nHeap utilization statistics [MB]");
		// Integer division truncates, so 1.9 MB shows as 1.
		sb.append("\nUsed Memory: "  + (rt.totalMemory() - rt.freeMemory()) / mb);
		sb.append("\nFree Memory: "  + rt.freeMemory() / mb );
		sb.append("\nTotal Memory: " + rt.totalMemory() / mb);
		sb.append("\nMax Memory: "   + rt.maxMemory() / mb);
		return sb.toString();
	}
}
