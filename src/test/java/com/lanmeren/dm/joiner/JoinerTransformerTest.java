package com.lanmeren.dm.joiner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeren.dm.JobRunner;
import com.lanmeren.dm.core.DMTransformerException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Joiners run through the program's wiring (JobRunner: DMConfig, joiners first, then reader,
 * DefaultTransformer and the rules that use the joiners).
 */
public class JoinerTransformerTest {

	static final String URL = "jdbc:postgresql://127.0.0.1:5432/dmtest";

	@TempDir
	Path dir;

	public static Connection connect() throws Exception {
		return DriverManager.getConnection(URL, "dm", "dm");
	}

	public static String jdbc() {
		return prop("JDBC_DRIVER", "org.postgresql.Driver") + prop("JDBC_URL", URL) + prop("JDBC_USERID", "dm")
				+ prop("JDBC_PASSWORD", "dm");
	}

	public static String prop(String name, String value) {
		return "<prop name='" + name + "' value='" + value.replace("'", "&apos;") + "'/>";
	}

	/** A joiner plug-in of the given class with its props and column-meta (JobRunner.columns, or XML). */
	static JobRunner joiner(JobRunner job, String id, String cls, String props, String columns) {
		return job.raw("<plugin id='" + id + "' class='com.lanmeren.dm.plugin." + cls + "'>" + props + "</plugin>",
				"<transformer id='" + id + "'>" + (columns.startsWith("<") ? columns : JobRunner.columns("column-meta", columns))
						+ "</transformer>");
	}

	/** Reader "in" (columns) to a DefaultTransformer writing queue "out" by the rules (name=rule;...). */
	public static JobRunner rules(JobRunner job, String columns, String rules, String... lines) throws Exception {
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
	@Test
	void dataStoreRulesLoadSortAndWriteBackThroughUpdateModeJoiners() throws Exception {
		try (Connection c = connect(); Statement st = c.createStatement()) {
			st.execute("DROP TABLE IF EXISTS jn_src, jn_dst");
			st.execute("CREATE TABLE jn_src (\"ID\" text, \"NAME\" text, \"GRP\" text)");
			st.execute("INSERT INTO jn_src VALUES ('1','one','a'),('2','two','b'),('3','three','a')");
			st.execute("CREATE TABLE jn_dst (\"SEQ\" serial, \"ID\" text, \"NAME\" text)");
		}
		JobRunner job = new JobRunner(dir).queue("out");
		joiner(job, "ds", "PluginTransformerJoiner", jdbc() + prop("JOINER_REF_NAME", "ds") + prop("QUERY_MODE", "true")
				+ prop("SQL_SELECT_STATEMENT", "SELECT \"ID\",\"NAME\" FROM jn_src WHERE \"GRP\" = '$1'"), "ID,NAME");
		joiner(job, "target", "PluginTransformerJoiner", jdbc() + prop("JOINER_REF_NAME", "target")
				+ prop("UPDATE_MODE", "true") + prop("TABLE_NAME", "jn_dst") + prop("QUOTE_NAME", "true"), "ID,NAME");
		joiner(job, "exec", "PluginTransformerJoiner", jdbc() + prop("JOINER_REF_NAME", "exec") + prop("UPDATE_MODE", "true")
				+ prop("SQL_SELECT_STATEMENT", "UPDATE jn_dst SET \"NAME\" = upper(\"NAME\") WHERE \"ID\" = ?"), "ID");
		rules(job, "GRP,ID", "LOADED=dsload('ds', GRP);SORTED=dssort('ds', 'NAME:DESC');"
				+ "INSERTED=dsinsert('target', 'ds');UPDATED=dsexecsql('exec', ID)", "a|1");
		assertEquals(List.of("2|2|2|1"), job.run());
		try (Connection c = connect(); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("SELECT \"ID\", \"NAME\" FROM jn_dst ORDER BY \"SEQ\"")) {
			List<String> rows = new ArrayList<String>();
			while (rs.next())
				rows.add(rs.getString(1) + "=" + rs.getString(2));
			assertEquals(List.of("3=three", "1=ONE"), rows);
		}
	}
	@Test
	void fileJoinersReadDelimitedAndFixedWidthFiles() throws Exception {
		Files.write(dir.resolve("codes.csv"), List.of("ID,NAME", "1,one", "2,two"));
		Files.writeString(dir.resolve("codes.dat"), "1 uno  2 dos  ");
		JobRunner job = new JobRunner(dir).queue("out");
		joiner(job, "csv", "PluginTransformerJoinerFile", prop("JOINER_REF_NAME", "csv") + prop("SOURCE_TYPE", "FILE")
				+ prop("FILE_PATH", dir.resolve("codes.csv").toString()) + prop("FILE_TYPE", "vartext")
				+ prop("FILE_DELIMITER", ",") + prop("START_RECORD_LINE", "2"), "ID:key='true',NAME");
		joiner(job, "dat", "PluginTransformerJoinerFile", prop("JOINER_REF_NAME", "dat") + prop("SOURCE_TYPE", "file")
				+ prop("FILE_PATH", dir.resolve("codes.dat").toString()) + prop("FILE_TYPE", "fixed"),
				"<column-meta><column type='text' name='ID' max='2' key='true' trim='true'/>"
						+ "<column type='text' name='NAME' max='5' trim='true' rule='upper(NAME)'/></column-meta>");
		rules(job, "ID", "ID=;EN=join('csv', ID, 'NAME', '?');ES=join('dat', ID, 'NAME', '?')", "2", "1", "3");
		// Groovy rules reach the same joiners through joinerpool.
		job.read("in2", "q2", "ID", "1").transform("groovy", "com.lanmeren.dm.transformer.GroovyTransformer", "q2", "out2",
				"", JobRunner.columns("column-meta-input", "ID") + "<column-meta-output><column name='ES'"
						+ " rule=\"joinerpool.DAT.findValue(input.ID, 'name')\"/></column-meta-output>");
		Map<String, List<String>> out = job.runAll();
		assertEquals(List.of("2|two|DOS", "1|one|UNO", "3|?|?"), out.get("out"));
		assertEquals(List.of("UNO"), out.get("out2"));
	}

	@Test
	void unknownOrDuplicateJoinerNameStopsTheJob() throws Exception {
		Files.write(dir.resolve("codes.csv"), List.of("1,one"));
		String file = prop("SOURCE_TYPE", "FILE") + prop("FILE_PATH", dir.resolve("codes.csv").toString())
				+ prop("FILE_TYPE", "vartext") + prop("FILE_DELIMITER", ",");
		JobRunner unknown = joiner(new JobRunner(dir).queue("out"), "csv", "PluginTransformerJoinerFile",
				prop("JOINER_REF_NAME", "codes") + file, "ID:key='true',NAME");
		rules(unknown, "ID", "ID=;NAME=join('nope', ID, 'NAME')", "1");
		Exception e = assertThrows(DMTransformerException.class, unknown::run);
		assertTrue(e.getMessage().contains("could not find the joiner reference name 'NOPE'"), e.getMessage());

		JobRunner twice = joiner(new JobRunner(dir).queue("out"), "a", "PluginTransformerJoinerFile",
				prop("JOINER_REF_NAME", "codes") + file, "ID:key='true',NAME");
		joiner(twice, "b", "PluginTransformerJoinerFile", prop("JOINER_REF_NAME", "CODES") + file, "ID:key='true',NAME");
		e = assertThrows(DMTransformerException.class, twice::run);
		assertTrue(e.getMessage().contains("Joiner reference name already exists:CODES"), e.getMessage());
	}
}
