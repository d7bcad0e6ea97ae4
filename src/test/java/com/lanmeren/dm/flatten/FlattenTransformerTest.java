/*
 * Runs FlattenTransformer through JobRunner on the parent/child pairs A to B, B to C and A to D
 * with MAX_DEPTH_LEVEL 3 and output columns L1 to L3, and checks the rows that reach queue out.
 */
package com.lanmeren.dm.flatten;

import com.lanmeren.dm.JobRunner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class FlattenTransformerTest {
	@TempDir
	Path dir;

	private List<String> flatten(String props) throws Exception {
		return new JobRunner(dir).read("read", "in", "P,C", "A|B", "B|C", "A|D")
				.transform("flat", "com.lanmeren.dm.flatten.FlattenTransformer", "in", "out",
						"PARENT_KEY_COLUMN=P;CHILD_KEY_COLUMN=C;MAX_DEPTH_LEVEL=3;" + props,
						JobRunner.columns("column-meta-input", "P,C")
						+ "<column-meta-output><column name='L1'/><column name='L2'/><column name='L3'/></column-meta-output>")
				.run();
	}

	@Test
	void writesEveryPathBelowTheTopLevel() throws Exception {
		// With no extra props the top key A is left out: path A, B, C gives B|C| and path A, D
		// gives D||.
		assertEquals(List.of("B|C|", "D||"), flatten(""));
	}

	@Test
	void topLevelFilledAndCombined() throws Exception {
		assertEquals(List.of("ABC|A|B|C", "ADD|A|D|D"), flatten("INCLUDE_TOP_LEVEL=true;FILL_LAST_KEY=true;COMBINE_ALL=true"));
	}
}
