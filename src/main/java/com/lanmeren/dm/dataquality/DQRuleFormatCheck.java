/*
 * Validates a value against a per-character pattern. initialize rejects unknown pattern characters
 * and a '*' anywhere but first or last. check walks the pattern and the data together, throwing on
 * the first mismatch or on a length difference.
 */
package com.lanmeren.dm.dataquality;

import com.lanmeren.dm.core.DMTransformerException;

public class DQRuleFormatCheck extends DQRule {
	
	public void initialize() throws DMTransformerException
	{
		for (int i = 0; i < format.length(); i++) {
			char fc = format.charAt(i);
			if (fc == '*') {
				if (i != 0 && i != format.length() - 1) {
					String msg = "Format char [*] can not be in the middle of format string.";
					throw new DMTransformerException(msg);
				}
				continue;
			}
			
			if (fc == '?' || fc == '9' || fc == ' ' || fc == 'a' || fc == 'A' || fc == '.' || fc == '-' || fc == ':' || fc == '/') {
				continue;
			}
			
			String msg = "Unknown format char [" + fc  + "]";
			throw new DMTransformerException(msg);
		}
	}

	
	public String check(String data) throws DMTransformerException {
		if (format.equals("")) {
			return data;
		}

		int dloc = 0; // index for data
		int floc = 0; // index for format
	
		while(floc < format.length()) {
			char fc = format.charAt(floc);
			// outside the data a placeholder char is used; the length check below reports the mismatch
			char dc = (dloc >= 0 && dloc < data.length()) ? data.charAt(dloc) : '\0';
	
			// With '*' first, dloc jumps so the rest of the pattern lines up with the data's tail,
			// e.g. format "*99" on "AB12" gives remain 2, dloc 2, so the two '9's check "12".
			if (fc == '*') { // if meet '*', move location to the next special char or end.
				if (floc == 0) {
					int remain = format.length() - (floc + 1);
					dloc = data.length() - remain;
				}
				else if (floc == format.length() - 1) {
					dloc = data.length();
				}
				floc ++;
				continue;
			}
			
			boolean isMatch = false;
			switch(fc) {
			// '?' accepts any character but fails once the data has run out.
			case '?':
				if (dloc >= 0 && dloc < data.length())
					isMatch = true;
				break;
			case '9':
				if (dc >= '0' && dc <= '9')
					isMatch = true;
				break;
			case 'a':
				if (dc >= 'a' && dc <= 'z')
					isMatch = true;
				break;
			case 'A':
				if (dc >= 'A' && dc <= 'Z')
					isMatch = true;
				break;
			case ' ':
				if (dc == ' ')
					isMatch = true;
				break;
			case '.':
			case '-':
			case ':':
			case '/':
				if (dc == fc)
					isMatch = true;
				break;
			// Pattern characters outside these cases, which initialize would reject, match
			// anything here.
			default:
				isMatch = true;
				break;
			}
			
			if (!isMatch) {
				String msg = " Value '" + data + "' at column index[" + columnIndex + "] format is illeagel. Char at location " + dloc + " is wrong." ;
				throw new DMTransformerException(msg);			
			}
			floc++;
			dloc++;
		}

		// Catches data longer than the pattern, e.g. "99" on "123" ends with dloc 2 against length
		// 3; shorter data already failed on the '\0' placeholder.
		if (dloc != data.length()) {
			String msg = " Value '" + data + "' at column index[" + columnIndex + "] format is illeagel due to the length is not match with format string." ;
			throw new DMTransformerException(msg);
		}

		return data;
	}
}
