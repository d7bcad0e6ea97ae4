/*
 * Runs one-reader jobs with the NIO variable-length reader, comma-delimited into queue "out", and
 * checks the records that arrive as pipe-joined columns. The job helpers build the plugin props
 * and the column metadata from a compact "NAME:attrs" list, and read runs the job and returns its
 * records. Tests cover plain, gzip, zip, tar.gz and 7z input, password archives, HTTP and command
 * sources, and wildcard names with system columns. They also cover line, encoding and date
 * options, and how read and error counts reach DMContext's static counters.
 */
package com.lanmeren.dm.file.nio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanmeren.dm.JobRunner;
import com.lanmeren.dm.core.DMContext;
import com.sun.net.httpserver.HttpServer;

/**
 * Jobs whose reader takes each input kind the reader accepts; the records reach queue "out".
 */
public class DMVarLenFileNIOReaderTest {

	@TempDir
	Path dir;

	/**
	 * Two comma-delimited lines that every source must turn into RECORDS, with the delimiter
	 * replaced by "|".
	 */
	static final byte[] DATA = "a,1\nb,2\n".getBytes(StandardCharsets.UTF_8);
	static final List<String> RECORDS = Arrays.asList("a|1", "b|2");

	/**
	 * A job whose reader reads file name under path with the extra props; columns are
	 * "NAME:attributes" separated by ",", each text with max 100 unless its attributes say else.
	 */
	private JobRunner job(String path, String name, String props, String columns) {
		// One ':' is appended before splitting at most once, so "K" gives name K with no
		// attributes. "V:max='3'" gives V with max='3' once the extra ':' is removed. Attributes
		// therefore cannot contain ':' or ','. type='text' and max='100' are added only when the
		// attributes do not set them.
		StringBuilder meta = new StringBuilder("<column-meta>");
		for (String c : columns.split(",")) {
			String[] nameAttrs = (c + ":").split(":", 2);
			String attrs = nameAttrs[1].replace(":", "");
			meta.append("<column name='").append(nameAttrs[0]).append("' ").append(attrs)
					.append(attrs.contains("type=") ? "" : " type='text'").append(attrs.contains("max=") ? "" : " max='100'")
					.append("/>");
		}
		// The props follow DELIMITER inside the plugin element. Path and name go into
		// single-quoted attributes of the file element, so neither may contain a quote.
		return new JobRunner(dir).queue("out").raw(
				"<plugin id='r' class='com.lanmeren.dm.file.nio.DMVarLenFileNIOReader' jar=''><queue>out</queue>"
						+ "<prop name='DELIMITER' value=','/>" + props + "</plugin>",
				"<reader id='r'><file path='" + path + "' name='" + name + "'/>" + meta + "</column-meta></reader>");
	}

	/**
	 * The file is taken from the temp directory.
	 */
	private JobRunner job(String name, String props, String columns) {
		return job(dir.toString(), name, props, columns);
	}

	private List<String> read(String name, String props, String columns) throws Exception {
		return job(name, props, columns).run();
	}

	private static String prop(String name, String value) {
		return "<prop name='" + name + "' value='" + value + "'/>";
	}

	/**
	 * Runs an external tool in the temp directory with this process's console and fails unless it
	 * exits with 0.
	 */
	private void exec(String... cmd) throws Exception {
		assertEquals(0, new ProcessBuilder(cmd).directory(dir.toFile()).inheritIO().start().waitFor());
	}

