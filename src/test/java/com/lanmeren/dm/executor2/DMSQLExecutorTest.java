/*
 * Runs whole jobs with PluginExecutorSQL against the PostgreSQL test database, launched from the
 * program's entry point through JobRun. Most tests wrap one BEFORE script with scriptJob. They
 * check the exit code, the log lines that said extracts, files in the temp directory and tables
 * read back over a fresh connection. Covered here: executors around a task, the script commands,
 * how failures and quit codes map to the exit code, the nesting check, and plain SQL. Tables use
 * an sx2_ prefix.
 */
package com.lanmeren.dm.executor2;

import static com.lanmeren.dm.executor2.JobRun.executor;
import static com.lanmeren.dm.executor2.JobRun.prop;
import static com.lanmeren.dm.executor2.JobRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanmeren.dm.ProgramRun;

/**
 * Jobs with com.lanmeren.dm.plugin.PluginExecutorSQL plug-ins, run from the program's start
 * against PostgreSQL.
 */
public class DMSQLExecutorTest {
	/**
	 * The plug-in class placed in every job built here and passed to executorsAroundTask.
	 */
	static final String PLUGIN = "com.lanmeren.dm.plugin.PluginExecutorSQL";

	@TempDir
	Path dir;

	/** A job of one BEFORE script; SQL_STATEMENT is the script. */
	static String scriptJob(String script) {
		// The plug-in is also the job's only reader, so the script alone makes up the job.
		return "<job><dm><wrapper><plugin id=\"s\" class=\"" + PLUGIN + "\" jar=\"\">"
				+ executor("BEFORE", script) + "</plugin></wrapper><reader id=\"s\"/></dm></job>";
	}

	/** The script's own log lines (">>>..."), without timings. */
	static List<String> said(ProgramRun r) {
		// Non-log lines are dropped, and so are timing lines and ">>>Skip above" lines, which the
		// expected lists leave out.
		return Arrays.stream(r.output.split("\n")).filter(l -> l.startsWith(">>>"))
				.filter(l -> !l.contains("Elapsed time") && !l.startsWith(">>>Skip above"))
				.collect(Collectors.toList());
	}

	@Test
	public void beforeWithinAndAfterExecutorsRunAroundTheTask() throws Exception {
		// The AFTER script inserts a row with id 3, which the test reads back to show AFTER ran
		// against the same database.
		String job = JobRun.executorsAroundTask(PLUGIN, "sx2_job", "-- trinity\ninsert into sx2_job values (3, 'after');\n.quit 6;");

		ProgramRun r = run(dir, job);
		// The AFTER script's exit code 6 becomes the program's exit code.
		assertEquals(6, r.exit, r.output);
		assertEquals(Arrays.asList("1,a", "2,b"), Files.readAllLines(dir.resolve("out.txt")));
		try (Connection c = JobRun.connect();
				ResultSet rs = c.createStatement().executeQuery("select name from sx2_job where id = 3")) {
			assertTrue(rs.next());
			assertEquals("after", rs.getString(1));
		}
	}

