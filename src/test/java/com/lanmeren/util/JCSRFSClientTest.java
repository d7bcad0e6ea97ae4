/*
 * Tests JCSRFSClient against a RemoteFileServiceStandIn server on a free loopback port, and the
 * DMByteLenConverter headers and record encoding that the exchange uses. The server splits csv
 * lines at the DELIMITER property and cuts fixed_char lines by each column's maxLength. It then
 * sends every value as a length header plus UTF-8 bytes, ending with the byte 0xFF. The client
 * must turn these into records read back with poll. The server takes one connection at a time, so
 * the clients below run one after another.
 */
package com.lanmeren.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.util.DMByteLenConverter;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JCSRFSClientTest {

	@TempDir
	Path dir;

	/**
	 * Builds the columns id and name with widths[0] and widths[1] as maxLength, which the server
	 * uses as fixed_char widths; fewer than two widths throws ArrayIndexOutOfBoundsException.
	 */
	private static List<DMMetaColumn> columns(int... widths) {
		DMMetaColumn id = new DMMetaColumn();
		id.setColumnName("id");
		id.setMaxLength(widths[0]);
		DMMetaColumn name = new DMMetaColumn();
		name.setColumnName("name");
		name.setMaxLength(widths[1]);
		return List.of(id, name);
	}

	private static String row(IDMRecord r) {
		return r.getData(0) + "|" + r.getData(1);
	}

	@Test
	void csvAndFixedFilesArriveAsRecords() throws Exception {
		Path csv = dir.resolve("a.csv");
		// Row 2 is far longer than name's maxLength of 10, and row 3 has no delimiter; the server
		// sends a missing trailing value as an empty one, so row 3 reads "3|".
		Files.writeString(csv, "1;alpha\n2;" + "x".repeat(300) + "\n3\n");
		Path fixed = dir.resolve("b.txt");
		// Widths 2 and 5 cut "01bob  " into "01" and "bob  ", keeping the trailing spaces.
		Files.writeString(fixed, "01bob  \n02carol\n");
		Properties p = new Properties();
		p.setProperty("DELIMITER", ";");
		try (RemoteFileServiceStandIn server = new RemoteFileServiceStandIn(0)) {
			try (JCSRFSClient c = new JCSRFSClient(JCSRFSClient.FORMAT_CSV, columns(5, 10), List.of(csv.toString()), p, false)) {
				// execute must finish the whole exchange before it returns, so the client is
				// already terminated and not alive.
				c.execute("127.0.0.1", server.getPort());
				assertTrue(c.isTerminated());
				assertFalse(c.isAlive());
				assertEquals("1|alpha", row(c.poll()));
				// csv values are not cut to maxLength: all 300 characters arrive.
				assertEquals("2|" + "x".repeat(300), row(c.poll()));
				assertEquals("3|", row(c.poll()));
				assertFalse(c.hasRecord());
				// A second execute on the same client must throw.
				assertThrows(RuntimeException.class, () -> c.execute("127.0.0.1", server.getPort()));
			}
			try (JCSRFSClient c = new JCSRFSClient(JCSRFSClient.FORMAT_FIXED_CHAR, columns(2, 5), List.of(fixed.toString()), new Properties(), false)) {
				c.execute("127.0.0.1", server.getPort());
				assertEquals("01|bob  ", row(c.poll()));
				assertEquals("02|carol", row(c.poll()));
				// Once the records run out, poll returns null instead of waiting.
				assertNull(c.poll());
			}
			// A missing file makes the server answer the meta info with an error status.
			try (JCSRFSClient c = new JCSRFSClient(JCSRFSClient.FORMAT_CSV, columns(5, 10), List.of(dir.resolve("none.csv").toString()), p, false)) {
				// The server's error names the missing path, and the client must carry it into the
				// exception message.
				RuntimeException e = assertThrows(RuntimeException.class, () -> c.execute("127.0.0.1", server.getPort()));
				assertTrue(e.getMessage().contains("none.csv"), e.getMessage());
			}
		}
		// An unknown format fails in the constructor, before any connection is made.
		assertThrows(RuntimeException.class, () -> new JCSRFSClient("xml", columns(1, 1), List.of(), new Properties(), false));
	}

	@Test
	void byteLenConverterRoundTripsHeadersNullsAndRecords() throws Exception {
		DMByteLenConverter conv = new DMByteLenConverter();
		// Values on either side of several boundaries check that the length getByteCount reads
		// from the first byte matches the header, and that the header decodes to the same number.
		for (int n : new int[] { 0, 62, 63, 0x3FFF, 0x4000, 0x1FFFFF, 0x200000, 0x0FFFFFFF }) {
			byte[] h = conv.intToByte(n);
			assertEquals(h.length, conv.getByteCount(h[0]));
			assertEquals(n, conv.byteToInt(h));
			// These bytes have other roles in the exchange: each message opens with '{' and the
			// server ends the value stream with 0xFF.
			assertTrue(h[0] != '?' && h[0] != '{' && h[0] != '[' && h[0] != (byte) 0xFF, "header " + n);
		}
		// One past the largest tested size must be rejected.
		assertThrows(IllegalArgumentException.class, () -> conv.intToByte(0x10000000));

		DMRecord r = new DMRecord();
		r.addData("a".repeat(100));
		r.addData((String) null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		conv.parseDMRecordToByteArray(r, out);
		// Writing the same record twice gives two equal halves, so the first half alone decodes to
		// exactly one record.
		conv.parseDMRecordToByteArray(r, out);
		List<DMMetaColumn> meta = columns(1, 1);
		DMRecord back = conv.parseByteArrayToDMRecord(Arrays.copyOf(out.toByteArray(), out.size() / 2), meta);
		assertEquals("a".repeat(100), back.getData(0));
		// The null value must come back as a null object, not as text.
		assertNull(back.getDataObject(1));
		// With two columns in meta, the four encoded values form two records.
		List<DMRecord> all = conv.parseByteArrayToDMRecords(out.toByteArray(), meta);
		assertEquals(2, all.size());
		assertArrayEquals(new Object[] { "a".repeat(100), null }, all.get(1).data.toArray());
	}
}
