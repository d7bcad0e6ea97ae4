package com.lanmeren.util;

/**
 * Turns the backslash escapes of Java string literals back into characters: \b \t \n \f \r \" \'
 * \\, octal \0 to \377 and \\uXXXX. Example: "a\\tb" gives "a", TAB, "b".
 */
public class UnescapeString {

	/**
	 * @param text The escaped text; null gives null.
	 * @return The text with each escape replaced by its character.
	 * @throws IllegalArgumentException for an unknown escape, a trailing backslash or a bad
	 *         \\u sequence.
	 */
	public static String unescapeString(String text) {
		if (text == null) return null;
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch != '\\') {
				sb.append(ch);
				continue;
			}
			if (++i == text.length()) {
				throw new IllegalArgumentException("Trailing backslash in: " + text);
			}
			ch = text.charAt(i);
			switch (ch) {
				case 'b': sb.append('\b'); break;
				case 't': sb.append('\t'); break;
				case 'n': sb.append('\n'); break;
				case 'f': sb.append('\f'); break;
				case 'r': sb.append('\r'); break;
				case '"': sb.append('"'); break;
				case '\'': sb.append('\''); break;
				case '\\': sb.append('\\'); break;
				case 'u':
					if (i + 4 >= text.length()) {
						throw new IllegalArgumentException("Incomplete \\u escape in: " + text);
					}
					try {
						if (Character.digit(text.charAt(i + 1), 16) < 0) {
							throw new NumberFormatException(text.substring(i + 1, i + 5));
						}
						sb.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
					} catch (NumberFormatException e) {
						throw new IllegalArgumentException("Bad \\u escape in: " + text, e);
					}
					i += 4;
					break;
				default:
					if (ch >= '0' && ch <= '7') {
						// up to three octal digits, at most \377
						int end = i + 1;
						int max = (ch <= '3') ? i + 3 : i + 2;
						while (end < max && end < text.length() && text.charAt(end) >= '0' && text.charAt(end) <= '7') end++;
						sb.append((char) Integer.parseInt(text.substring(i, end), 8));
						i = end - 1;
					} else {
						throw new IllegalArgumentException("Unknown escape \\" + ch + " in: " + text);
					}
			}
		}
		return sb.toString();
	}
}
