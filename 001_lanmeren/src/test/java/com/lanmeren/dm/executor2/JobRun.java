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

	public static Connection connect() throws Exception {
		return DriverManager.getConnection(PG_URL, "dm", "dm");
	}
}
