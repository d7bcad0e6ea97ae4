/*
 * A row of values readable by position or by key, listing its keys.
 */
package com.lanmeren.dm.executor2;

import java.util.List;

public interface DMSQLIndexable {

	public Object get(int index);
	public Object get(String key);
	public List<Object> getKeys();

}
