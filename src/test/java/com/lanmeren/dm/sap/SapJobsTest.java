/*
 * Runs whole SAP jobs through ProgramRun and checks both the records the jobs write and the SAP
 * tables they change. Before each test, system() creates the sap folder with table KNA1, and tests
 * add further tables (.csv, a header of column names with an optional :TYPE, then one row per
 * line) and function definitions (.function, key=value lines) with write. Each test assembles the
 * wrapper XML from prop, queue, fileWriter and the SAP plug-in elements, plus the reader,
 * transformer and writer elements, then calls run, which writes job.xml, runs the program with a
 * system property naming the sap folder and saves its console output for log(). Results are read
 * back from dir/out as |-separated lines and from the sap table files.
 */
package com.lanmeren.dm.sap;


import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanmeren.dm.ProgramRun;

/**
 * SAP jobs run by the program itself (DMWrapper in its own process) against the local SAP system
 * of the JCo stand-in, whose tables and functions are files in a temporary folder.
 */
class SapJobsTest {

	/** Logon properties of the local SAP system. */
	private static final String LOGON = prop("SAPSYSTEMNAME", "DEV") + prop("SAPHOSTIP", "127.0.0.1")
			+ prop("SAPCLIENT", "100") + prop("SAPSYSTEMNUMBER", "00") + prop("USERID", "dm") + prop("PASSWORD", "dm");

	/**
	 * Working folder of each run: job.xml, log.txt, the out folder and any joiner source files.
	 */
	@TempDir
	Path dir;

	/**
	 * Folder holding the SAP tables and function definitions, created fresh for each test inside
	 * dir.
	 */
	private Path sap;

	@BeforeEach
	void system() throws Exception {
		sap = Files.createDirectory(dir.resolve("sap"));
		// Four customers; UMSATZ is typed BCD, and the quoted "Beta, Inc" keeps its comma inside
		// one field.
		write("KNA1.csv", "KUNNR,NAME1,ORT01,UMSATZ:BCD", "1001,Alpha,Taipei,12.50", "1002,\"Beta, Inc\",Tainan,-3",
				"1003,Gamma,Taipei,7", "1004,Delta,Kaohsiung,5");
	}

	@Test
	void tableReaderPagesThroughTheWhereClause() throws Exception {
		// The WHERE clause spans two lines (&#10;) and escapes < as &lt; because prop inserts
		// values into the XML unchanged; BUFFER_SIZE 2 against three matching rows means the rows
		// arrive in more than one batch.
		String job = queue("q1", "") + "<plugin id=\"read\" class=\"com.lanmeren.dm.sap.SapTableReader\" jar=\"\"><queue>q1</queue>"
				+ LOGON + prop("TABLE_NAME", "KNA1") + prop("SQL_WHERE_CLAUSE", "ORT01 = 'Taipei'&#10;OR UMSATZ &lt; 0")
				+ prop("BUFFER_SIZE", "2") + "</plugin>" + fileWriter("out", "q1");
		// Only KUNNR, NAME1 and UMSATZ are listed, so ORT01 is left out of the output records.
		String reader = "<reader id=\"read\"><column-meta>" + column("text", "KUNNR") + column("text", "NAME1")
				+ column("decimal", "UMSATZ") + "</column-meta></reader>";

		// The log is passed as the assertion message so a failing run shows the program's output.
		assertEquals(0, run(job, reader + fileOf("out", "kna1.txt")), log());
		// 1001 and 1003 match ORT01 = 'Taipei' and 1002 matches UMSATZ < 0 (-3); 1004 in Kaohsiung
		// with 5 matches neither.
		assertEquals(Arrays.asList("1001|Alpha|12.50", "1002|Beta, Inc|-3", "1003|Gamma|7"), out("kna1.txt"));
	}

