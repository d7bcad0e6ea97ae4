/*
 * Checks the fixdate rule inside a full job run and checks FixDate's guessing directly. The job
 * reads a tab-delimited file and passes ID unchanged and D through fixdate(D) in
 * DefaultTransformer. A Groovy writer script then joins each record's fields with commas into
 * out.csv. DIR in the job text is replaced with the temp directory before the program runs.
 */
package com.lanmeren.util;


import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanmeren.dm.ProgramRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FixDateTest {

	@TempDir
	Path dir;

	/**
	 * &#10; and &lt; are XML escapes for newline and < inside the GROOVY_SCRIPT attribute. The
	 * script opens the file in initScript, writes one line per record in executeScript and closes
	 * the file in uninitScript.
	 */
	private static final String JOB = "<job><dm><wrapper>"
			+ "<dataqueue id=\"q1\" class=\"com.lanmeren.dm.dataqueue.FixedSizeQueue\" size=\"10\"/>"
			+ "<dataqueue id=\"q2\" class=\"com.lanmeren.dm.dataqueue.FixedSizeQueue\" size=\"10\"/>"
			+ "<plugin id=\"read\" class=\"com.lanmeren.dm.file.nio.DMVarLenFileNIOReader\" jar=\"\"><queue>q1</queue>"
			+ "<prop name=\"DELIMITER\" value=\"0x09\"/></plugin>"
			+ "<plugin id=\"rules\" class=\"com.lanmeren.dm.transformer.DefaultTransformer\">"
			+ "<inputqueue slot=\"0\">q1</inputqueue><outputqueue slot=\"0\">q2</outputqueue></plugin>"
			+ "<plugin id=\"write\" class=\"com.lanmeren.dm.groovy.executor.DMGroovyFileWriter\"><queue>q2</queue>"
			+ "<prop name=\"DELIMITER\" value=\",\"/><prop name=\"IS_DMRECORD\" value=\"true\"/>"
			+ "<prop name=\"GROOVY_SCRIPT\" value=\"def out&#10;def initScript() { out = new File(outputFilePath).newWriter() }&#10;"
			+ "def executeScript() { out.writeLine((0..&lt;dmrecord.size()).collect { dmrecord.getData(it) }.join(delimiter)) }&#10;"
			+ "def uninitScript() { out.close() }\"/></plugin>"
			+ "</wrapper>"
			+ "<reader id=\"read\"><file path=\"DIR\" name=\"in.txt\"/><column-meta>"
			+ "<column type=\"text\" name=\"ID\" max=\"5\"/><column type=\"text\" name=\"D\" max=\"20\"/></column-meta></reader>"
			+ "<transformer id=\"rules\"><column-meta-input>"
			+ "<column type=\"text\" name=\"ID\" max=\"5\"/><column type=\"text\" name=\"D\" max=\"20\"/></column-meta-input>"
			+ "<column-meta-output><column name=\"ID\" rule=\"\"/><column name=\"D\" rule=\"fixdate(D)\"/></column-meta-output></transformer>"
			+ "<writer id=\"write\"><file path=\"DIR\" name=\"out.csv\"/></writer></dm></job>";

	@Test
	void fixdateRuleOnATabDelimitedFile() throws Exception {
		// The month-first slash date and the day-month-name date both become 2021-03-15, while
		// "soon" is not a date and is written unchanged.
		Files.writeString(dir.resolve("in.txt"), "1\t03/15/2021\n2\t15 Mar 2021\n3\tsoon\n");
		Files.writeString(dir.resolve("job.xml"), JOB.replace("DIR", dir.toString()));
		ProgramRun r = ProgramRun.run(dir, null, "-config", dir.resolve("job.xml").toString());
		assertEquals(0, r.exit, r.output);
		assertEquals(List.of("1,2021-03-15", "2,2021-03-15", "3,soon"), Files.readAllLines(dir.resolve("out.csv")));
	}

	@Test
	void guessesTheLayoutOrLeavesTheValue() {
		FixDate fd = new FixDate();
		// Without an output pattern the result is yyyy-MM-dd, whether the input is compact,
		// month-year-day or uses a two-digit year. A second argument sets the output pattern
		// instead.
		assertEquals("2021-03-15", fd.fixDate("20210315"));
		assertEquals("2021-03-15", fd.fixDate("03-2021-15"));
		assertEquals("2021-03-15", fd.fixDate("03/15/21"));
		assertEquals("15.03.21", fd.fixDate("Mar-15-2021", "dd.MM.yy"));
	}
}
