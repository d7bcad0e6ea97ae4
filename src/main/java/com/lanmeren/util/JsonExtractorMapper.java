/*
 * Streams JSON from a lenient Gson JsonReader and returns, one call at a time, the value found at
 * a configured base path as a row map with a single "$" entry. readRow walks the tokens outside
 * the base path and keeps a PathStack of "$" and field names in step with the reader: it pushes on
 * each name and pops after scalars, closed objects and closed arrays. Once the joined stack equals
 * the base path, readJsonObject and readJsonArray recursively copy the subtree into maps and
 * lists. The reader and the stack persist between calls, so each readRow resumes where the
 * previous one stopped, and with the root as base a top-level array of objects yields one row per
 * element. Configured path sets make chosen objects and arrays also, or instead, be stored as
 * re-serialized JSON text under name+"#", or as comma-joined values under name+"%".
 */
package com.lanmeren.util;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.lanmeren.dm.core.DMMetaColumn;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JsonExtractorMapper  extends DataExtrator {
	/**
	 * Defaults to true, so the begin/end trace lines below are printed to standard output unless
	 * setDebug(false) is called first.
	 */
	private boolean bDebug = true;
	/**
	 * Mirror of the reader's position, kept because readRow decides from its joined string whether
	 * the base path has been reached; readJsonObject and readJsonArray never update it.
	 */
	private PathStack path;
	private JsonReader reader;
	/**
	 * Paths, matched against the reader's path after JsonBufferUtil.removeArrayPathname, whose
	 * objects or arrays are stored only as JSON text under the field name plus "#" instead of as
	 * maps or lists.
	 */
	private Set<String> setOfWholeObjectPath = new HashSet<String>();
	/**
	 * Paths, matched the same way, whose arrays of non-object values become one comma-joined
	 * string under the field name plus "%"; checked only when the path is not in
	 * setOfWholeObjectPath and the array's first element is not an object.
	 */
	private Set<String> setOfWholeObjectPath2 = new HashSet<String>();
	/**
	 * Set when the document itself is an array and never cleared; readRow then hands each element
	 * object to readJsonObject as its own row instead of collecting the whole array.
	 */
	private boolean bArrayBase = false;
	/**
	 * Bare field names, not paths, whose objects or object arrays are kept as maps or lists and
	 * additionally copied as JSON text under name plus "#".
	 */
	private Set<String> setOfMatchPath = new HashSet<String>();
	
	/**
	 * Dots in basePath become underscores here and PathStack turns them back into dots after "$.",
	 * so "a.b" is compared as "$.a.b".
	 */
	public JsonExtractorMapper(InputStreamReader in, String basePath)  {
		this.reader = new JsonReader(in);
		this.reader.setLenient(true);
		this.path = new PathStack(basePath.replace('.', '_'));
	}
	
    /**
     * UTF-8 is required of every Java platform, so the declared exception is not expected in
     * practice.
     */
    public JsonExtractorMapper(InputStream in, String basePath) throws UnsupportedEncodingException {
        this(new InputStreamReader(in, "UTF-8"), basePath);
    }
	
    public void setDebug(boolean b) {
    	bDebug = b;
    }
    
    @Override
    public void close() throws IOException {
    	// Closing the JsonReader also closes the wrapped reader and stream; the path stack is
    	// emptied too, so no further rows can be read.
    	reader.close();
    	path.clear();
    }

    public void addWholeObjectPath(String p) {
    	setOfWholeObjectPath.add(p);
    }
    
    /**
     * A path present in both sets takes the "#" mode, because setOfWholeObjectPath is checked
     * first.
     */
    public void addWholeObjectPath2(String p) {
    	setOfWholeObjectPath2.add(p);
    }
    
    public void setMatchPath(Set<String> set) {
    	// Replaces rather than adds: the old names are cleared and the new ones copied, so later
    	// changes to the caller's set have no effect here.
    	setOfMatchPath.clear();
    	setOfMatchPath.addAll(set);
    }
    
    /**
     * remove basePath from list of column names
     * @param basePath
     * @param columns
     * @return new list with removed basePath
     */
    public List<DMMetaColumn> trimMetaColumns(String basePath, List<DMMetaColumn> columns) {
    	// The trailing underscore makes the prefix test stop at a segment boundary: with basePath
    	// "order", "order_id" becomes "id", while "orders_id" and "customer" are dropped.
    	if (!basePath.endsWith("_"))
    		basePath += "_";
    	List<DMMetaColumn> ret = new LinkedList<DMMetaColumn>();
    	for (DMMetaColumn column: columns) {
    		if (column.getColumnName().startsWith(basePath)) {
	    		// Columns are copied into new objects rather than renamed in place, leaving the
	    		// caller's list untouched; only the name, both types and the two length limits
	    		// carry over.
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
	 * Returns null once the document ends, otherwise a map whose only entry "$" holds the
	 * base-path value. Example: with base path "data" and input {"data":{"x":1}}, the root pushes
	 * "$", the name pushes "data", the stack reads "$.data", the object is read as {"x":"1"} and
	 * "data" is popped before returning.
	 */
	@Override
	public Map<String, Object> readRow() throws IOException {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		String pathname = "";
		String pname = "";
		// Last field name seen; the scalar cases compare it with the top of the stack so that only
		// a name pushed for that scalar is popped.
		String name = null;
		
		while (true) {
			JsonToken token = reader.peek();
			switch (token) {
				case BEGIN_ARRAY:
					// The path is taken before beginArray so that a root array reports exactly
					// "$", which is what sets bArrayBase.
					pathname = reader.getPath();
					reader.beginArray();
					if (bDebug) System.out.println(">>>readJsonData(): begin_array, pathname=" + pathname + ", name=" + name + ", pathstack=" + path.getPathString());
					
					if ("$".equals(pathname)) {
						bArrayBase = true;
						path.push("$");
					}
					// Cleared so that primitive elements of this array do not match the field name
					// on the stack; END_ARRAY pops that name instead.
					name = "";
					// a row is only produced once the base path is reached
					if (!path.isEqualBasePath() || bArrayBase)
						continue;
					
					// Base path reached on a field array: the whole array, which readJsonArray
					// expects to hold objects, becomes one row, and the name pushed by NAME is
					// popped before returning.
					pname = JsonBufferUtil.removeArrayPathname(pathname);
					List<Map<String, Object>> childListObject = new LinkedList<Map<String, Object>>();
					readJsonArray(pname, childListObject);
					path.pop();
					row.put("$", childListObject);
					return row;
				case END_ARRAY:
					// Drops the field name of a non-base array from the stack, or the "$" pushed
					// for a root array.
					reader.endArray();
					pathname = reader.getPath();
					if (bDebug) System.out.println(">>>readJsonData(): end_array, pathname=" + pathname + ", name=" + name + ", pathstack=" + path.getPathString());
					
					path.pop();
					continue;
				case BEGIN_OBJECT:
					// Array elements have no field name of their own on the stack, so nothing may
					// be popped after reading one.
					boolean bInArray = false;
					pathname = reader.getPath();
					if (JsonBufferUtil.hasArrayInPath(pathname)) {
						pname = JsonBufferUtil.removeArrayPathname(pathname);
						bInArray = true;
					} else {
						pname = pathname;
					}
					if (bDebug) System.out.println(">>>readJsonData(): begin_object, pathname=" + pathname + ", name=" + name + ", pathstack=" + path.getPathString());
					
					reader.beginObject();
					// Only the root object pushes "$"; nested objects were already named by a NAME
					// token, and array elements add nothing.
					if ("$".equals(pathname)) {
						path.push("$");
					}
					// a row is only produced once the base path is reached
					if (!path.isEqualBasePath())
						continue;
					
					name = "$";
					// Unlike the nested levels, the row's top map is a HashMap, so its field order
					// is not kept.
					Map<String, Object> childMapObject = new HashMap<String, Object>();
					readJsonObject(pathname, childMapObject);
					// For a root array of objects the stack stays at "$", so the next element
					// matches the base path again on the next call.
					if (!bInArray) {
						path.pop();
					}
					row.put("$", childMapObject);
					return row;
				case END_OBJECT:
					pathname = reader.getPath();
					reader.endObject();
					if (!JsonBufferUtil.hasArrayInPath(pathname)) {
						pathname = reader.getPath();
					}
					if (bDebug) System.out.println(">>>readJsonData(): end_object, pathname=" + pathname + ", name=" + name + ", pathstack=" + path.getPathString());
					
					// An object held by a field pops that field's name. Array elements leave it to
					// END_ARRAY.
					if (!reader.getPath().endsWith("]"))
						path.pop();
					pname = pathname;
					name = "";
					continue;
					
				case NAME:
					// Every field name outside the base subtree is pushed; a scalar case,
					// END_OBJECT or END_ARRAY later removes it.
					name = reader.nextName();
					path.push(name);
					continue;
					
				case STRING:
					// Outside the base path each scalar is read only to advance the reader and
					// discarded; only the stack bookkeeping matters.
					reader.nextString();
					if (name.equals(path.peekLast()))
						path.pop();
					continue;
					
				case NUMBER:
					reader.nextString();
					if (name.equals(path.peekLast()))
						path.pop();
					continue;
					
				case BOOLEAN:
					reader.nextBoolean();
					if (name.equals(path.peekLast()))
						path.pop();
					continue;
					
				case NULL:
					reader.nextNull();
					if (name.equals(path.peekLast()))
						path.pop();
					continue;
					
				case END_DOCUMENT:
					return null;
					
				default:
					continue;
			}
		} // end while true

	}

	/**
	 * Collects an array of objects whose BEGIN_ARRAY the caller has already consumed: each element
	 * becomes a LinkedHashMap via readJsonObject, consuming END_ARRAY returns true, and
	 * END_DOCUMENT returns false. Other tokens are consumed and reported so that the loop keeps
	 * advancing.
	 */
	private boolean readJsonArray(String parentPath, List<Map<String, Object>> parentObject) throws IOException {
		String pathname = "";
		String pname = "";
		String name = "";
		Object value = null;
		JsonToken token = null;
		
		while (true) {
			token = reader.peek();
			switch (token) {
				case BEGIN_ARRAY:
					pathname = reader.getPath();
					
					reader.beginArray();
				    if (bDebug) System.out.println(">>>readJsonArray(): begin_array, pathname=" + pathname + ", name=" + name + ", pathstack=" + path.getPathString());
					System.out.println("!ERROR! should not encounter BEGIN_ARRAY token in readJsonArray(), pathname=" + pathname);
					continue;
				case END_ARRAY:
					reader.endArray();
					pathname = reader.getPath();
				    if (bDebug) System.out.println(">>>readJsonArray(): end_array, pathname=" + pathname + ", pathstack=" + path.getPathString());
					return true;
					
				case BEGIN_OBJECT:
					pathname = reader.getPath();
					if (JsonBufferUtil.hasArrayInPath(pathname)) {
						pname = JsonBufferUtil.removeArrayPathname(pathname);
					} else {
						pname = pathname;
					}
					
					if (bDebug) System.out.println(">>>readJsonArray(): begin_object, pathname=" + pathname + ", name=" + name + ", pathstack=" + path.getPathString());
					
					reader.beginObject();
					Map<String, Object> childMapObject = new LinkedHashMap<String, Object>();
					readJsonObject(pathname, childMapObject);
					parentObject.add(childMapObject);
					continue;
				case END_OBJECT:
					reader.endObject();
					pathname = reader.getPath();
					System.out.println("!ERROR! should not encounter END_OBJECT token in readJsonArray(), pathname=" + pathname);
					continue;
					
				case NAME:
					name = reader.nextName();
					System.out.println("!ERROR! should not encounter NAME token in readJsonArray(), name=" + name);
					continue;
					
				case STRING:
					value = reader.nextString();
					System.out.println("!ERROR! should not encounter STRING token in readJsonArray(), value=" + value);
					continue;
					
				case NUMBER:
					value = reader.nextString();
					System.out.println("!ERROR! should not encounter NUMBER token in readJsonArray(), value=" + value);
					continue;
					
				case BOOLEAN:
					value = reader.nextBoolean();
					System.out.println("!ERROR! should not encounter BOOLEAN token in readJsonArray(), value=" + value);
					continue;               
					        
				case NULL:
					value = null;
					reader.nextNull();
					System.out.println("!ERROR! should not encounter NULL token in readJsonArray()");
					continue;
					
				case END_DOCUMENT:
					return false;
					        
				default:
					break;
			}
		}
	}
	
	/**
	 * Reads the rest of a primitive array, wrapping each value as a single-entry map under the
	 * empty key so it has the same List<Map> shape as object arrays. All values become text:
	 * ["a",2,null] gives {""="a"}, {""="2"}, {""="null"}. A nested object or array is skipped
	 * whole.
	 */
	private void readJsonArrayPureDataAsList(List<Map<String, Object>> list) throws IOException {
		Object value = null;
		JsonToken token = null;
		Map<String, Object> m = null;
		
		while (true) {
			token = reader.peek();
			switch (token) {
				case END_ARRAY:
					reader.endArray();
					return;
					
				case STRING:
					value = reader.nextString();
					m = new HashMap<String, Object>();
					m.put("", value.toString());
					list.add(m);
					continue;
					
				case NUMBER:
					value = reader.nextString();
					m = new HashMap<String, Object>();
					m.put("", value.toString());
					list.add(m);
					continue;
					
				case BOOLEAN:
					value = reader.nextBoolean();
					m = new HashMap<String, Object>();
					m.put("", value.toString());
					list.add(m);
					continue;               
					        
				case NULL:
					value = null;
					reader.nextNull();
					m = new HashMap<String, Object>();
					m.put("", "null");
					list.add(m);
					continue;
					
				default:
					System.out.println("!ERROR! should not encounter ANY OTHER token in readJsonArrayPureDataAsList()");
					reader.skipValue();
					continue;
			} // end of switch
		} // end of while
	} // end of readJsonArrayPureDataAsList()
	
	/**
	 * Joins the remaining values with commas and no quoting or escaping, so ["a,b",1,null] gives
	 * "a,b,1,null"; the builder length decides whether a separator is needed.
	 */
	private String readJsonArrayPureData() throws IOException {
		StringBuilder sb = new StringBuilder();
		Object value = null;
		JsonToken token = null;
		
		while (true) {
			token = reader.peek();
			switch (token) {
				case END_ARRAY:
					reader.endArray();
					return sb.toString();
					
				case STRING:
					value = reader.nextString();
					if (sb.length() > 0)
						sb.append(",");
					sb.append(value);
					continue;
					
				case NUMBER:
					value = reader.nextString();
					if (sb.length() > 0)
						sb.append(",");
					sb.append(value);
					continue;
					
				case BOOLEAN:
					value = reader.nextBoolean();
					if (sb.length() > 0)
						sb.append(",");
					sb.append(value.toString());
					continue;               
					        
				case NULL:
					value = null;
					reader.nextNull();
					if (sb.length() > 0)
						sb.append(",");
					sb.append("null");
					continue;
					
				default:
					System.out.println("!ERROR! should not encounter ANY OTHER token in readJsonArrayPureData()");
					reader.skipValue();
					continue;
			} // end of switch
		} // end of while
	} // end of readJsonArrayPureData()
	
	/**
	 * Same traversal, but keeps typed values: String, Boolean, null, and Long or BigDecimal for
	 * numbers, as getWholeArrayContent(List<Object>) expects.
	 */
	private void readJsonArrayPureData(List<Object> list) throws IOException {
		Object value = null;
		JsonToken token = null;
		
		while (true) {
			token = reader.peek();
			switch (token) {
				case END_ARRAY:
					reader.endArray();
					return;
					
				case STRING:
					value = reader.nextString();
					list.add(value);
					continue;
					
				case NUMBER:
					String numstr = reader.nextString();
					// Numbers containing '.' or an exponent, and integers beyond the long range,
					// become BigDecimal, others Long. "3.50" gives 3.50 with its scale kept; "42"
					// gives 42L.
					if (numstr.contains(".") || numstr.contains("e") || numstr.contains("E"))
						value = new BigDecimal(numstr);
					else {
						try {
							value = new Long(numstr);
						} catch (NumberFormatException e) {
							value = new BigDecimal(numstr);
						}
					}
					list.add(value);
					continue;
					
				case BOOLEAN:
					value = reader.nextBoolean();
					list.add(value);
					continue;               
					        
				case NULL:
					value = null;
					reader.nextNull();
					list.add(value);
					continue;
					
				default:
					System.out.println("!ERROR! should not encounter ANY OTHER token in readJsonArrayPureData()");
					reader.skipValue();
					continue;
			} // end of switch
		} // end of while
	} // end of readJsonArrayPureData()
	
	
	/**
	 * Fills parentObject with the fields of an object whose BEGIN_OBJECT the caller has already
	 * consumed, recursing into nested values, and returns true once the matching END_OBJECT is
	 * consumed (false on END_DOCUMENT). Scalars go under the last name read, and a repeated key
	 * keeps the later value.
	 */
	private boolean readJsonObject(String parentPath, Map<String, Object> parentObject) throws IOException {
		String pathname = "";
		String pname = "";
		String name = "";
		Object value = null;
		JsonToken token = null;
		
		token = reader.peek();
		if (token == JsonToken.BEGIN_ARRAY) {
			
		}
		
		while (true) {
			token = reader.peek();
			switch (token) {
				case BEGIN_ARRAY:
					// pname, the reader path passed through removeArrayPathname, is what both
					// whole-object sets are matched against.
					pathname = reader.getPath();
					if (JsonBufferUtil.hasArrayInPath(pathname)) {
						pname = JsonBufferUtil.removeArrayPathname(pathname);
					} else {
						pname = pathname;
					}
					
					if (bDebug) System.out.println(">>>readJsonObject(): begin_array, pathname=" + pathname + ", name=" + name + ", pathstack=" + path.getPathString());

					reader.beginArray();
					// A single peek decides the array's kind from its first element; an empty
					// array falls to the primitive branch and yields an empty list, or "[]" in "#"
					// mode.
					token = reader.peek();
					
					if (token == JsonToken.BEGIN_OBJECT) {
						List<Map<String, Object>> childListObject = new LinkedList<Map<String, Object>>();
						readJsonArray(pathname, childListObject);
						
						// check if .arrayname set for whole array
						if (setOfWholeObjectPath.contains(pname)) {
					    	// Whole mode keeps only the text copy under name+"#"; nothing is
					    	// stored under the plain name.
					    	String jsonText = getWholeArrayContent(name, childListObject);
							parentObject.put(name + "#", jsonText);
						} else {
							// array of objects
							parentObject.put(name, childListObject);
							
							// check if match (**)
							if (setOfMatchPath.contains(name)) {
						    	String jsonText = getWholeArrayContent(name, childListObject);
								parentObject.put(name + "#", jsonText);				    							
							}
						}
					} else { // if (token == JsonToken.BEGIN_OBJECT)
						// check if .arrayname set for whole array
						if (setOfWholeObjectPath.contains(pname)) {
							// Values are collected typed, but getWholeArrayContent writes each
							// non-null one as a JSON string, so [1,true,null] becomes
							// ["1","true",null].
							List<Object> childListObject = new ArrayList<Object>();
							readJsonArrayPureData(childListObject);
							
							String jsonText = getWholeArrayContent(childListObject);
							parentObject.put(name + "#", jsonText);
						} else if (setOfWholeObjectPath2.contains(pname)) {
							// For example, field "ids" holding [1,2,3] is stored under "ids%" as
							// "1,2,3".
							String arrayData = readJsonArrayPureData();
							parentObject.put(name + "%", arrayData);
						} else {
							// array of primitive values
							List<Map<String, Object>> childListObject = new ArrayList<Map<String, Object>>();
							readJsonArrayPureDataAsList(childListObject);
							parentObject.put(name, childListObject);
						}
					}
					continue;
				case END_ARRAY:
					reader.endArray();
					pathname = reader.getPath();
					
					System.out.println("!ERROR! should not encounter END_ARRAY token in readJsonObject(), pathname=" + pathname);
					continue;
					
				case BEGIN_OBJECT:
					pathname = reader.getPath();
					if (JsonBufferUtil.hasArrayInPath(pathname)) {
						pname = JsonBufferUtil.removeArrayPathname(pathname);
					} else {
						pname = pathname;
					}
					
					if (bDebug) System.out.println(">>>readJsonObject(): begin_object, pathname=" + pathname + ", name=" + name + ", pathstack=" + path.getPathString());
					
					reader.beginObject();
					Map<String, Object> childMapObject = new LinkedHashMap<String, Object>();
					// The child map is filled completely before the mode checks, so both whole
					// mode and match mode serialize a finished map.
					readJsonObject(pathname, childMapObject);
					
					// check if .objectname set for collect whole object
					if (setOfWholeObjectPath.contains(pname)) {
						// A nested object that was itself in whole mode left a "#" string in this
						// map, and putJsonObject writes that as a plain string value.
						String jsonText = getWholeObjectContent(name, childMapObject);
						parentObject.put(name + "#", jsonText);	
					} else {
						parentObject.put(name, childMapObject);
						
						// check if match (**)
						if (setOfMatchPath.contains(name)) {
							String jsonText = getWholeObjectContent(name, childMapObject);
							parentObject.put(name + "#", jsonText);				    							
						}
					}
					continue;
					
				case END_OBJECT:
					// Consuming END_OBJECT ends this level; the caller's loop continues with the
					// parent's next token.
					reader.endObject();
					pathname = reader.getPath();

				    if (bDebug) System.out.println(">>>readJsonObject(): end_object, pathname=" + pathname + ", pathstack=" + path.getPathString());
					return true;
					
				case NAME:
					// Only remembered here; each recursive call has its own name variable, so
					// nested levels do not overwrite it.
					name = reader.nextName();
					continue;
					
				case STRING:
					value = reader.nextString();
					parentObject.put(name, value);
					continue;
					
				case NUMBER:
					// nextString keeps the number's source text, so 1.50 stays "1.50" instead of
					// becoming a double.
					value = reader.nextString();
					parentObject.put(name, value);
					continue;
					
				case BOOLEAN:
					value = reader.nextBoolean();
					parentObject.put(name, value);
					continue;               
					        
				case NULL:
					value = null;
					reader.nextNull();
					parentObject.put(name, value);
					continue;
					
				case END_DOCUMENT:
					return false;
					        
				default:
					break;
			}
		}

	}
	
	/**
	 * Writes typed primitive values as a JSON array; an IOException is printed, and whatever was
	 * written so far is still closed and returned.
	 */
	private String getWholeArrayContent(List<Object> list) {
    	JsonBufferUtil jbUtil = new JsonBufferUtil("");
    	try {
    		jbUtil.getWriter().beginArray();
        	for (Object value: list) {
        		if (value == null) {
        			jbUtil.getWriter().nullValue();
        		} else if (value instanceof String) {
					jbUtil.getWriter().value(value.toString());
        		} else if (value instanceof Number) {
					jbUtil.getWriter().value(value.toString());
        		} else {
					jbUtil.getWriter().value(value.toString());
        		}
        	}
        	jbUtil.getWriter().endArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	jbUtil.close();
    	String jsonText = jbUtil.getString();
		return jsonText;
	}
	
	/**
	 * Writes a list of object maps as a JSON array of objects, passing name to the JsonBufferUtil
	 * constructor; failures are handled as in the typed variant.
	 */
	private String getWholeArrayContent(String name, List<Map<String, Object>> list) {
    	JsonBufferUtil jbUtil = new JsonBufferUtil(name);
    	try {
    		jbUtil.getWriter().beginArray();
        	for (Map<String, Object> map: list) {
        		putJsonObject(jbUtil, map);
        	}
        	jbUtil.getWriter().endArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	jbUtil.close();
    	String jsonText = jbUtil.getString();
		return jsonText;
	}

	/**
	 * Same pattern for a single object map.
	 */
	private String getWholeObjectContent(String name, Map<String, Object> map) {
    	JsonBufferUtil jbUtil = new JsonBufferUtil(name);
    	try {
			putJsonObject(jbUtil, map);
		} catch (IOException e) {
			e.printStackTrace();
		}
    	jbUtil.close();
    	String jsonText = jbUtil.getString();
		return jsonText;
	}

	/**
	 * Primitive arrays were stored as single-entry maps under the empty key, so [1,2] inside a
	 * whole object comes out as [{"":"1"},{"":"2"}].
	 */
	private void putJsonList(JsonBufferUtil jbUtil, List<Map<String, Object>> list) throws IOException {
		jbUtil.getWriter().beginArray();
		for (Map<String, Object> map: list) {
			putJsonObject(jbUtil, map);
		}
		jbUtil.getWriter().endArray();
	}
	
	/**
	 * Writes a map recursively, dispatching on the kind of each value; anything that is not null,
	 * a List or a Map is written with toString as a JSON string, so Boolean true becomes "true".
	 * Entries follow map iteration order, which for the LinkedHashMap levels is source order.
	 */
	private void putJsonObject(JsonBufferUtil jbUtil, Map<String, Object> map) throws IOException {
		jbUtil.getWriter().beginObject();
		for (Map.Entry<String, Object> entry: map.entrySet()) {
			String name = entry.getKey();
			Object value = entry.getValue();
			
			if (value == null) {
				jbUtil.getWriter().name(name);
				jbUtil.getWriter().nullValue();
			} else if (value instanceof List) {
				jbUtil.getWriter().name(name);
				putJsonList(jbUtil, (List) value);
			} else if (value instanceof Map) {
				jbUtil.getWriter().name(name);
				putJsonObject(jbUtil, (Map) value);
			} else {
				jbUtil.getWriter().name(name);
				jbUtil.getWriter().value(value.toString());
			}
		}
		jbUtil.getWriter().endObject();

	}
	
	/**
	 * Joins the empty-key values of maps built by readJsonArrayPureDataAsList with commas and
	 * skips maps without that key; {""="a"}, {""="2"} gives "a,2".
	 */
	private String getArrayPureValue(List<Map<String, Object>> list) {
		StringBuilder sb = new StringBuilder();
		
		for (Map<String, Object> m: list) {
			if (m.containsKey("")) {
				Object value = m.get("");
				if (sb.length() > 0)
					sb.append(",");
				sb.append(value.toString());
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Stack of path segments, strings for "$" and field names and Integers where index segments
	 * are expected; pathString is rebuilt after every change so that readRow's frequent
	 * comparisons need no joining.
	 */
	class PathStack {
		private List<Object> path = new ArrayList<Object>(16);
		private String pathString = "";
		private String basePath;
		private String realBasePath;
		
		/**
		 * A null or empty base path targets the root "$"; otherwise basePath keeps the underscore
		 * form and realBasePath holds the dotted form the stack is compared with, for example
		 * "a_b" becomes "$.a.b".
		 */
		public PathStack(String basePath) {
			if (basePath == null || basePath.isEmpty()) {
				this.basePath = "$";
				this.realBasePath = "$";
			} else {
				this.basePath = basePath;
				this.realBasePath = "$." + basePath.replaceAll("_", ".");
			}
		}
		
		public void clear() {
			path.clear();
		}
		
	    public void push(Object name) {
	    	path.add(name);
	    	rebuildPathString();
	    }
	    
	    public void rename(String name) {
	    	path.set(path.size()-1, name);
	    	rebuildPathString();
	    }
	    
	    public void incIndex() {
	    	// Requires the second-to-last segment to be an Integer and adds one to it; a String
	    	// there raises ClassCastException.
	    	Integer index = (Integer) path.get(path.size()-2);
	    	path.set(path.size()-2, ++index);
	    	rebuildPathString();
	    }
	    
	    public boolean isParentArray() {
	    	// True only when there are at least two segments and the second-to-last is an Integer.
	    	if (path.size() > 1)
	    		return path.get(path.size()-2) instanceof Integer;
	    	else
	    		return false;
	    }
	    
	    public boolean isParentObject() {
	    	// Reads the last element, so it throws IndexOutOfBoundsException on an empty stack.
	    	return path.get(path.size()-1) instanceof String;
	    }
	    
	    public void pop() {
	    	// Throws IndexOutOfBoundsException when the stack is empty, so every pop in readRow
	    	// must follow a matching push.
	    	path.remove(path.size()-1);
	    	rebuildPathString();
	    }

	    public String getPathString() {
	    	return pathString;
	    }
	    
	    public String getLocalString() {
	    	if (basePath == null)
	    		return pathString;
	    	// Strips basePath and one underscore from the front of pathString, returning "" when
	    	// that prefix is absent.
	    	if (pathString.startsWith(basePath+"_"))
	    		return pathString.substring(basePath.length()+1);
	    	else
	    		return "";
	    }
	    
	    public boolean isBasePath(String p) {
	    	return p.equals(this.realBasePath);
	    }
	    
	    public boolean startsWithBasePath(String p) {
	    	return p.startsWith(this.realBasePath);
	    }
	    
	    public boolean isMatch() {
	    	return basePath == null || pathString.startsWith(basePath);
	    }
	    
	    public boolean isEqualBasePath() {
	    	// Exact match; this is the test readRow uses to decide that a row begins.
	    	if (pathString.equals(realBasePath))
	    		return true;
	    	else
	    		return false;
	    }
	    
	    public boolean isMatchBasePath() {
	    	// A plain string prefix test, so "$.a" also counts as a prefix of "$.ab".
	    	if (pathString.startsWith(this.realBasePath))
	    		return true;
	    	else 
	    		return false;
	    }
	    
	    public boolean isMatchAndLonger() {
	    	if (basePath == null)
	    		return pathString.length() > 0;
	    	else
	    		return pathString.length() > basePath.length() && pathString.startsWith(basePath);
	    }
	    
	    public int deep() {
	    	return path.size();
	    }

	    public boolean isEndRow() {
	    	if (basePath == null)
	    		return path.isEmpty();
	    	else
	    		return pathString.equals(basePath);
	    }
	    
	    public String getMarkString() {
	    	return isMatch() ? "**" : "";
	    }
	    
	    public String peekLast() {
	    	// Returns null on an empty stack instead of throwing; readRow's name.equals then
	    	// yields false, so nothing is popped. An Integer segment comes back as text.
	    	if (path.size() > 0) {
	    		return path.get(path.size()-1).toString();
	    	} else {
	    		return null;
	    	}
	    }

	    private void rebuildPathString() {
	    	// Joins the segments with dots and skips nulls: ["$","data","items"] gives
	    	// "$.data.items", and an empty stack gives "".
	    	StringBuilder sb = new StringBuilder();
	    	if (path.isEmpty()) {
	    		pathString = sb.toString(); 
	    		return;
	    	}
	    	for (Object s: path) {
	    		if (s == null)
	    			continue;
	    		sb.append(s);
	    		sb.append(".");
	    	}
	    	if (sb.length() > 0) {
	    		sb.deleteCharAt(sb.length()-1);
	    	}
	    	pathString = sb.toString();
	    }
	}
}