	@Test
	void functionReaderSendsParamAndParamtableAndReadsEachTable() throws Exception {
		write("ZNOTE.csv", "KUNNR,TEXT", "1001,old note");
		// Z_CUSTOMER_READ takes a 10-character KUNNR import and has two tables, CUSTOMER backed by
		// KNA1 and NOTES backed by ZNOTE.
		write("Z_CUSTOMER_READ.function", "description=Customer and notes", "import.KUNNR=CHAR:10", "table.CUSTOMER=KNA1",
				"table.NOTES=ZNOTE");
		// With usedatastore false the param and the paramtable row take their values straight from
		// the value attributes.
		String job = queue("q1", "") + "<plugin id=\"read\" class=\"com.lanmeren.dm.sap.SapFunctionReader\" jar=\"\"><queue>q1</queue>"
				+ LOGON + prop("READ_FUNCTION", "Z_CUSTOMER_READ") + "<param name=\"KUNNR\" value=\"1002\"/>"
				+ "<paramtable name=\"NOTES\" type=\"table\" usedatastore=\"false\" datastorename=\"\"><row>"
				+ "<col id=\"1\" name=\"KUNNR\" value=\"1002\"/><col id=\"2\" name=\"TEXT\" value=\"call back\"/></row></paramtable>"
				+ "</plugin>" + fileWriter("out", "q1");
		// Output columns are qualified as TABLE.COLUMN, and TABLENAME says which table each record
		// came from.
		String reader = "<reader id=\"read\"><column-meta>" + column("text", "TABLENAME") + column("text", "CUSTOMER.KUNNR")
				+ column("text", "CUSTOMER.NAME1") + column("text", "NOTES.TEXT") + "</column-meta></reader>";

		assertEquals(0, run(job, reader + fileOf("out", "read.txt")), log());
		// Each table yields its own records with the columns of the other table left empty:
		// CUSTOMER holds only 1002, and NOTES only the note sent in.
		assertEquals(Arrays.asList("CUSTOMER|1002|Beta, Inc|", "NOTES|||call back"), out("read.txt"));
		// The paramtable row sent with the call is appended to ZNOTE after the existing row.
		assertEquals(Arrays.asList("KUNNR,TEXT", "1001,old note", "1002,call back"), lines(sap.resolve("ZNOTE.csv")));
	}

	@Test
	void functionReaderTakesParamAndParamtableFromJoinerDataStores() throws Exception {
		write("ZNOTE.csv", "KUNNR,TEXT");
		write("Z_CUSTOMER_READ.function", "import.KUNNR=CHAR:10", "table.CUSTOMER=KNA1", "table.NOTES=ZNOTE");
		// Joiner sources: cust holds the single key 1003, notes holds two comma-separated rows.
		Files.write(dir.resolve("cust.csv"), Arrays.asList("1003"));
		Files.write(dir.resolve("notes.csv"), Arrays.asList("1003,first", "1004,second"));
		String joiners = "";
		// One PluginTransformerJoinerFile per source, registered under JOINER_REF_NAME so the SAP
		// reader can refer to it by name.
		for (String ds : new String[] { "cust", "notes" })
			joiners += "<plugin id=\"" + ds + "\" class=\"com.lanmeren.dm.plugin.PluginTransformerJoinerFile\">"
					+ prop("JOINER_REF_NAME", ds) + prop("SOURCE_TYPE", "FILE") + prop("FILE_PATH", dir.resolve(ds + ".csv").toString())
					+ prop("FILE_TYPE", "vartext") + prop("FILE_DELIMITER", ",") + "</plugin>";
		// @@cust(KUNNR) takes the import value from the cust data store, and usedatastore true
		// fills NOTES from the notes data store, mapping its columns by the header names.
		String job = joiners + queue("q1", "") + "<plugin id=\"read\" class=\"com.lanmeren.dm.sap.SapFunctionReader\" jar=\"\">"
				+ "<queue>q1</queue>" + LOGON + prop("READ_FUNCTION", "Z_CUSTOMER_READ") + "<param name=\"KUNNR\" value=\"@@cust(KUNNR)\"/>"
				+ "<paramtable name=\"NOTES\" type=\"table\" usedatastore=\"true\" datastorename=\"notes\">"
				+ "<header><col name=\"KUNNR\"/><col name=\"TEXT\"/></header></paramtable></plugin>" + fileWriter("out", "q1");
		// The joiners' column metas name their fields (KUNNR, TEXT) so the header and
		// @@cust(KUNNR) can find them.
		String elements = "<transformer id=\"cust\"><column-meta>" + column("text", "KUNNR") + "</column-meta></transformer>"
				+ "<transformer id=\"notes\"><column-meta>" + column("text", "KUNNR") + column("text", "TEXT")
				+ "</column-meta></transformer><reader id=\"read\"><column-meta>" + column("text", "TABLENAME")
				+ column("text", "CUSTOMER.NAME1") + column("text", "NOTES.TEXT") + "</column-meta></reader>" + fileOf("out", "read.txt");

		assertEquals(0, run(job, elements), log());
		// KUNNR 1003 selects Gamma, and only the 'first' note comes back as a record.
		assertEquals(Arrays.asList("CUSTOMER|Gamma|", "NOTES||first"), out("read.txt"));
		// Both data store rows are appended to ZNOTE even though only one was returned.
		assertEquals(Arrays.asList("KUNNR,TEXT", "1003,first", "1004,second"), lines(sap.resolve("ZNOTE.csv")));
	}

