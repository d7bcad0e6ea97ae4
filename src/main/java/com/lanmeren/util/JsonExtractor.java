/*
 * Streams JSON through Gson's lenient reader and turns it into flat rows: nested field names are
 * joined with '_' into keys, and only values at or under the constructor's base path are kept
 * (dots in that path become '_'). readRow pulls one token at a time and uses the inner PathStack
 * to track where it is. It returns a row each time the path climbs back to the base, and stores
 * each outermost array under the base as one JSON text value. parseMetaColumns reads the whole
 * stream with no base to infer one column per key and to list candidate base paths, which
 * trimMetaColumns can then cut columns down to.
 */
package com.lanmeren.util;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.lanmeren.dm.core.DMMetaColumn;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JsonExtractor extends DataExtrator {
	
	private JsonReader reader;
	/**
	 * Types from the latest readRow call, keyed like the row and replaced on each call; it can
	 * also hold keys for values inside collected arrays that the row itself lacks.
	 */
	private Map<String, JsonToken> rowTypes;
	private PathStack path;
	
	public JsonExtractor(InputStreamReader in, String basePath) {
		reader = new JsonReader(in);
		reader.setLenient(true);
		// basePath must be non-null here; an empty one leaves PathStack with no base, so every
		// path matches and a row ends only when the path is empty again.
		path = new PathStack(basePath.replace('.', '_'));
	}
	
	public JsonExtractor(InputStream in, String basePath) throws UnsupportedEncodingException {
		this(new InputStreamReader(in, "UTF-8"), basePath);
	}
	
	@Override
	public void close() throws IOException {
		reader.close();
	}
	
	/**
	 * Swapping in a PathStack with no base drops the constructor's base for the rest of this
	 * reader, so each top-level object, or each element of a top-level array, becomes a row. The
	 * first sighting of a key fixes its DB type and type code from its token; later sightings only
	 * widen maxLength, which is the text length of the value (a null counts as "null", 4 chars;
	 * booleans are fixed at 5, the length of "false").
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
			for(String name : row.keySet()) {
				Object value = row.get(name);
				// indexOf > 0 skips keys with no '_' or with '_' first; e.g. "user_addr_city" adds
				// "user_addr" as a candidate base.
				if (name.indexOf('_') > 0) {
					prefix.add(name.substring(0, name.lastIndexOf('_')));
				}
				JsonToken token = rowTypes.get(name);
				DMMetaColumn column = map.get(name);
				if (column == null) {
					column = new DMMetaColumn();
					map.put(name, column);
					column.setColumnName(name);
					// NULL is typed as text, so a key whose first value is null stays text even if
					// later values are numbers.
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
		// The caller's list is cleared and refilled rather than replaced, so that list object
		// receives the result; "" always sorts first.
		possibleBasePath.clear();
		possibleBasePath.addAll(prefix);
		Collections.sort(possibleBasePath);
		return new LinkedList<DMMetaColumn>(map.values());
	}	
	
	/**
	 * Appending '_' makes base "data" match "data_id" but not "database"; matches are copied into
	 * new columns with the prefix cut (data_id becomes id), and a column named exactly the base is
	 * dropped.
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
		Map<String, Object> ret = new LinkedHashMap<String, Object>();
		rowTypes = new LinkedHashMap<String, JsonToken>();
		JsonToken token;
		String name = null;
		Object value = null;
		// These four locals rebuild the outermost array under the base as JSON text while its
		// values are kept out of the row.
		StringBuffer aryBuf = new StringBuffer();
		boolean collectArrayData = false;
		String arrayBase = null;
		int arrayDeep = 0;
		while(true) {
			token = reader.peek();
			switch(token) {
			case BEGIN_ARRAY:
				// An index slot is pushed only strictly under the base, so an array at the base
				// itself leaves the path alone and its elements end rows one by one. push does not
				// rebuild the path string, so arrayBase still names the array; e.g. {"tags":[1,2]}
				// with no base stores "[1,2]" under "tags" as STRING.
				if (path.isMatchAndLonger()) {
					arrayDeep++;
					path.push(0);
					collectArrayData = true;
					if (arrayDeep == 1) {
						arrayBase = path.getLocalString();
					}
				}
				if (collectArrayData) {
					aryBuf.append("[");
				}
				reader.beginArray();
				continue;
			case END_ARRAY:
				if (collectArrayData) {
					// Drops the comma left after the last element; while collecting, the buffer
					// starts with "[", so it is never empty here. A nested array keeps a comma for
					// its next sibling.
					if (aryBuf.substring(aryBuf.length() - 1, aryBuf.length()).equals(",")) {
						aryBuf.delete(aryBuf.length() - 1, aryBuf.length());
					}
					aryBuf.append(arrayDeep > 1 ? "]," : "]");
				}
				reader.endArray();
				if (path.isMatchAndLonger()) {
					arrayDeep--;
					path.pop();
					if (arrayDeep == 0) {
						collectArrayData = false;
						// Only when the outermost collected array closes is its text stored and
						// the buffer reset for the next one.
						ret.put(arrayBase, aryBuf.toString());
						rowTypes.put(arrayBase, JsonToken.STRING);
						arrayBase = null;
						aryBuf.delete(0, aryBuf.length());
					}
				}
				// The deep() check stops an empty path, which counts as end of row when there is
				// no base, from ending a row on an array close.
				if (path.isEndRow() && path.deep() > 0 && !ret.isEmpty()) {
					return ret;
				}
				continue;
			case BEGIN_OBJECT:
				if (collectArrayData) {
					aryBuf.append("{");
				}
				// The unnamed slot is filled by the next NAME; null slots are skipped when the
				// path string is built.
				path.push(null);
				reader.beginObject();
				continue;
			case END_OBJECT:
				if (collectArrayData) {
					if (aryBuf.substring(aryBuf.length() - 1, aryBuf.length()).equals(",")) {
						aryBuf.delete(aryBuf.length() - 1, aryBuf.length());
					}
					aryBuf.append("},");
				}
				// Only objects advance the index, so inside a collected array items_0_x is
				// followed by items_1_x; scalar elements leave it at 0.
				if (path.isParentArray() && arrayDeep > 0) {
					path.incIndex();
				}
				reader.endObject();
				path.pop();
				if (path.isEndRow() && !ret.isEmpty()) {
					return ret;
				}
				continue;
			case NAME:
				name = reader.nextName();
				path.rename(name);
				if (collectArrayData) {
					aryBuf.append("\"" + name + "\":");
				}
				continue;
			case STRING:
				value = reader.nextString();
				// A matched value always gets a type, but it enters the row only outside a
				// collected array, where the array text carries it instead.
				if (path.isMatch()) {
					String key = path.getLocalString();
					rowTypes.put(key,  token);
					if (arrayDeep == 0) {
						ret.put(key, value);
					}
				}
				if (collectArrayData) {
					// Backslashes are escaped before quotes so the backslashes added for quotes
					// are not doubled.
					aryBuf.append("\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + "\",");
				}
				if (path.isEndRow() && !ret.isEmpty()) {
					return ret;
				}
				continue;
			case NUMBER:
				value = reader.nextString();
				if (path.isMatch()) {
					String key = path.getLocalString();
					rowTypes.put(key,  token);
					if (arrayDeep == 0) {
						ret.put(key, value);
					}
				}
				if (collectArrayData) {
					aryBuf.append(value + ",");
				}
				if (path.isEndRow() && !ret.isEmpty()) {
					return ret;
				}
				continue;
			case BOOLEAN:
				value = reader.nextBoolean();
				if (path.isMatch()) {
					String key = path.getLocalString();
					rowTypes.put(key,  token);
					if (arrayDeep == 0) {
						ret.put(key, value);
					}
				}
				if (collectArrayData) {
					aryBuf.append(value + ",");
				}
				if (path.isEndRow() && !ret.isEmpty()) {
					return ret;
				}
				continue;
			case NULL:
				value = null;
				reader.nextNull();
				if (collectArrayData) {
					aryBuf.append(value + ",");
				}
				if (path.isMatch()) {
					String key = path.getLocalString();
					rowTypes.put(key,  token);
					if (arrayDeep == 0) {
						ret.put(key, value);
					}
				}
				if (path.isEndRow() && !ret.isEmpty()) {
					return ret;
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
	 * Each segment is null for an object whose field name is not read yet, a String field name, or
	 * an Integer array index. pathString joins the non-null segments with '_'; rename, pop and
	 * incIndex rebuild it, but push does not.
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
		 * Callers check isParentArray first, since the slot below the top must hold an Integer or
		 * the cast fails.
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
		 * E.g. with base "data", "data_0_id" gives "0_id"; "data" itself, or a path outside it,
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
		
		public boolean isMatch() {
			// The '_' suffix keeps base "data" from matching "database_x".
			return basePath == null || pathString.equals(basePath) || pathString.startsWith(basePath + "_");
		}
		
		/**
		 * Strictly deeper than the base; with no base, any non-empty path.
		 */
		public boolean isMatchAndLonger() {
			if (basePath == null) {
				return pathString.length() > 0;
			} else {
				return pathString.length() > basePath.length() && pathString.startsWith(basePath + "_");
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
