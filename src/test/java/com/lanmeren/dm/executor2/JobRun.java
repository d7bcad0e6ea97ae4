package com.lanmeren.dm.executor2;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import com.lanmeren.dm.ProgramRun;


/**
 * Helpers for the SQL executor and Groovy tests: props, the test database, and running a job.
 */
public class JobRun {
	public static final String PG_URL = "jdbc:postgresql://127.0.0.1:5432/dmtest";

	/** Writes the job to dir/job.xml and runs it with dir as the working directory. */
	public static ProgramRun run(Path dir, String job) throws Exception {
		return ProgramRun.job(dir, job);
	}

	/** A prop element; line breaks in the value are written as &#10;. */
	public static String prop(String name, String value) {
		return "<prop name=\"" + name + "\" value=\"" + value.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;").replace("\n", "&#10;") + "\"/>";
	}

	/** The props of an SQL executor on the test database. */
	public static String executor(String runMode, String sql) {
		return prop("JDBC_DRIVER_CLASS", "org.postgresql.Driver") + prop("JDBC_URL", PG_URL)
				+ prop("USERID", "dm") + prop("PASSWORD", "dm") + prop("RUN_MODE", runMode)
				+ prop("SQL_STATEMENT", sql);
	}

	/**
	 * A job of three executors of the plug-in class: BEFORE fills the table with (1, a) and
	 * (2, b), WITHIN sends its rows to a file writer (dir/out.txt), AFTER runs the script.
	 */
	public static String executorsAroundTask(String plugin, String table, String afterScript) {
		String writer = "def out\n"
				+ "def initScript() { out = new File(outputFilePath).newWriter() }\n"
				+ "def executeScript() { out.write(dmrecord.getData(0) + delimiter + dmrecord.getData(1) + '\\n'); return 0 }\n"
				+ "def uninitScript() { out.close() }";
		return "<job><dm><wrapper>"
				+ "<dataqueue id=\"q\" class=\"com.lanmeren.dm.dataqueue.FixedSizeQueue\" size=\"16\"/>"
				+ "<plugin id=\"before\" class=\"" + plugin + "\" jar=\"\">" + executor("BEFORE",
						"drop table if exists " + table + "; create table " + table + "(id int, name varchar(10));"
						+ " insert into " + table + " values (1, 'a'), (2, 'b');") + "</plugin>"
				+ "<plugin id=\"within\" class=\"" + plugin + "\" jar=\"\"><queue>q</queue>" + executor("WITHIN",
						"-- trinity\n.output select id, name from " + table + " order by id;") + "</plugin>"
				+ "<plugin id=\"after\" class=\"" + plugin + "\" jar=\"\">" + executor("AFTER", afterScript) + "</plugin>"
				+ "<plugin id=\"w\" class=\"com.lanmeren.dm.groovy.executor.DMGroovyFileWriter\" jar=\"\"><queue>q</queue>"
				+ prop("DELIMITER", ",") + prop("IS_DMRECORD", "true") + prop("GROOVY_SCRIPT", writer) + "</plugin>"
				+ "</wrapper><reader id=\"before\"/><reader id=\"within\"/><reader id=\"after\"/>"
				+ "<writer id=\"w\"><file path=\".\" name=\"out.txt\"/></writer></dm></job>";
	}

	public static Connection connect() throws Exception {
		return DriverManager.getConnection(PG_URL, "dm", "dm");
	}
}
