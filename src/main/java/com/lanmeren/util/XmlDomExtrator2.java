/*
 * Parses the whole input into a namespace-aware DOM with external entities and external DTD
 * loading turned off, compiles each mapping XPath once, and keeps the first node matched by the
 * base XPath. Each readRow call turns the current node into a row by evaluating every compiled
 * expression against a deep copy of that node. It then moves to the next sibling, so the rows are
 * the matched node and the elements that follow it under the same parent.
 */
package com.lanmeren.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * 基于Xpath节点遍历提取方式的XML数据抽取处理
 * 
 * @see com.lanmeren.util.DataExtrator
 */
public class XmlDomExtrator2 extends DataExtrator {
	private XPathFactory factory;
	private XPath xpath;
	private Node node;
	/**
	 * Column name to compiled expression; entries whose expression is null are left out, so those
	 * columns never appear in a row.
	 */
	private Map<String, XPathExpression> mappingEvl;
	private int rowIndex;
	private InputStream in;
	private InputSource inputSource;
	/**
	 * One map is reused for every row and cleared on each call, so a caller that keeps a returned
	 * row sees it overwritten by the next read.
	 */
	private Map<String, Object> row;
	
	public XmlDomExtrator2(InputStream in, String baseXPath,
			Map<String, String> mapping) throws XPathExpressionException,
			IOException {
		try {
			this.in = in;
			factory = XPathFactory.newInstance();
			xpath = factory.newXPath();
			mappingEvl = new HashMap<String, XPathExpression>();
			row = new HashMap<String, Object>();
			for (Map.Entry<String, String> entry : mapping.entrySet()) {
				String expression = entry.getValue();
				if (expression == null)
					continue;
				XPathExpression compiled = xpath.compile(expression);
				mappingEvl.put(entry.getKey(), compiled);
			}
			inputSource = new InputSource(in);
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			builderFactory.setNamespaceAware(true);
			Document document;
			try {
				// 禁止解析外部实体
				builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				document = builderFactory.newDocumentBuilder().parse(inputSource);
			} catch (ParserConfigurationException | SAXException | IOException e) {
				throw new XPathExpressionException(e);
			}
			// Only the first match is kept; when nothing matches this is null and the first
			// readRow returns null.
			node = (Node) xpath.evaluate(baseXPath, document,
					XPathConstants.NODE);

		} catch (Throwable e) {
			throw e;
		}

	}

	
	
	public int getRowCount() {
		return rowIndex;
	}

	@Override
	public Map<String, Object> readRow() throws IOException {
		if (null == node) {
			return null;
		}
		/**
		 * 忽略掉非节点的元素
		 */
		if (node.getNodeType() != Node.ELEMENT_NODE) {
			node = node.getNextSibling();
			return this.readRow();
		}

		row.clear();
		Node clone = node.cloneNode(true);
		String value = null;
		for (Map.Entry<String, XPathExpression> entry : mappingEvl.entrySet()) {
			try {
				/**
				 * 遍历所有配置的映射节点
				 */
				value = entry.getValue().evaluate(clone);
				row.put(entry.getKey(), value);
			} catch (XPathExpressionException e1) {
				e1.printStackTrace();
				throw new IOException("Unable to match column content", e1);
			}
		}

		rowIndex++;
		node = node.getNextSibling();
		return row;
	}

	@Override
	public void close() throws IOException {
		in.close();
	}

}
