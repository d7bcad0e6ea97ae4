/*
 * Streams an XML document with StAX and turns each element whose ancestor path matches a base path
 * into a row map of column names to values, one row per readRow call. getRow walks events while
 * tracking the absolute element path, then readFeilds consumes the matched element and maps its
 * attributes and text by relative path through the column mapping. When an element listed in
 * arrayPath closes, the row collected so far is returned and the fields outside deeper array
 * levels are saved, so the next call resumes inside the same element with them prefilled.
 */
package com.lanmeren.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

public class XmlStreamExtrator extends DataExtrator{
	private XMLInputFactory factory = null;
	private XMLStreamReader xmlReader = null;
	private Map<String,String> mapping;
	private Set<String> arrayPath;
	/**
	 * Column name to array depth; saveData drops a column when this level is at least the depth of
	 * the closing array element.
	 */
	private Map<String,Integer> underArray;
	/**
	 * Local names from the document root to the current element, used only to test the base path.
	 */
	private List<String> pathStack;
	/**
	 * Local names below the matched element; empty while the reader sits on the matched element
	 * itself.
	 */
	private List<String> mappingStack;
	private int rowCount;
	private Pattern pattern;
	private InputStream in;
	/**
	 * Set once an array element closes inside a matched element, so the next getRow resumes
	 * mid-element from rowSaved instead of searching for a new match.
	 */
	private boolean bRemainingData = false;
	private Map<String,Object> rowSaved = new HashMap<String,Object> ();
	
	public XmlStreamExtrator(InputStream in,String baseXPath,Map<String,String> mapping,Set<String> arrayPath,Map<String,Integer> underArray) throws XMLStreamException{
		this.in = in;
		factory = XMLInputFactory.newInstance();
        factory.setProperty("javax.xml.stream.isNamespaceAware", false);
        // do not resolve external entities
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        xmlReader = factory.createXMLStreamReader(this.in);
        this.mapping = mapping;
        this.arrayPath = arrayPath;
        this.underArray = underArray;
        pathStack = new LinkedList<String>();
        mappingStack = new LinkedList<String>();
        // Each // becomes a run of any intermediate elements and the trailing slash ends the last
        // name, so /root//item gives /root/(.+\/)*item/, which finds in /root/a/b/item/ but not in
        // /root/items/.
        String regXPath = baseXPath.replaceAll("\\/\\/", "/(.+\\/)*")+"/";
        pattern = Pattern.compile(regXPath);
    }
	
	@Override
	public Map<String, Object> readRow() throws IOException {
		try {
			return getRow();
		} catch (XMLStreamException e) {
			throw new IOException("Unable to read XML stream.",e);
		}
	}

	@Override
	public void close() throws IOException {
		if (xmlReader != null) {
			try {
				in.close();
				xmlReader.close();
			} catch (XMLStreamException e) {
				throw new IOException(e);
			}
		}
	}
	public int getRowCount() {
		return rowCount;
	}
	

	/**
	 * Finishes a pending array-split element first, otherwise reads forward to the next matching
	 * start element; returns null once the stream ends.
	 */
	private Map<String,Object> getRow() throws XMLStreamException{
		QName qname = null;
		String name = null;
		Map<String,Object> row = null;
		if (bRemainingData) {
			row = readFeilds();
			if (row != null) {
				rowCount++;
				return row;
			}
		}
		while(xmlReader.hasNext()){
        	int eventType = xmlReader.next();
	        switch (eventType){
	        case XMLEvent.START_ELEMENT:
	        	qname = xmlReader.getName();
	        	name= qname.getLocalPart();
	        	pathStack.add(name);
	        	if (matchBaseXPath()) {
	        		// readFeilds consumes through the matched element's end tag and pops it from
	        		// pathStack itself, so a null result just continues the scan.
	        		row = readFeilds();
             	    if (row != null) {
             	    	rowCount++;
             	    	return row;
             	    }
	        	}
	        	break;
	        case XMLEvent.END_ELEMENT:
	        	pathStack.remove(pathStack.size()-1);
	        	break;
	        }
        }
		return null;
	}
	
