/*
 * Runs the three Groovy transformers end to end through JobRunner on one shared three-record input
 * and compares the lines they emit. The run helper reads K,AMT rows a|1, a|2 and b|5, marks K as
 * the group-by column, and passes in the transformer class, its properties and the output column
 * rules. Each test then checks how the script, the filter and the rules turn those rows into
 * output.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.JobRunner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

class GroovyTransformersTest {
	@TempDir
	Path dir;

	private List<String> run(String cls, String props, String out) throws Exception {
		return new JobRunner(dir).read("read", "in", "K,AMT", "a|1", "a|2", "b|5")
				.transform("groovy", "com.lanmeren.dm.transformer." + cls, "in", "out", props,
						JobRunner.columns("column-meta-input", "K:groupby='true',AMT")
						+ "<column-meta-output>" + out + "</column-meta-output>")
				.run();
	}

	@Test
	void groovyTransformerRulesScopeAndFilter() throws Exception {
		// GROOVY_SCRIPT runs for every input record, including the one the filter drops, so
		// scope.n reaches 3 by row b. Row a|1 gives n=1. Row a|2 bumps n to 2 and is dropped by
		// FILTER_RULE. Row b|5 gives X = "B" + 5*10 = B50 and N = 3.
		List<String> out = run("GroovyTransformer", "GROOVY_SCRIPT=scope.n = (scope.n ?: 0) + 1;FILTER_RULE=input.AMT != '2'",
				"<column name='K'/><column name='X' rule='input.K.toUpperCase() + (input.AMT as int) * 10'/><column name='N' rule='scope.n'/>");
		assertEquals(List.of("a|A10|1", "b|B50|3"), out);
	}

	@Test
	void groovyExtractTransformerEmitsZeroOrMoreRecords() throws Exception {
		List<String> out = run("GroovyExtractTransformer",
				"GROOVY_SCRIPT=(1..(input.AMT as int)).each { if (it % 2) outputList.add([K: input.K, I: it]) }",
				"<column name='K'/><column name='I'/>");
		// The script adds one record for each odd number from 1 to AMT: a|1 gives 1, a|2 gives
		// only 1, and b|5 gives 1, 3 and 5.
		assertEquals(List.of("a|1", "a|1", "b|1", "b|3", "b|5"), out);

		// A script error fails the transformer instead of dropping the record.
		JobRunner job = new JobRunner(dir).read("read", "in", "K,AMT", "a|1")
				.transform("groovy", "com.lanmeren.dm.transformer.GroovyExtractTransformer", "in", "out",
						"GROOVY_SCRIPT=outputList.add([K: input.NOPE.trim()])",
						JobRunner.columns("column-meta-input", "K,AMT") + "<column-meta-output><column name='K'/></column-meta-output>");
		// input.NOPE names no input column, so the script error leaves the output empty and the
		// groovy step's return code nonzero.
		assertEquals(List.of(), job.run());
		assertNotEquals(0, job.returnCodes.get("groovy"));
	}

	@Test
	void groovyGroupTransformerRunsOncePerGroup() throws Exception {
		List<String> out = run("GroovyGroupTransformer", "",
				"<column name='K' rule='input[first].K'/><column name='S' rule='input.sum { it.AMT as int }'/><column name='C' rule='count'/>");
		// Records are grouped by K, so the rules run once per group with input holding that
		// group's records: a sums 1+2 = 3 over 2 records, and b gives 5 over 1 record.
		assertEquals(List.of("a|3|2", "b|5|1"), out);
	}
}