	@Test
	void functionWriterTakesImportsFromQueuesAndExportsToQueues() throws Exception {
		write("ZSRC.csv", "ITEM,QTY", "A,3", "B,5");
		write("ZITEM.csv", "ITEM,QTY:INT");
		// Z_ORDER_SAVE takes a KNA1-shaped HEADER structure and an ITEMS table backed by ZITEM,
		// and exports a CUST structure and RCODE, whose value is fixed to OK.
		write("Z_ORDER_SAVE.function", "import.HEADER=STRUCTURE:KNA1", "export.CUST=STRUCTURE:KNA1", "export.RCODE=CHAR:2",
				"export.RCODE.value=OK", "table.ITEMS=ZITEM");
		// rightendname binds an input queue to a function import (qh -> HEADER, qi -> ITEMS), and
		// leftendname binds an output queue to an export (CUST, RCODE, ITEMS).
		String job = queue("qh", "rightendname=\"HEADER\"") + queue("qi", "rightendname=\"ITEMS\"")
				+ queue("qc", "leftendname=\"CUST\"") + queue("qr", "leftendname=\"RCODE\"") + queue("qo", "leftendname=\"ITEMS\"")
				+ "<plugin id=\"head\" class=\"com.lanmeren.dm.sap.SapTableReader\" jar=\"\"><queue>qh</queue>" + LOGON
				+ prop("TABLE_NAME", "KNA1") + prop("SQL_WHERE_CLAUSE", "KUNNR = '1003'") + "</plugin>"
				+ "<plugin id=\"items\" class=\"com.lanmeren.dm.sap.SapTableReader\" jar=\"\"><queue>qi</queue>" + LOGON
				+ prop("TABLE_NAME", "ZSRC") + "</plugin>"
				+ "<plugin id=\"save\" class=\"com.lanmeren.dm.sap.SapFunctionWriter\">"
				+ "<inputqueue>qh</inputqueue><inputqueue>qi</inputqueue>"
				+ "<outputqueue>qc</outputqueue><outputqueue>qr</outputqueue><outputqueue>qo</outputqueue>"
				+ LOGON + prop("WRITE_FUNCTION", "Z_ORDER_SAVE")
				+ "<sapimport><paramtable name=\"HEADER\" type=\"STRUCTURE\"><row><col name=\"KUNNR\"/><col name=\"NAME1\"/></row>"
				+ "</paramtable></sapimport>"
				+ "<saptableimport><paramtable name=\"ITEMS\"><header><col name=\"ITEM\"/><col name=\"QTY\"/></header>"
				+ "<row><col name=\"ITEM\"/><col name=\"QTY\"/></row></paramtable></saptableimport>"
				+ "<sapexport><paramtable name=\"CUST\" type=\"STRUCTURE\"><header><col name=\"KUNNR\"/><col name=\"ORT01\"/>"
				+ "</header></paramtable></sapexport>"
				+ "<sapexport><paramtable name=\"RCODE\"><header><col name=\"RCODE\"/></header></paramtable></sapexport>"
				+ "<saptableexport><paramtable name=\"ITEMS\"><header><col name=\"ITEM\"/><col name=\"QTY\"/></header></paramtable>"
				+ "</saptableexport></plugin>"
				+ fileWriter("cust", "qc") + fileWriter("rcode", "qr") + fileWriter("stored", "qo");
		// The writer element for save is empty; everything it needs sits in its plug-in element.
		String elements = "<reader id=\"head\"><column-meta>" + column("text", "KUNNR") + column("text", "NAME1")
				+ "</column-meta></reader><reader id=\"items\"><column-meta>" + column("text", "ITEM") + column("text", "QTY")
				+ "</column-meta></reader><writer id=\"save\"/>" + fileOf("cust", "cust.txt") + fileOf("rcode", "rcode.txt")
				+ fileOf("stored", "stored.txt");

		assertEquals(0, run(job, elements), log());
		// The CUST export carries KUNNR and ORT01 of customer 1003, whose record came in as
		// HEADER.
		assertEquals(Arrays.asList("1003|Taipei"), out("cust.txt"));
		assertEquals(Arrays.asList("OK"), out("rcode.txt"));
		// The ITEMS rows taken from qi come back out through the ITEMS export queue and are also
		// stored in ZITEM.
		assertEquals(Arrays.asList("A|3", "B|5"), out("stored.txt"));
		assertEquals(Arrays.asList("ITEM,QTY:INT", "A,3", "B,5"), lines(sap.resolve("ZITEM.csv")));
		// the writer's close() reports the records it took from its input queues
		assertTrue(log().contains("<insert>3</insert>"), log());
	}

