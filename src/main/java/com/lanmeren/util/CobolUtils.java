package com.lanmeren.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Static helpers for COBOL field data: packed decimal, binary COMP values, IBM floats, overpunch
 * and separate signs, and "picture;usage;flags;shift" format strings.
 */
public class CobolUtils {

    /**
     * Indexed by nibble value 0..15, which gives uppercase output.
     */
    private static final String HEXES = "0123456789ABCDEF";

    /**
     * This method convert byte values to HEX string
     *
     * @param raw - byte array that contain byte values
     * @return String - string that only contains hex character
     */
    public static String bytesToHex(byte[] raw) {
        if (raw == null) {
            return null;
        }
        final StringBuilder hex = new StringBuilder(2 * raw.length);
        for (final byte b : raw) {
            // Masking before the shift keeps sign extension out of the index. {0x0A, (byte) 0xFF}
            // gives "0AFF" and an empty array gives "".
            hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
        }
        return hex.toString();
    }

    /**
     * This method retrieve the byte value from the byte array, with start and length as a selector,
     * and return the corresponding mainframe packed in decimal string
     *
     * @param record - byte array
     * @param start  - the beginning indicator
     * @param len    - selected length
     * @return String - packed in decimal string
     */
    public static String getMainframePackedDecimal(byte[] record, int start, int len) {
        // This reads len bytes from start. Bytes 0x12 0x3D give "123d" and return "-123". Leading
        // zeros stay, so 0x00 0x5C gives "005", and a single 0x0D gives "-0".
        String hex = getDecimal(record, start, start + len);
        String ret = "";
        String sign = "";

        // sign detection
        if (!"".equals(hex)) {
            // A, B, C, E and F count as positive and D as negative. A last nibble 0..9 returns the
            // raw hex as it stands, with no sign or zero handling.
            switch (hex.substring(hex.length() - 1).toLowerCase().charAt(0)) {
                case 'a':
                case 'b':
                case 'c':
                case 'e':
                case 'f':

                    // positive is not a sign
                    sign = "";
                    break;
                case 'd': // negative
                    sign = "-";
                    break;

                default: // it's a non packed decimal
                    ret = hex;
                    return ret;
            }

            ret = sign + hex.substring(0, hex.length() - 1);
        }

        // in case it's empty make it a zero.
        if ("".equals(ret)) {
            ret = "0";
        }

        return ret;
    }


    /**
     * This method will move through each of the byte values in the byte array starting from the begging index
     * to finishing index, and return a string that contains the character values of the byte in HEX.
     *
     * @param record - byte array input value
     * @param start  - integer to indicate the selection of the record
     * @param fin    - integer to indicate the finish of the record selection
     * @return String - string that contain hex value
     */
    public static String getDecimal(byte[] record, int start, int fin) {
        StringBuffer ret = new StringBuffer("");
        // fin is exclusive. Output is lowercase hex, two digits per byte: {0x0C, 0x1D} gives
        // "0c1d". Indexes outside record throw ArrayIndexOutOfBoundsException.
        for (int i = start; i < fin; i++) {
            int b = toPostiveByte(record[i]);

            // Integer.toHexString drops a leading zero, so 0x0C would be "c" without the pad.
            String s = Integer.toHexString(b);
            if (s.length() == 1) {
                ret.append('0');
            }
            ret.append(s);
        }

        return ret.toString();
    }

    /**
     * convert byte to positive byte
     *
     * @param b - byte value
     * @return converted byte value
     */
    private static int toPostiveByte(byte b) {
        // (byte) 0xF0 is -16 and becomes 240.
        return b & 0xff;
    }

    /**
     * Warning: Not supporting floating point packed decimal for now.
     * <p>
     * This method convert the passed in byte array to long value.
     *
     * @param pknum byte array representing packed number, with sign nibble as the last nibble included
     * @return long value result
     */
    public static long parse(byte[] pknum) {
        return parse(false, pknum);
    }

    /**
     * Warning: Not supporting floating point packed decimal for now.
     * <p>
     * This method convert the passed in byte array to long value.
     *
     * @param ignoreSign if true, the last nibble will be taken as a digit
     * @param pknum      byte array representing packed number, with sign nibble as the last nibble included
     * @return long value result
     */
    public static long parse(boolean ignoreSign, byte[] pknum) {

        // check whether it's empty (all bytes 0x40)
        boolean bypass40 = true;
        // An all-0x40 array gives 0 without any sign check, and so does an empty array.
        for (byte b : pknum) {
            if (b != (byte) 0x40) {
                bypass40 = false;
                break;
            }
        }
        if (bypass40)
            return 0L;

        final int PlusSign = 0xC; // Accepted plus sign in decimal encoding
        final int MinusSign = 0xD; // Accepted minus sign in decimal encoding
        final int NoSign = 0xF; // Unsigned, taken as positive
        final int DropHO = 0xFF;  // Trim high order zero's
        final int GetLO = 0xF;  // Returns low order nibble of byte
        long val;

        val = 0;
        int aByte;
        for (int i = 0; i < pknum.length; i++) {

            // Every byte gives two digits except the last, which gives one digit and the sign
            // unless ignoreSign. {0x12, 0x3D} gives -123; with ignoreSign the D nibble counts as
            // 13, giving 123 * 10 + 13 = 1243. Nibbles above 9 are not rejected as digits.
            aByte = (pknum[i]) & 0xFF;
            // the low nibble of the last byte is the sign, unless the sign is ignored
            if (ignoreSign || i != pknum.length - 1) {
                // Get a digit from hi order nibble
                int digit = (aByte) >> 4;
                // There is no range check, so more than 18 digits can exceed long and wrap without
                // error.
                val = (val * 10) + digit;

                // Get a digit from low order nibble
                digit = (aByte) & 0xF;
                val = (val * 10) + digit;
            } else {
                // Get a digit from hi order nibble
                int digit = (aByte) >> 4;
                val = (val * 10) + digit;

                // Last byte, low order byte is sign
                int sign = (aByte) & 0xF;
                // Only C, D and F are accepted as signs here, while getMainframePackedDecimal also
                // takes A, B and E. Anything else throws with the bytes in hex.
                if (sign == MinusSign) {
                    val = -val;
                } else if (sign == PlusSign || sign == NoSign)
                    ;
                else
                    throw new IllegalArgumentException("Invalid decimal sign " + CobolUtils.bytesToHex(pknum));
            }
        }

        return val;
    }

