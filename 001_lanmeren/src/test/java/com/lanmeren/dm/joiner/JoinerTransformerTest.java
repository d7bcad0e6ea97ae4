package com.lanmeren.dm.joiner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanmeren.dm.JobRunner;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Joiners run through the program's wiring (JobRunner: DMConfig, joiners first, then reader,
 * DefaultTransformer and the rules that use the joiners).
 */
class JoinerTransformerTest {

	static final String URL = "jdbc:postgresql://127.0.0.1:5432/dmtest";

	@TempDir
	Path dir;

	static Connection connect() throws Exception {
		return DriverManager.getConnection(URL, "dm", "dm");
	}

	static String jdbc() {
		return prop("JDBC_DRIVER", "org.postgresql.Driver") + prop("JDBC_URL", URL) + prop("JDBC_USERID", "dm")
				+ prop("JDBC_PASSWORD", "dm");
	}

	static String prop(String name, String value) {
		return "<prop name='" + name + "' value='" + value.replace("'", "&apos;") + "'/>";
	}

	/** A joiner plug-in of the given class with its props and column-meta. */
	static JobRunner joiner(JobRunner job, String id, String cls, String props, String columns) {
		return job.raw("<plugin id='" + id + "' class='com.lanmeren.dm.plugin." + cls + "'>" + props + "</plugin>",
				"<transformer id='" + id + "'>" + JobRunner.columns("column-meta", columns) + "</transformer>");
	}

	/** Reader "in" (columns) to a DefaultTransformer writing queue "out" by the rules (name=rule;...). */
	static JobRunner rules(JobRunner job, String columns, String rules, String... lines) throws Exception {
		StringBuilder out = new StringBuilder("<column-meta-output>");
		for (String r : rules.split(";"))
			out.append("<column name='").append(r, 0, r.indexOf('=')).append("' rule=\"")
					.append(r.substring(r.indexOf('=') + 1)).append("\"/>");
		return job.read("in", "q1", columns, lines).transform("rules", "com.lanmeren.dm.transformer.DefaultTransformer",
				"q1", "out", "", JobRunner.columns("column-meta-input", columns) + out + "</column-meta-output>");
	}

	@Test
	void jdbcJoinerJoinsByKeyAndQueriesPerRecord() throws Exception {
		try (Connection c = connect(); Statement st = c.createStatement()) {
			st.execute("DROP TABLE IF EXISTS jn_codes");
			st.execute("CREATE TABLE jn_codes (\"ID\" text, \"NAME\" text, \"GRP\" text)");
			st.execute("INSERT INTO jn_codes VALUES ('1','one','a'),('2','two','b'),('3','three','a')");
		}
		JobRunner job = new JobRunner(dir).queue("out");
		joiner(job, "codes", "PluginTransformerJoiner", jdbc() + prop("JOINER_REF_NAME", "codes")
				+ prop("TABLE_NAME", "jn_codes") + prop("DATABASE", "public") + prop("QUOTE_NAME", "true"), "ID:key='true',NAME");
		joiner(job, "names", "PluginTransformerJoiner", jdbc() + prop("JOINER_REF_NAME", "Names") + prop("QUERY_MODE", "true")
				+ prop("MULTIPLE_VALUES", "true") + prop("SQL_SELECT_STATEMENT",
						"SELECT \"NAME\" FROM jn_codes WHERE \"GRP\" = ? ORDER BY \"ID\""), "NAME");
		rules(job, "ID,GRP", "ID=;NAME=join('codes', ID, 'name', 'n/a');ALL=query('NAMES', GRP, 'none')",
				"1|a", "2|b", "9|c");
		assertEquals(List.of("1|one|one,three", "2|two|two", "9|n/a|none"), job.run());
	}
}
