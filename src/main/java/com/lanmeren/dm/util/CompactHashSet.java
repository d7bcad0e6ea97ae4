package com.lanmeren.dm.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Set of strings held in one open-addressing table (linear probing) rather than one entry object
 * per element, so the large key sets of grouping and distinct digests take less memory. Elements
 * are only added, never removed.
 */
public class CompactHashSet extends AbstractSet<String> {

	private String[] table;
	private int size = 0;
	private boolean bHasNull = false;

	public CompactHashSet() {
		this(16);
	}

	/**
	 * @param capacity The number of elements expected; the table grows beyond it when needed.
	 */
	public CompactHashSet(int capacity) {
		int n = 16;
		while (n < capacity * 2 && n < (1 << 30)) n <<= 1;
		table = new String[n];
	}

	private static int slot(String s, String[] t) {
		int mask = t.length - 1;
		int h = s.hashCode();
		int i = (h ^ (h >>> 16)) & mask;
		while (t[i] != null && !t[i].equals(s)) {
			i = (i + 1) & mask;
		}
		return i;
	}

	@Override
	public boolean add(String s) {
		if (s == null) {
			if (bHasNull) return false;
			bHasNull = true;
			size++;
			return true;
		}
		int i = slot(s, table);
		if (table[i] != null) return false;
		table[i] = s;
		size++;
		// keep the table at most half full so probe runs stay short
		if (size * 2 > table.length) {
			String[] bigger = new String[table.length * 2];
			for (String e : table) {
				if (e != null) bigger[slot(e, bigger)] = e;
			}
			table = bigger;
		}
		return true;
	}

	@Override
	public boolean contains(Object o) {
		if (o == null) return bHasNull;
		if (!(o instanceof String)) return false;
		return table[slot((String) o, table)] != null;
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public Iterator<String> iterator() {
		return new Iterator<String>() {
			private int index = 0;
			private boolean bNullDone = !bHasNull;

			public boolean hasNext() {
				if (!bNullDone) return true;
				while (index < table.length && table[index] == null) index++;
				return index < table.length;
			}

			public String next() {
				if (!hasNext()) throw new NoSuchElementException();
				if (!bNullDone) {
					bNullDone = true;
					return null;
				}
				return table[index++];
			}
		};
	}
}
