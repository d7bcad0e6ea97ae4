/*
 * Runs whole jobs from the program's entry point with the older SQL executor against the
 * PostgreSQL test database. It uses the JobRun helpers to build the props and launch the program
 * in a temp directory. Each test checks the exit code, then either the output file, the script's
 * ">>>" log lines or a table read back afterwards. Scripts that start with "-- trinity" use the
 * command language; the last test runs plain semicolon-separated SQL. Tables use an sx1_ prefix.
 */
package com.lanmeren.dm.executor;

import static com.lanmeren.dm.executor2.JobRun.executor;
import static com.lanmeren.dm.executor2.JobRun.prop;
import static com.lanmeren.dm.executor2.JobRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeren.dm.ProgramRun;
import com.lanmeren.dm.executor2.JobRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs with the older SQL executor com.lanmeren.dm.executor.DMSQLExecutor, run from the program's
 * start against PostgreSQL.
 */
public class DMSQLExecutorTest {
	/**
	 * The executor class named in each job's plugin element.
	 */
	static final String PLUGIN = "com.lanmeren.dm.executor.DMSQLExecutor";

	@TempDir
	Path dir;

	@Test
	public void beforeWithinAndAfterExecutorsRunAroundTheTask() throws Exception {
		// The AFTER script counts the two rows inserted by BEFORE and quits with 6 only when
		// record(0, 0) reads that count as 2.
		String job = JobRun.executorsAroundTask(PLUGIN, "sx1_job",
				"-- trinity\nselect count(*) from sx1_job;\n.if (record(0, 0) == 2);\n.quit 6;\n.endif;");

		ProgramRun r = run(dir, job);
		// The AFTER script saw both rows and its exit code 6 becomes the program's exit code.
		assertEquals(6, r.exit, r.output);
		// The WITHIN executor's rows reached the writer, which joined id and name with the comma
		// delimiter.
		assertEquals(Arrays.asList("1,a", "2,b"), Files.readAllLines(dir.resolve("out.txt")));
	}

	@Test
	public void scriptCommandsBlocksAndFailingStatement() throws Exception {
		// Two comma-separated lines for .openfile; l[2] below picks their second field, x or y.
		Files.writeString(dir.resolve("in.txt"), "l1,x\nl2,y\n");
		// The function body writes its semicolons as \; so they stay inside that statement. With
		// @n at 1, only the elseif branch prints. The nested loops pair each cursor row a with
		// each file field, giving 1x 1y 2x 2y. sx1_f(21) returns 42. The count is 3 because 98 was
		// committed and 99 rolled back with autocommit off.
		String script = "-- trinity\n"
				+ "drop table if exists sx1_o;\n"
				+ "create table sx1_o(a int);\n"
				+ "insert into sx1_o values (1), (2);\n"
				+ "create or replace function sx1_f(a int) returns int as $$ begin return a * 2\\; end\\; $$ language plpgsql;\n"
				+ ".var @n = 1;\n"
				+ ".if (@n > 3);\n"
				+ ".print 'if';\n"
				+ ".elseif (@n == 1);\n"
				+ ".print 'elseif';\n"
				+ ".else;\n"
				+ ".print 'else';\n"
				+ ".endif;\n"
				+ ".opencursor @c;\n"
				+ "select a from sx1_o order by a;\n"
				+ ".openfile @f in.txt;\n"
				+ ".for @r in @c;\n"
				+ ".for @l in @f;\n"
				+ ".print r['a'] + l[2];\n"
				+ ".end;\n"
				+ ".end;\n"
				+ ".goto done;\n"
				+ ".print 'skipped';\n"
				+ ".label done;\n"
				+ ".exec @ret = sx1_f(21);\n"
				+ ".print 'ret ' + ret;\n"
				+ ".set autocommit off;\n"
				+ "insert into sx1_o values (98);\n"
				+ ".commit;\n"
				+ "insert into sx1_o values (99);\n"
				+ ".rollback;\n"
				+ "select count(*) from sx1_o;\n"
				+ ".print 'count ' + record(0, 0);\n"
				+ ".set onerror continue;\n"
				+ "select * from sx1_missing;\n"
				+ ".print 'error ' + errorcode;\n";
		// A single BEFORE executor is also the job's only reader, so the script makes up the whole
		// job.
		String job = "<job><dm><wrapper><plugin id=\"s\" class=\"" + PLUGIN + "\" jar=\"\">"
				+ executor("BEFORE", script) + "</plugin></wrapper><reader id=\"s\"/></dm></job>";

		ProgramRun r = run(dir, job);
		// The failing statement's exit code 4 becomes the return code.
		assertEquals(4, r.exit, r.output);
		// Timing, skip, set and error-detail lines are filtered out. The last line shows the
		// failing select sets exit code 4, even though onerror continue let the following print
		// run.
		assertEquals(Arrays.asList(">>>elseif", ">>>1x", ">>>1y", ">>>2x", ">>>2y", ">>>Goto label: done",
				">>>ret 42", ">>>count 3", ">>>error 4", ">>>Quit script with exit code 4"),
				Arrays.stream(r.output.split("\n")).filter(l -> l.startsWith(">>>") && !l.contains("Elapsed time")
						&& !l.startsWith(">>>Skip") && !l.startsWith(">>>Set") && !l.startsWith(">>>ERROR"))
						.collect(Collectors.toList()));
	}

	@Test
	public void forOverAFileThatCannotBeOpenedStopsTheScript() throws Exception {
		String job = "<job><dm><wrapper><plugin id=\"s\" class=\"" + PLUGIN + "\" jar=\"\">" + executor("BEFORE",
				"-- trinity\n.openfile @f missing.txt;\n.for @l in @f;\n.print l[1];\n.end;\n.print 'after';\n")
				+ "</plugin></wrapper><reader id=\"s\"/></dm></job>";

		// The failed open ends the script with code 4 and logs the file name, and the print after
		// the loop never runs.
		ProgramRun r = run(dir, job);
		assertEquals(4, r.exit, r.output);
		assertTrue(r.output.contains(">>> ERROR - missing.txt"), r.output);
		assertFalse(r.output.contains(">>>after"), r.output);
	}

	@Test
	public void oldStyleScriptRunsTheStatementAfterTheLastSemicolon() throws Exception {
		// With no "-- trinity" header, the text is split on semicolons as plain SQL. The escaped
		// ';' in the literal is not a split point, and the final statement without a terminator
		// still runs.
		String job = "<job><dm><wrapper><plugin id=\"s\" class=\"" + PLUGIN + "\" jar=\"\">" + executor("BEFORE",
				"drop table if exists sx1_last; create table sx1_last(a int); insert into sx1_last values (length('a\\;b'));"
						+ " insert into sx1_last values (7)")
				+ "</plugin></wrapper><reader id=\"s\"/></dm></job>";

		ProgramRun r = run(dir, job);
		assertEquals(0, r.exit, r.output);
		try (Connection c = JobRun.connect();
				ResultSet rs = c.createStatement().executeQuery("select sum(a) from sx1_last")) {
			// 3 from the statement whose escaped ';' stays in it, 7 from the last one
			assertTrue(rs.next());
			assertEquals(10, rs.getInt(1), r.output);
		}
	}
}
