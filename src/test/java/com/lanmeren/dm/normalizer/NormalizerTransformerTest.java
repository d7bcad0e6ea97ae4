package com.lanmeren.dm.normalizer;

import com.lanmeren.dm.JobRunner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class NormalizerTransformerTest {
	@TempDir
	Path dir;

	private List<String> normalize(String props, String out) throws Exception {
		return new JobRunner(dir).read("read", "in", "ID,Q1,Q2", "1|a|b", "2|c|d")
				.transform("norm", "com.lanmeren.dm.normalizer.NormalizerTransformer", "in", "out", props,
						JobRunner.columns("column-meta-input", "ID,Q1:normalize='true',Q2:normalize='true'")
						+ "<column-meta-output>" + out + "</column-meta-output>")
				.run();
	}

	@Test
	void oneRecordPerNormalizedColumnWithSequence() throws Exception {
		String out = "<column name='ID'/><column name='SEQ' sequence='true'/><column name='Q' normalize='true'/>";
		assertEquals(List.of("1|1|a", "1|2|b", "2|1|c", "2|2|d"), normalize("", out));
		assertEquals(List.of("1|Q1|a", "1|Q2|b", "2|Q1|c", "2|Q2|d"), normalize("USE_COLNAME_FOR_SEQ=true", out));
	}

	@Test
	void multiSectionTakesSourcesInOrder() throws Exception {
		String out = "<column name='ID'/><column name='SEQ' sequence='true'/><column name='Q' normalize='true' source='Q2,Q1'/>";
		assertEquals(List.of("1|1|b", "1|2|a", "1|3|", "2|1|d", "2|2|c", "2|3|"),
				normalize("MULTI_SECTION=true;NORMALIZE_RECORD=3", out));
	}
}
