/*
 * Copies the current ResultSet row into a map, so its values stay readable after the cursor moves
 * on. Each column is found by its 1-based position or by its name.
 */
package com.lanmeren.dm.executor2;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class DMSQLRsIndexable implements DMSQLIndexable{

	Map<Object,Object> vals;

	public DMSQLRsIndexable(ResultSet rs) throws SQLException {
		ResultSetMetaData meta = rs.getMetaData();
		int count = meta.getColumnCount();
		vals = new HashMap<Object,Object>();
		for (int i=1;i<=count;i++ ) {
			Object value = rs.getObject(i);
			String name = meta.getColumnName(i);
			// Positions and names share one map, so getKeys returns both kinds, and a repeated
			// column name keeps only the last column's value.
			vals.put(i, value);
			vals.put(name, value);
		}
	}

	@Override
	public Object get(String key) {
		return vals.get(key);
	}

	@Override
	public Object get(int index) {
		return vals.get(index);
	}

	@Override
	public List<Object> getKeys() {
		return new LinkedList<Object>( vals.keySet() );
	}
	
}
