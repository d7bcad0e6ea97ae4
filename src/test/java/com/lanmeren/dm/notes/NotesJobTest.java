package com.lanmeren.dm.notes;


import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanmeren.dm.ProgramRun;

/**
 * Notes jobs run as the program runs them (DMWrapper in its own process) against the Domino
 * stand-in in stubs/, whose databases are the XML files in the folder named by the system
 * property domingo.standin.dir.
 */
public class NotesJobTest {
	@TempDir
	Path dir;

	private static final String DB_HEAD = "<database title=\"Orders\" categories=\"Sales\">\n"
			+ "<form name=\"Order\"><field name=\"OrderNo\" required=\"true\"/><field name=\"Due\" type=\"datetime\"/></form>\n"
			+ "<view name=\"vOrders\" selection='Form=\"Order\"'/>\n"
			+ "<agent name=\"CloseAll\" selection='Form=\"Order\" &amp; Status=\"New\"'><set item=\"Status\" value=\"Closed\"/></agent>\n";

	private static final String DOCS = "<document noteid=\"8F6\" unid=\"AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA1\"><item name=\"Form\"><text>Order</text></item>"
			+ "<item name=\"OrderNo\"><text>A1</text></item><item name=\"Status\"><text>New</text></item></document>\n"
			+ "<document noteid=\"8FA\" unid=\"AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA2\"><item name=\"Form\"><text>Order</text></item>"
			+ "<item name=\"OrderNo\"><text>A2</text></item><item name=\"Status\"><text>New</text></item></document>\n";

	private static final String GROOVY_OUT = "def out&#10;def initScript() { out = new File(outputFilePath).newWriter() }&#10;"
			+ "def executeScript() { out.writeLine((0..&lt;dmrecord.size()).collect { dmrecord.getData(it) }.join(delimiter)) }&#10;"
			+ "def uninitScript() { out.close() }";

	private static final String CONNECT = "<prop name=\"NOTESHOSTIP\" value=\"127.0.0.1\"/><prop name=\"NOTESSERVERNAME\" value=\"CN=Local/O=Test\"/>"
			+ "<prop name=\"NOTESDBNAME\" value=\"orders.nsf\"/><prop name=\"USERID\" value=\"tester\"/>";

	@Test
	public void insertJobThenReadJobSeesItsDocuments() throws Exception {
		writeDb("");
		Files.writeString(dir.resolve("in.txt"), "A1|Alice|2024-03-01 14:30:00\n|Nobody|2024-01-01 00:00:00\nA2|Bob|2024-03-02 09:05:00\n");
		String cols = "<column type=\"text\" name=\"ORDERNO\" max=\"10\" key=\"true\" mapping=\"OrderNo\"/>"
				+ "<column type=\"text\" name=\"NAME\" max=\"20\" mapping=\"Customer\"/><column type=\"text\" name=\"DUE\" max=\"20\" mapping=\"Due\"/>";
		assertEquals(0, run(writeJob("NotesInsertWriter", "<prop name=\"USE_FORM\" value=\"Order\"/><prop name=\"COMPUTE_FORM\" value=\"true\"/>", cols)));

		List<String> done = lines("done.csv");
		assertEquals(2, done.size());
		assertEquals(List.of(",Nobody,2024-01-01 00:00:00,,"), lines("failed.csv"));
		String db = Files.readString(dir.resolve("nsf/orders.nsf"));
		for(String line : done) {
			String[] f = line.split(",");
			assertTrue(f[4].matches("[0-9A-F]{32}"), line);
			assertTrue(db.contains("noteid=\"" + f[3] + "\" unid=\"" + f[4] + "\""), line);
		}
		assertTrue(done.get(0).startsWith("A1,Alice,2024-03-01 14:30:00,"));
		assertNotEquals(done.get(0).split(",")[3], done.get(1).split(",")[3]);

		// the read job connects with the server's IOR and converts the date-time item both ways
		Files.writeString(dir.resolve("nsf/diiop_ior.txt"), "IOR:0123abcd");
		String reader = "<plugin id=\"read\" class=\"com.lanmeren.dm.notes.NotesReader\" jar=\"\"><queue>q1</queue>" + CONNECT
				+ "<prop name=\"NOTESIOR\" value=\"IOR:0123abcd\"/><prop name=\"READ_VIEW\" value=\"vOrders\"/><prop name=\"MULTI_RECORD\" value=\"false\"/></plugin>";
		String meta = "<reader id=\"read\"><column-meta><column type=\"text\" name=\"OrderNo\" max=\"10\"/><column type=\"text\" name=\"Customer\" max=\"20\"/>"
				+ "<column type=\"datetime\" name=\"Due\" max=\"20\"/><column type=\"date\" name=\"Due\" max=\"20\"/></column-meta></reader>";
		assertEquals(0, run(job("<dataqueue id=\"q1\" class=\"com.lanmeren.dm.dataqueue.FixedSizeQueue\" size=\"10\"/>" + reader + fileWriter("out", "q1"), meta + fileOut("out"))));
		assertEquals(List.of("A1,Alice,2024-03-01 14:30:00,2024-03-01", "A2,Bob,2024-03-02 09:05:00,2024-03-02"), lines("out.csv"));
	}

