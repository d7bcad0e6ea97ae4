/*
 * Streams JSON through Gson's lenient reader and rebuilds each row as nested maps, with objects as
 * LinkedHashMaps and arrays as lists of the objects inside them. Alongside each row it fills flat
 * rowTypes and rowValues maps, keyed by the '_'-joined path relative to the base. readRow drives
 * the inner PathStack for those flat keys and two groups of parallel stacks for the open arrays
 * and objects. It returns once the path climbs back to the base with something collected.
 * parseMetaColumns reads everything with no base to infer one column per flat key and to list
 * candidate base paths for trimMetaColumns.
 */
package com.lanmeren.util;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.lanmeren.dm.core.DMMetaColumn;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class JsonExtractor2 extends DataExtrator {
	
	private JsonReader reader;
	/**
	 * Stored with dots turned into '_'; an empty value leaves PathStack with no base.
	 */
	private String basePath = "";
	private Map<String, JsonToken> rowTypes;
	/**
	 * Flat values from the latest readRow, keyed like rowTypes and read alongside it by
	 * parseMetaColumns.
	 */
	private Map<String, Object> rowValues;
	private PathStack path;
	
	public JsonExtractor2(InputStreamReader in, String basePath) {
		reader = new JsonReader(in);
		reader.setLenient(true);
		// basePath must be non-null here.
		this.basePath = basePath.replace('.', '_');
		path = new PathStack(this.basePath);
	}
	
	public JsonExtractor2(InputStream in, String basePath) throws UnsupportedEncodingException {
		this(new InputStreamReader(in, "UTF-8"), basePath);
	}
	
	@Override
	public void close() throws IOException {
		reader.close();
	}
	
	/**
	 * Columns come from the flat rowTypes keys with values from rowValues, so array elements give
	 * indexed columns such as items_0_x and items_1_x. The empty-base PathStack replaces the
	 * constructor's base for the rest of this reader. A key's first sighting fixes its type, and
	 * later ones only widen maxLength; a null counts as 4 chars ("null") and booleans as 5.
	 */
	public List<DMMetaColumn> parseMetaColumns(List<String> possibleBasePath) throws IOException {
		Map<String, DMMetaColumn> map = new LinkedHashMap<String, DMMetaColumn>();
		Set<String> prefix = new LinkedHashSet<String>();
		prefix.add("");
		path = new PathStack("");
		Map<String, Object> row = null;
		while((row = readRow())!= null) {
			if (row.isEmpty()) {
				continue;
			}
			for(String name : rowTypes.keySet()) {
				Object value = rowValues.get(name);
				// E.g. "items_0_x" adds "items_0" as a candidate base; keys with no '_' or a
				// leading '_' add nothing.
				if (name.indexOf('_') > 0) {
					prefix.add(name.substring(0, name.lastIndexOf('_')));
				}
				JsonToken token = rowTypes.get(name);
				DMMetaColumn column = map.get(name);
				if (column == null) {
					column = new DMMetaColumn();
					map.put(name, column);
					column.setColumnName(name);
					if (token == JsonToken.NULL || token == JsonToken.STRING) {
						column.setDBType("text");
						column.setType(0);
						column.setMinLength(0);
						column.setMaxLength(("" + value).length());
					} else if (token == JsonToken.BOOLEAN) {
						column.setDBType("boolean");
						column.setType(0);
						column.setMinLength(0);
						column.setMaxLength(5);						
					} else if (token == JsonToken.NUMBER) {
						column.setDBType("numeric");
						column.setType(5);
						column.setMinLength(0);
						column.setMaxLength(("" + value).length());
					}
				} else {
					if (token == JsonToken.NULL || token == JsonToken.STRING) {
						column.setMaxLength(Math.max(column.getMaxLength(), ("" + value).length()));
					}  else if (token == JsonToken.BOOLEAN) {
						column.setMaxLength(5);
					} else if (token == JsonToken.NUMBER) {
						column.setMaxLength(Math.max(column.getMaxLength(), ("" + value).length()));
					}				
				}
			}
			
		}
		possibleBasePath.clear();
		possibleBasePath.addAll(prefix);
		Collections.sort(possibleBasePath);
		return new LinkedList<DMMetaColumn>(map.values());
	}	
	
	/**
	 * The '_' suffix makes "data" match "data_id" but not "database"; matches are copied into new
	 * columns with the prefix cut, and a column named exactly the base is dropped.
	 */
	public List<DMMetaColumn> trimMetaColumns(String basePath, List<DMMetaColumn> columns) {
		if (!basePath.endsWith("_")) {
			basePath += "_";
		}
		List<DMMetaColumn> ret = new LinkedList<DMMetaColumn>();
		for (DMMetaColumn column : columns) {
			if (column.getColumnName().startsWith(basePath)) {
				DMMetaColumn newCol = new DMMetaColumn();
				newCol.setColumnName(column.getColumnName().substring(basePath.length()));
				newCol.setDBType(column.getDBType());
				newCol.setType(column.getType());
				newCol.setMaxLength(column.getMaxLength());
				newCol.setMinLength(column.getMinLength());
				ret.add(newCol);
			}
		}
		return ret;
	}	
	
	/**
	 * Null before the first readRow call.
	 */
	public Map<String, JsonToken> getTypes(){
		return rowTypes;
	}
	
	@Override
	public Map<String, Object> readRow() throws IOException {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		rowTypes = new LinkedHashMap<String, JsonToken>();
		rowValues = new LinkedHashMap<String, Object>();
		JsonToken token;

		Map<String, Object> childObj = null;
		// For each open array the stacks hold its list, its field name and the path depth after
		// its index slot. For each named object they hold its map, its name and the depth before
		// its own slot. Comparing the two depths tells which container is innermost.
		Stack<List<Map<String, Object>>> stackArrayObj = new Stack<List<Map<String, Object>>>();
		Stack<String> stackArrayName = new Stack<String>();
		Stack<Integer> stackArrayDeep = new Stack<Integer>();
		
		Stack<Map<String, Object>> stackStructObj = new Stack<Map<String, Object>>();
		Stack<String> stackStructName = new Stack<String>();
		Stack<Integer> stackStructDeep = new Stack<Integer>();		

		
		String name = null;
		Object value = null;		
		while(true) {
			token = reader.peek();
			switch(token) {
			case BEGIN_ARRAY:
				// Every array pushes an index slot whatever the base, so flat keys carry indices;
				// the empty list is attached under the current name straight away.
				path.push(0);
				{
					List<Map<String, Object>> childArray = new ArrayList<Map<String, Object>>();
					stackArrayObj.push(childArray);
					stackArrayName.push(name);
					stackArrayDeep.push(path.deep());
					
					if (stackStructObj.empty()) {
						row.put(name, childArray);
					} else {
						stackStructObj.peek().put(name,  childArray);
					}
					
				}
				reader.beginArray();
				continue;
			case END_ARRAY:
				// Closing an array while the path equals the base at depth one with nothing
				// collected ends reading with null.
				if (path.isEndRow() && path.deep() == 1 && row.isEmpty()) {
					return null;
				}
				stackArrayObj.pop();
				// Restores name to the array's field name, so name is non-null if another object
				// follows.
				name = stackArrayName.pop();
				stackArrayDeep.pop();
				reader.endArray();
				path.pop();

				if (path.isEndRow() && !row.isEmpty()) {
					return row;
				}
				continue;
			case BEGIN_OBJECT:
				// An object met while name is still null is not filed into any map and gets no
				// entry on the object stacks.
				if (name == null) {
					path.push(null);
					reader.beginObject();
					continue;
				}
				
				boolean bArray = false;
				// The object goes into the innermost array when one is open and either no named
				// object is open or the array was opened deeper than that object; e.g. in
				// {"items":[{"x":1},{"x":2}]} both element maps land in the items list.
				if (!stackArrayObj.empty() && (stackStructObj.empty() || stackArrayDeep.peek() > stackStructDeep.peek())){
					bArray = true;
				} else {
					bArray = false;
				}
				if (bArray == true) {
					childObj = new LinkedHashMap<String, Object>();
					stackArrayObj.peek().add(childObj);					
				} else {
					childObj = new LinkedHashMap<String, Object>();
					// Otherwise it goes into the innermost open object when that object's slot
					// sits directly above, else into the row; e.g. {"b":{"c":{"d":1}}} yields
					// {b={c={d=1}}}.
					if (!stackStructObj.empty() && stackStructDeep.peek() == (path.deep() - 1)) {
						stackStructObj.peek().put(name, childObj);
					} else {
						row.put(name, childObj);
					}
				}
				stackStructObj.push(childObj);
				// END_OBJECT pops this name back into name, so after an array element closes, name
				// again holds the array's name and the next element is filed into the same list.
				stackStructName.add(name);
				stackStructDeep.add(path.deep());
				path.push(null);
				reader.beginObject();
				continue;
			case END_OBJECT:
				if (!stackStructObj.empty()){
					name = stackStructName.pop();
					stackStructObj.pop();
					stackStructDeep.pop();
				}
				// Only objects advance the index, so successive elements give items_0_x,
				// items_1_x, while scalar elements share index 0.
				if (path.isParentArray() && !stackArrayObj.empty()) {
					path.incIndex();
				}
				reader.endObject();
				path.pop();
				if (path.isEndRow() && !row.isEmpty()) {
					return row;
				}
				continue;
			case NAME:
				name = reader.nextName();
				path.rename(name);
				continue;
			case STRING:
				value = reader.nextString();
				// Values outside the base are consumed but not stored.
				if (path.isMatch()) {
					String key = path.getLocalString();
					rowTypes.put(key,  token);
					rowValues.put(key, value);
					if (stackStructObj.empty()) {
						// Stored under the raw field name, not the path.
						row.put(name, value);
					} else {
						stackStructObj.peek().put(name, value);
					}
				}
				if (path.isEndRow() && !row.isEmpty()) {
					return row;
				}
				continue;
			case NUMBER:
				value = reader.nextString();
				if (path.isMatch()) {
					String key = path.getLocalString();
					rowTypes.put(key,  token);
					rowValues.put(key, value);
					if (stackStructObj.empty()) {
						row.put(name, value);
					} else {
						stackStructObj.peek().put(name, value);
					}
				}
				if (path.isEndRow() && !row.isEmpty()) {
					return row;
				}
				continue;
			case BOOLEAN:
				value = reader.nextBoolean();
				if (path.isMatch()) {
					String key = path.getLocalString();
					rowTypes.put(key,  token);
					rowValues.put(key, value);
					if (stackStructObj.empty()) {
						row.put(name, value);
					} else {
						stackStructObj.peek().put(name, value);
					}
				}
				if (path.isEndRow() && !row.isEmpty()) {
					return row;
				}
				continue;
			case NULL:
				value = null;
				reader.nextNull();
				if (path.isMatch()) {
					String key = path.getLocalString();
					rowTypes.put(key,  token);
					rowValues.put(key, value);
					if (stackStructObj.empty()) {
						row.put(name, value);
					} else {
						stackStructObj.peek().put(name, value);
					}
				}
				if (path.isEndRow() && !row.isEmpty()) {
					return row;
				}
				continue;
			case END_DOCUMENT:
				return null;
			default:
				continue;				
			}
			
		}

	}
	
	
	/**
	 * Each segment is null for an unnamed object slot, a String field name, or an Integer array
	 * index. pathString joins the non-null segments with '_' and is rebuilt by rename, pop and
	 * incIndex, but not by push.
	 */
	class PathStack {
		private List<Object> path = new LinkedList<Object>();
		private String pathString = "";
		private String basePath;
		
		public PathStack(String basePath) {
			if (basePath == null || basePath.isEmpty()) {
				
			} else {
				this.basePath = basePath;
			}
			
		}
		
		public void push(Object name) {
			path.add(name);
		}
		
		public void rename(String name) {
			path.set(path.size() - 1, name);
			rebuildPathString();
		}
		
		/**
		 * The slot below the top must hold an Integer, which callers check with isParentArray.
		 */
		public void incIndex() {
			Integer index = (Integer)path.get(path.size() - 2);
			path.set(path.size() - 2, ++index);
			rebuildPathString();
		}
		
		public boolean isParentArray() {
			if (path.size() > 1) {
				return path.get(path.size() - 2) instanceof Integer;
			} else {
				return false;
			}
		}
		
		public boolean isParentObject() {
			return path.get(path.size() - 1) instanceof String;
		}
		
		public void pop() {
			path.remove(path.size() - 1);
			rebuildPathString();
		}
		
		public String getPathString() {
			return pathString;
		}
		
		/**
		 * E.g. with base "data", "data_0_id" gives "0_id"; the base itself or a path outside it
		 * gives "".
		 */
		public String getLocalString() {
			if (basePath == null) {
				return pathString;
			}
			if (pathString.startsWith(basePath + "_")) {
				return pathString.substring(basePath.length() + 1);
			} else {
				return "";
			}
		}
		
		/**
		 * The '_' suffix keeps base "data" from matching "database_x".
		 */
		public boolean isMatch() {
			return basePath == null || pathString.equals(basePath) || pathString.startsWith(basePath + "_");
		}
		
		/**
		 * True while the base begins with the current path; with no base, always.
		 */
		public boolean isMatchStart() {
			return basePath == null  || basePath.startsWith(pathString);
		}
		
		/**
		 * Requires length at least the base's and a path starting with it, with no '_' needed
		 * after; with no base, any non-empty path.
		 */
		public boolean isMatchAndLonger() {
			if (basePath == null) {
				return pathString.length() > 0;
			} else {
				return pathString.length() >= basePath.length() && pathString.startsWith(basePath);
			}
		}		
		
		public int deep() {
			return path.size();
		}
		
		public boolean isEndRow() {
			if (basePath == null) {
				return path.isEmpty();
			} else {
				return pathString.equals(basePath);
			}
		}
		
		public String getMarkString() {
			return isMatch() ? "**" : "";
		}
		
		private void rebuildPathString() {
			StringBuffer sb = new StringBuffer();
			if (path.isEmpty()) {
				pathString = sb.toString();								
				return;
			}
			for(Object s : path) {
				if (s == null) {
					continue;
				}
				sb.append(s);
				sb.append('_');
			}
			if (sb.length() > 0) {
				sb.deleteCharAt(sb.length() - 1);
			}
			pathString = sb.toString();
		}
		
	}
	
}
