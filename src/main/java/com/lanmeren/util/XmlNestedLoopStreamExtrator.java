/*
 * Reads XML as a StAX event stream and flattens repeated child groups under a root element into
 * rows. The root XPath becomes a regular expression that is tested against the path of open
 * elements. Once a root opens, loop tracks the elements below it in mappingStackPath and stores
 * attribute and text values per element name in mappingStackData, picking columns by comparing
 * each relative path with the mapping values. A row, the merge of all data on the stack, is
 * emitted when a same-named sibling repeats or when the root closes. getRow resumes loop while the
 * child stack is non-empty, otherwise it searches for the next root.
 */
package com.lanmeren.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * 支持嵌套循环节点的xml流方式读取 1、利用XPath做基本根节点匹配，XPath变形为正则表达式
 * 2、利用field列表解析xml节点，如果标签模式也在(嵌套)基本根节点模式中，那么忽略这一层标签 3、需要实现分组根节点，一个循环体完整读取后重复。
 * 
 * 
 * 
 */
public class XmlNestedLoopStreamExtrator extends DataExtrator {

	private XMLInputFactory factory = null;

	private XMLStreamReader xmlReader = null;

	private Map<String, String> mapping; // mapping里所有配置的xpath用于与mappingStackPath的匹配

	/**
	 * Names of open elements from the document start down to the current root; elements below the
	 * root go to mappingStackPath instead.
	 */
	private LinkedList<String> pathStack;

	/**
	 * 记录循环体栈内元素，包括root（正则表达式不同)
	 * booleanNestedLoop，如果同层同名出现超过两次，则循环
	 */
	private LinkedHashMap<String, Boolean> mappingStackNestedLoop; // 循环体
	/**
	 * Joined with "/", these names form the relative paths that matchColumn compares with mapping
	 * values.
	 */
	private LinkedList<String> mappingStackPath; // config仅包含"/"的xpath表达式
	/**
	 * Keyed by local element name in opening order, so resetStackData can cut from the end back to
	 * a given element.
	 */
	private LinkedHashMap<String, LinkedHashMap<String, Object>> mappingStackData; // 非循环的其他节点

	private int rowCount;

	private Pattern rootPattern;

	private InputStream in;

	public XmlNestedLoopStreamExtrator(InputStream in, String rootPath,
			Map<String, String> mapping) throws XMLStreamException {
		this.in = in;
		factory = XMLInputFactory.newInstance();
		// 禁止解析外部实体
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		xmlReader = factory.createXMLStreamReader(this.in);
		this.mapping = mapping;
		pathStack = new LinkedList<String>();
		mappingStackNestedLoop = new LinkedHashMap<String, Boolean>();
		mappingStackPath = new LinkedList<String>();
		mappingStackData = new LinkedHashMap<String, LinkedHashMap<String, Object>>();
		// Example: "/a//b" becomes "/a/(.+\/)*b/", which the path "/a/c/b/" from matchBaseXPath
		// satisfies with "c/" as the repeated group.
		String regXPath = rootPath.replaceAll("\\/\\/", "/(.+\\/)*") + "/";
		rootPattern = Pattern.compile(regXPath);
	}