	@Test
	public void readerSplitsOrCombinesMultiValueItems() throws Exception {
		writeDb("<document noteid=\"8F6\" unid=\"AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA1\"><item name=\"Form\"><text>Order</text></item>"
				+ "<item name=\"OrderNo\"><text>A1</text></item><item name=\"Tag\"><text>x</text><text>y</text><text>z</text></item></document>");
		String plugins = "<dataqueue id=\"q1\" class=\"com.lanmeren.dm.dataqueue.FixedSizeQueue\" size=\"10\"/>"
				+ "<dataqueue id=\"q2\" class=\"com.lanmeren.dm.dataqueue.FixedSizeQueue\" size=\"10\"/>"
				+ "<plugin id=\"multi\" class=\"com.lanmeren.dm.notes.NotesReader\" jar=\"\"><queue>q1</queue>" + CONNECT
				+ "<prop name=\"READ_VIEW\" value=\"vOrders\"/></plugin>"
				+ "<plugin id=\"combine\" class=\"com.lanmeren.dm.notes.NotesReader\" jar=\"\"><queue>q2</queue>" + CONNECT
				+ "<prop name=\"READ_VIEW\" value=\"vOrders\"/><prop name=\"MULTI_RECORD\" value=\"false\"/><prop name=\"COMBINE_VALUE\" value=\"true\"/>"
				+ "<prop name=\"DELIMITER\" value=\";\"/></plugin>" + fileWriter("outMulti", "q1") + fileWriter("outCombine", "q2");
		String cols = "<column-meta><column type=\"text\" name=\"OrderNo\" max=\"10\"/><column type=\"text\" name=\"Tag\" max=\"10\"/></column-meta>";
		String meta = "<reader id=\"multi\">" + cols + "</reader><reader id=\"combine\">" + cols + "</reader>" + fileOut("outMulti") + fileOut("outCombine");
		assertEquals(0, run(job(plugins, meta)));
		assertEquals(List.of("A1,x", "A1,y", "A1,z"), lines("outMulti.csv"));
		assertEquals(List.of("A1,x;y;z"), lines("outCombine.csv"));
	}

	@Test
	public void updateJobChangesMatchingDocumentsOnly() throws Exception {
		writeDb(DOCS);
		Files.writeString(dir.resolve("in.txt"), "A1|Shipped\nZZ|Shipped\n");
		assertEquals(0, run(writeJob("NotesUpdateWriter", "<prop name=\"USE_FORM\" value=\"Order\"/>", statusColumns())));
		assertEquals(List.of("A1,Shipped,8F6,AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA1"), lines("done.csv"));
		assertEquals(List.of(), lines("failed.csv"));
		assertEquals(List.of("8F6:A1:Shipped", "8FA:A2:New"), documents());
	}

	@Test
	public void deleteJobRemovesMatchingDocumentsOnly() throws Exception {
		writeDb(DOCS);
		Files.writeString(dir.resolve("in.txt"), "A2|\nZZ|\n");
		assertEquals(0, run(writeJob("NotesDeleteWriter", "<prop name=\"USE_FORM\" value=\"Order\"/>", statusColumns())));
		assertEquals(List.of("A2,,8FA,AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA2"), lines("done.csv"));
		assertEquals(List.of("8F6:A1:New"), documents());
	}

