package com.lanmeren.dm;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.lanmeren.dm.wrapper.DMWrapper;

/**
 * Test helper: runs the program the way a user does, in its own process (startup ends in
 * System.exit), and holds its exit code and everything it printed.
 */
public class ProgramRun {
	public int exit;
	public String output;

	/**
	 * Runs DMWrapper with the arguments in the working directory dir, standard input from the file
	 * stdin (or none); arguments that start with "-D" are system properties of the new JVM. A run
	 * still going after 120 s is ended and fails.
	 */
	public static ProgramRun run(Path dir, File stdin, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		for (String a : args)
			if (a.startsWith("-D"))
				cmd.add(a);
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(DMWrapper.class.getName());
		for (String a : args)
			if (!a.startsWith("-D"))
				cmd.add(a);
		File log = Files.createTempFile(dir, "run", ".log").toFile();
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(log).redirectInput(stdin != null ? stdin : new File("/dev/null")).start();
		boolean ended = p.waitFor(120, TimeUnit.SECONDS);
		if (!ended)
			p.destroyForcibly().waitFor();
		ProgramRun r = new ProgramRun();
		r.output = Files.readString(log.toPath(), StandardCharsets.UTF_8);
		assertTrue(ended, "still running after 120 s\n" + r.output);
		r.exit = p.exitValue();
		return r;
	}

	/** Writes the job to dir/job.xml and runs it with dir as the working directory. */
	public static ProgramRun job(Path dir, String job, String... args) throws Exception {
		Files.writeString(dir.resolve("job.xml"), job);
		String[] all = new String[args.length + 2];
		System.arraycopy(args, 0, all, 0, args.length);
		all[args.length] = "-config";
		all[args.length + 1] = "job.xml";
		return run(dir, null, all);
	}
}
