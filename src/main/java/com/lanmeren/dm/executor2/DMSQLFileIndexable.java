/*
 * One comma-separated line seen as fields numbered from 1; "a,b," gives keys [1, 2] because
 * String.split drops trailing empty fields, and get by key name always returns null.
 */
package com.lanmeren.dm.executor2;

import java.util.LinkedList;
import java.util.List;

class DMSQLFileIndexable implements DMSQLIndexable {

	String[] line;
	List<Object> keys;
	public DMSQLFileIndexable(String string) {
		line = string.split(",");
		keys = new LinkedList<Object>();
		for (int i = 1; i <= line.length; i++) {
			keys.add(i);
		}
	}

	@Override
	public Object get(int index) {
		return line[index-1];
	}

	@Override
	public Object get(String key) {
		return null;
	}

	@Override
	public List<Object> getKeys() {
		return keys;
	}
}