	@Test
	public void scriptCommandsAndBlocks() throws Exception {
		Files.writeString(dir.resolve("in.txt"), "l1,x\nl2,y\n");
		// .script applies @n = n + 1 and then @n = n * 10 to the 1 set by .var, giving (1 + 1) *
		// 10 = 20, which shows in the "n" print and the exported 'v20'. The .commit inside the
		// false if branch is skipped. .outfile sends the next select's rows to out.txt with the
		// comma delimiter set just before it.
		String script = "-- trinity\n"
				+ "drop table if exists sx2_o;\n"
				+ "create table sx2_o(a int);\n"
				+ "insert into sx2_o values (1), (2);\n"
				+ "create or replace function sx2_f(a int) returns int as $$ begin return a * 2\\; end\\; $$ language plpgsql;\n"
				+ ".var @n = 1;\n"
				+ ".if (@n > 3);\n"
				+ ".commit;\n"
				+ ".print 'if';\n"
				+ ".elseif (@n == 1);\n"
				+ ".print 'elseif';\n"
				+ ".else;\n"
				+ ".print 'else';\n"
				+ ".endif;\n"
				+ ".script @n = n + 1;\n"
				+ "@n = n * 10;\n"
				+ ".sql select 1;\n"
				+ ".print 'n ' + n;\n"
				+ ".opencursor @c;\n"
				+ "select a from sx2_o order by a;\n"
				+ ".openfile @f in.txt;\n"
				+ ".for @r in @c;\n"
				+ ".for @l in @f;\n"
				+ ".print r['a'] + l[2];\n"
				+ ".end;\n"
				+ ".end;\n"
				+ ".goto done;\n"
				+ ".print 'skipped';\n"
				+ ".label done;\n"
				+ ".exec @ret = sx2_f(21);\n"
				+ ".print 'ret ' + ret;\n"
				+ ".set autocommit off;\n"
				+ "insert into sx2_o values (98);\n"
				+ ".commit;\n"
				+ "insert into sx2_o values (99);\n"
				+ ".rollback;\n"
				+ "select count(*) from sx2_o;\n"
				+ ".print 'count ' + record(0, 0);\n"
				+ ".set trim 1;\n"
				+ ".set delimiter ,;\n"
				+ ".outfile out.txt;\n"
				+ "select a, a * 10 from sx2_o order by a;\n"
				+ ".closefile;\n"
				+ ".os echo hi;\n"
				+ ".print 'os ' + cmdexitcode;\n"
				+ ".export V 'v' + n;\n"
				+ ".quit 3;\n";

		ProgramRun r = run(dir, scriptJob(script));
		// Exit codes below 4 leave the return code at 0.
		assertEquals(0, r.exit, r.output);
		// The "Set" and "Open output file" messages stay in this list, because said removes only
		// timing and skip lines.
		assertEquals(Arrays.asList(">>>elseif", ">>>n 20", ">>>1x", ">>>1y", ">>>2x", ">>>2y",
				">>>Goto label: done", ">>>ret 42", ">>>Set autocommit mode to off.",
				">>>count 3", ">>>Open output file succeed.", ">>>os 0",
				">>>Quit script with exit code 3"), said(r));
		// .export writes a @@JCS_STEP_VAR line with the name and the evaluated value to the
		// program output.
		assertTrue(r.output.contains("@@JCS_STEP_VAR V v20"), r.output);
		// Only 1, 2 and 98 remain in sx2_o, so the select wrote three rows of a and a * 10.
		assertEquals(Arrays.asList("1,10", "2,20", "98,980"), Files.readAllLines(dir.resolve("out.txt")));
	}

	@Test
	public void failingStatementsAndExitCodes() throws Exception {
		// The same failing select and print run under both onerror settings.
		String fail = "select * from sx2_missing;\n.print 'error ' + errorcode;\n";
		ProgramRun r = run(dir, scriptJob("-- trinity\n.set onerror continue;\n" + fail));
		// The failing statement's exit code 4 stays after later commands succeed.
		assertEquals(4, r.exit, r.output);
		assertTrue(r.output.contains(">>>error 4"), r.output);

		// With stop, the script ends at the failing select, so the print never runs but the exit
		// code is still 4.
		r = run(dir, scriptJob("-- trinity\n.set onerror stop;\n" + fail));
		assertEquals(4, r.exit, r.output);
		assertFalse(r.output.contains(">>>error"), r.output);

		// Exit codes above 8 fail the executor.
		r = run(dir, scriptJob("-- trinity\n.quit 12;\n"));
		// The program then exits with 101 rather than the script's 12.
		assertEquals(101, r.exit, r.output);

		// A block left open is refused before anything runs.
		r = run(dir, scriptJob("-- trinity\n.print 'ran';\n.if (1 == 1);\n.print 'in';\n"));
		assertEquals(101, r.exit, r.output);
		// The refusal is logged as "Script nested error" and also ends with 101.
		assertTrue(r.output.contains("Script nested error"), r.output);
		assertFalse(r.output.contains(">>>ran"), r.output);
	}

	@Test
	public void plainSqlRunsTheStatementAfterTheLastSemicolon() throws Exception {
		// The text is treated as plain SQL as in the older executor: the '\;' in the literal stays
		// inside its statement, and the unterminated last statement still runs.
		ProgramRun r = run(dir, scriptJob("drop table if exists sx2_last; create table sx2_last (id int);"
				+ " insert into sx2_last values (length('a\\;b')); insert into sx2_last values (7)"));
		assertEquals(0, r.exit, r.output);
		try (Connection c = JobRun.connect();
				ResultSet rs = c.createStatement().executeQuery("select sum(id) from sx2_last")) {
			// 3 from the statement whose escaped ';' stays in it, 7 from the last one
			assertTrue(rs.next());
			assertEquals(10, rs.getInt(1), r.output);
		}
	}
}
