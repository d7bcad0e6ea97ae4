/*
 * Buffers JSON in memory for one path expression, using a lenient Gson JsonWriter with one-space
 * indentation over a byte stream. The static helpers replay each begin, end, name or value call on
 * every buffer currently on a stack. A buffer therefore holds only the output written while it was
 * on the stack. Path helpers strip a leading "$." or bracketed indices and append "#" to form
 * column names. getString decodes the bytes with the given or the platform default encoding.
 */
package com.lanmeren.util;

import com.google.gson.stream.JsonWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Stack;

public class JsonBufferUtil {
	private String path = "";
	private JsonWriter writer = null;
	private ByteArrayOutputStream baos = null;
	private OutputStreamWriter osw = null;
	private String encoding = null;
	
	public JsonBufferUtil(String path) {
		this.path = path;
		baos = new ByteArrayOutputStream();
		// Uses the platform default charset, which is the same one getString uses when no encoding
		// was given.
		osw = new OutputStreamWriter(baos);
		writer = new JsonWriter(osw);
		writer.setIndent(" ");
		// Lenient mode lets the writer accept output that strict mode rejects, such as several
		// top-level values.
		writer.setLenient(true);
	}

	public JsonBufferUtil(String path, String encoding) throws UnsupportedEncodingException {
		this.path = path;
		baos = new ByteArrayOutputStream();
		// An unknown name throws UnsupportedEncodingException here, and the same name is used
		// again to decode in getString.
		osw = new OutputStreamWriter(baos, encoding);
		this.encoding = encoding;
		writer = new JsonWriter(osw);
		writer.setIndent(" ");
		writer.setLenient(true);
	}

	/**
	 * Example: "$.a.b" and "a.b" both give "a.b#".
	 */
	public String getDMColumnPathName() {
		if (path.startsWith("$.")) {
			return path.substring(2) + "#"; 
		}
		return path + "#";
	}
	/**
	 * Example: "$.a.b" gives "b#", and a path with no dot, such as "x", gives "x#".
	 */
	public String getLastPathName() {
		int idx = path.lastIndexOf(".");
		if (idx == -1) {
			return path + "#";
		}
		return path.substring(idx + 1) + "#";
	}
	public boolean isMatchPath(String path) {
		if (this.path.equals(path)) {
			return true;
		} 
		return false;
	}
	public JsonWriter getWriter() {
		return writer;
	}
	public void flush() throws IOException {
		writer.flush();
	}
	/**
	 * Flushing first moves buffered characters into baos. Any IOException is discarded, and
	 * getString still works afterwards because closing a ByteArrayOutputStream keeps its contents.
	 */
	public void close() {
		try {
			writer.flush();
			writer.close();
		} catch (IOException e) {
			;
		}
	}
	/**
	 * Call flush or close first, because characters still held by the writers are not yet in baos.
	 * If decoding with the named encoding fails, the platform default is used instead.
	 */
	public String getString() {
		if (encoding == null) {
			return baos.toString();
		}
		try {
			return baos.toString(encoding);
		} catch (UnsupportedEncodingException e) {
			return baos.toString();
		}
	}
	/**
	 * Goes from index 0, the bottom of the stack, upward; an empty stack writes nothing.
	 */
	public static void beginArray(Stack<JsonBufferUtil> stackWriter) throws IOException {
		for(int n=0; n<stackWriter.size(); n++) {
			stackWriter.get(n).getWriter().beginArray();
		}
	}
	public static void endArray(Stack<JsonBufferUtil> stackWriter) throws IOException {
		for(int n=0; n<stackWriter.size(); n++) {
			stackWriter.get(n).getWriter().endArray();
		}
	}
	public static void beginObject(Stack<JsonBufferUtil> stackWriter) throws IOException {
		for(int n=0; n<stackWriter.size(); n++) {
			stackWriter.get(n).getWriter().beginObject();
		}
	}
	public static void endObject(Stack<JsonBufferUtil> stackWriter) throws IOException {
		for(int n=0; n<stackWriter.size(); n++) {
			stackWriter.get(n).getWriter().endObject();
		}
	}
	public static void name(Stack<JsonBufferUtil> stackWriter, String name) throws IOException {
		for(int n=0; n<stackWriter.size(); n++) {
			stackWriter.get(n).getWriter().name(name);
		}
	}
	public static void nullValue(Stack<JsonBufferUtil> stackWriter) throws IOException {
		for(int n=0; n<stackWriter.size(); n++) {
			stackWriter.get(n).getWriter().nullValue();
		}
	}
	/**
	 * jsonValue inserts the string as raw JSON without escaping, so it must already be valid JSON
	 * text.
	 */
	public static void jsonValue(Stack<JsonBufferUtil> stackWriter, String value) throws IOException {
		for(int n=0; n<stackWriter.size(); n++) {
			stackWriter.get(n).getWriter().jsonValue(value);
		}
	}
	public static void value(Stack<JsonBufferUtil> stackWriter, boolean value) throws IOException {
		for(int n=0; n<stackWriter.size(); n++) {
			stackWriter.get(n).getWriter().value(value);
		}
	}
	public static void value(Stack<JsonBufferUtil> stackWriter, double value) throws IOException {
		for(int n=0; n<stackWriter.size(); n++) {
			stackWriter.get(n).getWriter().value(value);
		}
	}
	public static void value(Stack<JsonBufferUtil> stackWriter, long value) throws IOException {
		for(int n=0; n<stackWriter.size(); n++) {
			stackWriter.get(n).getWriter().value(value);
		}
	}
	public static void value(Stack<JsonBufferUtil> stackWriter, Boolean value) throws IOException {
		for(int n=0; n<stackWriter.size(); n++) {
			stackWriter.get(n).getWriter().value(value);
		}
	}
	public static void value(Stack<JsonBufferUtil> stackWriter, Number value) throws IOException {
		for(int n=0; n<stackWriter.size(); n++) {
			stackWriter.get(n).getWriter().value(value);
		}
	}
	public static void value(Stack<JsonBufferUtil> stackWriter, final String value) throws IOException {
		for(int n=0; n<stackWriter.size(); n++) {
			stackWriter.get(n).getWriter().value(value);
		}
	}
	/**
	 * True when the path contains both '[' and ']', in any order; null gives false.
	 */
	public static boolean hasArrayInPath(String path) {
		if (path == null) {
			return false;
		}
		if (path.contains("[") && path.contains("]")) {
			return true;
		}
		return false;
	}
	/**
	 * A null path throws NullPointerException.
	 */
	public static boolean isPathEndWithArray(String path) {
		if(path.endsWith("]")) {
			return true;
		}
		return false;
	}
	/**
	 * Drops each '[' and everything up to the next ']', with no nesting. Example: "$.a[0].b[*]"
	 * becomes "$.a.b". An unclosed '[' drops the rest of the path.
	 */
	public static String removeArrayPathname(String path) {
		if (path == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		boolean bflag = false;
		char[] chs = path.toCharArray();
		for(int n=0; n< chs.length; n++) {
			if (bflag) {
				if (chs[n] == ']') {
					bflag = false;
				}
			} else if (chs[n] == '[') {
				bflag = true;
			} else {
				sb.append(chs[n]);
			}
		}
		return sb.toString();
	}
}