	@Test
	public void readsPlainAndCompressedFiles() throws Exception {
		Files.write(dir.resolve("d.txt"), DATA);
		// DATA is gzipped in memory and written out only after the stream closes, so the gzip
		// trailer is included.
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		try (OutputStream out = new GZIPOutputStream(gz)) {
			out.write(DATA);
		}
		Files.write(dir.resolve("d.gz"), gz.toByteArray());
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dir.resolve("d.zip")))) {
			zip.putNextEntry(new ZipEntry("d.txt"));
			zip.write(DATA);
		}
		// The entry size must be set before its bytes are written, and the tar stream is itself
		// gzipped to form d.tgz.
		try (TarArchiveOutputStream tar = new TarArchiveOutputStream(
				new GZIPOutputStream(Files.newOutputStream(dir.resolve("d.tgz"))))) {
			TarArchiveEntry entry = new TarArchiveEntry("d.txt");
			entry.setSize(DATA.length);
			tar.putArchiveEntry(entry);
			tar.write(DATA);
			tar.closeArchiveEntry();
		}
		for (String name : new String[] { "d.txt", "d.gz", "d.zip", "d.tgz" })
			assertEquals(RECORDS, read(name, "", "K,V"), name);
	}

	/** 7-Zip-JBinding's native part covers x86 Linux only, so this runs where it is loaded. */
	@Test
	public void readsSevenZipAndPasswordProtectedArchives() throws Exception {
		assumeTrue(System.getProperty("os.arch").matches("amd64|x86_64|x86|i386"),
				"7-Zip-JBinding 16.02-2.01 has native code for x86 Linux only");
		Files.write(dir.resolve("d.txt"), DATA);
		// The 7z and zip command-line tools must be installed. p.7z and p.zip use the same
		// password the reader is given below.
		exec("7z", "a", "-bd", "-bso0", "d.7z", "d.txt");
		exec("7z", "a", "-bd", "-bso0", "-psecret", "p.7z", "d.txt");
		exec("zip", "-q", "-P", "secret", "p.zip", "d.txt");
		assertEquals(RECORDS, read("d.7z", "", "K,V"));
		String pw = prop("ZIP_PASSWORD_PROTECTED", "true") + prop("ZIP_PASSWORD", "secret");
		assertEquals(RECORDS, read("p.7z", pw, "K,V"));
		assertEquals(RECORDS, read("p.zip", pw, "K,V"));
		// With the wrong password nothing is read and the reader's return code is non-zero.
		JobRunner wrong = job("p.zip", prop("ZIP_PASSWORD_PROTECTED", "true") + prop("ZIP_PASSWORD", "wrong"), "K,V");
		assertEquals(Arrays.asList(), wrong.run());
		assertNotEquals(0, wrong.returnCodes.get("r"));
	}

	/** The file element's path and name are joined with "/"; in a command "^/" stands for a space. */
	@Test
	public void readsHttpAndCommandOutput() throws Exception {
		// Port 0 lets the system pick a free port, which getAddress reports for the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/d.txt", x -> {
			x.sendResponseHeaders(200, DATA.length);
			x.getResponseBody().write(DATA);
			x.close();
		});
		server.start();
		try {
			assertEquals(RECORDS, job("http://127.0.0.1:" + server.getAddress().getPort(), "d.txt", "", "K,V").run());
		} finally {
			// Stopped in finally so that a failing read does not leave the server running.
			server.stop(0);
		}
		Files.write(dir.resolve("d.txt"), DATA);
		// Joining gives "exe:cat^/" plus the absolute path, so the "^/" becomes a space and the
		// command is cat followed by the file's path.
		assertEquals(RECORDS, job("exe:cat^", dir.resolve("d.txt").toString(), "", "K,V").run());
	}

	@Test
	public void wildcardReadsSeveralFilesWithTheirNamesInSystemColumns() throws Exception {
		Files.write(dir.resolve("x1.csv"), "a\n".getBytes());
		Files.write(dir.resolve("x2.csv"), "b\n".getBytes());
		Files.write(dir.resolve("y.csv"), "c\n".getBytes());
		// x?.csv matches x1.csv and x2.csv but not y.csv. %DATAFILE% takes each file's name, and
		// the FIXED column comes out as "FIXED".
		List<String> records = read("x?.csv", "", "K,%DATAFILE%:type='system' ,FIXED:type='system'");
		// The order in which matched files are read is not fixed, so the records are sorted before
		// comparing.
		records.sort(null);
		assertEquals(Arrays.asList("a|x1.csv|FIXED", "b|x2.csv|FIXED"), records);
	}

	@Test
	public void lineOptionsEncodingAndDateFormats() throws Exception {
		Files.write(dir.resolve("h.txt"), "head,er\r\n\r\nb,2\r\nc,3\r\nd,4\r\n".getBytes());
		// The header and the blank line produce no records, and LIMITED_RECORD 2 stops after
		// "c,3"; the lines end in CRLF.
		assertEquals(Arrays.asList("b|2", "c|3"), read("h.txt", prop("START_RECORD_LINE", "2")
				+ prop("IGNORE_EMPTYLINE", "true") + prop("LIMITED_RECORD", "2"), "K,V"));

		Files.write(dir.resolve("cr.txt"), "a,1\rb,2\r".getBytes());
		// A lone CR also ends a record.
		assertEquals(RECORDS, read("cr.txt", "", "K,V"));

		Files.write(dir.resolve("l1.txt"), "caf\u00e9,abcdef\n".getBytes(StandardCharsets.ISO_8859_1));
		// é is one byte in ISO-8859-1 and decodes through ENCODING. With TRIM_DATA set, "abcdef"
		// is cut to max 3 instead of failing.
		assertEquals(Arrays.asList("caf\u00e9|abc"), read("l1.txt", prop("ENCODING", "ISO-8859-1")
				+ prop("TRIM_DATA", "true"), "K,V:max='3'"));

		Files.write(dir.resolve("dt.txt"), "20240105\n".getBytes());
		// The date parsed with informat yyyyMMdd is written back in outformat.
		assertEquals(Arrays.asList("2024-01-05"), read("dt.txt", "",
				"D:type='date' informat='yyyyMMdd' outformat='yyyy-MM-dd'"));
	}

	@Test
	public void errorCountsReachTheContextOnce() throws Exception {
		Files.write(dir.resolve("e.txt"), "a,1\nb,22\nc,3\n".getBytes());
		// The static counters accumulate across jobs in the same JVM, so the assertions compare
		// differences from these snapshots.
		long read = DMContext.record_read, error = DMContext.record_error3;
		JobRunner job = job("e.txt", prop("IGNORE_ERROR", "true") + prop("IGNORE_ERROR_COUNT", "5"), "K,V:max='1'");
		// "22" is longer than max 1, so with IGNORE_ERROR and a limit of 5, "b,22" is skipped:
		// three records are read and the error is counted once.
		assertEquals(Arrays.asList("a|1", "c|3"), job.run());
		assertEquals(3, DMContext.record_read - read);
		assertEquals(1, DMContext.record_error3 - error);

		read = DMContext.record_read;
		// Without IGNORE_ERROR the job stops at the bad record after reading two records and
		// returns a non-zero code.
		job = job("e.txt", "", "K,V:max='1'");
		job.run();
		assertNotEquals(0, job.returnCodes.get("r"));
		assertEquals(2, DMContext.record_read - read);
	}
}
