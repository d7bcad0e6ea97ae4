/*
 * Holds a translation table and rewrites text by greedy longest-match lookup. A one-character key
 * maps to a two-slot array holding its replacement string and the length of the longest phrase
 * that starts with that character. A longer key maps straight to its replacement string. putWord
 * and putPhrase keep that length bound current, and translate reads it to decide how far ahead to
 * try a match.
 */
package com.lanmeren.dm.transformer.rule;

import java.util.HashMap;

/**
 * 輔助轉換的Map物件
 */
class ConvertMap extends HashMap<String, Object> {
	public String getValue(String key) {

		// A one-character key stores the array, so its replacement is in slot 0.
		if (key.length() == 1) {
			Object[] val = (Object[]) super.get(key);
			return val == null ? null : ((String) val[0]);
		} else {
			return (String) super.get(key);
		}
	}

	/**
	 * Gives how many characters to try from this position. It returns 0 when the character has no
	 * entry, which makes translate copy the character unchanged.
	 */
	public int getMaxPhraseLen(String key) {
		if (key.length() == 1) {
			Object[] val = (Object[]) super.get(key);
			return val == null ? 0 : ((Integer) val[1]);
		} else {
			return 0;
		}
	}

	public void putWord(String key, String val, int length) {
		if (key.length() != 1) {
			System.out.println("putWord error: [" + key + "," + val + "]");
			return;
		}
		Object[] old = (Object[]) super.get(key);
		if (old != null) {
			// Keeps the larger bound, so a later word entry cannot shrink a bound already raised
			// by an earlier phrase.
			length = Math.max(length, ((Integer) old[1]).intValue());
		}
		super.put(key, new Object[] { val, length });
	}

	public void putPhrase(String phrase, String trPhrase) {
		if (phrase.length() == 1) {
			System.out.println("putPhrase error: [" + phrase + "," + phrase
					+ "]");
			return;
		}
		String word = phrase.substring(0, 1);
		try {
			Object[] val = (Object[]) super.get(word);
			// A phrase whose first character has no entry yet gets an identity entry to carry the
			// bound. For example, "ab" first registers "a"→"a" and then raises the bound of "a" to
			// 2.
			if (val == null) {
				this.putWord(word, word, 1);
				val = (Object[]) super.get(word);
			}
			val[1] = Math.max(phrase.length(), ((Integer) val[1]).intValue());
			super.put(phrase, trPhrase);

		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("==>" + phrase + "\t" + trPhrase);
		}
	}

	public String translate(String text) {
		StringBuilder ret = new StringBuilder();
		int i = 0;
		scan: while (i < text.length()) {
			String chara = text.substring(i, i + 1);

			// Tries the longest candidate first, capped at the text that remains. For example,
			// with bound 3 at the second-to-last index it tries length 2 and then length 1.
			for (int len = Math.min(getMaxPhraseLen(chara), text.length() - i); len >= 1; len--) {

				String key = text.substring(i, i + len);
				String value = this.getValue(key);
				if (value == null)
					continue;
				ret.append(value);
				i += len;
				continue scan;
			}

			ret.append(chara);
			i++;
		}
		return ret.toString();
	}
}
