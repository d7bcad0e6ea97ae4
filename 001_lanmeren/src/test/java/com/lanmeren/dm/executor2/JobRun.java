package com.lanmeren.dm.executor2;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.concurrent.TimeUnit;

/**
 * Runs a job XML through the program's start in its own process, since startup ends in
 * System.exit, and holds the exit code and everything the program printed.
 */
public class JobRun {
	public static final String PG_URL = "jdbc:postgresql://127.0.0.1:5432/dmtest";

	public int exit;
	public String output;

	/** Writes the job to dir/job.xml and runs it with dir as the working directory. */
	public static JobRun run(Path dir, String job) throws Exception {
		Files.writeString(dir.resolve("job.xml"), job);
		ProcessBuilder pb = new ProcessBuilder(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"),
				"com.lanmeren.dm.wrapper.DMWrapper", "-config", "job.xml")
				.directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("run.log").toFile())
				.redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
		Process p = pb.start();
		boolean ended = p.waitFor(120, TimeUnit.SECONDS);
		if (!ended) {
			p.destroyForcibly().waitFor();
		}
		JobRun r = new JobRun();
		r.output = Files.readString(dir.resolve("run.log"), StandardCharsets.UTF_8);
		assertTrue(ended, "job still running after 120 s\n" + r.output);
		r.exit = p.exitValue();
		return r;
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
