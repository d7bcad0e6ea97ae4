/*
 * Runs aggregation plug-ins through JobRunner: a '|' file reader feeds queue in with columns K, N
 * and AMT, the plug-in under test writes to out, and each test compares the records reaching out
 * with expected '|'-joined values.
 */
package com.lanmeren.dm.aggregator;

import com.lanmeren.dm.JobRunner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AggregatorJobsTest {
	@TempDir
	Path dir;

	private JobRunner job(String cls, String props, String in, String out, String... lines) throws Exception {
		return new JobRunner(dir).read("read", "in", "K,N,AMT", lines)
				.transform("agg", "com.lanmeren.dm.aggregator." + cls, "in", "out", props,
						JobRunner.columns("column-meta-input", in) + "<column-meta-output>" + out + "</column-meta-output>");
	}

	@Test
	void aggregatorSumsAndCountsPerGroup() throws Exception {
		JobRunner job = job("AggregatorTransformer", "", "K:groupby='true',N,AMT",
				"<column name='K' rule=''/><column name='S' rule='sum(AMT)'/><column name='C' rule='count(AMT)'/>"
						+ "<column name='D' rule='sum(AMT * 1.5)'/>",
				"a|x|1", "b|x|5", "a|y|2", "a|z|4");
		// Group a has AMT 1, 2 and 4: sum 7, count 3, and 1.5 + 3 + 6 = 10.5 for D; b gives 5, 1
		// and 7.5.
		assertEquals(List.of("a|7|3|10.5", "b|5|1|7.5"), job.run());
	}

	@Test
	void aggregatorGroupWhoseRowsAllFailTheCondition() throws Exception {
		JobRunner job = job("AggregatorTransformer", "", "K:groupby='true',N,AMT",
				"<column name='K' rule=''/><column name='S' rule='sum(AMT, AMT &gt; 2)'/><column name='M' rule='max(AMT, AMT &gt; 2)'/>"
						+ "<column name='I' rule='min(AMT, AMT &gt; 2)'/><column name='A' rule='avg(AMT, AMT &gt; 2)'/>",
				"a|x|1", "b|x|5", "a|y|2");
		// Both a rows fail AMT > 2, so its sum is 0 and max, min and avg are empty.
		assertEquals(List.of("a|0|||", "b|5|5|5|5"), job.run());
	}

	@Test
	void aggregatorKeepsGroupColumnsApartAndCopiesColumnsWithoutRule() throws Exception {
		JobRunner job = job("AggregatorTransformer", "", "K:groupby='true',N:groupby='true',AMT",
				"<column name='K'/><column name='N'/><column name='S' rule='sum(AMT)'/>",
				"ab|c|1", "a|bc|2", "ab|c|4");
		// ab|c and a|bc would both read abc if joined, yet they stay two groups: 1 + 4 = 5 and 2.
		assertEquals(List.of("ab|c|5", "a|bc|2"), job.run());
	}

	@Test
	void batchAggregatesEachStepOfRecords() throws Exception {
		JobRunner job = job("BatchTransformer", "STEP_SIZE=2", "K,N,AMT",
				"<column name='K' rule=''/><column name='S' rule='sum(AMT)'/>",
				"a|x|1", "b|x|5", "a|y|2", "a|z|4", "c|z|10");
		// Each step of two records gets that step's sum: 1 + 5 = 6, then 2 + 4 = 6, and the last
		// step holds only c.
		assertEquals(List.of("a|6", "b|6", "a|6", "a|6", "c|10"), job.run());
	}

	@Test
	void deNormalizerAggregatesPerNameAndPivotsNamesIntoColumns() throws Exception {
		JobRunner job = job("DeNormalizer", "description=N", "K:groupby='true',N:groupby='true',AMT",
				"<column name='K' rule=''/><column name='N' rule=''/><column name='X' rule='x:sum(AMT)'/><column name='Y' rule='y:sum(AMT)'/>",
				"a|x|1", "b|x|5", "a|y|2", "a|x|3", "ax||7");
		// a's x rows sum to 1 + 3 = 4 and its y row to 2, all in one row; ax has an empty N, so
		// both columns are 0.
		assertEquals(List.of("a|x|4|2", "b|x|5|0", "ax||0|0"), job.run());
	}
}