	@Test
	public void updateJobWritesOneRowPerMatchingDocument() throws Exception {
		writeDb(DOCS.replace("<text>A2</text>", "<text>A1</text>"));
		Files.writeString(dir.resolve("in.txt"), "A1|Shipped\n");
		assertEquals(0, run(writeJob("NotesUpdateWriter", "<prop name=\"USE_FORM\" value=\"Order\"/>", statusColumns())));
		assertEquals(List.of("A1,Shipped,8F6,AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA1", "A1,Shipped,8FA,AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA2"), lines("done.csv"));
	}

	@Test
	public void deleteJobKeepsDocumentsOfOtherForms() throws Exception {
		writeDb(DOCS.replace("<text>Order</text></item><item name=\"OrderNo\"><text>A2", "<text>Invoice</text></item><item name=\"OrderNo\"><text>A1"));
		Files.writeString(dir.resolve("in.txt"), "A1|\n");
		assertEquals(0, run(writeJob("NotesDeleteWriter", "<prop name=\"USE_FORM\" value=\"Order\"/>", statusColumns())));
		assertEquals(List.of("8FA:A1:New"), documents());
	}

	@Test
	public void upsertJobUpdatesMatchingAndInsertsMissingKeys() throws Exception {
		writeDb(DOCS);
		Files.writeString(dir.resolve("in.txt"), "A1|Shipped\nB9|New\n");
		assertEquals(0, run(writeJob("NotesUpsertWriter", "<prop name=\"USE_FORM\" value=\"Order\"/>", statusColumns())));
		List<String> done = lines("done.csv");
		assertEquals("A1,Shipped,8F6,AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA1", done.get(0));
		assertTrue(done.get(1).matches("B9,New,8FE,[0-9A-F]{32}"), done.get(1));
		assertEquals(List.of("8F6:A1:Shipped", "8FA:A2:New", "8FE:B9:New"), documents());
		assertTrue(Files.readString(dir.resolve("nsf/orders.nsf")).matches("(?s).*noteid=\"8FE\".*<item name=\"Form\">\\s*<text>Order</text>.*"));
	}

	@Test
	public void upsertKeepsDocumentsThatFailValidationOutOfTheDatabase() throws Exception {
		writeDb(DOCS);
		Files.writeString(dir.resolve("in.txt"), "A1|Shipped|someday\nB9|New|never\n");
		String cols = statusColumns() + "<column type=\"text\" name=\"DUE\" max=\"20\" mapping=\"Due\"/>";
		assertEquals(0, run(writeJob("NotesUpsertWriter", "<prop name=\"USE_FORM\" value=\"Order\"/><prop name=\"COMPUTE_FORM\" value=\"true\"/>", cols)));
		assertEquals(List.of(), lines("done.csv"));
		assertEquals(List.of("A1,Shipped,someday,,", "B9,New,never,,"), lines("failed.csv"));
		assertEquals(List.of("8F6:A1:New", "8FA:A2:New"), documents());
	}

	@Test
	public void agentJobRunsTheAgentOnceWithoutQueueAndRefusesAWrongIor() throws Exception {
		writeDb(DOCS.replace("<text>A2</text></item><item name=\"Status\"><text>New", "<text>A2</text></item><item name=\"Status\"><text>Hold"));
		Files.writeString(dir.resolve("nsf/diiop_ior.txt"), "IOR:0123abcd");
		String agent = "<plugin id=\"agent\" class=\"com.lanmeren.dm.notes.NotesAgent\">" + CONNECT + "<prop name=\"AGENT_NAME\" value=\"CloseAll\"/>%s</plugin>";

		assertNotEquals(0, run(job(String.format(agent, "<prop name=\"NOTESIOR\" value=\"IOR:ffff\"/>"), "<writer id=\"agent\"/>")));
		assertEquals(List.of("8F6:A1:New", "8FA:A2:Hold"), documents());

		assertEquals(0, run(job(String.format(agent, ""), "<writer id=\"agent\"/>")));
		assertEquals(List.of("8F6:A1:Closed", "8FA:A2:Hold"), documents());

		assertNotEquals(0, run(job(String.format(agent, "").replace("CloseAll", "NoSuchAgent"), "<writer id=\"agent\"/>")));
	}

