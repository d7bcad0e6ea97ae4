package com.lanmeren.dm.wrapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the program the way a user does: in its own process, from a working directory holding
 * the example job, since startup ends in System.exit.
 */
public class DMWrapperTest {

	@TempDir
	Path dir;

	/** Exit code and everything the program printed. */
	static class Run {
		int exit;
		String output;
	}

	static Run run(Path cwd, File stdin, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), DMWrapper.class.getName()));
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(cwd.toFile()).redirectErrorStream(true);
		pb.redirectInput(stdin != null ? ProcessBuilder.Redirect.from(stdin) : ProcessBuilder.Redirect.from(new File("/dev/null")));
		Process p = pb.start();
		Run r = new Run();
		r.output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(p.waitFor(120, TimeUnit.SECONDS));
		r.exit = p.exitValue();
		return r;
	}

	/** Copies the example job into dir/examples, with the input lines given. */
	private Path example(String job, String... lines) throws Exception {
		Path ex = Files.createDirectories(dir.resolve("examples"));
		Files.writeString(ex.resolve("job.xml"), job);
		Files.write(ex.resolve("customers.txt"), Arrays.asList(lines));
		return ex.resolve("job.xml");
	}

	private static String exampleJob() throws Exception {
		return Files.readString(Paths.get("examples", "job.xml"));
	}

	private List<String> output() throws Exception {
		return Files.readAllLines(dir.resolve("examples/out/customers.csv"));
	}

	@Test
	public void exampleJobWritesTheRuleResultsFromFileAndFromStandardInput() throws Exception {
		List<String> input = Files.readAllLines(Paths.get("examples", "customers.txt"));
		List<String> expected = Arrays.asList("1,ALICE SMITH,2024-01-05", "2,BOB JONES,2023-11-30",
				"3,CAROL WHITE,2022-07-01");
		Path job = example(exampleJob(), input.toArray(new String[0]));

		Run r = run(dir, null, "-config", "examples/job.xml");
		assertEquals(0, r.exit, r.output);
		assertEquals(expected, output());

		Files.delete(dir.resolve("examples/out/customers.csv"));
		r = run(dir, job.toFile());
		assertEquals(0, r.exit, r.output);
		assertEquals(expected, output());
	}

	@Test
	public void configWithoutFileNameIsRefused() throws Exception {
		Run r = run(dir, null, "-config");
		assertEquals(1, r.exit);
		assertTrue(r.output.contains("Argument error: Option -config needs a configuration file name."), r.output);

		r = run(dir, null, "-v");
		assertEquals(0, r.exit, r.output);
		assertTrue(r.output.contains("JAVA: "), r.output);
	}

	@Test
	public void recordBreakingColumnMaxFailsTheReaderOrIsSkippedWithIgnoreError() throws Exception {
		String[] lines = { "1|alice|smith|20240105", "2|bartholomew-the-longest|jones|20231130", "3|carol|white|20220701" };
		example(exampleJob(), lines);
		Run r = run(dir, null, "-config", "examples/job.xml");
		assertEquals(13, r.exit, r.output);
		assertTrue(r.output.contains("Column length error, data=bartholomew-the-longest"), r.output);

		example(exampleJob().replace("<prop name=\"START_RECORD_LINE\" value=\"1\"/>",
				"<prop name=\"IGNORE_ERROR\" value=\"true\"/><prop name=\"IGNORE_ERROR_COUNT\" value=\"5\"/>"), lines);
		r = run(dir, null, "-config", "examples/job.xml");
		assertEquals(0, r.exit, r.output);
		assertTrue(r.output.contains("Column length error, data=bartholomew-the-longest"), r.output);
		assertEquals(Arrays.asList("1,ALICE SMITH,2024-01-05", "3,CAROL WHITE,2022-07-01"), output());
	}
}
