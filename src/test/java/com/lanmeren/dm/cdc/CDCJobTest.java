package com.lanmeren.dm.cdc;


import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.lanmeren.dm.ProgramRun;

/**
 * Runs each change-data-capture plug-in as a job of the program (DMWrapper -config job.xml in its
 * own process): file readers feed the plug-in, Groovy file writers write what it outputs. The old
 * data and the new data hold an unchanged record (1), an updated one (2), a deleted one (3) and an
 * inserted one (4).
 */
class CDCJobTest {

	private static final String OLD = "1|a|x\n2|b|y\n3|c|z\n";
	private static final String NEW = "1|a|x\n2|b|Y\n4|d|w\n";
	private static final List<String> CHANGES = Arrays.asList("D|3|c|z", "I|4|d|w", "U|2|b|Y");
	private static final List<String> ALL_OLD = Arrays.asList("I|1|a|x", "I|2|b|y", "I|3|c|z");
	private static final List<String> ALL_NEW = Arrays.asList("I|1|a|x", "I|2|b|Y", "I|4|d|w");
	private static final String READER = "com.lanmeren.dm.file.nio.DMVarLenFileNIOReader";

	@TempDir
	Path dir;

	private int runs = 0;

	/**
	 * DELIMITER "|" has the key-digest builders read the page files as delimited lines; "0" writes
	 * the columns side by side and has them read as fixed-length lines.
	 */
	@ParameterizedTest
	@ValueSource(strings = { "|", "0" })
	void cdcTransformerSendsInsertsUpdatesAndDeletesOfTheSecondRunToThreeQueues(String delimiter) throws Exception {
		run(threeQueueJob(data("old.txt", OLD), delimiter, ""));
		assertEquals(Arrays.asList("1|a|x", "2|b|y", "3|c|z"), lines("ins.txt"));
		run(threeQueueJob(data("new.txt", NEW), delimiter, ""));
		assertEquals(Arrays.asList("4|d|w"), lines("ins.txt"));
		assertEquals(Arrays.asList("2|b|Y"), lines("upd.txt"));
		assertEquals(Arrays.asList("3|c|z"), lines("del.txt"));
	}

	@Test
	void cdcTransformerWithFlagComparesTwoInputsAndWithFlag1ComparesWhatItLeftBehind() throws Exception {
		String props = "<prop name='WORKING_PATH' value='" + dir + "'/><prop name='DELIMITER' value='|'/>";
		run(new Job().reader("r1", READER, "old", data("old.txt", OLD)).reader("r2", READER, "new", data("new.txt", NEW))
				.cdc("com.lanmeren.dm.cdc.CDCTransformerWithFlag", props, COLS, "old", "new", "out")
				.writer("w", "out", "out.txt"));
		assertEquals(CHANGES, lines("out.txt"));

		run(new Job().queue("none").cdc("com.lanmeren.dm.cdc.CDCTransformerWithFlag1", props, COLS, "none", null, "out")
				.writer("w", "out", "out1.txt"));
		assertEquals(CHANGES, lines("out1.txt"));
		// With one input every record is an insert.
		run(new Job().reader("r1", READER, "old", dir.resolve("old.txt"))
				.cdc("com.lanmeren.dm.cdc.CDCTransformerWithFlag", props, COLS, "old", null, "out")
				.writer("w", "out", "one.txt"));
		assertEquals(ALL_OLD, lines("one.txt"));
	}

	/** A record longer than 16000 bytes is read back for the comparison too. */
	@Test
	void cdcTransformerWithFlagReadsBackALongRecord() throws Exception {
		String props = "<prop name='WORKING_PATH' value='" + dir + "'/><prop name='DELIMITER' value='|'/>";
		String cols = COLS.replace("name='VAL' max='10'", "name='VAL' max='20000'");
		String x = "x".repeat(17000);
		run(new Job().reader("r1", READER, "old", data("old.txt", OLD), cols)
				.reader("r2", READER, "new", data("new.txt", "1|a|" + x + "\n2|b|Y\n"), cols)
				.cdc("com.lanmeren.dm.cdc.CDCTransformerWithFlag", props, cols, "old", "new", "out")
				.writer("w", "out", "out.txt"));
		assertEquals(Arrays.asList("D|3|c|z", "U|1|a|" + x, "U|2|b|Y"), lines("out.txt"));
	}

	/** With OUTPUT_CHANGE_DATA the old image of an update comes as C before it. */
	@Test
	void dualWithFlagComparesTwoInputsReadByTheCDCFileReader() throws Exception {
		String reader = "com.lanmeren.dm.cdc.dev.CDCVariableFileReader";
		run(new Job().reader("r1", reader, "old", data("old.txt", OLD)).reader("r2", reader, "new", data("new.txt", NEW))
				.cdc("com.lanmeren.dm.cdc.dev.CDCTransformerDualWithFlag",
						"<prop name='WORKING_PATH' value='" + dir + "'/><prop name='DELIMITER' value='|'/>"
								+ "<prop name='OUTPUT_CHANGE_DATA' value='true'/>", COLS, "old", "new", "out")
				.writer("w", "out", "out.txt"));
		assertEquals(Arrays.asList("C|2|b|y", "D|3|c|z", "I|4|d|w", "U|2|b|Y"), lines("out.txt"));
	}