	private static String statusColumns() {
		return "<column type=\"text\" name=\"ORDERNO\" max=\"10\" key=\"true\" mapping=\"OrderNo\"/><column type=\"text\" name=\"STATUS\" max=\"20\" mapping=\"Status\"/>";
	}

	/** A job reading in.txt (|-delimited) into the given Notes writer, whose done and failed outputs go to done.csv and failed.csv. */
	private static String writeJob(String writerClass, String props, String columns) {
		String plugins = "<dataqueue id=\"q1\" class=\"com.lanmeren.dm.dataqueue.FixedSizeQueue\" size=\"10\"/>"
				+ "<dataqueue id=\"done\" class=\"com.lanmeren.dm.dataqueue.FixedSizeQueue\" size=\"10\"/>"
				+ "<dataqueue id=\"failed\" class=\"com.lanmeren.dm.dataqueue.FixedSizeQueue\" size=\"10\"/>"
				+ "<plugin id=\"read\" class=\"com.lanmeren.dm.file.nio.DMVarLenFileNIOReader\" jar=\"\"><queue>q1</queue>"
				+ "<prop name=\"DELIMITER\" value=\"|\"/><prop name=\"START_RECORD_LINE\" value=\"1\"/></plugin>"
				+ "<plugin id=\"notes\" class=\"com.lanmeren.dm.notes." + writerClass + "\"><inputqueue>q1</inputqueue>"
				+ "<outputqueue>done</outputqueue><outputqueue>failed</outputqueue>" + CONNECT + props + "</plugin>"
				+ fileWriter("done", "done") + fileWriter("failed", "failed");
		String meta = "<reader id=\"read\"><file path=\".\" name=\"in.txt\"/><column-meta>" + columns.replace("key=\"true\" ", "").replaceAll("mapping=\"\\w+\"", "")
				+ "</column-meta></reader><writer id=\"notes\"><column-meta>" + columns + "</column-meta></writer>" + fileOut("done") + fileOut("failed");
		return job(plugins, meta);
	}

	private static String fileWriter(String id, String queue) {
		return "<plugin id=\"" + id + "\" class=\"com.lanmeren.dm.groovy.executor.DMGroovyFileWriter\"><queue>" + queue + "</queue>"
				+ "<prop name=\"DELIMITER\" value=\",\"/><prop name=\"IS_DMRECORD\" value=\"true\"/><prop name=\"GROOVY_SCRIPT\" value=\"" + GROOVY_OUT + "\"/></plugin>";
	}

	private static String fileOut(String id) {
		return "<writer id=\"" + id + "\"><file path=\".\" name=\"" + id + ".csv\"/></writer>";
	}

	private static String job(String plugins, String elements) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<job><dm><wrapper>" + plugins + "</wrapper>" + elements + "</dm></job>\n";
	}

	private void writeDb(String documents) throws Exception {
		Files.createDirectories(dir.resolve("nsf"));
		Files.writeString(dir.resolve("nsf/orders.nsf"), DB_HEAD + documents + "</database>\n");
	}

	/** NoteID:OrderNo:Status of each document in the database file. */
	private List<String> documents() throws Exception {
		String db = Files.readString(dir.resolve("nsf/orders.nsf"));
		Matcher m = Pattern.compile("(?s)<document noteid=\"(\\w+)\".*?</document>").matcher(db);
		List<String> docs = new java.util.ArrayList<String>();
		while( m.find() ) {
			docs.add(m.group(1) + ":" + item(m.group(), "OrderNo") + ":" + item(m.group(), "Status"));
		}
		return docs;
	}

	private static String item(String doc, String name) {
		Matcher m = Pattern.compile("(?s)<item name=\"" + name + "\">\\s*<text>([^<]*)</text>").matcher(doc);
		return m.find() ? m.group(1) : "";
	}

	private List<String> lines(String name) throws Exception {
		File f = dir.resolve(name).toFile();
		return f.exists() ? Files.readAllLines(f.toPath(), StandardCharsets.UTF_8) : List.of();
	}

	/** Runs the program on the job in its own process in the temp folder; returns its exit code. */
	private int run(String jobXml) throws Exception {
		ProgramRun r = ProgramRun.job(dir, jobXml, "-Ddomingo.standin.dir=" + dir.resolve("nsf"));
		System.out.println(r.output);
		return r.exit;
	}
}
