/*
 * Runs the program in separate processes through ProgramRun against a copy of the project's
 * example job in a temp directory, checking exit codes, output files, log files and UDP
 * statistics. Most tests edit the example job text with string replacements before writing it into
 * dir/examples, so each replaced fragment must still appear verbatim in examples/job.xml. The
 * stage-failure test also loads edited jobs in process through DMConfig to read the error code
 * each broken plug-in sets.
 */
package com.lanmeren.dm.wrapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

import com.lanmeren.dm.ProgramRun;
import com.lanmeren.dm.core.DMConstant;
import com.lanmeren.dm.util.DMConfig;

/**
 * Runs the program the way a user does: in its own process, from a working directory holding
 * the example job, since startup ends in System.exit.
 */
public class DMWrapperTest {

	@TempDir
	Path dir;

	/** Copies the example job into dir/examples, with the input lines given. */
	private Path example(String job, String... lines) throws Exception {
		// Overwrites job.xml and customers.txt each time, so a test can rewrite the job between
		// runs in the same temp directory.
		Path ex = Files.createDirectories(dir.resolve("examples"));
		Files.writeString(ex.resolve("job.xml"), job);
		Files.write(ex.resolve("customers.txt"), Arrays.asList(lines));
		return ex.resolve("job.xml");
	}

	/**
	 * Read relative to the test's own working directory, which is the project's examples folder,
	 * not dir.
	 */
	private static String exampleJob() throws Exception {
		return Files.readString(Paths.get("examples", "job.xml"));
	}

	private List<String> output() throws Exception {
		// The job writes its result relative to the child's working directory, dir, so the path
		// matches what the example job writes.
		return Files.readAllLines(dir.resolve("examples/out/customers.csv"));
	}

	@Test
	public void exampleJobWritesTheRuleResultsFromFileAndFromStandardInput() throws Exception {
		List<String> input = Files.readAllLines(Paths.get("examples", "customers.txt"));
		// The example rules upper-case first and last names into one column and put dashes into
		// yyyyMMdd dates, so 1|alice|smith|20240105 becomes 1,ALICE SMITH,2024-01-05.
		List<String> expected = Arrays.asList("1,ALICE SMITH,2024-01-05", "2,BOB JONES,2023-11-30",
				"3,CAROL WHITE,2022-07-01");
		Path job = example(exampleJob(), input.toArray(new String[0]));

		ProgramRun r = ProgramRun.run(dir, null, "-config", "examples/job.xml");
		assertEquals(0, r.exit, r.output);
		assertEquals(expected, output());

		// Deleting the output first makes the next assertion prove that the run without -config,
		// which hands the job file to ProgramRun as its second argument, wrote the file again.
		Files.delete(dir.resolve("examples/out/customers.csv"));
		// A jar in lib/ that cannot be added to the class loader leaves the start going on.
		Files.createFile(Files.createDirectories(dir.resolve("lib")).resolve("extra.jar"));
		r = ProgramRun.run(dir, job.toFile());
		assertEquals(0, r.exit, r.output);
		assertEquals(expected, output());
	}

	@Test
	public void configWithoutFileNameIsRefused() throws Exception {
		ProgramRun r = ProgramRun.run(dir, null, "-config");
		// -config with no following name is an argument error that ends with exit code 1, while -v
		// exits 0 and prints the Java details.
		assertEquals(1, r.exit);
		assertTrue(r.output.contains("Argument error: Option -config needs a configuration file name."), r.output);

		r = ProgramRun.run(dir, null, "-v");
		assertEquals(0, r.exit, r.output);
		assertTrue(r.output.contains("JAVA: "), r.output);
	}

	@Test
	public void recordBreakingColumnMaxFailsTheReaderOrIsSkippedWithIgnoreError() throws Exception {
		String[] lines = { "1|alice|smith|20240105", "2|bartholomew-the-longest|jones|20231130", "3|carol|white|20220701" };
		example(exampleJob(), lines);
		ProgramRun r = ProgramRun.run(dir, null, "-config", "examples/job.xml");
		// The second line's name is longer than the column's max, so by default the reader stops
		// the job with exit code 13 and logs the offending data.
		assertEquals(13, r.exit, r.output);
		assertTrue(r.output.contains("Column length error, data=bartholomew-the-longest"), r.output);

		// Swapping the START_RECORD_LINE property for IGNORE_ERROR with a count of 5 lets the one
		// bad record be skipped, so the job succeeds and writes only records 1 and 3.
		example(exampleJob().replace("<prop name=\"START_RECORD_LINE\" value=\"1\"/>",
				"<prop name=\"IGNORE_ERROR\" value=\"true\"/><prop name=\"IGNORE_ERROR_COUNT\" value=\"5\"/>"), lines);
		r = ProgramRun.run(dir, null, "-config", "examples/job.xml");
		assertEquals(0, r.exit, r.output);
		assertTrue(r.output.contains("Column length error, data=bartholomew-the-longest"), r.output);
		assertEquals(Arrays.asList("1,ALICE SMITH,2024-01-05", "3,CAROL WHITE,2022-07-01"), output());
	}

