/*
 * Normalises a date string of unknown layout into a chosen output pattern. The constructor builds
 * one SimpleDateFormat per supported input layout, all bound to the constructor's locale, so month
 * names are matched in that language. fixDate inspects the text with the private helpers: which
 * delimiter it uses, which part holds a number above 31 (taken as the year), which part is not
 * numeric (taken as a month name) and how long the last part is. From these it picks one prepared
 * input format, parses the value and reformats it. Any value it cannot classify or parse comes
 * back unchanged.
 */
package com.lanmeren.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class FixDate {
	
	/**
	 * Formats for numeric input with no delimiter, chosen only by length: 8 characters are read as
	 * yyyyMMdd and 6 as yyMMdd.
	 */
	private SimpleDateFormat sdf_yyyyMMdd = null;
	private SimpleDateFormat sdf_yyMMdd = null;
	
	/**
	 * Numeric formats with delimiters. Suffix 1 is for space, 2 for slash and 3 for hyphen, and
	 * the same numbering holds for every group below.
	 */
	private SimpleDateFormat sdf_yyyyMMdd1 = null;
	private SimpleDateFormat sdf_MMyyyydd1 = null;
	private SimpleDateFormat sdf_MMddyyyy1 = null;
	private SimpleDateFormat sdf_MMddyy1 = null;
	private SimpleDateFormat sdf_ddyyyyMM1 = null;
	
	private SimpleDateFormat sdf_yyyyMMdd2 = null;
	private SimpleDateFormat sdf_MMyyyydd2 = null;
	private SimpleDateFormat sdf_MMddyyyy2 = null;
	private SimpleDateFormat sdf_MMddyy2 = null;
	private SimpleDateFormat sdf_ddyyyyMM2 = null;
	
	private SimpleDateFormat sdf_yyyyMMdd3 = null;
	private SimpleDateFormat sdf_MMyyyydd3 = null;
	private SimpleDateFormat sdf_MMddyyyy3 = null;
	private SimpleDateFormat sdf_MMddyy3 = null;
	private SimpleDateFormat sdf_ddyyyyMM3 = null;	
	
	/**
	 * Formats with a month name (MMM). The order of year, day and month name in each field name is
	 * the order of the parts in the input.
	 */
	private SimpleDateFormat sdf_yyMMMdd1 = null;
	private SimpleDateFormat sdf_yyMMMdd2 = null;
	private SimpleDateFormat sdf_yyMMMdd3 = null;	
	
	private SimpleDateFormat sdf_ddMMMyy1 = null;
	private SimpleDateFormat sdf_ddMMMyy2 = null;
	private SimpleDateFormat sdf_ddMMMyy3 = null;	
	
	private SimpleDateFormat sdf_MMMddyy1 = null;
	private SimpleDateFormat sdf_MMMddyy2 = null;
	private SimpleDateFormat sdf_MMMddyy3 = null;
	
	private SimpleDateFormat sdf_yyyyMMMdd1 = null;
	private SimpleDateFormat sdf_yyyyMMMdd2 = null;
	private SimpleDateFormat sdf_yyyyMMMdd3 = null;	
	
	private SimpleDateFormat sdf_MMMddyyyy1 = null;
	private SimpleDateFormat sdf_MMMddyyyy2 = null;
	private SimpleDateFormat sdf_MMMddyyyy3 = null;
	
	private SimpleDateFormat sdf_ddMMMyyyy1 = null;
	private SimpleDateFormat sdf_ddMMMyyyy2 = null;
	private SimpleDateFormat sdf_ddMMMyyyy3 = null;
	
	private SimpleDateFormat sdf_yyyyddMMM1 = null;
	private SimpleDateFormat sdf_yyyyddMMM2 = null;
	private SimpleDateFormat sdf_yyyyddMMM3 = null;
	
	private SimpleDateFormat sdf_MMMyyyydd1 = null;
	private SimpleDateFormat sdf_MMMyyyydd2 = null;
	private SimpleDateFormat sdf_MMMyyyydd3 = null;
	
	private SimpleDateFormat sdf_ddyyyyMMM1 = null;
	private SimpleDateFormat sdf_ddyyyyMMM2 = null;
	private SimpleDateFormat sdf_ddyyyyMMM3 = null;
	
	/**
	 * Uses English, so input month names such as Dec are recognised.
	 */
	public FixDate() {
		initSimpleDateFormat(new Locale("en"));
	}
	
	/**
	 * The locale decides which month names the MMM input formats accept. It is separate from the
	 * output locale passed to fixDate.
	 */
	public FixDate(Locale locale) {
		initSimpleDateFormat(locale);
	}
	
	private void initSimpleDateFormat(Locale locale) {
		sdf_yyyyMMdd = new SimpleDateFormat("yyyyMMdd", locale);
		sdf_yyMMdd = new SimpleDateFormat("yyMMdd", locale);
		
		sdf_yyyyMMdd1 = new SimpleDateFormat("yyyy MM dd", locale);
		sdf_MMyyyydd1 = new SimpleDateFormat("MM yyyy dd", locale);
		sdf_MMddyyyy1 = new SimpleDateFormat("MM dd yyyy", locale);
		sdf_MMddyy1 = new SimpleDateFormat("MM dd yy", locale);
		sdf_ddyyyyMM1 = new SimpleDateFormat("dd yyyy MM", locale);
		
		sdf_yyyyMMdd2 = new SimpleDateFormat("yyyy/MM/dd", locale);
		sdf_MMyyyydd2 = new SimpleDateFormat("MM/yyyy/dd", locale);
		sdf_MMddyyyy2 = new SimpleDateFormat("MM/dd/yyyy", locale);
		sdf_MMddyy2 = new SimpleDateFormat("MM/dd/yy", locale);
		sdf_ddyyyyMM2 = new SimpleDateFormat("dd/yyyy/MM", locale);		
		
		sdf_yyyyMMdd3 = new SimpleDateFormat("yyyy-MM-dd", locale);
		sdf_MMyyyydd3 = new SimpleDateFormat("MM-yyyy-dd", locale);
		sdf_MMddyyyy3 = new SimpleDateFormat("MM-dd-yyyy", locale);
		sdf_MMddyy3 = new SimpleDateFormat("MM-dd-yy", locale);
		sdf_ddyyyyMM3 = new SimpleDateFormat("dd-yyyy-MM", locale);		
		
		sdf_yyMMMdd1 = new SimpleDateFormat("yy MMM dd", locale);
		sdf_yyMMMdd2 = new SimpleDateFormat("yy/MMM/dd", locale);
		sdf_yyMMMdd3 = new SimpleDateFormat("yy-MMM-dd", locale);		
		
		sdf_ddMMMyy1 = new SimpleDateFormat("dd MMM yy", locale);
		sdf_ddMMMyy2 = new SimpleDateFormat("dd/MMM/yy", locale);
		sdf_ddMMMyy3 = new SimpleDateFormat("dd-MMM-yy", locale);
		
		sdf_MMMddyy1 = new SimpleDateFormat("MMM dd yy", locale);
		sdf_MMMddyy2 = new SimpleDateFormat("MMM/dd/yy", locale);
		sdf_MMMddyy3 = new SimpleDateFormat("MMM-dd-yy", locale);
		
		sdf_yyyyMMMdd1 = new SimpleDateFormat("yyyy MMM dd", locale);
		sdf_yyyyMMMdd2 = new SimpleDateFormat("yyyy/MMM/dd", locale);
		sdf_yyyyMMMdd3 = new SimpleDateFormat("yyyy-MMM-dd", locale);		
		
		sdf_MMMddyyyy1 = new SimpleDateFormat("MMM dd yyyy", locale);
		sdf_MMMddyyyy2 = new SimpleDateFormat("MMM/dd/yyyy", locale);
		sdf_MMMddyyyy3 = new SimpleDateFormat("MMM-dd-yyyy", locale);
		
		sdf_ddMMMyyyy1 = new SimpleDateFormat("dd MMM yyyy", locale);
		sdf_ddMMMyyyy2 = new SimpleDateFormat("dd/MMM/yyyy", locale);
		sdf_ddMMMyyyy3 = new SimpleDateFormat("dd-MMM-yyyy", locale);
				
		sdf_yyyyddMMM1 = new SimpleDateFormat("yyyy dd MMM", locale);
		sdf_yyyyddMMM2 = new SimpleDateFormat("yyyy/dd/MMM", locale);
		sdf_yyyyddMMM3 = new SimpleDateFormat("yyyy-dd-MMM", locale);
		
		sdf_MMMyyyydd1 = new SimpleDateFormat("MMM yyyy dd", locale);
		sdf_MMMyyyydd2 = new SimpleDateFormat("MMM/yyyy/dd", locale);
		sdf_MMMyyyydd3 = new SimpleDateFormat("MMM-yyyy-dd", locale);
		
		sdf_ddyyyyMMM1 = new SimpleDateFormat("dd yyyy MMM", locale);
		sdf_ddyyyyMMM2 = new SimpleDateFormat("dd/yyyy/MMM", locale);
		sdf_ddyyyyMMM3 = new SimpleDateFormat("dd-yyyy-MMM", locale);		
		
	}
		
	/**
	 * Outputs yyyy-MM-dd with English month names.
	 */
	public String fixDate(String value) {
		return fixDate(value, "yyyy-MM-dd", new Locale("en"));
	}
	
	public String fixDate(String value, String format) {
		return fixDate(value, format, new Locale("en"));
	}
	
	/**
	 * Returns null for a null value and the input itself for a null format. outFormat is built on
	 * every call, so an invalid format pattern throws IllegalArgumentException instead of
	 * returning the value.
	 */
	public String fixDate(String value, String format, Locale locale) {
		
		if (value == null) return value;
		
		if (format == null) return value;
		
		SimpleDateFormat inFormat = null;
		SimpleDateFormat outFormat = new SimpleDateFormat(format, locale);
		
		// Values made only of digits plus space, slash or hyphen take this branch, and anything
		// with letters goes to the month-name branch. An empty string passes both checks, but its
		// length is neither 8 nor 6, so it is returned unchanged.
		if (isAllDigitWithDeli(value)) {
			if (isAllDigit(value)) {
				// A digits-only value of any other length leaves inFormat null.
				if (value.length() == 8) {
					inFormat = sdf_yyyyMMdd;
				} else if (value.length() == 6) {
					inFormat = sdf_yyMMdd;					
				}
			} else {
				char deli = getDelimiter(value);
				// For 12/25/2020 the parts 12 and 25 are at most 31, so findYear reaches the end
				// and returns 3. For 2020/12/25 it returns 1.
				int year = findYear(value, deli);
				
				if (deli == ' ') {
					if (year == 1) {
						inFormat = sdf_yyyyMMdd1;
					} else if (year == 2) {
						inFormat = sdf_MMyyyydd1;
					} else if (year == 3) {
						// With the year last, a two-character last part selects the yy pattern and
						// anything else the yyyy pattern. Month-first order is assumed, so
						// 25/12/2020 is parsed with 25 as the month.
						if (getLastPartLength(value, deli) == 2) {
							inFormat = sdf_MMddyy1;
						} else {
							inFormat = sdf_MMddyyyy1;
						}
					}
				} else if (deli == '/') {
					if (year == 1) {
						inFormat = sdf_yyyyMMdd2;
					} else if (year == 2) {
						inFormat = sdf_MMyyyydd2;
					} else if (year == 3) {
						if (getLastPartLength(value, deli) == 2) {
							inFormat = sdf_MMddyy2;
						} else {
							inFormat = sdf_MMddyyyy2;
						}
					}					
				} else if (deli == '-') {
					if (year == 1) {
						inFormat = sdf_yyyyMMdd3;
					} else if (year == 2) {
						inFormat = sdf_MMyyyydd3;
					} else if (year == 3) {
						if (getLastPartLength(value, deli) == 2) {
							inFormat = sdf_MMddyy3;
						} else {
							inFormat = sdf_MMddyyyy3;
						}
					}					
				}				
			}
			
		} else {
			char deli  = getDelimiter(value);
			int year = findYear(value, deli);	
			// Dec 25 2020 gives year 3 (Dec is not a number and 25 is not above 31) and month 1.
			// Its last part has length 4, so sdf_MMMddyyyy1 is chosen.
			int month = findMonthString(value, deli);
			
			if (deli == ' ') {
				// Only the six pairs where year and month sit in different positions are handled.
				// Any other pair leaves inFormat null, for example a value with no delimiter,
				// where both helpers return 1.
				if (year == 1 && month == 2) {
					inFormat = sdf_yyyyMMMdd1;
				} else if (year == 1 && month == 3) {
					inFormat = sdf_yyyyddMMM1;
				} else if (year == 2 && month == 1) {
					inFormat = sdf_MMMyyyydd1;
				} else if (year == 2 && month == 3) {
					inFormat = sdf_ddyyyyMMM1;
				} else if (year == 3 && month == 1) {
					// When the year is last, its width picks yyyy or yy. A last part of any other
					// width leaves inFormat null.
					int n = getLastPartLength(value, deli);
					if (n == 4) {
						inFormat = sdf_MMMddyyyy1;
					} else if (n == 2) {
						inFormat = sdf_MMMddyy1;
					}
				} else if (year == 3 && month == 2) {
					int n = getLastPartLength(value, deli);
					if (n == 4) {
						inFormat = sdf_ddMMMyyyy1;
					} else if (n == 2) {
						inFormat = sdf_ddMMMyy1;
					}
				}
			} else if (deli == '/') {
				if (year == 1 && month == 2) {
					inFormat = sdf_yyyyMMMdd2;
				} else if (year == 1 && month == 3) {
					inFormat = sdf_yyyyddMMM2;
				} else if (year == 2 && month == 1) {
					inFormat = sdf_MMMyyyydd2;
				} else if (year == 2 && month == 3) {
					inFormat = sdf_ddyyyyMMM2;
				} else if (year == 3 && month == 1) {
					int n = getLastPartLength(value, deli);
					if (n == 4) {
						inFormat = sdf_MMMddyyyy2;
					} else if (n == 2) {
						inFormat = sdf_MMMddyy2;
					}					
				} else if (year == 3 && month == 2) {
					int n = getLastPartLength(value, deli);
					if (n == 4) {
						inFormat = sdf_ddMMMyyyy2;
					} else if (n == 2) {
						inFormat = sdf_ddMMMyy2;
					}
				}					
			} else if (deli == '-') {
				if (year == 1 && month == 2) {
					inFormat = sdf_yyyyMMMdd3;
				} else if (year == 1 && month == 3) {
					inFormat = sdf_yyyyddMMM3;
				} else if (year == 2 && month == 1) {
					inFormat = sdf_MMMyyyydd3;
				} else if (year == 2 && month == 3) {
					inFormat = sdf_ddyyyyMMM3;
				} else if (year == 3 && month == 1) {
					int n = getLastPartLength(value, deli);
					if (n == 4) {
						inFormat = sdf_MMMddyyyy3;
					} else if (n == 2) {
						inFormat = sdf_MMMddyy3;
					}					
				} else if (year == 3 && month == 2) {
					int n = getLastPartLength(value, deli);
					if (n == 4) {
						inFormat = sdf_ddMMMyyyy3;
					} else if (n == 2) {
						inFormat = sdf_ddMMMyy3;
					}					
				}					
			}
		}
		
		// No layout matched, so the text is handed back as is.
		if (inFormat == null) return value;


		
		// The parse uses the prepared format's default leniency, so out-of-range fields roll over
		// instead of failing. Only a ParseException falls back to the original value.
		try {
			String newDate = outFormat.format(inFormat.parse(value));
			return newDate;
		} catch(ParseException e) {
			return value;
		}
		
		
	}
	
	/**
	 * Returns true for an empty string, which findMonthString relies on when two delimiters are
	 * adjacent.
	 */
	private boolean isAllDigit(String value) {
		char[] chs = value.toCharArray();
		
		for(int i=0; i<chs.length; i++) {
			if (chs[i] < '0' || chs[i] > '9'){
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * True when every character is a digit or one of the three delimiters. Mixed delimiters are
	 * accepted here too.
	 */
	private boolean isAllDigitWithDeli(String value) {
		char[] chs = value.toCharArray();
		
		for(int i=0; i<chs.length; i++) {
			if (chs[i] == ' ' || chs[i] == '-' || chs[i] == '/') {
				continue;
			} else if (chs[i] < '0' || chs[i] > '9'){
				return false;
			}
		}
		
		return true;
	}	
	
	/**
	 * The first space, hyphen or slash wins, so in 2020/12-25 the slash is used and the hyphen
	 * stays inside a part. Returns space when there is no delimiter at all.
	 */
	private char getDelimiter(String value) {
		char[] chs = value.toCharArray();
		
		for(int i=0; i<chs.length; i++) {
			if (chs[i] == ' ' || chs[i] == '-' || chs[i] == '/') {
				return chs[i];
			} 
		}
		
		return ' ';
	}
	
	// 1-based position of the first part whose number is above 31; parts after the last delimiter are not checked
	private int findYear(String value, char deli) {
		char[] chs = value.toCharArray();
		int start = 0;
		int location = 1;
		
		for(int i=0; i<chs.length; i++) {
			if (chs[i] == deli) {
				String s = value.substring(start, i);
				try {
					// Non-numeric parts such as month names are skipped through the caught
					// NumberFormatException.
					int n = Integer.parseInt(s);
					if (n > 31) {
						return location;
					}
				} catch (NumberFormatException e) {
				} 
				start = i + 1;
				location ++;
			} 
		}
		
		// Reached when no earlier part exceeds 31, so the result is the part count and callers
		// treat it as year-last.
		return location;
	}
	
	// 1-based position of the first part that is not all digits, e.g. a month name
	private int findMonthString(String value, char deli) {
		char[] chs = value.toCharArray();
		int start = 0;
		int location = 1;
		
		for(int i=0; i<chs.length; i++) {
			if (chs[i] == deli) {
				String s = value.substring(start, i);
				// An empty part between two adjacent delimiters counts as all digits.
				if (!isAllDigit(s)) {
					return location;
				}
				start = i + 1;
				location++;
			}
		}
		
		// With no non-numeric part before the last delimiter, the last part is taken as the month
		// name, so 2020 25 Dec gives 3.
		return location;
	}
	
	/**
	 * Counts the characters after the last delimiter, so 12/25/20 gives 2. Without a delimiter it
	 * returns one less than the whole length.
	 */
	private int getLastPartLength(String value, char deli) {
		char[] chs = value.toCharArray();
		
		for(int i=chs.length-1; i>=0; i--) {
			if (chs[i] == deli) {
				return chs.length-i-1;
			}
		}
		
		return chs.length - 1;
	}
	
	/**
	 * Throws StringIndexOutOfBoundsException for values shorter than two characters and
	 * NumberFormatException when those two characters are not digits.
	 */
	private int getFirstTwoDigit(String value) {
		String s = value.substring(0,2);
		int n = Integer.parseInt(s);
		
		return n;
	}

}
