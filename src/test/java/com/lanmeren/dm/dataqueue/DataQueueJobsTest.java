/*
 * Runs the same 3000-record copy job once for each queue class, passing the class name and an
 * optional size to JobRunner. For every queue except UnlimitedSizeQueue, it checks that all
 * records come out in order with V upper-cased. The user.dir property points at the temp directory
 * during the run and is restored afterwards.
 */
package com.lanmeren.dm.dataqueue;

import com.lanmeren.dm.JobRunner;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DataQueueJobsTest {
	@TempDir
	Path dir;

	/** A queue that loses a wake-up stalls the job; the timeout turns that into a failure. */
	@ParameterizedTest
	@Timeout(30)
	@CsvSource(nullValues = "-", value = {
			"FixedSizeQueue, 50, 3000", "FastFixedSizeQueue, 50, 3000", "FixedSizeQueue1, 50, 3000",
			"FixedSizeQueue2, 50, 3000", "UnboundedQueue, -, 3000", "FlexFileQueue, -, 3000",
			"FixedSizeMultiChannelQueue, -, 3000", "UnlimitedSizeQueue, -, 0" })
	void queueCarriesTheJobsRecords(String cls, String size, int expected) throws Exception {
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < 3000; i++)
			lines.add(i + "|v" + i);
		// The property is JVM-wide, so the finally block restores it to keep later tests from
		// seeing the temporary directory.
		String userDir = System.getProperty("user.dir");
		System.setProperty("user.dir", dir.toString());
		try {
			List<String> out = new JobRunner(dir).queue("in", "com.lanmeren.dm.dataqueue." + cls, size)
					.read("read", "in", "ID,V", lines.toArray(new String[0]))
					.transform("copy", "com.lanmeren.dm.transformer.DefaultTransformer", "in", "out", "",
							JobRunner.columns("column-meta-input", "ID,V")
							+ "<column-meta-output><column name='ID' rule=''/><column name='V' rule='upper(V)'/></column-meta-output>")
					.run();
			// For UnlimitedSizeQueue the expected count is 0, so the loop checks nothing and only
			// the empty result is asserted.
			assertEquals(expected, out.size());
			for (int i = 0; i < expected; i++)
				assertEquals(i + "|V" + i, out.get(i));
		} finally {
			System.setProperty("user.dir", userDir);
		}
	}
}
