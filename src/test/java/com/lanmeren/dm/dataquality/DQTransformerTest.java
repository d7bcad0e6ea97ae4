/*
 * Runs small three-column jobs through the data-quality transformer and checks the output records
 * and the "dq" return code. The shared job helper builds each job, and only the format pattern for
 * column 1 changes between tests. Column 2 is checked against a lookup list and then mapped. A
 * record that fails a check stops the job after the records before it were emitted, and a
 * malformed pattern makes the job throw.
 */
package com.lanmeren.dm.dataquality;

import com.lanmeren.dm.JobRunner;
import com.lanmeren.dm.core.DMTransformerException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class DQTransformerTest {
	@TempDir
	Path dir;

	/**
	 * The format is spliced unescaped into a single-quoted attribute, so it must not contain a
	 * quote. On column 2 the existence rule accepts NY and CA, and the mapping rule then turns NY
	 * into "New York"; CA has no mapping and passes through unchanged.
	 */
	private JobRunner job(String format, String... lines) throws Exception {
		return new JobRunner(dir).read("read", "in", "CODE,STATE,NOTE", lines)
				.transform("dataquality", "dq", "com.lanmeren.dm.dataquality.DQTransformer", "in", "out", "",
						"<dqrule class='com.lanmeren.dm.dataquality.DQRuleFormatCheck' colindex='1' format='" + format + "'/>"
						+ "<dqrule class='com.lanmeren.dm.dataquality.DQRuleExisting' colindex='2'>"
						+ "<lookup key='NY'/><lookup key='CA'/></dqrule>"
						+ "<dqrule class='com.lanmeren.dm.dataquality.DQRuleMapping' colindex='2'>"
						+ "<lookup key='NY' value='New York'/></dqrule>"
						+ "<dqrule class='com.lanmeren.dm.dataquality.DQRuleCharFilter' colindex='3'/>");
	}

	@Test
	void checksAndMapsColumnsThroughTheDataqualityElement() throws Exception {
		assertEquals(List.of("A-12|New York|x", "B-345|CA|y"), job("A-99*", "A-12|NY|x", "B-345|CA|y").run());
	}

	@Test
	void aFailedRuleStopsTheJob() throws Exception {
		// The first two bad records break the pattern A-99* in one character each, and the third
		// has a state outside the lookup keys. In every case only the record before it reaches the
		// output.
		for (String bad : new String[] { "A-1x|NY|z", "a-12|NY|z", "A-12|TX|z" }) {
			JobRunner job = job("A-99*", "A-12|NY|x", bad, "B-345|CA|y");
			assertEquals(List.of("A-12|New York|x"), job.run());
			assertNotEquals(0, job.returnCodes.get("dq"));
		}
	}

	@Test
	void aStarInsideTheFormatFailsInitialization() throws Exception {
		// A star at the end (A-99*) or at the start (*??) is accepted in the other tests, but one
		// between other characters makes the job throw DMTransformerException.
		assertThrows(DMTransformerException.class, () -> job("A-*9", "A-12|NY|x").run());
	}

	@Test
	void dataShorterThanTheFormatStopsTheJob() throws Exception {
		// "X-12" is long enough for the two positions after the star, but "2" has only one
		// character, so the job stops after the first record.
		JobRunner job = job("*??", "X-12|NY|x", "2|NY|z");
		assertEquals(List.of("X-12|New York|x"), job.run());
		assertNotEquals(0, job.returnCodes.get("dq"));
	}
}
