/*
 * Builds job XML in which a DMGroovyReader, with RUN_MODE WITHIN, feeds queue q (a FixedSizeQueue
 * of 16) and a Groovy writer drains it. Each job then runs in its own process with dir as the
 * working directory, through JobRun.run, and the test checks the exit code, the printed output and
 * what was written. One test inserts into a PostgreSQL table through DMGroovyJDBCWriter and reads
 * it back over JDBC. Another writes a file through DMGroovyFileWriter. A third has the writer
 * script return 3 and expects exit code 15.
 */
package com.lanmeren.dm.groovy.executor;

import static com.lanmeren.dm.executor2.JobRun.PG_URL;
import static com.lanmeren.dm.executor2.JobRun.prop;
import static com.lanmeren.dm.executor2.JobRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeren.dm.ProgramRun;
import com.lanmeren.dm.executor2.JobRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs of DMGroovyReader (an executor feeding a queue) with DMGroovyJDBCWriter and
 * DMGroovyFileWriter, run from the program's start.
 */
public class DMGroovyReaderWriterTest {
	@TempDir
	Path dir;

	/**
	 * reader and writer are prop strings placed inside each plugin element. writerFile becomes the
	 * body of the dm writer element: empty for the JDBC writer, a file element for the file
	 * writer.
	 */
	static String job(String reader, String writerClass, String writer, String writerFile) {
		return "<job><dm><wrapper>"
				+ "<dataqueue id=\"q\" class=\"com.lanmeren.dm.dataqueue.FixedSizeQueue\" size=\"16\"/>"
				+ "<plugin id=\"r\" class=\"com.lanmeren.dm.groovy.executor.DMGroovyReader\" jar=\"\"><queue>q</queue>"
				+ prop("RUN_MODE", "WITHIN") + prop("DELIMITER", ",") + reader + "</plugin>"
				+ "<plugin id=\"w\" class=\"com.lanmeren.dm.groovy.executor." + writerClass + "\" jar=\"\"><queue>q</queue>"
				+ writer + "</plugin></wrapper><reader id=\"r\"/><writer id=\"w\">" + writerFile + "</writer></dm></job>";
	}

	@Test
	public void readerRecordsGoToTheTableOfTheJdbcWriter() throws Exception {
		// mk() comes from the default predefined scripts, twice() from GROOVY_PREDEFINED_SCRIPTS.
		Files.createDirectories(dir.resolve("cfg"));
		// The groovy.imports script supplies the DMRecord import that the mk definition relies on.
		Files.writeString(dir.resolve("cfg/default_predefined_scripts.xml"), "<scripts>"
				+ "<script name=\"groovy.imports\">import com.lanmeren.dm.core.DMRecord</script>"
				+ "<script name=\"mk\">def mk(String... v) { def r = new DMRecord(); v.each { r.addData(it) }; return r }</script>"
				+ "</scripts>");
		Files.writeString(dir.resolve("more.xml"),
				"<scripts><script name=\"twice\">def twice(String s) { return s + s }</script></scripts>");
		// The script returns a list of two records, (1, aa) and (2, bb), with twice doubling each
		// name.
		String reader = prop("IS_DMRECORD", "true") + prop("GROOVY_PREDEFINED_SCRIPTS", "more.xml")
				+ prop("GROOVY_SCRIPT", "return [mk('1', twice('a')), mk('2', twice('b'))]");
		// CONNECTION_COUNT 2 and the :TRCN2 props give the script a second set of connection
		// settings. It uses index 2 of jdbcURL, jdbcUser and jdbcPassword for the drop and the
		// create, then index 0 for the inserts. Each insert adds one to recordInsert and returns
		// 0.
		String writer = prop("IS_DMRECORD", "true") + prop("CONNECTION_COUNT", "2") + prop("TABLE_NAME", "sxg_t")
				+ prop("DROP_TABLE", "true") + prop("CREATE_TABLE", "true")
				+ prop("JDBC_DRIVER", "org.postgresql.Driver") + prop("JDBC_URL", PG_URL)
				+ prop("JDBC_USERID", "dm") + prop("JDBC_PASSWORD", "dm")
				+ prop("JDBC_DRIVER:TRCN2", "org.postgresql.Driver") + prop("JDBC_URL:TRCN2", PG_URL)
				+ prop("JDBC_USERID:TRCN2", "dm") + prop("JDBC_PASSWORD:TRCN2", "dm")
				+ prop("GROOVY_SCRIPT", "import java.sql.*\n"
						+ "Connection c\n"
						+ "def initScript() {\n"
						+ "  def ddl = DriverManager.getConnection(jdbcURL[2], jdbcUser[2], jdbcPassword[2]); def s = ddl.createStatement()\n"
						+ "  if (isDropTable) s.execute('drop table if exists ' + tableName)\n"
						+ "  if (isCreateTable) s.execute('create table ' + tableName + '(id int, name varchar(10))')\n"
						+ "  ddl.close()\n"
						+ "  c = DriverManager.getConnection(jdbcURL[0], jdbcUser[0], jdbcPassword[0]) }\n"
						+ "def executeScript() {\n"
						+ "  def p = c.prepareStatement('insert into ' + tableName + ' values (?, ?)')\n"
						+ "  p.setInt(1, dmrecord.getData(0) as int); p.setString(2, dmrecord.getData(1)); p.executeUpdate(); p.close()\n"
						+ "  recordInsert++; return 0 }\n"
						+ "def uninitScript() { c.close() }");

		ProgramRun r = run(dir, job(reader, "DMGroovyJDBCWriter", writer, ""));
		assertEquals(0, r.exit, r.output);
		List<String> rows = new ArrayList<String>();
		// Reading in id order keeps the comparison independent of the order in which the writer
		// inserted the rows.
		try (Connection c = JobRun.connect();
				ResultSet rs = c.createStatement().executeQuery("select id, name from sxg_t order by id")) {
			while (rs.next()) {
				rows.add(rs.getInt(1) + "," + rs.getString(2));
			}
		}
		assertEquals(Arrays.asList("1,aa", "2,bb"), rows);
	}

