package com.lanmeren.dm.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * Accepts the file names that match a wildcard pattern: "*" stands for any run of characters,
 * "?" for one character, everything else for itself. The whole name must match.
 */
public class WildcardFilter implements FilenameFilter {

	private final Pattern pattern;

	public WildcardFilter(String wildcard) {
		pattern = Pattern.compile(wildcardToRegex(wildcard));
	}

	@Override
	public boolean accept(File dir, String name) {
		return pattern.matcher(name).matches();
	}

	/**
	 * Turns a wildcard into an anchored regular expression, e.g. "a*.txt" into "^a.*\.txt$".
	 */
	public static String wildcardToRegex(String wildcard) {
		StringBuilder sb = new StringBuilder("^");
		for (char c : wildcard.toCharArray()) {
			if (c == '*') {
				sb.append(".*");
			} else if (c == '?') {
				sb.append('.');
			} else if ("\\.[]{}()<>+-=!^$|&".indexOf(c) != -1) {
				sb.append('\\').append(c);
			} else {
				sb.append(c);
			}
		}
		return sb.append('$').toString();
	}
}
