/*
 * Static text helpers with no shared state: splitting delimited text where a quote can hold the
 * delimiter, reading the integer after the first equals sign, trimming only spaces and tabs,
 * turning a delimiter specification into characters, rounding decimal strings to a length, and
 * splitting a command line into arguments. Each method works on its arguments alone, so no set-up
 * or order of calls is needed.
 */
package com.lanmeren.util;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class StringUtil {
    /**
     * Blank covers null, empty and text made only of characters String.trim removes.
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().equals("");
    }

    public static String[] parserString(String Str, String deliminator,
                                        String quoatChar,
                                        boolean reserveQuoatChar) throws
            Exception {
        // An array size of 0 makes the result exactly as long as the number of pieces.
        return parserString(Str, deliminator, quoatChar, reserveQuoatChar, 0);
    }

    /**
     * Splits Str at each deliminator; with a non-empty quoatChar, a piece whose quote is still
     * open grows to the next delimiter until it closes. Example: a,"b,c",d with comma, double
     * quote and reserveQuoatChar false: "b is open, so the piece grows to "b,c" and yields b,c,
     * giving a, b,c and d. Empty Str gives one empty piece.
     */
    public static String[] parserString(String Str, String deliminator,
                                        String quoatChar, boolean reserveQuoatChar, int arySize) throws
            Exception {
        Vector tmp = new Vector();
        try {
            int bgnI = 0;
            int tmpI = 0;
            boolean Ok = true;
            boolean validSep = true;
            while (Ok) {
                int sepI = 0;
                // bgnI marks where the current piece starts; while a quote is open, tmpI moves the
                // delimiter search forward and bgnI stays put.
                if (validSep) {
                    sepI = Str.indexOf(deliminator, bgnI);
                } else {
                    sepI = Str.indexOf(deliminator, tmpI);
                }
                validSep = true;
                if (sepI == -1) {
                    sepI = Str.length();
                    Ok = false;
                }
                String sTmp = Str.substring(bgnI, sepI);
                if (quoatChar.equals("")) {
                    tmp.add(sTmp);
                } else {
                    int idfF = sTmp.indexOf(quoatChar);
                    int idfL = sTmp.lastIndexOf(quoatChar);
                    // A quote found only once counts as open, not as a pair.
                    if (idfF == idfL) {
                        idfL = -1;
                    }
                    // With a pair, only the text from the first to the last quote is kept, with or
                    // without the quotes; text outside them in the piece is dropped.
                    if (idfF != -1 && idfL != -1) {
                        if (reserveQuoatChar) {
                            tmp.add(sTmp.substring(idfF, idfL + 1));
                        } else {
                            tmp.add(sTmp.substring(idfF + 1, idfL));
                        }
                    } else if (idfF == -1 && idfL == -1) {
                        tmp.add(sTmp);
                    } else if (!Ok) {
                        tmp.add(sTmp);
                    } else {
                        // An open quote in a middle piece adds nothing yet; the next pass re-reads
                        // from the same bgnI to the following delimiter.
                        validSep = false;
                    }
                }
                if (validSep) {
                    bgnI = sepI + 1;
                } else {
                    tmpI = sepI + 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        tmp.trimToSize();
        String[] rtn;
        // A positive arySize sets a minimum length: toArray fills that array and leaves later
        // slots null, and with more pieces than that it returns a new array of exact size.
        if (arySize <= 0) {
            rtn = new String[tmp.size()];
        } else {
            rtn = new String[arySize];
        }
        rtn = (String[]) tmp.toArray(rtn);
        return rtn;
    }

    /**
     * Reads the integer after the first '=', skipping spaces before it and stopping at a space, CR
     * or LF. Example: "count = 42 rows" gives 42; text without '=' gives 0.
     */
    public static long getCountAfterEqual(String text) {
        long count = 0;
        int idx = text.indexOf("=");
        if (idx == -1) {
            return count;
        }
        StringBuffer sbuf = new StringBuffer();
        boolean flag = false;
        for (int i = idx + 1; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (!flag) {
                if (ch == ' ') {
                    continue;
                } else {
                    flag = true;
                }
            }
            if (ch == ' ' || ch == '\r' || ch == '\n') {
                break;
            } else {
                sbuf.append(ch);
            }
        }
        // Nothing after the '=', or a token that is not a whole number, makes parseLong throw
        // NumberFormatException.
        count = Long.parseLong(sbuf.toString());
        return count;
    }

    /**
     * Unlike String.trim, only spaces and tabs are stripped; null comes back as null and all-blank
     * text as empty.
     */
    public static String trimLeft(String s) {
        if (s == null) {
            return s;
        }
        int idx = 0;
        while (idx < s.length()) {
            if (s.charAt(idx) == ' ' || s.charAt(idx) == '\t') {
                idx++;
            } else {
                break;
            }
        }
        if (idx == s.length()) {
            return "";
        }
        return s.substring(idx);
    }

    /**
     * Mirrors trimLeft from the end; empty text is returned unchanged.
     */
    public static String trimRight(String s) {
        if (s == null) {
            return s;
        }
        int idx = s.length() - 1;
        if (idx >= 0) {
            while (idx >= 0) {
                if (s.charAt(idx) == ' ' || s.charAt(idx) == '\t') {
                    idx--;
                } else {
                    break;
                }
            }
            if (idx < 0) {
                return "";
            }
            return s.substring(0, idx + 1);
        }
        return s;
    }

    /**
     * Turns a delimiter specification into the characters it names, keeping other characters as
     * they are. 0x with up to two hex digits, 0 with up to three octal digits, up to three decimal
     * digits starting 1 to 9, or a backslash with up to three decimal digits each become one
     * character of that code. Example: 0x7C, 0174, 124 and \124 all give '|'.
     */
    public static String getDelimiterString(String s) {
        StringBuffer sbuf = new StringBuffer();
        char[] chars = s.toCharArray();
        int n = 0;
        while (n < chars.length) {
            char ch = chars[n];
            switch (ch) {
            case '0': //octal or hex
                if (n == chars.length - 1) {
                    sbuf.append(ch);
                    return sbuf.toString();
                }
                if (chars[n + 1] == 'x' || chars[n + 1] == 'X') {
                    StringBuffer stoken = new StringBuffer();
                    n += 2;
                    if (n < chars.length && isHexDigit(chars[n])) {
                        stoken.append(chars[n++]);
                    }
                    if (n < chars.length && isHexDigit(chars[n])) {
                        stoken.append(chars[n++]);
                    }
                    // With no hex digit after 0x, the 0x is consumed and nothing is added.
                    if (stoken.length() > 0) {
                        int d = Integer.parseInt(stoken.toString(), 16);
                        sbuf.append( (char) d);
                    }
                } else {
                    StringBuffer stoken = new StringBuffer();
                    n++;
                    if (n < chars.length && isOctDigit(chars[n])) {
                        stoken.append(chars[n++]);
                    }
                    if (n < chars.length && isOctDigit(chars[n])) {
                        stoken.append(chars[n++]);
                    }
                    if (n < chars.length && isOctDigit(chars[n])) {
                        stoken.append(chars[n++]);
                    }
                    // A 0 with no octal digit after it is dropped, so 08 yields only the character
                    // of code 8 from the following decimal run.
                    if (stoken.length() > 0) {
                        int d = Integer.parseInt(stoken.toString(), 8);
                        sbuf.append( (char) d);
                    }
                }
                break;
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                // The digit that chose this case is read again, so 124 is taken whole; longer runs
                // start a new code, e.g. 4444 gives codes 444 and 4.
                StringBuffer stoken = new StringBuffer();
                if (n < chars.length && isNumberDigit(chars[n])) {
                    stoken.append(chars[n++]);
                }
                if (n < chars.length && isNumberDigit(chars[n])) {
                    stoken.append(chars[n++]);
                }
                if (n < chars.length && isNumberDigit(chars[n])) {
                    stoken.append(chars[n++]);
                }
                if (stoken.length() > 0) {
                    int d = Integer.parseInt(stoken.toString(), 10);
                    sbuf.append( (char) d);
                }
                break;
            case '\\':
                StringBuffer stoken1 = new StringBuffer();
                n++;
                if (n < chars.length && isNumberDigit(chars[n])) {
                    stoken1.append(chars[n++]);
                    if (n < chars.length && isNumberDigit(chars[n])) {
                        stoken1.append(chars[n++]);
                        if (n < chars.length && isNumberDigit(chars[n])) {
                            stoken1.append(chars[n++]);
                        }
                    }
                }
                // A backslash without a digit is kept and the next character is handled on its
                // own, so \t stays a backslash and a t.
                if (stoken1.length() > 0) {
                    int d = Integer.parseInt(stoken1.toString(), 10);
                    sbuf.append( (char) d);
                } else {
                    sbuf.append(ch);
                }
                break;
            default:
                sbuf.append(ch);
                n++;
            }
        }
        return sbuf.toString();
    }

    public static boolean isHexDigit(char ch) {
        if ( (ch >= '0' && ch <= '9')
            || (ch >= 'A' && ch <= 'F')
            || (ch >= 'a' && ch <= 'f')) {
            return true;
        }
        return false;
    }

    public static boolean isOctDigit(char ch) {
        if (ch >= '0' && ch <= '7') {
            return true;
        }
        return false;
    }

    public static boolean isNumberDigit(char ch) {
        if (ch >= '0' && ch <= '9') {
            return true;
        }
        return false;
    }

    /**
     * Words match ignoring case; anything else, including empty text, is false, and null throws
     * NullPointerException.
     */
    public static boolean isBooleanTrue(String s) {
        if (s.equalsIgnoreCase("true") ||
            s.equals("1") ||
            s.equalsIgnoreCase("t") ||
            s.equalsIgnoreCase("yes") ||
            s.equalsIgnoreCase("y") ||
            s.equalsIgnoreCase("on")) {
            return true;
        }
        return false;
    }

    /**
     * num format
     *
     * @param num String
     * @param maxLen int format num to same length
     * @return String
     */
    public static String numberFormat(String num, int maxLen) {
        // A num without '.' is returned unchanged; text BigDecimal rejects throws
        // NumberFormatException.
        String str = num;
        BigDecimal bd = new BigDecimal(str);
        int idx = str.indexOf(".");
        if (idx != -1) {
            StringBuffer pattern = new StringBuffer("#");
            // With the point at idx, len = maxLen - idx places are rounded half-up and the pattern
            // allows len - 1 fraction digits. Example: "3.14159" with maxLen 4 gives len 3, 3.142,
            // pattern #.## and "3.14".
            int len = maxLen - idx;
            if (idx < maxLen) {
                bd = bd.setScale(len, BigDecimal.ROUND_HALF_UP);
                pattern.append(".");
                for (int i = 1; i < len; i++) {
                    pattern.append("#");
                }
            }
            // With the point at or past maxLen the pattern is #, so only a rounded integer part is
            // printed; # drops trailing zeros and the separator follows the default locale.
            MessageFormat mf = new MessageFormat("{0, number," + pattern +
                                                 "}");
            str = mf.format(new Object[] {bd});
        }
        return str;
    }

    /**
     * num format
     * @param num double numerical 's string format
     * @return String
     */
    public static String numberFormat(double num) {
        // Passing the string's own length keeps every fraction digit: 2.5 gives len 2, pattern #.#
        // and "2.5".
        String tmp = Double.toString(num);
        return numberFormat(tmp, tmp.length());
    }

    /**
     * decompose a command line string into command arguments
     * @param cmd String
     * @return String[]
     */
    public static String[] decomposeCommandLine(String cmd) {
        // Splits at spaces, tabs, CR and LF; a token starting with ' or " runs to the matching
        // quote and may hold whitespace, while quotes inside a token stay text. Example: cp 'my
        // file' "x y" gives cp, my file and x y.
        List<String> list = new ArrayList<String>();
        if (cmd == null) {
            return list.toArray(new String[0]);
        }
        StringBuilder sb = new StringBuilder();
        char[] chs = cmd.toCharArray();
        boolean bStart = false;
        boolean bSingleQuote = false;
        boolean bDoubleQuote = false;
        for (int idx = 0; idx < chs.length; idx++) {
            char ch = chs[idx];
            // Whitespace outside a token or quote is skipped, so runs of blanks make no empty
            // arguments.
            if (bSingleQuote || bDoubleQuote || bStart || (ch != ' ' && ch != '\t' && ch != '\r' && ch != '\n')) {
                if (bSingleQuote) {
                    // A closing quote ends the argument at once, so '' gives an empty argument and
                    // "a"b gives a and b.
                    if (ch == '\'') {
                        list.add(sb.toString());
                        sb.setLength(0); //clear
                        bSingleQuote = false;
                        bStart = false;
                    }
                    else {
                        sb.append(ch);
                    }
                }
                else if (bDoubleQuote) {
                    if (ch == '"') {
                        list.add(sb.toString());
                        sb.setLength(0); //clear
                        bDoubleQuote = false;
                        bStart = false;
                    }
                    else {
                        sb.append(ch);
                    }
                }
                else if (!bStart && ch == '\'') {
                    bSingleQuote = true;
                    bStart = true;
                }
                else if (!bStart && ch == '"') {
                    bDoubleQuote = true;
                    bStart = true;
                }
                else if (bStart && (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n')) { //space
                    list.add(sb.toString());
                    sb.setLength(0); //clear
                    bSingleQuote = false;
                    bDoubleQuote = false;
                    bStart = false;
                }
                else {
                    sb.append(ch);
                    bStart = true;
                }
            }
        }
        // An unclosed quote still yields the text read after it, but only when that text is
        // non-empty.
        if (sb.length() > 0) {
            list.add(sb.toString());
            sb.setLength(0); //clear
        }
        return list.toArray(new String[0]);
    }
}