    /**
     * This method convert the input string of HEX to mainframe packed in decimal string
     *
     * @param hex - input string to convert
     * @return String - the mainframed packed in decimal string
     */
    public static String getMainframePackedDecimal(String hex) {
        String ret = "";
        String sign = "";

        // if it is all spaces in binary mode (every byte is 0x40) make it empty
        StringBuilder emptyStr = new StringBuilder();
        // An all-"40" string returns "" rather than "0". An empty string matches the empty pattern
        // and also returns "". An odd length never matches.
        for (int i = 0; i < hex.length(); i = i + 2) {
            emptyStr.append('4').append('0');
        }
        if (emptyStr.toString().equals(hex))
            return "";

        // sign detection
        if (!"".equals(hex)) {
            // hex may be upper or lower case; the sign rules are those of the byte[] version.
            switch (hex.substring(hex.length() - 1).toLowerCase().charAt(0)) {
                case 'a':
                case 'b':
                case 'c':
                case 'e':
                case 'f':

                    // positive is not a sign
                    sign = "";
                    break;
                case 'd': // negative
                    sign = "-";
                    break;

                default: // it's a non packed decimal
                    ret = hex;
                    return ret;
            }

            ret = sign + hex.substring(0, hex.length() - 1);
        }

        // in case it's empty make it a zero.
        if ("".equals(ret)) {
            ret = "0";
        }

        return ret;
    }