	/**
	 * Called with the reader on the matched start element or resuming after an array split;
	 * returns at that element's end tag or after an array element closes, and null when nothing
	 * was collected.
	 */
	private Map<String,Object> readFeilds() throws XMLStreamException{
		QName qname = null;
		String name = null;
		Map<String,Object> row = new HashMap<String,Object>();
		if (bRemainingData) {
			row.putAll(rowSaved);
			bRemainingData = false;
		}
		else {
			mappingStack.clear();
			// Attributes of the matched element map with paths like @id because mappingStack is
			// empty here.
			readAttributes(row);
		}
		boolean startNew = false;
		while(xmlReader.hasNext()){
        	int eventType = xmlReader.next();
	        switch (eventType){
	        case XMLEvent.START_ELEMENT:
	        	startNew = true;
	        	qname = xmlReader.getName();
	        	name= qname.getLocalPart();
	        	mappingStack.add(name);
	        	readAttributes(row);
	        	break;
	        case XMLEvent.END_ELEMENT:
	        	if (mappingStack.isEmpty()) {
	        		// Popping here keeps pathStack balanced, since getRow never sees this end tag.
	        		pathStack.remove(pathStack.size()-1);
	        		if (!startNew) {
	        			// the matched element had no child elements, so no row is produced
	        			row.clear();
	        		}
		        	return row.isEmpty() ? null : row;
	        	}
	        	else {
	        		if (arrayPath != null) {
		        		String stackpath = getMappingStackPath();
		        		if (isMatchArrayPath(stackpath)) {
		        			bRemainingData = true;
		        			saveData(row);
		        			mappingStack.remove(mappingStack.size()-1);
		        			// With no start element seen in this call, as when an outer array
		        			// element closes right after its last inner item was returned, no row
		        			// is emitted; the row resets to the saved fields and reading
		        			// continues.
		        			if (startNew) {
		        				return row.isEmpty() ? null : row;
		        			}
		        			row.clear();
		        			row.putAll(rowSaved);
		        			break;
		        		}
	        		}
	        		mappingStack.remove(mappingStack.size()-1);
	        	}
	        	break;
	        case XMLEvent.CHARACTERS:
	        case XMLEvent.CDATA:
	        	// Text from several CHARACTERS or CDATA events is appended to one StringBuffer, so
	        	// text columns hold StringBuffer while attribute columns hold String.
	        	String columnName = matchColumn(null);
    			if (columnName != null) {
    				StringBuffer sb = (StringBuffer) row.get(columnName);
    				if (sb == null) {
	    				sb =  new StringBuffer();
	    				row.put(columnName, sb);
    				}
    				sb.append(xmlReader.getText());
    			}
    			break;
	        }
        }
		return row.isEmpty() ? null : row;
	}
	private String getMappingStackPath() {
		if (mappingStack.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (String s : mappingStack) {
			if (sb.length() >0) {
				sb.append("/");
			}
			sb.append(s);
		}
		return sb.toString();
	}
	
	private boolean isMatchArrayPath(String path) {
		if (arrayPath == null) return false;
		if (arrayPath.contains(path)) return true;
		return false;
	}
	
	/**
	 * Example: underArray {price:2} and an array element closing at depth 2 gives 2 < 2 false, so
	 * price is dropped while other columns carry over; with no underArray every column is kept.
	 */
	private void saveData(Map<String,Object> row) {
		rowSaved.clear();
		for(Map.Entry<String,Object> entry: row.entrySet()) {
			if (underArray != null) {
				if (!underArray.containsKey(entry.getKey())) {
					rowSaved.put(entry.getKey(), entry.getValue());
				} else {
					int arrayLevel = underArray.get(entry.getKey());
					if (arrayLevel < mappingStack.size()) {
						rowSaved.put(entry.getKey(), entry.getValue());
					}
				}
			}
			else {
				rowSaved.put(entry.getKey(), entry.getValue());
			}
		}
	}
			
	private void readAttributes(Map<String,Object> row) {
    	// process attribute
        for(int i = xmlReader.getAttributeCount() - 1;i>=0;i--){
			QName qAttrName = xmlReader.getAttributeName(i);
			String columnName = matchColumn(qAttrName.getLocalPart());
			if (columnName != null) {
				row.put(columnName, xmlReader.getAttributeValue(i));
			}
  		}
	}
	
	private boolean matchBaseXPath() {
		StringBuffer sb = new StringBuffer();
		for (String tag : pathStack) {
			sb.append("/"+tag);
		}
		sb.append("/");
		String path = sb.toString();
		// find is unanchored, so base /root/item also matches the path /a/root/item/.
		return pattern.matcher(path).find();
	}
	
	private String matchColumn(String attrName) {
		StringBuffer sb = new StringBuffer();
		for (String tag : mappingStack) {
			sb.append("/"+tag);
		}
		if (attrName != null) {
			sb.append("/@"+attrName);
		}
		if (sb.length()>0) {
			sb.deleteCharAt(0);
		}
		String path = sb.toString();
		for (Map.Entry<String, String> en : mapping.entrySet()) {
			if (path.equals(en.getValue())) {
				return en.getKey();
			}
		}
		return null;
	}
}