	@Override
	public Map<String, Object> readRow() throws IOException {
		try {
			// A record with no mapped data gives null; reading goes on until a row or the end.
			Map<String, Object> row = getRow();
			while (row == null && xmlReader.hasNext()) {
				row = getRow();
			}
			return row;
		} catch (XMLStreamException e) {
			throw new IOException("Unable to read XML stream.", e);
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

	private Map<String, Object> getRow() throws XMLStreamException {
		QName qname = null;
		String name = null;
		Map<String, Object> row = null;
		// 1. 栈空
		if (mappingStackPath.isEmpty()) {
			// 1.1 流结束
			while (xmlReader.hasNext()) {
				int eventType = xmlReader.next();
				switch (eventType) {
				case XMLStreamConstants.START_ELEMENT:
					qname = xmlReader.getName();
					name = qname.getLocalPart();
					pathStack.add(name);
					// 1.1.1 命中根节点
					if (matchBaseXPath()) {
						mappingStackData.clear();
						LinkedHashMap<String, Object> data = new LinkedHashMap<String, Object>();
						// Root attributes are read while mappingStackPath is empty, so their
						// mapping values take the form "@name".
						readAttributes(data);

						mappingStackData.put(name, data);
						// 循环;
						row = loop(name);
						// This break leaves the switch; the break after it leaves the while, so at
						// most one root is handled per call.
						break;
					}
					continue;
				// 匹配不到根节点
				case XMLStreamConstants.END_ELEMENT:
					if (!pathStack.isEmpty()) {
						pathStack.removeLast();
					}
					continue;
				default:
					continue;
				}
				// 命中根节点并读取后结束
				break;
			}
		} else {// 栈非空
			// 2.1 调用loop直接循环从XPathStack开始遇到的匹配节点直到
			// OUT：a)再次遇到mappingStackLoop末尾节点
			// OUT：b)流结束
			// OUT：c)根节点遍历结束
			row = loop(null);
		}
		// Only non-null rows are counted.
		rowCount = row != null ? rowCount + 1 : rowCount;
		return row;
	}

	/**
	 * 
	 展开mappingPathStack信息和配置文件所有xpath模式匹配
	 * 
	 * 
	 * 
	 * 命中内部循环栈,可以直接返回行对象，跳出loop重新命中根节点获取新的完整循环数据集 否则，一直到流结束或根栈非空
	 * 
	 *           返回值:读取到的行数据，没有则为null
	 */
	private Map<String, Object> loop(String name) throws XMLStreamException {
		QName qname = null;
		String lastElementName = mappingStackPath.isEmpty() ? null
				: mappingStackPath.getLast();
		boolean lastNestedLoop;
		boolean loopNode = false;
		// OUT: a)找到循环栈末尾节点并记录NestedLoop状态，返回行数据
		// b)流末尾
		Map<String, Object> row = null;
		while (xmlReader.hasNext()) {
			int eventType = xmlReader.next();
			switch (eventType) {
			/**
			 * start
			 */
			case XMLStreamConstants.START_ELEMENT:
				qname = xmlReader.getName();
				name = qname.getLocalPart();

				// lastElementName is the element that closed most recently, so this detects a
				// sibling with the same name following its predecessor.
				lastNestedLoop = (name.equals(lastElementName));
				loopNode = mappingStackNestedLoop.containsKey(name) ? mappingStackNestedLoop
						.get(name) : false;
				if (lastNestedLoop && loopNode) {
					// 取栈数据
					row = collectStackData();
					// end_element后引用栈reset
					resetStackData(lastElementName);

				}
				// 当前元素加入PathSatack和循环标志
				mappingStackPath.add(name);
				// Marks the element as a possible loop node; mapped text captured while it is the
				// last-started element sets the flag back to false.
				mappingStackNestedLoop.put(name, true);

				LinkedHashMap<String, Object> data = new LinkedHashMap<String, Object>();
				/**
				 * 循环内部default
				 */
				mappingStackData.put(name, data);
				// 取属性

				readAttributes(data);

				// The repeating element is already pushed and its attributes read, so the next
				// call resumes inside the new repetition.
				if (lastNestedLoop && loopNode)
					return row;
				break;
			/**
			 * end
			 */
			case XMLStreamConstants.END_ELEMENT:

				if (!mappingStackPath.isEmpty()) {
					// Closing a child only pops its name; its data stays in mappingStackData so
					// outer values still reach later rows.
					lastElementName = mappingStackPath.removeLast();
					break;
				}

				// An end tag with an empty child stack is the root's own end, so that root's final
				// row is produced here and pathStack drops the root.
				row = collectStackData();
				// end_element后引用栈reset
				resetStackData(lastElementName);

				if (!pathStack.isEmpty()) {
					pathStack.removeLast();
				}
				return row;
			/**
			 * characters
			 */
			case XMLStreamConstants.CHARACTERS:
			case XMLStreamConstants.CDATA:
				// Whitespace between tags also arrives here; it is kept only when the current path
				// matches a mapping value.
				String columnName = matchColumn(null);
				if (columnName != null) {
					String text = xmlReader.getText();
					// 当前的Characters框架不保证所有静态文件的可读性，因此必须拼接
					// 1. start:loop->name true,columnname dynamic
					// 2. characters:loop-> name false
					// 3. ......
					// 4. end:loop-> name true(loopNode) + lastStart true
					// 5. stackData = amountElement-columnname=nodeValue
					mappingStackNestedLoop.put(name, false);
					LinkedHashMap<String, Object> existing = mappingStackData
							.get(name);
					// Text values are held as StringBuffer objects, while attribute values are
					// Strings.
					StringBuffer sb = (StringBuffer) existing.get(columnName);
					if (sb == null) {
						sb = new StringBuffer();
						existing.put(columnName, sb);
					}
					sb.append(text);
				}
				break;
			}

		}
		return row;
	}

	private void resetStackData(String lastElementName) {
		List<String> keys = new ArrayList<String>(mappingStackData.keySet());
		// Walks keys from newest to oldest, removing each until lastElementName itself is removed;
		// if that name is absent the whole map is cleared. Keys [root, order, item] with "item"
		// remove only item.
		for (int idx = keys.size() - 1; idx >= 0; idx--) {
			String key = keys.get(idx);
			mappingStackData.remove(key);
			if (key.equals(lastElementName)) {
				break;
			}
		}
	}

	private Map<String, Object> collectStackData() {
		HashMap<String, Object> collected = new HashMap<String, Object>();
		// Inner elements come later in insertion order, so their values replace outer ones under
		// the same column name.
		for (LinkedHashMap<String, Object> values : mappingStackData.values()) {
			collected.putAll(values);
		}
		// Returning null here lets readRow keep reading past records that yield no mapped data.
		return collected.isEmpty() ? null : collected;
	}

	private void readAttributes(Map<String, Object> row) {
		for (int i = xmlReader.getAttributeCount() - 1; i >= 0; i--) {
			QName qAttrName = xmlReader.getAttributeName(i);
			String columnName = matchColumn(qAttrName.getLocalPart());
			if (columnName != null) {
				row.put(columnName, xmlReader.getAttributeValue(i));
			}
		}
	}

	private boolean matchBaseXPath() {
		StringBuffer sb = new StringBuffer();
		// sb.length=0
		// /
		// sb="/"
		// /a
		// sb="/a"
		for (String tag : pathStack) {
			sb.append("/" + tag);
		}

		sb.append("/");
		String path = sb.toString();
		/** 含上含下，含左含右模糊匹配 */
		return rootPattern.matcher(path).find();

	}

	private String matchColumn(String attrName) {
		StringBuffer sb = new StringBuffer();
		for (String tag : mappingStackPath) {
			sb.append("/" + tag);
		}

		if (attrName != null) {
			sb.append("/@" + attrName);
		}
		if (sb.length() > 0) {
			// Drops the leading slash: stack [item, price] gives "item/price", and attribute id
			// under item gives "item/@id".
			sb.deleteCharAt(0);
		}
		String path = sb.toString();
		// The first entry with an equal value wins, in the iteration order of the supplied map.
		for (Map.Entry<String, String> entry : mapping.entrySet()) {
			if (path.equals(entry.getValue())) {
				return entry.getKey();
			}
		}

		return null;
	}
}