	@Test
	void devWithFlagFindsChangesAcrossRuns() throws Exception {
		acrossRuns("com.lanmeren.dm.cdc.dev.CDCTransformerWithFlag", "", COLS);
	}

	@Test
	void blobWithFlagFindsChangesInBlobColumnsAcrossRuns() throws Exception {
		acrossRuns("com.lanmeren.dm.cdc.blob.CDCTransformerBlobWithFlag", "<prop name='COMPARE_BLOB_DATA' value='true'/>",
				COLS.replace("type='text' name='VAL'", "type='blob' name='VAL'"));
	}

	/** A text value over 32767 bytes is read back whole from the stored copy. */
	@Test
	void blobWithFlagReadsBackATextValueOver32767Bytes() throws Exception {
		String cols = COLS.replace("name='NAME' max='10'", "name='NAME' max='40000'");
		String x = "x".repeat(33000);
		String props = "<prop name='UUID' value='job1'/><prop name='CDC_PATH' value='"
				+ Files.createDirectories(dir.resolve("cdc")) + "'/><prop name='DELIMITER' value='|'/>";
		String cls = "com.lanmeren.dm.cdc.blob.CDCTransformerBlobWithFlag";
		run(acrossRunsJob(cls, props, cols, data("old.txt", "1|a|x\n")));
		run(acrossRunsJob(cls, props, cols, data("new.txt", "1|" + x + "|x\n")));
		assertEquals(Arrays.asList("U|1|" + x + "|x"), lines("out.txt"));
	}

	@Test
	void cdcTransformer2FindsChangesAcrossRuns() throws Exception {
		acrossRuns("com.lanmeren.dm.cdc2.CDCTransformer2", "", COLS);
	}

	@Test
	void gzipFindsChangesAcrossRuns() throws Exception {
		acrossRuns("com.lanmeren.dm.cdc2.CDCTransformerGZIP", "", COLS);
	}

	/**
	 * A refresh load, or column meta that differ from the stored copy's, drops the stored copy:
	 * every record is an insert again.
	 */
	@Test
	void refreshLoadAndChangedColumnMetaStartOver() throws Exception {
		String cls = "com.lanmeren.dm.cdc.dev.CDCTransformerWithFlag";
		Path cdcPath = Files.createDirectories(dir.resolve("cdc"));
		String props = "<prop name='UUID' value='job1'/><prop name='CDC_PATH' value='" + cdcPath
				+ "'/><prop name='DELIMITER' value='|'/>";
		Path oldFile = data("old.txt", OLD);
		run(acrossRunsJob(cls, props, COLS, oldFile));
		run(acrossRunsJob(cls, props + "<prop name='REFRESH_LOAD' value='true'/>", COLS, data("new.txt", NEW)));
		assertEquals(ALL_NEW, lines("out.txt"));
		run(acrossRunsJob(cls, props, COLS.replace("max='10'", "max='12'"), oldFile));
		assertEquals(ALL_OLD, lines("out.txt"));

		run(threeQueueJob(oldFile, "|", ""));
		run(threeQueueJob(dir.resolve("new.txt"), "|", "<prop name='REFRESH_LOAD' value='true'/>"));
		assertEquals(Arrays.asList("1|a|x", "2|b|Y", "4|d|w"), lines("ins.txt"));
		assertEquals(Collections.emptyList(), lines("del.txt"));
	}

	/** A CDC_PATH that does not exist stops the job before it reads: exit code 9, no output. */
	@Test
	void missingCdcPathFailsTheJob() throws Exception {
		String props = "<prop name='UUID' value='job1'/><prop name='CDC_PATH' value='" + dir.resolve("none")
				+ "'/><prop name='DELIMITER' value='|'/>";
		run(acrossRunsJob("com.lanmeren.dm.cdc2.CDCTransformer2", props, COLS, data("old.txt", OLD)), 9);
		assertFalse(Files.exists(dir.resolve("out.txt")));
	}

	/**
	 * First run: every old record is an insert; second run: the changes; third run, on the old data
	 * again: the changes back, against the copy the second run left.
	 */
	private void acrossRuns(String cls, String extra, String cols) throws Exception {
		Path cdcPath = Files.createDirectories(dir.resolve("cdc"));
		String props = "<prop name='UUID' value='job1'/><prop name='CDC_PATH' value='" + cdcPath
				+ "'/><prop name='DELIMITER' value='|'/>" + extra;
		run(acrossRunsJob(cls, props, cols, data("old.txt", OLD)));
		assertEquals(ALL_OLD, lines("out.txt"));
		run(acrossRunsJob(cls, props, cols, data("new.txt", NEW)));
		assertEquals(CHANGES, lines("out.txt"));
		run(acrossRunsJob(cls, props, cols, dir.resolve("old.txt")));
		assertEquals(Arrays.asList("D|4|d|w", "I|3|c|z", "U|2|b|y"), lines("out.txt"));
	}

