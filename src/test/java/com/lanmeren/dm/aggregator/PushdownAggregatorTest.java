/*
 * Checks the -pushdown mode end to end: the test fills an H2 file database, then runs the program
 * in its own process. The job chains a Groovy reader, PushdownAggregator and a Groovy JDBC writer
 * over SALES and TOTALS, and the test then reads TOTALS back.
 */
package com.lanmeren.dm.aggregator;


import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import com.lanmeren.dm.ProgramRun;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PushdownAggregatorTest {
	@TempDir
	Path dir;

	/** The whole program with -pushdown: the aggregation runs as one INSERT ... SELECT in the database. */
	@Test
	void pushdownJobAggregatesInTheDatabase() throws Exception {
		// Backslashes become slashes so a Windows temp path still forms a valid H2 URL.
		String url = "jdbc:h2:file:" + dir.resolve("db").toString().replace('\\', '/');
		// The setup connection is closed before the program starts, because the program opens the
		// same database file from another process.
		try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement s = c.createStatement()) {
			s.execute("create table SALES(REGION varchar(10), AMT int)");
			// The where clause AMT > 0 in the reader leaves n 1 and 4, s 5 and e 1, so s -9 never
			// counts.
			s.execute("insert into SALES values ('n', 1), ('s', 5), ('n', 4), ('e', 1), ('s', -9)");
			s.execute("create table TOTALS(REGION varchar(10), TOTAL int)");
		}
		// The writer's script runs the generated pushdownSQL over its own JDBC settings; &#10; is
		// a newline inside the XML attribute value.
		String script = "def initScript() {}&#10;def executeScript() { def c = java.sql.DriverManager.getConnection(jdbcURL[0], jdbcUser[0], jdbcPassword[0]); "
				+ "c.createStatement().executeUpdate(pushdownSQL); c.close() }&#10;def uninitScript() {}";
		String job = "<job><dm><wrapper>"
				+ "<dataqueue id='q1' class='com.lanmeren.dm.dataqueue.FixedSizeQueue' size='10'/>"
				+ "<dataqueue id='q2' class='com.lanmeren.dm.dataqueue.FixedSizeQueue' size='10'/>"
				+ "<plugin id='src' class='com.lanmeren.dm.groovy.executor.DMGroovyReader' jar=''>"
				+ "<prop name='GROOVY_SCRIPT' value='0'/><prop name='RUN_MODE' value='BEFORE'/><prop name='DELIMITER' value='|'/>"
				+ "<prop name='TABLE_NAME' value='SALES'/><prop name='SQL_WHERE_CLAUSE' value='where AMT &gt; 0'/></plugin>"
				+ "<plugin id='agg' class='com.lanmeren.dm.aggregator.PushdownAggregator'>"
				+ "<inputqueue slot='0'>q1</inputqueue><outputqueue slot='0'>q2</outputqueue></plugin>"
				+ "<plugin id='tgt' class='com.lanmeren.dm.groovy.executor.DMGroovyJDBCWriter'><queue>q2</queue>"
				+ "<prop name='TABLE_NAME' value='TOTALS'/><prop name='CONNECTION_COUNT' value='1'/><prop name='JDBC_DRIVER' value='org.h2.Driver'/>"
				+ "<prop name='JDBC_URL' value='" + url + "'/><prop name='JDBC_USERID' value='sa'/><prop name='JDBC_PASSWORD' value=''/>"
				+ "<prop name='JDBC_DBTYPE' value='h2'/><prop name='GROOVY_SCRIPT' value='" + script + "'/></plugin>"
				+ "</wrapper>"
				+ "<reader id='src'/>"
				+ "<transformer id='agg'><column-meta-input><column type='text' name='REGION' max='10' groupby='true'/>"
				+ "<column type='number' name='AMT' max='10'/></column-meta-input>"
				+ "<column-meta-output><column name='REGION' rule=''/><column name='AMT' rule='sum::desc::&gt; 1'/></column-meta-output></transformer>"
				+ "<writer id='tgt'><column-meta><column type='text' name='REGION' max='10'/><column type='number' name='TOTAL' max='10'/></column-meta></writer>"
				+ "</dm></job>";
		// A non-zero exit fails the test with everything the program printed.
		ProgramRun r = ProgramRun.job(dir, job, "-pushdown");
		assertEquals(0, r.exit, r.output);

		List<String> rows = new ArrayList<String>();
		try (Connection c = DriverManager.getConnection(url, "sa", "");
				ResultSet rs = c.createStatement().executeQuery("select REGION, TOTAL from TOTALS")) {
			while (rs.next())
				rows.add(rs.getString(1) + "=" + rs.getInt(2));
		}
		// The query has no ORDER BY, so the rows are sorted before comparing.
		rows.sort(null);
		// The totals are n 1 + 4 = 5 and s 5; e, whose total of 1 does not pass the rule's > 1, is
		// absent.
		assertEquals(List.of("n=5", "s=5"), rows);
	}
}
