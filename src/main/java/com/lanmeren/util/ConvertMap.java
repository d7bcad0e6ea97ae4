/*
 * Holds a conversion table as two kinds of entries in one HashMap. A one-character key maps to an
 * Object[] of {replacement, longest phrase length starting with that character}, and a longer key
 * maps straight to its replacement String. translate uses the per-character length to bound its
 * longest-match search.
 */
package com.lanmeren.util;

import java.util.HashMap;

class ConvertMap extends HashMap<String, Object> {

    public String getValue(String key) {
        if (key.length() == 1) {
            // A one-character key stored through putWord always holds an Object[] pair, so the
            // cast holds.
            Object[] val = (Object[]) super.get(key);
            return val == null ? null : (String) val[0];
        }
        return (String) super.get(key);
    }

    public int getMaxPhraseLen(String key) {
        if(key.length() == 1) {
            Object[] val = (Object[]) super.get(key);
            return val == null ? 0 : (Integer)val[1];
        }
        return 0;
    }

    public void putWord(String key, String val, int length) {
        if (key.length() != 1) {
            System.out.println("putWord error: [" + key + "," + val + "]");
            return;
        }
        put(key, new Object[] {val, length});
    }

    // phrase length = 2 or more
    public void putPhrase(String phrase, String trPhrase) {
        if (phrase.length() == 1) {
            System.out.println("putPhrase error: [" + phrase + "," + phrase + "]");
            return;
        }
        // The length is recorded on the first character's entry, so an unmapped first character
        // first gets an identity mapping to itself.
        String word = phrase.substring(0, 1);
        try {
            Object[] val = (Object[]) super.get(word);
            if (val == null) {
                putWord(word, word, 1);
                val = (Object[]) super.get(word);
            }
            // Example: after putPhrase("abc", ...), translate at 'a' tries keys of length 3, then
            // 2, then 1.
            val[1] = Math.max(phrase.length(), ((Integer)val[1]).intValue());
            put(phrase, trPhrase);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("==>" + phrase + "\t" + trPhrase);
        }
    }

    /**
     * Scans left to right and tries the longest candidate first, down to one character. It appends
     * the first mapped value and jumps past it. A character with no entry has max length 0, skips
     * the loop, and is copied unchanged.
     */
    public String translate(String text, boolean transtalePhrase) {
        StringBuilder ret = new StringBuilder();
        String key, chara, value;
        int i=0, len, maxPhraseLen;
        main_loop:
        while ( i < text.length()  ) {
            chara = text.substring(i, i+1);
            maxPhraseLen = getMaxPhraseLen(chara);
            // Clamped so that a candidate never runs past the end of the text.
            len = Math.min(maxPhraseLen, text.length()-i);
            for ( ; len >= 1; len-- ) {
                key = text.substring(i, i+len);
                value = getValue(key);
                if ( value != null) {
                    ret.append(value);
                    i = i + len;
                    continue main_loop;
                }
            }
            ret.append(chara);
            i++;
        }
        return ret.toString();
    }
}
