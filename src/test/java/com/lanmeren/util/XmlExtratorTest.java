/*
 * Tests XML extractors that turn each element at a row path into rows, using a mapping from column
 * names to relative paths. XmlStreamExtrator and XmlNestedLoopStreamExtrator repeat the parent's
 * values once for each item of a repeating child. XmlDomExtrator2 evaluates expressions such as
 * count(item). Each extractor is iterated as maps and reports getRowCount.
 */
package com.lanmeren.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class XmlExtratorTest {

	private static ByteArrayInputStream in(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * A TreeMap sorts each row so its text does not depend on the extractor's map order; the
	 * extractor is closed after iteration.
	 */
	private static List<String> rows(DataExtrator e) throws Exception {
		List<String> rows = new ArrayList<String>();
		for (Map<String, Object> r : e)
			rows.add(new TreeMap<String, Object>(r).toString());
		e.close();
		return rows;
	}

	/**
	 * Pairs the arguments as column and path; an odd count throws on the last key.
	 */
	private static Map<String, String> mapping(String... kv) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	@Test
	void streamRowsContinueAfterTheLastArrayItem() throws Exception {
		String xml = "<root><order no=\"1\"><id>A</id><items><item>x</item><item>y</item></items></order>"
				+ "<order no=\"2\"><id>B</id><items><item>z</item></items></order></root>";
		// items/item is marked repeating, so order 1 yields one row per item, and order 2 must
		// still be read after the last item.
		XmlStreamExtrator s = new XmlStreamExtrator(in(xml), "/root/order", mapping("no", "@no", "id", "id", "item", "items/item"),
				Set.of("items/item"), Map.of("item", 2));
		assertEquals(List.of("{id=A, item=x, no=1}", "{id=A, item=y, no=1}", "{id=B, item=z, no=2}"), rows(s));
		assertEquals(3, s.getRowCount());
	}

	@Test
	void domAndNestedLoopExtractors() throws Exception {
		String xml = "<root><order no=\"1\"><id>A</id><item><name>x</name></item><item><name>y</name></item></order>"
				+ "<order no=\"2\"><id>B</id><item><name>z</name></item></order></root>";
		// count(item) is evaluated per order, giving 2 and then 1.
		XmlDomExtrator2 d = new XmlDomExtrator2(in(xml), "/root/order", mapping("no", "@no", "items", "count(item)"));
		assertEquals(List.of("{items=2, no=1}", "{items=1, no=2}"), rows(d));
		assertEquals(2, d.getRowCount());

		XmlNestedLoopStreamExtrator n = new XmlNestedLoopStreamExtrator(in(xml), "/root/order",
				mapping("no", "@no", "id", "id", "item", "item/name"));
		assertEquals(List.of("{id=A, item=x, no=1}", "{id=A, item=y, no=1}", "{id=B, item=z, no=2}"), rows(n));
		assertEquals(3, n.getRowCount());
	}

	@Test
	void nestedLoopReadsOnAfterARecordWithoutData() throws Exception {
		// The middle orders hold no mapped values, so they yield no row, and reading must go on to
		// order 2.
		String xml = "<root><order no=\"1\"><id>A</id></order><order><x/><x/></order><order/><order no=\"2\"><id>B</id></order></root>";
		XmlNestedLoopStreamExtrator n = new XmlNestedLoopStreamExtrator(in(xml), "/root/order", mapping("no", "@no", "id", "id"));
		assertEquals(List.of("{id=A, no=1}", "{id=B, no=2}"), rows(n));
	}
}
