/*
 * Creates the PostgreSQL function jn_greet once per class, then calls it through the sproc rule of
 * a DefaultTransformer fed by PluginTransformerStoredProcedure, with the connection, jdbc props,
 * prop and rules helpers shared from JoinerTransformerTest. One test checks the returned columns
 * in-process through JobRunner, and the other runs the same job in its own process to check the
 * exit code when the function raises an exception.
 */
package com.lanmeren.dm.storedprocedure;


import static com.lanmeren.dm.joiner.JoinerTransformerTest.connect;
import static com.lanmeren.dm.joiner.JoinerTransformerTest.jdbc;
import static com.lanmeren.dm.joiner.JoinerTransformerTest.prop;
import static com.lanmeren.dm.joiner.JoinerTransformerTest.rules;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeren.dm.JobRunner;
import com.lanmeren.dm.ProgramRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A PostgreSQL function with in and out parameters called by the sproc rule, through the
 * program's wiring (JobRunner).
 */
class StoredProcedureTransformerTest {

	/**
	 * Folder for the JobRunner files and for job.xml in the failure test.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void createProcedure() throws Exception {
		// jn_greet raises an exception for the name 'boom'; otherwise it returns the name repeated
		// p_times times, the length of that text and its first letter.
		try (Connection c = connect(); Statement st = c.createStatement()) {
			// Dropping first lets the function be created again on a database that still holds it
			// from an earlier run.
			st.execute("DROP FUNCTION IF EXISTS jn_greet");
			st.execute("CREATE FUNCTION jn_greet(IN p_name text, IN p_times integer, OUT o_text text,"
					+ " OUT o_len integer, OUT o_first text) AS $$ BEGIN"
					+ " IF p_name = 'boom' THEN RAISE EXCEPTION 'greet failed for %', p_name; END IF;"
					+ " o_text := repeat(p_name, p_times); o_len := length(o_text); o_first := left(p_name, 1);"
					+ " END $$ LANGUAGE plpgsql");
		}
	}

	/** In columns NAME and TIMES; out columns TEXT and LEN returned, FIRST out only. */
	private JobRunner job(String... lines) throws Exception {
		JobRunner job = new JobRunner(dir).queue("out");
		// dbtype holds java.sql.Types codes (12 VARCHAR, 4 INTEGER); NAME and TIMES are inputs
		// only, TEXT and LEN are outputs marked return, and FIRST is an output that is not
		// returned.
		job.raw("<plugin id='sp' class='com.lanmeren.dm.plugin.PluginTransformerStoredProcedure'>" + jdbc()
				+ prop("SPROC_NAME", "jn_greet") + prop("SPROC_REF_NAME", "greet") + "</plugin>",
				"<transformer id='sp'><column-meta>"
						+ "<column type='text' name='NAME' dbtype='12' out='false'/>"
						+ "<column type='number' name='TIMES' dbtype='4' out='false'/>"
						+ "<column type='text' name='TEXT' dbtype='12' in='false' return='true' delimiter=':'/>"
						+ "<column type='number' name='LEN' dbtype='4' in='false' return='true' trim='true'/>"
						+ "<column type='text' name='FIRST' dbtype='12' in='false'/>"
						+ "</column-meta></transformer>");
		// The rule calls the procedure by its ref name in upper case, and OUT receives the return
		// columns.
		return rules(job, "NAME,TIMES", "NAME=;OUT=sproc('GREET', NAME, TIMES)", lines);
	}

	@Test
	void sprocRuleCallsTheProcedureAndReturnsItsReturnColumns() throws Exception {
		// ab with 2 gives abab, length 4, joined with TEXT's ':' delimiter into abab:4; FIRST is
		// left out because it is not a return column.
		assertEquals(List.of("ab|abab:4", "xyz|xyz:3"), job("ab|2", "xyz|1").run());
	}
	@Test
	void failingProcedureStopsTheProgramWithTheTransformerExitCode() throws Exception {
		// The same job is written out as XML so it runs in its own process.
		Path job = Files.writeString(dir.resolve("job.xml"), job("ab|2", "boom|1").xml());
		ProgramRun r = ProgramRun.run(dir, null, "-config", job.toString());
		// The procedure's exception on the second record ends the program with exit code 14, and
		// its message appears in the output.
		assertEquals(14, r.exit, r.output);
		assertTrue(r.output.contains("greet failed for boom"), r.output);
	}
}
