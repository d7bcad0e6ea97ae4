/*
 * Diffs a left source with IDs 1, 2 and 4 against a right source with IDs 1, 2 and 3, keyed on ID,
 * and checks the STATUS codes in one-way and two-way mode.
 */
package com.lanmeren.dm.diff;

import com.lanmeren.dm.JobRunner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DiffTransformerTest {
	@TempDir
	Path dir;

	/**
	 * Both inputs share one column layout, named L and R by rewriting the opening tag. The output
	 * adds STATUS and gives V the diff rule.
	 */
	private List<String> diff(String twoWay) throws Exception {
		String in = JobRunner.columns("column-meta-input", "ID:key='true',V");
		return new JobRunner(dir).read("left", "l", "ID,V", "1|a", "2|b", "4|d")
				.read("right", "r", "ID,V", "1|a", "2|x", "3|c")
				.transform("diff", "com.lanmeren.dm.diff.DiffTransformer", "l,r", "out", "TWO_WAY_DIFF=" + twoWay,
						in.replace("<column-meta-input>", "<column-meta-input name='L'>")
						+ in.replace("<column-meta-input>", "<column-meta-input name='R'>")
						+ "<column-meta-output><column name='ID'/><column name='V' rule='diff'/><column name='STATUS'/></column-meta-output>")
				.run();
	}

	@Test
	void oneWayMarksEqualChangedAndMissing() throws Exception {
		assertEquals(List.of("1|a|EQ", "2|b|MC", "4|d|MN"), diff("false"));
	}

	@Test
	void twoWayAddsTheSecondSide() throws Exception {
		// Two-way mode adds the right-side record of the changed key 2 (SC) and the right-only key
		// 3 (SN) alongside the left-side codes.
		assertEquals(List.of("1|a|EQ", "2|b|MC", "2|x|SC", "3|c|SN", "4|d|MN"), diff("true"));
	}
}