	/** CDCTransformer: inserts, updates and deletes go to three queues and three files. */
	private Job threeQueueJob(Path data, String delimiter, String extra) {
		String props = "<prop name='WORKING_PATH' value='" + dir + "'/><prop name='DELIMITER' value='" + delimiter + "'/>"
				+ extra;
		String cols = COLS.replaceAll("max='[0-9]+'", "min='1' max='1'");
		return new Job().reader("r", READER, "in", data, cols)
				.cdc("com.lanmeren.dm.cdc.CDCTransformer", props, cols, "in", null, "i", "u", "d")
				.writer("wi", "i", "ins.txt").writer("wu", "u", "upd.txt").writer("wd", "d", "del.txt");
	}

	private Job acrossRunsJob(String cls, String props, String cols, Path data) {
		return new Job().reader("r", READER, "in", data, cols).cdc(cls, props, cols, "in", null, "out")
				.writer("w", "out", "out.txt");
	}

	private static final String COLS = "<column type='text' name='ID' max='5' key='true'/>"
			+ "<column type='text' name='NAME' max='10'/><column type='text' name='VAL' max='10'/>";

	private static final String SCRIPT = "def out&#10;def initScript() { out = new File(outputFilePath).newWriter() }&#10;"
			+ "def executeScript() { out.writeLine((0..&lt;dmrecord.size()).collect { def v = dmrecord.getDataObject(it);"
			+ " v instanceof byte[] ? new String(v) : v }.join(delimiter)) }&#10;def uninitScript() { out.close() }";

	/** Job XML: queues and plug-ins under wrapper, the plug-ins' settings under dm. */
	private final class Job {
		private String wrapper = "";
		private String dm = "";

		Job queue(String id) {
			wrapper += "<dataqueue id='" + id + "' class='com.lanmeren.dm.dataqueue.UnboundedQueue'/>";
			return this;
		}

		Job reader(String id, String cls, String queue, Path file) {
			return reader(id, cls, queue, file, COLS);
		}

		Job reader(String id, String cls, String queue, Path file, String cols) {
			queue(queue);
			wrapper += "<plugin id='" + id + "' class='" + cls + "' jar=''><queue>" + queue
					+ "</queue><prop name='DELIMITER' value='|'/></plugin>";
			dm += "<reader id='" + id + "'><file path='" + file.getParent() + "' name='" + file.getFileName()
					+ "'/><column-meta>" + cols + "</column-meta></reader>";
			return this;
		}

		/** Input queues go to slots 0 and 1; output queues to slots 0.. or, with three, 1..3. */
		Job cdc(String cls, String props, String cols, String in0, String in1, String... out) {
			String queues = "<inputqueue id='0'>" + in0 + "</inputqueue>"
					+ (in1 == null ? "" : "<inputqueue id='1'>" + in1 + "</inputqueue>");
			for (int i = 0; i < out.length; i++) {
				queue(out[i]);
				queues += "<outputqueue id='" + (out.length == 3 ? i + 1 : i) + "'>" + out[i] + "</outputqueue>";
			}
			wrapper += "<plugin id='cdc' class='" + cls + "'>" + queues + "</plugin>";
			dm += "<cdc id='cdc'>" + props + "<column-meta>" + cols + "</column-meta></cdc>";
			return this;
		}

		Job writer(String id, String queue, String file) {
			wrapper += "<plugin id='" + id + "' class='com.lanmeren.dm.groovy.executor.DMGroovyFileWriter'><queue>" + queue
					+ "</queue><prop name='DELIMITER' value='|'/><prop name='IS_DMRECORD' value='true'/>"
					+ "<prop name='GROOVY_SCRIPT' value='" + SCRIPT + "'/></plugin>";
			dm += "<writer id='" + id + "'><file path='" + dir + "' name='" + file + "'/></writer>";
			return this;
		}

		String xml() {
			return "<job><dm><wrapper>" + wrapper + "</wrapper>" + dm + "</dm></job>";
		}
	}

	private Path data(String name, String text) throws IOException {
		return Files.writeString(dir.resolve(name), text);
	}

	private void run(Job job) throws Exception {
		run(job, 0);
	}

	/** Runs the program on the job in its own process and checks its exit code. */
	private void run(Job job, int exitCode) throws Exception {
		runs++;
		Path xml = Files.writeString(dir.resolve("job" + runs + ".xml"), job.xml());
		ProgramRun r = ProgramRun.run(dir, null, "-config", xml.toString());
		assertEquals(exitCode, r.exit, r.output);
	}

	private List<String> lines(String file) throws IOException {
		List<String> lines = new ArrayList<>(Files.readAllLines(dir.resolve(file)));
		Collections.sort(lines);
		return lines;
	}
}