    /**
     * parse COBOL picture clause and correct relative usage clause
     *
     * @param infmt - input format value
     * @return short array which contain the result
     * @throws IllegalArgumentException
     */
    public static short[] parseCobolPictureClause(String infmt) throws IllegalArgumentException {
        // A null or empty format returns null, and so does a non-numeric picture.
        if (null == infmt || "".equals(infmt))
            return null;

        // parse usage clause and it's target clause if any
        String pictureClause = infmt;
        String usageClause = null, usageFlagClause = null;
        // The layout is "picture;usage;flags;shift". A ';' at index 0 is not taken as a separator,
        // so the whole string is then the picture.
        int separatorIdx = infmt.indexOf(';');
        if (separatorIdx > 0) {
            pictureClause = infmt.substring(0, separatorIdx);

            // usage clause with sepcial clause
            String tmp = infmt.substring(separatorIdx + 1);

            separatorIdx = tmp.indexOf(';');
            if (separatorIdx > 0) {
                usageClause = tmp.substring(0, separatorIdx);
                usageFlagClause = tmp.substring(separatorIdx + 1);
                separatorIdx = usageFlagClause.indexOf(';');
                // Only the third field is kept here. A fourth field holds the shift state, which
                // parseShiftStateClause reads.
                if (separatorIdx > 0) usageFlagClause = usageFlagClause.substring(0, separatorIdx);
            } else {
                // With only two fields, the second is sorted by its usage code. 0, 99 and 999 make
                // it the flag clause and COMP forms make it the usage clause; BINARY (100) and
                // COMP-X (200) are rejected. So "9(5);SEPARATE_SIGN" keeps usage DISPLAY.
                short usage = parseUsageClause(tmp);
                switch (usage) {
                    case 0:   // DISPLAY
                    case 99:  // packed decimal
                    case 999: // unknown usage
                        usageFlagClause = tmp;
                        break;
                    case 1:   // COMP-1 .. COMP-6
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 98:  // COMP
                        usageClause = tmp;
                        break;
                    default:
                        throw new IllegalArgumentException("unsupported input format [" + infmt + "], please contact support.");
                }
            }
        }

        short[] values = parsePicture(pictureClause, usageClause, usageFlagClause);
        if (null != values) {
            // This checks the usage from a three-field format, which was not checked before
            // parsePicture; 100 and 200 fail here.
            switch (values[3]) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 98:
                case 99:
                case 999:
                    break;
                default:
                    throw new IllegalArgumentException("unsupported input format [" + infmt + "], please contact support.");
            }
        }
        return values;
    }

    /**
     * parse the picture clause and it there's other modification clause apply it to the parse result
     * <p>
     * Result layout: [0] real size, [1] total size, [2] scale, [3] usage, [4] signed, [5] sign area,
     * [6] separate sign position, [7] real decimal point
     *
     * @param pictureClause
     * @param usageClause
     * @param usageFlagClause
     */
    public static short[] parsePicture(String pictureClause, String usageClause, String usageFlagClause) {
        short[] returnValue = new short[8];
        char[] typedPic = pictureClause.toUpperCase().toCharArray();
        boolean signed = false, decimal = false, implied = false, hasDecimalDigit = false;
        int decimalIdx = -1;
        boolean precisionCardinality = false;
        int precisionCardinalityIdxBegin = -1, precisionCardinalityIdxEnd = -1;
        boolean scaleCardinality = false;
        int scaleCardinalityIdxBegin = -1, scaleCardinalityIdxEnd = -1;

        if (typedPic.length == 0)
            return null;

        scan:
        for (int index = 0; index < typedPic.length; index++) {
            switch (typedPic[index]) {
                case 'S':
                    signed = true;
                    returnValue[4] = 1;
                    break;
                // 'V' falls through to '.' on purpose. Both mark the field numeric and record the
                // decimal position; only implied tells them apart, and that later decides whether
                // the point takes a character of its own.
                case 'V':
                    implied = true;

                case '.':
                    decimal = true;
                    hasDecimalDigit = true;
                    decimalIdx = index;
                    break;
                // An A, X or N anywhere makes the picture non-numeric, and parsePicture then
                // returns null even after digits, as in "99X".
                case 'A':
                case 'X':
                case 'N':
                    // alphanumeric field, stop scanning
                    decimal = false;
                    break scan;
                case '9':
                case 'P':
                case 'E':
                    decimal = true;
                    break;
                // A count in parentheses is a precision before any V or '.', and a scale after it.
                // Parentheses before any numeric symbol are ignored.
                case '(':
                    if (decimal) {
                        if (!hasDecimalDigit) {
                            precisionCardinalityIdxBegin = index + 1;
                            precisionCardinality = true;
                        } else {
                            scaleCardinalityIdxBegin = index + 1;
                            scaleCardinality = true;
                        }
                    }
                    break;
                case ')':
                    if (precisionCardinality) {
                        precisionCardinalityIdxEnd = index;
                        precisionCardinality = false;
                    } else if (scaleCardinality) {
                        scaleCardinalityIdxEnd = index;
                        scaleCardinality = false;
                    }
                    break;
                default:
                    break;
            }
        }

        // only numeric field is allowed
        if (!decimal)
            return null;

        // A parenthesised scale wins; otherwise the symbols after the point are counted.
        // "S9(5)V99" gets precision 5 from "(5)", scale 2 from "99" and total size 7.
        short scale = parseCardinality(pictureClause, scaleCardinalityIdxBegin, scaleCardinalityIdxEnd);
        if (scale <= 0 && decimalIdx >= 0)
            scale = parseScale(typedPic, decimalIdx);
        returnValue[2] = scale;

        short size = parseCardinality(pictureClause, precisionCardinalityIdxBegin, precisionCardinalityIdxEnd);
        if (size <= 0)
            size = parseSize(typedPic);
        // Total size is integer digits plus scale, so "999V99" gives 3 + 2 = 5.
        returnValue[1] = (short) (size + returnValue[2]);

        // usage clause
        returnValue[3] = parseUsageClause(usageClause);

        // bind for signature adjustment
        switch (returnValue[3]) {
            case 0: // DISPLAY
            case 999: // unknown usage
                // Only DISPLAY and unknown usages read the flag clause. For COMP and packed forms
                // [5]..[7] stay 0 and [4] keeps the value set by 'S'.
                short[] sign = parseUsageFlagClause(signed, usageFlagClause);
                returnValue[4] = sign[0];
                returnValue[5] = sign[1];
                returnValue[6] = sign[2];
                returnValue[7] = sign[3];
                break;
            default:
                break;
        }

        short max = returnValue[1];
        // A separate sign needs a character of its own; an embedded sign does not.
        // "S9(5)V99;SEPARATE_SIGN" has real size 8, and without the flag it has 7.
        if (signed && returnValue[6] > 0) {// check sign
            max++;
        }
        // A '.' always takes one character. A 'V' takes one only when REAL_DECIMAL has set [7].
        // "9(5).99" gives real size 8 and sets [7] = 1.
        if ((!implied || returnValue[7] == 1)
                && hasDecimalDigit) {
            max++; // decimal point character
            returnValue[7] = 1;
        }
        returnValue[0] = max;

        return returnValue;
    }

    /**
     * This method is parsing the user input usage clause, and map the usage to number that specific for this application
     * use.
     *
     * @param usageClause
     * @return short value, representation of the usage clause
     */
    public static short parseUsageClause(String usageClause) {
        // Codes are 0 DISPLAY (also for null or empty), 1 to 6 COMP-1 to COMP-6, 98 plain COMP, 99
        // packed, 100 BINARY, 200 COMP-X and 999 anything else.
        if (null != usageClause && usageClause.length() > 0) {
            String upper = usageClause.trim().toUpperCase();
            // The first letter comes from the untrimmed text while comparisons use the trimmed
            // one, so leading blanks give 999.
            char[] typedUsage = usageClause.toUpperCase().toCharArray();
            switch (typedUsage[0]) {
                case 'B':
                    if ("BINARY".equals(upper))
                        return 100;
                    else
                        return 999;
                case 'C':
                    if (upper.startsWith("COMP") || upper.startsWith("COMPUTATIONAL")) {
                        // The first '1'..'6' or 'X' after the first character decides. "COMP-3"
                        // and "COMPUTATIONAL-3" both give 3, and "COMP-X" gives 200.
                        for (int index = 1; index < typedUsage.length; index++) {
                            switch (typedUsage[index]) {
                                case '1':
                                    return 1;
                                case '2':
                                    return 2;
                                case '3':
                                    return 3;
                                case '4':
                                    return 4;
                                case '5':
                                    return 5;
                                case '6':
                                    return 6;
                                case 'X':
                                    return 200;
                                default:
                                    break;
                            }
                        }
                    }

                    if ("COMP".equals(upper) || "COMPUTATIONAL".equals(upper))
                        return 98;

                    return 999;
                case 'D':
                    if ("DISPLAY".equals(upper) || "DISPLAY".equals(upper))
                        return 0;
                    else
                        return 999;
                case 'P':
                    if ("PACKED_DECIMAL".equals(upper) || "PACKED".equals(upper) || "PACKED DECIMAL".equals(upper))
                        return 99;
                    else
                        return 999;
                default:
                    return 999;
            }
        } else {
            return 0;
        }
    }

    /**
     * This method parse the usage flag cludes to determine the signed. Currently,
     * only DISPLAY mode is supporting sign/decimal ponit.
     *
     * @return short array: [0] signed, [1] sign area, [2] separate sign position, [3] real decimal point
     */
    public static short[] parseUsageFlagClause(boolean signed, String usageFlagClause) {
        short returnValue[] = new short[4];
        returnValue[0] = (short) (signed ? 1 : 0);
        // The default is an embedded trailing sign: area 2, no separate position and no real
        // point.
        returnValue[1] = 2;
        if (null != usageFlagClause && usageFlagClause.length() > 0) {

            String sigedUpper = usageFlagClause.toUpperCase();
            int posSepsign = sigedUpper.indexOf("SEPARATE_SIGN");
            int posDecpoint = sigedUpper.indexOf("REAL_DECIMAL");
            // SEPARATE_SIGN clears the embedded area and puts the sign in front unless
            // TRAILING_SIGN also appears. "SEPARATE_SIGN TRAILING_SIGN" gives [s, 0, 2, 0].
            if (0 <= posSepsign) {
                returnValue[1] = 0;
                returnValue[2] = 1;
                if (0 <= sigedUpper.indexOf("LEADING_SIGN")) {
                    returnValue[2] = 1;
                }
                if (0 <= sigedUpper.indexOf("TRAILING_SIGN")) {
                    returnValue[2] = 2;
                }
            }
            if (0 <= posDecpoint) {
                returnValue[3] = 1;
            }
            // Without a separate sign, LEADING_SIGN moves the embedded sign to the first character
            // (area 1). TRAILING_SIGN wins when both appear.
            if (returnValue[2] == 0) {
                // embedded sign, trailing by default
                returnValue[1] = 2;
                if (0 <= sigedUpper.indexOf("LEADING_SIGN")) {
                    returnValue[1] = 1;
                }
                if (0 <= sigedUpper.indexOf("TRAILING_SIGN")) {
                    returnValue[1] = 2;
                }
            }
            // The word SIGNED marks the field signed even without an 'S' in the picture.
            if (0 <= sigedUpper.indexOf("SIGNED")) {
                returnValue[0] = 1;
            }
        }
        return returnValue;
    }

    /**
     * This method parse the integer value in the string that started with '(' and end with ')'. All other content
     * within these two delimiter will be taken as a integer format number
     *
     * @param pictureClause
     * @param idxBegin
     * @param idxEnd
     * @return the size found in string and return value in short.
     */
    private static short parseCardinality(String pictureClause, int idxBegin, int idxEnd) {
        short cardinality = 0;
        // Missing or unmatched parentheses leave an index at -1 and give 0, so the caller counts
        // symbols instead. Only digits are accepted, and a value above 32767 makes
        // Short.parseShort throw NumberFormatException.
        if (idxBegin < idxEnd && idxEnd > 0) {
            String cardinalityStr = pictureClause.substring(idxBegin, idxEnd);
            if (cardinalityStr.matches("[0-9]{1,}"))
                cardinality = Short.parseShort(cardinalityStr);
        }

        return cardinality;
    }

    /**
     * retrieve the single picture clause and count the data etry size
     *
     * @param typeChars - target pciture clause
     * @return short - short number which indicate the total_size
     */
    private static short parseSize(char[] typeChars) {
        short size = 0;
        for (int index = 0; index < typeChars.length; index++) {
            // Counting stops at the first '(', 'V' or '.'. 'S' and other symbols are not counted.
            switch (typeChars[index]) {
                case '(':
                case 'V':
                case '.':
                    return size;
                case 'X':
                case '9':
                case 'A':
                case 'P':
                case 'Z':
                    size++;
                    break;
                default:
                    break;
            }
        }
        return size;
    }

    /**
     * retrieve the single picture clause and count the data etry size
     *
     * @param typeChars - target pciture clause
     * @return short - short number which indicate the scale
     */
    private static short parseScale(char[] typeChars, int decimalIdx) {
        short size = 0;
        // Counting starts at the 'V' or '.' itself, which is not counted, and stops at a '('.
        for (int index = decimalIdx; index < typeChars.length; index++) {
            switch (typeChars[index]) {
                case '(':
                    return size;
                case 'X':
                case '9':
                case 'A':
                case 'P':
                case 'Z':
                    size++;
                    break;
                default:
                    break;
            }
        }
        return size;
    }


    /**
     * This method process the original overpunch sign value to real sign text.
     *
     * @param overpunchDesc - 1 when the sign is overpunched on the first character, 2 when on the last one
     * @param original      - char array that holds all the file represented value
     * @return
     */
    public static char[] processNumericWithOverpunch(short overpunchDesc, char[] original) {
        // The decoded digit is written back into original, then a new array one longer is returned
        // with the sign in front, even for a trailing overpunch. "12L" with 2 gives "-123". A char
        // that is not an overpunch returns original unchanged; an empty array throws for 1 or 2.
        switch (overpunchDesc) {
            case 1:
                switch (CobolUtils.getOverpunchSign(original[0])) {
                    case -1:
                        original[0] = CobolUtils.getOverPunchNumber(original[0]);
                        char[] tmp = new char[original.length + 1];
                        System.arraycopy(original, 0, tmp, 1, original.length);
                        tmp[0] = '-';
                        return tmp;
                    case 1:
                        original[0] = CobolUtils.getOverPunchNumber(original[0]);
                        tmp = new char[original.length + 1];
                        System.arraycopy(original, 0, tmp, 1, original.length);
                        tmp[0] = '+';
                        return tmp;
                    default:
                        return original;
                }
            case 2:
                switch (CobolUtils.getOverpunchSign(original[original.length - 1])) {
                    case -1:
                        original[original.length - 1] = CobolUtils.getOverPunchNumber(original[original.length - 1]);
                        char[] tmp = new char[original.length + 1];
                        System.arraycopy(original, 0, tmp, 1, original.length);
                        tmp[0] = '-';
                        return tmp;
                    case 1:
                        original[original.length - 1] = CobolUtils.getOverPunchNumber(original[original.length - 1]);
                        tmp = new char[original.length + 1];
                        System.arraycopy(original, 0, tmp, 1, original.length);
                        tmp[0] = '+';
                        return tmp;
                    default:
                        return original;
                }
            default:
                // non-overpunch sign
                return original;
        }
    }

    /**
     * This method process the numeric private data to value.
     *
     * @param pictureDesc - short array which contain the picture clause description
     * @param value       - text representation value
     * @param original    - original byte record value
     * @return
     */
    public static String processNumericValue(short[] pictureDesc, String value, char[] original)
            throws IllegalArgumentException {
        boolean bNegative = false;
        char lastch = ' ';

        BigDecimal decimal;
        try {
            switch (pictureDesc[2]) {
                // no scale: integer value
                case 0:
                    // A last character 'p'..'y' is a negative digit 0..9, so 'r' is 2. It is read
                    // from value but written into original, so both must hold the same digits.
                    // Example: original "1234r", scale 2 and [7] = 0 gives "-123.42".
                    lastch = value.charAt(value.length() - 1);
                    if (lastch >= 'p' && lastch <= 'y') {
                        original[original.length - 1] = (char) ('0' + (lastch - 'p'));
                        bNegative = true;
                    }
                    BigInteger integer = new BigInteger(new String(original));
                    if (bNegative)
                        integer = integer.negate();
                    value = integer.toString();
                    break;
                default:
                    lastch = value.charAt(value.length() - 1);
                    if (lastch >= 'p' && lastch <= 'y') {
                        original[original.length - 1] = (char) ('0' + (lastch - 'p'));
                        bNegative = true;
                    }
                    decimal = new BigDecimal(original);
                    // no real decimal point in the data: apply the implied scale
                    if (pictureDesc[7] == 0) {
                        // Only data without a real point gets the implied scale. With [7] = 1 the
                        // point is already in the text and is parsed as it stands.
                        decimal = decimal.scaleByPowerOfTen(0 - pictureDesc[2]);
                    }
                    if (bNegative)
                        decimal = decimal.negate();
                    // toPlainString avoids exponent form, so "0" with scale 10 gives
                    // "0.0000000000" rather than "0E-10".
                    value = decimal.toPlainString();
            }
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("contains invalid data format, data=["
                    + CobolUtils.bytesToHex(value.getBytes()) + "]");
        }
        return value;
    }

    /**
     * This method trims leading '0' and spaces and trailing spaces, keeping a leading or trailing sign
     *
     * @param original
     * @return
     */
    public static char[] trimNum(char[] original) {
        // Null and empty input are returned as is. Otherwise a new array is returned and the
        // caller's array is left unchanged.
        if (null == original || original.length == 0)
            return original;

        char sign = 0;
        if (original[0] == '-' || original[0] == '+') {
            if (original.length == 1) {
                return new char[0];
            }
            sign = original[0];
            char[] tmp = new char[original.length - 1];
            System.arraycopy(original, 1, tmp, 0, original.length - 1);
            original = tmp;
        }
        // trailing sign
        boolean trailingSign = false;
        // A trailing sign is looked for only when there is no leading one. The sign goes back on
        // the side it came from.
        if (sign == 0 && (original[original.length - 1] == '-' || original[original.length - 1] == '+')) {
            sign = original[original.length - 1];
            char[] tmp = new char[original.length - 1];
            System.arraycopy(original, 0, tmp, 0, original.length - 1);
            original = tmp;
            trailingSign = true;
        }

        // trailing trim
        int trailingIdx = original.length;
        while (trailingIdx > 0) {
            switch (original[trailingIdx - 1]) {
                case ' ':
                    // continue to look for
                    trailingIdx--;
                    continue;
                default:
                    break;
            }
            break;
        }

        // leading trim, keeping at least one character
        int leadingIdx = 0;
        // Leading zeros and blanks go, but the last remaining character stays, so "  000" gives
        // "0". Inner blanks, as in "1 2", stay too.
        while (leadingIdx < trailingIdx) {
            switch (original[leadingIdx]) {
                case '0':
                case ' ':
                    if (leadingIdx + 1 >= trailingIdx) {
                        break;
                    }
                    leadingIdx++;
                    continue;
                default:
                    break;
            }
            break;
        }

        int length = (trailingIdx - leadingIdx);
        // A sign with nothing left gives an empty array, so "-   " and "+" both yield nothing.
        // "-00120 " gives "-120" and "0005-" gives "5-".
        if (length == 0 && sign != 0) {
            return new char[0];
        }
        char[] tmp = new char[length + (sign == 0 ? 0 : 1)];
        System.arraycopy(original, leadingIdx, tmp, ((sign != 0 && !trailingSign) ? 1 : 0), length);
        if (sign != 0)
            tmp[trailingSign ? (tmp.length - 1) : 0] = sign;
        return tmp;
    }

    /**
     * This method handles process the numeric value with trailing sign, and it checks the configuration so that we
     * knows whether it is signed in separate character or sign is embedded in the byte.
     *
     * @param bypassMixSign
     * @param original
     * @return
     */
    static char[] handleTrailingSeparate(boolean bypassMixSign, char[] original) {
        // With bypassMixSign and an overpunch first char, the trailing separate sign is dropped
        // and the overpunch decides: "J23-" gives "-123".
        if (bypassMixSign && getOverpunchSign(original[0]) != 0) {
            // mixed mode bypass decoding
            char[] tmp = new char[original.length - 1];
            System.arraycopy(original, 0, tmp, 0, tmp.length);
            return processNumericWithOverpunch((short) 1, tmp);
        }
        // move the trailing sign to the front
        char[] tmp = new char[original.length];
        System.arraycopy(original, 0, tmp, 1, tmp.length - 1);
        tmp[0] = original[original.length - 1];
        original = tmp;
        return original;
    }

    /**
     * This method handles process the numeric value with leading sign, and it checks the configuration so that we
     * knows whether it is signed in separate character or sign is embedded in the byte.
     *
     * @param bypassMixSign
     * @param original
     * @return
     */
    static char[] handleLeadingSeparate(boolean bypassMixSign, char[] original) {
        // "+12L" gives "-123": the leading separate sign is dropped and the trailing overpunch
        // decides. Otherwise the sign is already in front and the array is returned unchanged.
        if (bypassMixSign && getOverpunchSign(original[original.length - 1]) != 0) {
            // mixed mode bypass decoding
            char[] tmp = new char[original.length - 1];
            System.arraycopy(original, 1, tmp, 0, tmp.length);
            return processNumericWithOverpunch((short) 2, tmp);
        }
        return original;
    }

    /**
     * This method handle the numeric value in string that is stored with separated sign.
     *
     * @param bypassMixSign - if true, overpunch signs (A..I, '{', J..R, '}') are decoded as well
     * @param separateDesc  - the short value indicate the sign location (1 leading, 2 trailing)
     * @param original      - the original character array value
     * @return string value in char array
     */
    public static char[] processNumericWithSeparateCharacter(boolean bypassMixSign, short separateDesc, char[] original) {
        if (null == original || original.length == 0)
            return original;

        // this means the data uses separate sign
        switch (separateDesc) {
            // Case 2 falls through to case 1 when the last char is not '+' or '-', so data
            // declared trailing may still carry a leading sign. Case 1 never looks at the end.
            case 2: // trailing sign?
                switch (original[original.length - 1]) {
                    case '+':
                    case '-':
                        return handleTrailingSeparate(bypassMixSign, original);
                }

                // what if is a leading sign?
            case 1: // leading sign?
                switch (original[0]) {
                    case '+':
                    case '-':
                        return handleLeadingSeparate(bypassMixSign, original);
                }
                break;
            default:
                break;
        }
        // When no separate sign was found, a trailing overpunch is tried before a leading one.
        if (bypassMixSign && getOverpunchSign(original[original.length - 1]) != 0) {
            // we set it TO BE trailing sign as default mode
            return processNumericWithOverpunch((short) 2, original);
        }

        // leading sign that use embed sign.
        if (bypassMixSign && getOverpunchSign(original[0]) != 0) {
            // we set it TO BE leading sign as default mode
            return processNumericWithOverpunch((short) 1, original);
        }

        return original;
    }

    /**
     * given the numeric overpunch character(EBCDIC) and return actual data ASCII character
     *
     * @param overpunch
     * @return
     */
    public static char getOverPunchNumber(char overpunch) {
        // A..I and '{' are positive 1..9 and 0, while J..R and '}' are negative 1..9 and 0. This
        // must stay in step with getOverpunchSign. Any other char throws.
        switch (overpunch) {
            case 'A':
            case 'J':
                return '1';
            case 'B':
            case 'K':
                return '2';
            case 'C':
            case 'L':
                return '3';
            case 'D':
            case 'M':
                return '4';
            case 'E':
            case 'N':
                return '5';
            case 'F':
            case 'O':
                return '6';
            case 'G':
            case 'P':
                return '7';
            case 'H':
            case 'Q':
                return '8';
            case 'I':
            case 'R':
                return '9';
            case '{':
            case '}':
                return '0';
            default:
                throw new IllegalArgumentException("invalid char for a signed number: " + overpunch);
        }
    }

    /**
     * given the numeric overpunch character(EBCDIC) and return the sign of this character
     *
     * @param overpunch
     * @return int value indicate the sign: 1 - positive, -1, negative, 0, not sign character
     */
    public static int getOverpunchSign(char overpunch) {
        // Plain digits and every other char give 0, which callers take as no overpunch.
        switch (overpunch) {
            case 'A':
            case 'B':
            case 'C':
            case 'D':
            case 'E':
            case 'F':
            case 'G':
            case 'H':
            case 'I':
            case '{':
                return +1;
            case 'J':
            case 'K':
            case 'L':
            case 'M':
            case 'N':
            case 'O':
            case 'P':
            case 'Q':
            case 'R':
            case '}':
                return -1;
            default:
                return 0;
        }
    }

    /**
     * check the validity of the numeric string and see if there's any exceptional value in it, if there is, then we return it
     *
     * @param original
     * @return the value that is not valid and needs extra attention
     */
    public static Byte hasExceptionByteInNumericString(char[] original) {
        for (char originalChar : original) {
            // The cast keeps only the low 8 bits. Chars at or above 128 come out negative and are
            // reported, while a char whose low byte is printable passes. The result is null when
            // every char is in 32..126 or the array is empty.
            byte bb = (byte) originalChar;
            if (bb < 32 || bb > 126) {
                // in the exception area
                return bb;
            }
        }
        return null;
    }

    /**
     * simple search for the first position of the byte sequence tgt within src.
     *
     * @param src
     * @param tgt
     * @return the matching position, or -1 if not found
     */
    public static int indexOf(byte[] src, byte[] tgt) {
        // Null or empty src gives -1. An empty tgt in a non-empty src matches at 0.
        if (null != src && null != tgt && src.length >= tgt.length && src.length != 0) {
            // The last start position is src.length - tgt.length, so the inner loop never reads
            // past src.
            for (int srcIdx = 0; srcIdx < src.length - tgt.length + 1; srcIdx++) {
                boolean found = true;
                for (int tgtIdx = 0; tgtIdx < tgt.length; tgtIdx++) {
                    if (src[srcIdx + tgtIdx] != tgt[tgtIdx]) {
                        found = false;
                        break;
                    }
                }
                if (found)
                    return srcIdx;
            }
            return -1;
        }
        return -1;
    }

    /**
     * parse the shift state from the input format clause.
     *
     * @param infmt
     * @return 1 for shift-out, 2 for shift-in, 0 for none
     */
    public static short parseShiftStateClause(String infmt) {
        // the shift state is the clause after the third separator
        String shiftStateClause = getTargetClause(infmt, 3);
        // Index 3 is the fourth ';' field, so "X(10);DISPLAY;;SHIFT-OUT" gives 1. SHIFT-OUT is
        // checked before SHIFT-IN.
        if (shiftStateClause != null) {
            String tmp = shiftStateClause.toUpperCase();
            if (tmp.indexOf("SHIFT-OUT") >= 0) {
                return 1;
            } else if (tmp.indexOf("SHIFT-IN") >= 0) {
                return 2;
            }
        }
        return 0;
    }

    /**
     * retrieve the target clause from the preconfigured semicolons separated strings.
     *
     * @param infmt
     * @param clause
     * @return
     */
    protected static String getTargetClause(String infmt, int clause) {
        if (null == infmt)
            return "";
        // clause is zero-based. For "A;;C", 0 gives "A", 1 gives "", 2 gives "C" and 3 gives "".
        // Null input and a negative clause give "". With no ';', clause 0 is the whole string.
        int index = 0;
        int beginIdx = 0;
        int separatorIdx = infmt.indexOf(';', beginIdx);
        while (separatorIdx >= 0) {
            if (index >= clause)
                break;
            beginIdx = separatorIdx + 1;
            separatorIdx = infmt.indexOf(';', beginIdx);
            index++;
        }
        // separatorIdx is -1 for the last field, so the rest of the string is taken.
        return index == clause ? (beginIdx == separatorIdx ? "" : (separatorIdx > beginIdx ? infmt.substring(beginIdx,
                separatorIdx) : infmt.substring(beginIdx))) : "";
    }

    /**
     * This method will properly add shift out/in in input byte array data if it is not applied
     *
     * @param data       - input array of byte
     * @param shiftState - shift state that need to be applied
     * @return - a byte array that is applied shift out/in correctly
     */
    public static byte[] applyShiftState(byte[] data, short shiftState) {
        // State 0 or null data returns the same array; any other state returns a new one.
        if (null == data || shiftState == 0)
            return data;

        // 0x0E is shift-out, 0x0F is shift-in
        byte prefix = (byte) (shiftState == 1 ? 0x0E : 0x0F);
        byte suffix = (byte) (shiftState == 1 ? 0x0F : 0x0E);
        byte[] insert = data.clone();
        // Only state 1 adds bytes, putting 0x0E in front and 0x0F at the end where each is
        // missing, judged on the input data. Empty data becomes {0x0E, 0x0F}. Other states return
        // an unchanged copy.
        switch (shiftState) {
            case 1:
                if (data.length == 0 || data[0] != prefix) {
                    insert = new byte[data.length + 1];
                    System.arraycopy(data, 0, insert, 1, data.length);
                    insert[0] = prefix;
                }
                break;
            default:
                break;
        }
        if (shiftState == 1 && (data.length == 0 || data[data.length - 1] != suffix)) {
            byte[] append = new byte[insert.length + 1];
            System.arraycopy(insert, 0, append, 0, insert.length);
            append[append.length - 1] = suffix;
            insert = append;
        }
        return insert;
    }

    /**
     *
     * This will be the map of mainframe COMP man data value
     *
     * Picture Clause      Nbr Of Bytes
     * 1-4                 2
     * 5-9                 4
     * 10-18               8
     *
     * @param pknum
     * @return
     */
    public static long parseCompValue(byte[] pknum) {
        byte[] zero = new byte[]{0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};

        // Big-endian and zero-filled on the left, so fewer than 8 bytes read unsigned: {0xFF,
        // 0xFE} gives 65534. Exactly 8 bytes read as a signed long, more than 8 make put throw
        // IndexOutOfBoundsException, and an empty array gives 0.
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.put(zero,0,8-pknum.length); //填充0
        buffer.put(pknum);
        buffer.flip();
        long val = buffer.getLong();
        return val;
    }

    /**
     *
     * This will be the map of mainframe COMP man data value
     *
     * Picture Clause      Nbr Of Bytes
     * 1-4
     * 5-9
     * 10-18
     *
     * @param pknum
     * @return
     */
    public static long parseCompValueSign(byte[] pknum) {
        byte[] zero = new byte[]{0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
        byte[] ones = new byte[]{-1,-1,-1,-1,-1,-1,-1,-1};

        ByteBuffer buffer = ByteBuffer.allocate(8);
        // The fill is 0xFF when the top bit of the first byte is set, so {0xFF, 0xFE} gives -2 and
        // {0x7F} gives 127. An empty array throws at pknum[0].
        if(pknum.length<8 && (pknum[0]&0x80)==0x80) {
            buffer.put(ones,0,8-pknum.length); //填充1
        } else {
            buffer.put(zero,0,8-pknum.length); //填充0
        }
        buffer.put(pknum);
        buffer.flip();
        long val = buffer.getLong();
        return val;
    }

    /**
     * <pre>
     *  转换 (ibm390)->(IEEE754)
     * </pre>
     *
     * @param  pknum  byte[4]
     * @return        float
     */
    public static float parseComp1Value(byte[] pknum) {
        int IBM32_SIGN_MASK     = 0x80000000;
        int IBM32_EXPONENT_MASK = 0x7F000000;
        int IBM32_FRACTURE_MASK = 0x00FFFFFF;
        int IBM32_MS_NIBBLE     = 0x00F00000;
        int BIT_COUNT_MAGIC     = 0x000055AF;
        // Any length other than 4 returns 0.0f.
        if (pknum.length == 4) {
            ByteBuffer bb = ByteBuffer.allocate(4);
            bb.order(ByteOrder.BIG_ENDIAN);
            bb.put(pknum);
            bb.flip();
            int mantissa = bb.getInt();
            int sign     = mantissa & IBM32_SIGN_MASK;
            int fracture = mantissa & IBM32_FRACTURE_MASK;
            int exponent = (mantissa & IBM32_EXPONENT_MASK) >> 22;
            //判断尾数是否为0
            if(fracture!=0) {
                int topNibble;
                topNibble = (fracture & IBM32_MS_NIBBLE);
                // Each step moves the fraction up one hex digit and lowers the exponent by 4. The
                // loop ends because the fraction is non-zero and a 4-bit step cannot skip the
                // 4-bit window.
                while(topNibble==0) {
                    fracture <<= 4;
                    exponent -= 4;
                    topNibble = (fracture & IBM32_MS_NIBBLE);
                }
                int leadingZero = ((BIT_COUNT_MAGIC >> (topNibble >> 19))) & 3;
                fracture <<= leadingZero;
                int convertedExp = exponent-131-leadingZero;
                // Too large an exponent returns an infinity that carries the sign bit.
                if(convertedExp >= 0 && convertedExp < 0xFE) {
                    int ieee754Int = sign + (convertedExp<<23) + fracture;
                    return Float.intBitsToFloat(ieee754Int);
                } else if(convertedExp >= 0xFE) {
                    //上溢出
                    return sign != 0 ? Float.NEGATIVE_INFINITY : Float.POSITIVE_INFINITY;
                } else if(-32 <= convertedExp) {
                    int mask = ~(-3 << (-1-convertedExp));
                    int roundUp = ((fracture&mask)>0) ? 1 : 0;
                    int convertedFrac = ((fracture>>(-1-convertedExp)) + roundUp)>>1;
                    int ieee754Int = sign + convertedFrac;
                    return Float.intBitsToFloat(ieee754Int);
                } else {
                    //下溢出
                    return 0.0f;
                }
            } else {
                return 0.0f;
            }
        } else {
            //入参字节数不符 直接返回0.0f
            return 0.0f;
        }
    }

    /**
     * <pre>
     *  转换 (ibm390)->(IEEE754)
     * </pre>
     *
     * @param  pknum byte[8]
     * @return       double
     */
    public static double parseComp2Value(byte[] pknum) {
        long IBM64_SIGN_MASK      = 0x8000000000000000L;
        long IBM64_EXPONENT_MASK  = 0x7F00000000000000L;
        long IBM64_FRACTURE_MASK  = 0x00FFFFFFFFFFFFFFL;
        long IBM64_MS_NIBBLE      = 0x00F0000000000000L;
        long BIT_COUNT_MAGIC      = 0x000055AFL;
        // Any length other than 8 returns 0.0.
        if(pknum.length == 8) {
            ByteBuffer bb = ByteBuffer.allocate(8);
            bb.order(ByteOrder.BIG_ENDIAN);
            bb.put(pknum);
            bb.flip();
            long  mantissa = bb.getLong();
            long  sign      = mantissa & IBM64_SIGN_MASK;
            long  fracture  = mantissa & IBM64_FRACTURE_MASK;
            long  exponent  = ((mantissa & IBM64_EXPONENT_MASK)) >> 54;
            //判断浮点数尾数部是否为0
            if(fracture!=0) {
                long topNibble = fracture & IBM64_MS_NIBBLE;
                // Same normalisation as parseComp1Value: one hex digit per step, ending because
                // the fraction is non-zero.
                while(topNibble == 0) {
                    fracture <<= 4;
                    exponent -= 4;
                    topNibble = (fracture & IBM64_MS_NIBBLE);
                }
                int leadingZero = (int)(((((int) (BIT_COUNT_MAGIC>>((int)( topNibble>>51)))) & 3) & 0x0000ffff) & 0xffffffffL);//防止leadingZero为负数
                fracture <<= leadingZero;
                long convertedExp = exponent+0x2FDL-leadingZero;
                long roundUp = ((fracture & 0xB)>0) ? 1 : 0;
                //右移并舍入
                long convertedFrac = ((fracture>>2) + roundUp)>>1;
                long ieee754Int = (sign + ((convertedExp << 52)) + convertedFrac);
                return Double.longBitsToDouble(ieee754Int);
            } else {
                return 0.0;
            }
        } else {
            //入参字节数不符 直接返回0.0
            return 0.0;
        }
    }

    public static long parseComp4Value(byte[] pknum) {
        byte[] zero = new byte[]{0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};

        // Zero-filled like parseCompValue, so {0x80} gives 128, not -128.
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.put(zero,0,8-pknum.length); //填充0
        buffer.put(pknum);
        buffer.flip();
        long val = buffer.getLong();
        return val;
    }

    public static long parseComp5Value(byte[] pknum) {
        byte[] zero = new byte[]{0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};

        // Zero-filled like parseCompValue, so {0x80} gives 128, not -128.
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.put(zero,0,8-pknum.length); //填充0
        buffer.put(pknum);
        buffer.flip();
        long val = buffer.getLong();
        return val;
    }
}
