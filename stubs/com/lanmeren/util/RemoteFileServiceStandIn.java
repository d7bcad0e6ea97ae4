/*
 * STAND-IN. The remote file service that JCSRFSClient talks to cannot be had, so this small server
 * takes its place for tests and local runs. It speaks the protocol as the client reads it and serves
 * local csv or fixed-width text files, listening on 127.0.0.1 only.
 */
package com.lanmeren.util;

import com.lanmeren.dm.util.DMByteLenConverter;

import groovy.json.JsonOutput;
import groovy.json.JsonSlurper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Serves one connection at a time. Both directions are deflate streams flushed after every message.
 * The exchange is: client {"status":"open"}, server {"version":"1.0"}; client meta info (fileFormat,
 * returnFormat, fileTargets, metaColumns, prop), server {"status":"ok"} or an error status; client
 * {"status":"ready"}, server the values of every line of every file target, row after row, each as a
 * length header and its UTF-8 bytes, then the byte 0xFF; client {"status":"ready"}, server
 * {"status":"ok"} with the byte counts. A failure sends {"status":"error","message":...} instead.
 * <p>
 * csv lines are split at prop DELIMITER (default ","), with no quoting; fixed_char lines are cut
 * into columns of maxLength characters each. Files are read in prop ENCODING (default UTF-8). A
 * missing trailing value is sent as an empty one.
 */
public class RemoteFileServiceStandIn implements AutoCloseable {

	private final ServerSocket server;
	private final DMByteLenConverter converter = new DMByteLenConverter();

	/**
	 * Listens on 127.0.0.1; port 0 takes any free port.
	 */
	public RemoteFileServiceStandIn(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::acceptLoop, "remote-file-service-stand-in");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				serve(s);
			} catch (IOException e) {
				if (!server.isClosed())
					e.printStackTrace();
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void serve(Socket s) throws IOException {
		CountingIn in = new CountingIn(new InflaterInputStream(s.getInputStream()));
		CountingOut out = new CountingOut(new DeflaterOutputStream(s.getOutputStream(), true));
		try {
			Map<String, Object> hello = readMessage(in);
			if (!"open".equals(hello.get("status")))
				throw new IOException("Expected status open, got " + hello.get("status"));
			writeMessage(Map.of("version", "1.0"), out);

			Map<String, Object> meta = readMessage(in);
			String format = (String) meta.get("fileFormat");
			if (!"csv".equals(format) && !"fixed_char".equals(format))
				throw new IOException("Unsupported file format : " + format);
			if (!"dm".equals(meta.get("returnFormat")))
				throw new IOException("Unsupported return format : " + meta.get("returnFormat"));
			List<String> targets = (List<String>) meta.get("fileTargets");
			List<Map<String, Object>> columns = (List<Map<String, Object>>) meta.get("metaColumns");
			Map<String, Object> prop = (Map<String, Object>) meta.get("prop");
			for (String target : targets) {
				if (!new java.io.File(target).isFile())
					throw new IOException("File not found : " + target);
			}
			writeMessage(Map.of("status", "ok"), out);

			expectReady(readMessage(in));
			String encoding = prop == null || prop.get("ENCODING") == null ? "UTF-8" : (String) prop.get("ENCODING");
			String delimiter = prop == null || prop.get("DELIMITER") == null ? "," : (String) prop.get("DELIMITER");
			for (String target : targets) {
				try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(target), encoding))) {
					String line;
					while ((line = r.readLine()) != null) {
						List<String> values = "csv".equals(format) ? splitCsv(line, delimiter, columns.size())
								: cutFixed(line, columns);
						for (String v : values) {
							byte[] data = v.getBytes(StandardCharsets.UTF_8);
							out.write(converter.intToByte(data.length));
							out.write(data);
						}
					}
				}
			}
			out.write(0xFF);
			out.flush();

			expectReady(readMessage(in));
			writeMessage(Map.of("status", "ok", "serverWrittenBytes", out.count, "serverReadBytes", in.count), out);
		} catch (IOException | RuntimeException e) {
			writeMessage(Map.of("status", "error", "message", String.valueOf(e.getMessage())), out);
		} finally {
			out.close();
		}
	}

	private static List<String> splitCsv(String line, String delimiter, int columnCount) {
		String[] parts = line.split(Pattern.quote(delimiter), -1);
		List<String> values = new ArrayList<String>(columnCount);
		for (int i = 0; i < columnCount; i++)
			values.add(i < parts.length ? parts[i] : "");
		return values;
	}

	private static List<String> cutFixed(String line, List<Map<String, Object>> columns) {
		List<String> values = new ArrayList<String>(columns.size());
		int pos = 0;
		for (Map<String, Object> column : columns) {
			int end = Math.min(line.length(), pos + ((Number) column.get("maxLength")).intValue());
			values.add(pos < end ? line.substring(pos, end) : "");
			pos = end;
		}
		return values;
	}

	private static void expectReady(Map<String, Object> message) throws IOException {
		if (!"ready".equals(message.get("status")))
			throw new IOException("Expected status ready, got " + message.get("status"));
	}

	private static void writeMessage(Map<String, Object> message, OutputStream out) throws IOException {
		out.write(JsonOutput.toJson(message).getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	/**
	 * Messages carry no length, so one ends where its outermost brace closes; braces inside strings
	 * don't count.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> readMessage(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int depth = 0;
		boolean inString = false;
		boolean escaped = false;
		int b;
		while ((b = in.read()) != -1) {
			if (depth == 0 && b != '{')
				throw new IOException("Expected a JSON object, got byte " + b);
			buf.write(b);
			if (inString) {
				if (escaped)
					escaped = false;
				else if (b == '\\')
					escaped = true;
				else if (b == '"')
					inString = false;
			} else if (b == '"') {
				inString = true;
			} else if (b == '{') {
				depth++;
			} else if (b == '}' && --depth == 0) {
				return (Map<String, Object>) new JsonSlurper().parseText(buf.toString(StandardCharsets.UTF_8));
			}
		}
		throw new IOException("Connection closed inside a message");
	}

	private static class CountingIn extends FilterInputStream {
		long count;

		CountingIn(InputStream in) {
			super(in);
		}

		@Override
		public int read() throws IOException {
			int b = super.read();
			if (b != -1)
				count++;
			return b;
		}
	}

	private static class CountingOut extends FilterOutputStream {
		long count;

		CountingOut(OutputStream out) {
			super(out);
		}

		@Override
		public void write(int b) throws IOException {
			super.write(b);
			count++;
		}
	}

	/**
	 * Runs the server in the foreground: java ... RemoteFileServiceStandIn [port]
	 */
	public static void main(String[] args) throws Exception {
		RemoteFileServiceStandIn s = new RemoteFileServiceStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Listening on 127.0.0.1:" + s.getPort());
		Thread.currentThread().join();
	}
}