	/** An export queue bound in a later slot, with slot 0 empty, is closed at the end too. */
	@Test
	void functionWriterClosesAnExportQueueOfALaterSlot() throws Exception {
		// Z_PING has no imports or tables, only the RCODE export with the value OK.
		write("Z_PING.function", "export.RCODE=CHAR:2", "export.RCODE.value=OK");
		// The empty first outputqueue leaves slot 0 unbound, so qr occupies slot 1.
		String job = queue("qr", "leftendname=\"RCODE\"") + "<plugin id=\"save\" class=\"com.lanmeren.dm.sap.SapFunctionWriter\">"
				+ "<outputqueue></outputqueue><outputqueue>qr</outputqueue>" + LOGON + prop("WRITE_FUNCTION", "Z_PING")
				+ "<sapexport><paramtable name=\"RCODE\"><header><col name=\"RCODE\"/></header></paramtable></sapexport></plugin>"
				+ fileWriter("rcode", "qr");

		// The run exits 0 and the rcode file holds the exported OK.
		assertEquals(0, run(job, "<writer id=\"save\"/>" + fileOf("rcode", "rcode.txt")), log());
		assertEquals(Arrays.asList("OK"), out("rcode.txt"));
	}

	@Test
	void failingCallsFailTheJob() throws Exception {
		write("ZITEM.csv", "ITEM,QTY:INT");
		// NO_CUSTOMER is raised when KUNNR = ''; the writer supplies no KUNNR import, so the call
		// always raises it.
		write("Z_ORDER_CHECK.function", "import.KUNNR=CHAR:10", "table.ITEMS=ZITEM", "exception.NO_CUSTOMER=KUNNR = ''");
		// This writer has no queues; its only input is one literal ITEMS row given in the value
		// attributes.
		String writer = "<plugin id=\"save\" class=\"com.lanmeren.dm.sap.SapFunctionWriter\">" + LOGON
				+ prop("WRITE_FUNCTION", "Z_ORDER_CHECK")
				+ "<saptableimport><paramtable name=\"ITEMS\"><header><col name=\"ITEM\"/><col name=\"QTY\"/></header>"
				+ "<row><col name=\"ITEM\" value=\"A\"/><col name=\"QTY\" value=\"1\"/></row></paramtable></saptableimport></plugin>";
		// A function exception ends the run with exit code 15 and the exception name in the log.
		assertEquals(15, run(writer, "<writer id=\"save\"/>"), log());
		assertTrue(log().contains("NO_CUSTOMER"), log());
		// ZITEM keeps only its header, so the failed call stored none of its table rows.
		assertEquals(Arrays.asList("ITEM,QTY:INT"), lines(sap.resolve("ZITEM.csv")));

		// A table reader pointed at a table the sap folder does not have.
		String reader = queue("q1", "") + "<plugin id=\"read\" class=\"com.lanmeren.dm.sap.SapTableReader\" jar=\"\"><queue>q1</queue>"
				+ LOGON + prop("TABLE_NAME", "NO_SUCH_TABLE") + "</plugin>" + fileWriter("out", "q1");
		String elements = "<reader id=\"read\"><column-meta>" + column("text", "KUNNR") + "</column-meta></reader>"
				+ fileOf("out", "none.txt");
		// The failed table read ends the run with exit code 13.
		assertEquals(13, run(reader, elements), log());
		assertTrue(log().contains("Failed to read table 'NO_SUCH_TABLE'") && log().contains("TABLE_NOT_AVAILABLE"), log());
	}