	@Test
	public void optionsLogToAFolderAndStatisticsReachTheServer() throws Exception {
		// The test listens on a loopback UDP socket at a free port and names that port in the
		// job's statistics element. The 30-second timeout makes receive fail instead of hanging if
		// no packet arrives.
		try (DatagramSocket server = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			server.setSoTimeout(30000);
			example(exampleJob().replace("<wrapper>", "<wrapper><statistics server=\"127.0.0.1\" port=\""
					+ server.getLocalPort() + "\" taskuid=\"T1\" jobuid=\"J1\" stepuid=\"S1\"/>"),
					"1|alice|smith|20240105");
			// -logfile logs/run makes the program create the logs folder under dir with one file
			// named run@ followed by eight digits, a dash, six digits and .log.
			ProgramRun r = ProgramRun.run(dir, null, "-config", "examples/job.xml", "-logfile", "logs/run", "-debug", "-pushdown", "-simple");
			assertEquals(0, r.exit, r.output);
			File[] logs = dir.resolve("logs").toFile().listFiles();
			assertEquals(1, logs.length);
			assertTrue(logs[0].getName().matches("run@\\d{8}-\\d{6}\\.log"), logs[0].getName());
			assertTrue(Files.readString(logs[0].toPath()).contains("Program exit code=0"));

			String packet = "";
			// Packets can arrive before the counts are final, so the loop keeps receiving until
			// one reports one inserted record. Every packet must carry the task, step and job ids
			// from the statistics element.
			while (!packet.contains("<prop name=\"insert\" value=\"1\"/>")) {
				DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
				server.receive(p);
				packet = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
				assertTrue(packet.contains("<statistic taskuid=\"T1\" stepuid=\"S1\" jobuid=\"J1\"/>"), packet);
			}
			assertTrue(packet.contains("<prop name=\"read\" value=\"1\"/>"), packet);
		}
	}

	@Test
	public void debugOutputRecordLogsThatManyRecords() throws Exception {
		example(exampleJob().replace("<outputqueue slot=\"0\">q2</outputqueue>", "<outputqueue slot=\"0\">q2</outputqueue>"
				+ "<prop name=\"DEBUG\" value=\"true\"/><prop name=\"DEBUG_OUTPUT_RECORD\" value=\"2\"/>"),
				"1|a|b|20240105", "2|c|d|20240105", "3|e|f|20240105");
		ProgramRun r = ProgramRun.run(dir, null, "-config", "examples/job.xml");
		assertEquals(0, r.exit, r.output);
		// Three records pass the transformer but DEBUG_OUTPUT_RECORD is 2, so each marker must
		// appear exactly twice. Splitting on a marker gives one more piece than it has
		// occurrences.
		assertEquals(2, r.output.split("Before transform record").length - 1, r.output);
		assertEquals(2, r.output.split("After transform record").length - 1, r.output);
	}

	/** The stages that fail while the job loads, each with the exit code DMWrapper passes on. */
	@Test
	public void failingStagesSetTheirExitCodes() throws Exception {
		String job = exampleJob();
		// Each case is {text in the example job, replacement, expected error code}. The first case
		// anchors on the queue declared just before q2, so only that queue gets the unknown class.
		String[][] cases = {
				{ "class=\"com.lanmeren.dm.dataqueue.FixedSizeQueue\" size=\"100\"/>\n\t\t\t<dataqueue id=\"q2\"", "class=\"no.Queue\" size=\"1\"/>\n\t\t\t<dataqueue id=\"q2\"", "3" },
				{ "com.lanmeren.dm.file.nio.DMVarLenFileNIOReader", "no.Reader", "4" },
				{ "com.lanmeren.dm.transformer.DefaultTransformer", "no.Transformer", "5" },
				{ "com.lanmeren.dm.groovy.executor.DMGroovyFileWriter", "no.Writer", "7" } };
		for (String[] c : cases) {
			// Loading in process lets the test read getErrorCode directly. loadPlugin may throw
			// for these cases, so only the recorded code is checked.
			DMConfig config = new DMConfig();
			config.loadConfig(new InputSource(new java.io.StringReader(job.replace(c[0], c[1]))));
			try {
				config.loadPlugin();
			} catch (Exception e) {
				// expected
			}
			assertEquals(Integer.parseInt(c[2]), config.getErrorCode(), c[1]);
		}

		// The remaining cases run the full program. An empty job fails while loading the wrapper.
		// A missing reader or writer DELIMITER fails that plug-in's init. An unknown rule fails
		// the transformer's init. A bad date or a writer script that throws fails at run time.
		example("<job/>");
		assertEquals(DMConstant.EXIT_CODE_CONFIG_LOADING_WRAPPER_ERROR, ProgramRun.run(dir, null, "-config", "examples/job.xml").exit);
		example(job.replace("<prop name=\"DELIMITER\" value=\"|\"/>", ""), "1|a|b|20240105");
		assertEquals(DMConstant.EXIT_CODE_INIT_READER_ERROR, ProgramRun.run(dir, null, "-config", "examples/job.xml").exit);
		example(job.replace("upper(FIRST)", "nosuchrule(FIRST)"), "1|a|b|20240105");
		assertEquals(DMConstant.EXIT_CODE_INIT_TRANSFORMER_ERROR, ProgramRun.run(dir, null, "-config", "examples/job.xml").exit);
		example(job.replace("<prop name=\"DELIMITER\" value=\",\"/>", ""), "1|a|b|20240105");
		assertEquals(DMConstant.EXIT_CODE_INIT_WRITER_ERROR, ProgramRun.run(dir, null, "-config", "examples/job.xml").exit);
		example(job, "1|a|b|2024XX05");
		assertEquals(DMConstant.EXIT_CODE_RUN_TRANSFORMER_ERROR, ProgramRun.run(dir, null, "-config", "examples/job.xml").exit);
		example(job.replace("out.writeLine(", "throw new IOException("), "1|a|b|20240105");
		assertEquals(DMConstant.EXIT_CODE_RUN_WRITER_ERROR, ProgramRun.run(dir, null, "-config", "examples/job.xml").exit);
	}
}
