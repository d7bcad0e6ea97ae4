/*
 * Checks the package's JSON readers and writers. JsonExtractor flattens each element under a base
 * path into one row. JsonExtractor2 and JsonExtractorMapper keep the nested tree instead.
 * JsonToDMrecord and JsonToDMrecordMapper spread that tree into flat records keyed by dotted
 * paths. JsonOutput and JsonBufferUtil write JSON text.
 */
package com.lanmeren.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonParser;
import com.lanmeren.dm.core.DMMetaColumn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.junit.jupiter.api.Test;

class JsonExtractorTest {

	/**
	 * DOC covers nested arrays, a nested object and an empty array, across two data elements.
	 */
	private static final String DOC = "{\"data\":[{\"id\":1,\"tags\":[[1,2],[3]],\"o\":{\"x\":\"y\"}},{\"id\":2,\"tags\":[],\"o\":{\"x\":\"z\"}}]}";
	/**
	 * NESTED puts an array of objects inside a data element, for the readers that keep the tree.
	 */
	private static final String NESTED = "{\"data\":[{\"id\":1,\"items\":[{\"a\":1,\"o\":{\"x\":2}},{\"a\":3,\"o\":{\"x\":4}}]}]}";

	private static ByteArrayInputStream in(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void flattensRowsAndKeepsNestedArraysAsValidJson() throws Exception {
		// With base path data, each element of the data array becomes one row.
		JsonExtractor e = new JsonExtractor(in(DOC), "data");
		Map<String, Object> r = e.readRow();
		// Nested object fields become keys joined by an underscore, as in o_x, while an array
		// stays as its JSON text in one column.
		assertEquals("{id=1, tags=[[1,2],[3]], o_x=y}", r.toString());
		// An empty array is kept as the text [].
		assertEquals("[]", e.readRow().get("tags"));
		assertNull(e.readRow());
		e.close();

		// Without a base path the whole array is one text value, and it must parse as JSON.
		Object whole = new JsonExtractor(in(DOC), "").readRow().get("data");
		// Comparing parsed trees rather than strings ignores whitespace differences.
		assertEquals(JsonParser.parseString(DOC).getAsJsonObject().get("data"), JsonParser.parseString((String) whole));

		List<String> bases = new ArrayList<String>();
		// bases gets every object path met, the root as "" and then a; the number 12 is typed
		// numeric.
		List<DMMetaColumn> cols = new JsonExtractor(in("{\"a\":{\"b\":\"xyz\",\"n\":12}}"), "").parseMetaColumns(bases);
		assertEquals(List.of("", "a"), bases);
		assertEquals("numeric", cols.get(1).getDBType());
		// With prefix a, the column for a's field b is named plain b, and its maxLength of 3 is
		// the length of xyz.
		List<DMMetaColumn> trimmed = new JsonExtractor(in("{}"), "").trimMetaColumns("a", cols);
		assertEquals("b", trimmed.get(0).getColumnName());
		assertEquals(3, trimmed.get(0).getMaxLength());
	}

	@Test
	void buildsNestedRowsAndTurnsThemIntoRecords() throws Exception {
		// JsonExtractor2 returns the document as nested maps and lists rather than flat columns.
		Map<String, Object> tree = new JsonExtractor2(in(NESTED), "data").readRow();
		assertEquals("{data=[{id=1, items=[{a=1, o={x=2}}, {a=3, o={x=4}}]}]}", tree.toString());

		JsonExtractorMapper m = new JsonExtractorMapper(in(NESTED), "data");
		m.setDebug(false);
		// The mapper uses $ as the root key in place of the base path name.
		assertEquals("{$=[{id=1, items=[{a=1, o={x=2}}, {a=3, o={x=4}}]}]}", m.readRow().toString());
		m = new JsonExtractorMapper(in(NESTED), "data");
		m.setDebug(false);
		// Registering $.data.items.o keeps each o object whole: it arrives as JSON text under o#,
		// with the number 4 written as the string "4".
		m.addWholeObjectPath("$.data.items.o");
		Object items = ((Map<?, ?>) ((List<?>) m.readRow().get("$")).get(0)).get("items");
		assertEquals(JsonParser.parseString("{\"x\":\"4\"}"), JsonParser.parseString((String) ((Map<?, ?>) ((List<?>) items).get(1)).get("o#")));

		String flat = "{\"data\":[{\"id\":1,\"o\":{\"x\":2}},{\"id\":2,\"o\":{\"x\":4}}]}";
		JsonToDMrecord t = new JsonToDMrecord();
		Map<String, Object> row = new JsonExtractor2(in(flat), "data").readRow();
		List<Map<String, String>> recs = new ArrayList<Map<String, String>>();
		// getMaxRecordCount gives how many flat records the row spreads into, and dumpMapInDetail
		// appends one map per record, keyed by full dotted paths such as data.o.x.
		t.dumpMapInDetail(t.getMaxRecordCount(0, null, row), recs, row);
		assertEquals("2", recs.get(1).get("data.id"));
		assertEquals("4", recs.get(1).get("data.o.x"));
		assertEquals("{data.id=2, data.o.x=4}", recs.get(1).toString());

		JsonExtractorMapper m2 = new JsonExtractorMapper(in(flat), "data");
		m2.setDebug(false);
		row = m2.readRow();
		JsonToDMrecordMapper t2 = new JsonToDMrecordMapper();
		recs.clear();
		t2.dumpMapInDetail(t2.getMaxRecordCount(0, null, row), recs, row);
		// Under the mapper's $ root the keys leave out the data segment: id and o.x.
		assertEquals("2", recs.get(1).get("id"));
		assertEquals("4", recs.get(1).get("o.x"));
	}

	@Test
	void writesJsonText() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JsonOutput writes compact JSON, and a null map value is written as null.
		JsonOutput jo = new JsonOutput(out);
		jo.beginArray();
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("k", "v");
		m.put("n", null);
		jo.writeMap(m);
		jo.endArray();
		jo.close();
		assertEquals("[{\"k\":\"v\",\"n\":null}]", out.toString(StandardCharsets.UTF_8));

		// The static helpers write into the JsonBufferUtil on top of the stack, here the one for
		// $.a.b made with UTF-8.
		Stack<JsonBufferUtil> stack = new Stack<JsonBufferUtil>();
		stack.push(new JsonBufferUtil("$.a"));
		stack.push(new JsonBufferUtil("$.a.b", "UTF-8"));
		JsonBufferUtil.beginObject(stack);
		JsonBufferUtil.name(stack, "k");
		JsonBufferUtil.value(stack, 5L);
		JsonBufferUtil.endObject(stack);
		stack.peek().close();
		// JsonBufferUtil text is indented: a newline and one space per level, and a space after
		// each colon.
		assertEquals("{\n \"k\": 5\n}", stack.peek().getString());
		// Path names drop the $ root and end with #, the same mark whole-object columns carry in
		// the mapper.
		assertEquals("a.b#", stack.peek().getDMColumnPathName());
		assertEquals("b#", stack.peek().getLastPathName());
		// Each [index] is removed, so indexed paths map to one column name.
		assertEquals("a.b", JsonBufferUtil.removeArrayPathname("a[0].b[1]"));
	}
}
