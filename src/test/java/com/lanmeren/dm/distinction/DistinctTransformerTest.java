/*
 * Passes records through the distinct transformer and checks which survive. Only the first record
 * of each key is kept, compared without regard to case. The key is the set of columns marked
 * key='true', or the whole record when none are marked.
 */
package com.lanmeren.dm.distinction;

import com.lanmeren.dm.JobRunner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DistinctTransformerTest {
	@TempDir
	Path dir;

	@Test
	void keepsFirstRecordOfEachKeyIgnoringCase() throws Exception {
		JobRunner job = new JobRunner(dir).read("read", "in", "K,V", "a|1", "A|2", "b|3", "a|4")
				.transform("dist", "com.lanmeren.dm.distinction.DistinctTransformer", "in", "out", "",
						JobRunner.columns("column-meta-input", "K:key='true',V"));
		// "A|2" and "a|4" match the key of "a|1" regardless of case, so only the first a and the b
		// remain.
		assertEquals(List.of("a|1", "b|3"), job.run());
	}

	@Test
	void keyColumnsStayApart() throws Exception {
		JobRunner job = new JobRunner(dir).read("read", "in", "K,V", "ab|c", "a|bc", "ab|c")
				.transform("dist", "com.lanmeren.dm.distinction.DistinctTransformer", "in", "out", "",
						JobRunner.columns("column-meta-input", "K:key='true',V:key='true'"));
		// "ab|c" and "a|bc" join to the same characters but stay distinct, so the key keeps the
		// column boundary; only the exact repeat is dropped.
		assertEquals(List.of("ab|c", "a|bc"), job.run());
	}

	@Test
	void withoutKeyTheWholeRecordIsTheKey() throws Exception {
		JobRunner job = new JobRunner(dir).read("read", "in", "K,V", "a|1", "A|1", "a|2", "a1|")
				.transform("dist", "com.lanmeren.dm.distinction.DistinctTransformer", "in", "out", "",
						JobRunner.columns("column-meta-input", "K,V"));
		// "A|1" drops as a case-insensitive repeat of "a|1", while "a1|" survives even though its
		// characters match "a|1" once the separator is removed.
		assertEquals(List.of("a|1", "a|2", "a1|"), job.run());
	}
}
