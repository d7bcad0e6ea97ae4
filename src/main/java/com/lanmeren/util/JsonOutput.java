/*
 * Writes maps as JSON objects through Gson's JsonWriter over a UTF-8 stream: open an array with
 * beginArray, add objects with writeMap, then call endArray and flush or close.
 */
package com.lanmeren.util;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Map;

public class JsonOutput  {
	private JsonWriter writer;
	
	public JsonOutput(OutputStream out) throws UnsupportedEncodingException {
		writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
	}
	
	public void beginArray() throws IOException {
		writer.beginArray();
	}
	
	public void writeMap(Map<String, Object> map) throws IOException{
		writer.beginObject();
		for(Map.Entry<String, Object> en : map.entrySet()) {
			String name = en.getKey();
			// Each value must be a String or null, or the cast throws; a null is written as JSON
			// null.
			String value = (String)en.getValue();
			writer.name(name).value(value);
		}
		writer.endObject();
	}
	
	public void endArray() throws IOException {
		writer.endArray();
	}
	
	public void flush() throws IOException {
		writer.flush();
	}
	
	public void close() throws IOException {
		writer.close();
	}

}