	// ------------------------------------------------------------------ job building

	private static String prop(String name, String value) {
		// The value goes into the attribute unescaped, so callers pass XML-escaped text such as
		// &lt; and &#10;.
		return "<prop name=\"" + name + "\" value=\"" + value + "\"/>";
	}

	private static String queue(String id, String ends) {
		// A FixedSizeQueue holding 100 records; ends holds extra attributes such as rightendname
		// or leftendname, or is empty.
		return "<dataqueue id=\"" + id + "\" class=\"com.lanmeren.dm.dataqueue.FixedSizeQueue\" size=\"100\" " + ends + "/>";
	}

	private static String column(String type, String name) {
		// Every column gets max 60 so the sample values fit.
		return "<column type=\"" + type + "\" name=\"" + name + "\" max=\"60\"/>";
	}

	/** A Groovy file writer plug-in that writes each record of the queue as one |-separated line. */
	private static String fileWriter(String id, String queue) {
		// initScript creates the parent folder and opens outputFilePath, executeScript joins
		// fields 0 to size-1 with the delimiter, and uninitScript closes the file; &#10; separates
		// the script lines and &lt; writes the < of Groovy's 0..< range.
		return "<plugin id=\"" + id + "\" class=\"com.lanmeren.dm.groovy.executor.DMGroovyFileWriter\"><queue>" + queue
				+ "</queue>" + prop("DELIMITER", "|") + prop("IS_DMRECORD", "true")
				+ prop("GROOVY_SCRIPT", "def out&#10;def initScript() { new File(outputFilePath).parentFile.mkdirs();"
						+ " out = new File(outputFilePath).newWriter() }&#10;def executeScript() { out.writeLine((0..&lt;dmrecord.size())"
						+ ".collect { dmrecord.getData(it) }.join(delimiter)) }&#10;def uninitScript() { out.close() }")
				+ "</plugin>";
	}

	private static String fileOf(String writerId, String name) {
		// The path is relative to the run folder, so the files end up in dir/out, where out()
		// reads them.
		return "<writer id=\"" + writerId + "\"><file path=\"out\" name=\"" + name + "\"/></writer>";
	}

	/** Runs DMWrapper on the job in its own JVM, in the temporary folder; returns the exit code. */
	private int run(String wrapper, String elements) throws Exception {
		Path job = dir.resolve("job.xml");
		Files.writeString(job, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<job><dm><wrapper>" + wrapper + "</wrapper>"
				+ elements + "</dm></job>");
		// The SAP plug-ins find their tables through the system property pointing at sap; dir is
		// the working folder of the program.
		ProgramRun r = ProgramRun.run(dir, null, "-Dsap.standin.dir=" + sap, "-config", job.toString());
		// Saving the output lets log() read it after the run, including from assertion messages.
		Files.writeString(dir.resolve("log.txt"), r.output);
		return r.exit;
	}

	private String log() throws Exception {
		// Returns the console output of the latest run.
		return Files.readString(dir.resolve("log.txt"));
	}

	private List<String> out(String name) throws Exception {
		// Reads a file written by a fileWriter/fileOf pair.
		return lines(dir.resolve("out").resolve(name));
	}

	private static List<String> lines(Path file) throws Exception {
		return Files.readAllLines(file, StandardCharsets.UTF_8);
	}

	private void write(String name, String... lines) throws Exception {
		// Each argument becomes one line of the file in the sap folder; for tables the first is
		// the header.
		Files.write(sap.resolve(name), Arrays.asList(lines), StandardCharsets.UTF_8);
	}
}