	@Test
	public void readerFeedingTheQueueItselfEndsAndTheFileWriterWritesItsRecords() throws Exception {
		// The script both adds each record to dataQueue itself and returns the list. The expected
		// file holds each record once, a;A then b;B, not twice.
		String reader = prop("GROOVY_SCRIPT", "import com.lanmeren.dm.core.DMRecord\n"
				+ "def recs = ['a', 'b'].collect { def r = new DMRecord(); r.addData(it); r.addData(it.toUpperCase()); r }\n"
				+ "recs.each { dataQueue.add(it) }\n"
				+ "return recs");
		// With DELIMITER ; the script writes field 0, a semicolon and field 1 on each line.
		String writer = prop("DELIMITER", ";") + prop("IS_DMRECORD", "true")
				+ prop("GROOVY_SCRIPT", "def out\n"
						+ "def initScript() { out = new File(outputFilePath).newWriter() }\n"
						+ "def executeScript() { out.write(dmrecord.getData(0) + delimiter + dmrecord.getData(1) + '\\n'); return 0 }\n"
						+ "def uninitScript() { out.close() }");

		ProgramRun r = run(dir, job(reader, "DMGroovyFileWriter", writer, "<file path=\".\" name=\"out.txt\"/>"));
		assertEquals(0, r.exit, r.output);
		assertEquals(Arrays.asList("a;A", "b;B"), Files.readAllLines(dir.resolve("out.txt")));
	}

	@Test
	public void writerScriptReturningAnErrorFailsTheWriter() throws Exception {
		String reader = prop("IS_DMRECORD", "true") + prop("GROOVY_SCRIPT",
				"def r = new com.lanmeren.dm.core.DMRecord(); r.addData('x'); return r");
		// executeScript returns 3 for the reader's single record. The run must then end with exit
		// code 15 and print returnCode = 3.
		String writer = prop("DELIMITER", ",") + prop("IS_DMRECORD", "true") + prop("GROOVY_SCRIPT",
				"def initScript() {}\ndef executeScript() { return 3 }\ndef uninitScript() {}");

		ProgramRun r = run(dir, job(reader, "DMGroovyFileWriter", writer, "<file path=\".\" name=\"out.txt\"/>"));
		assertEquals(15, r.exit, r.output);
		assertTrue(r.output.contains("returnCode = 3"), r.output);
	}
}
