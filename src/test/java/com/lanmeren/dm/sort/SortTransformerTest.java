/*
 * Runs SortTransformer on four records and checks that the output is ordered by the output
 * columns, with N compared as a number in descending order.
 */
package com.lanmeren.dm.sort;

import com.lanmeren.dm.JobRunner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SortTransformerTest {
	@TempDir
	Path dir;

	@Test
	void sortsByOutputColumnsNumberDescending() throws Exception {
		JobRunner job = new JobRunner(dir).read("read", "in", "K,N", "b|2", "a|10", "b|9", "a|3")
				.transform("sort", "com.lanmeren.dm.sort.SortTransformer", "in", "out", "",
						"<column-meta-input><column type='text' name='K' max='9'/><column type='number' name='N' max='9'/></column-meta-input>"
						+ "<column-meta-output><column name='K'/><column name='N' groupby='true'/></column-meta-output>");
		// K ascending gives a before b, and within each key N descends numerically, so 10 comes
		// before 3 although the text "10" would sort after "3".
		assertEquals(List.of("a|10", "a|3", "b|9", "b|2"), job.run());
	}
}
