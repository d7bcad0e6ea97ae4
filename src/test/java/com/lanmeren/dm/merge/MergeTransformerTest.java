package com.lanmeren.dm.merge;

import com.lanmeren.dm.JobRunner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MergeTransformerTest {
	@TempDir
	Path dir;

	@Test
	void joinsSharedKeysByRulesAndCopiesTheRest() throws Exception {
		JobRunner job = new JobRunner(dir).read("left", "l", "ID,NAME", "1|ann", "2|bob")
				.read("right", "r", "ID,CITY", "2|rome", "3|oslo")
				.transform("merge", "com.lanmeren.dm.merge.MergeTransformer", "l,r", "out", "",
						JobRunner.columns("column-meta-input", "ID:key='true',NAME").replace("<column-meta-input>", "<column-meta-input name='L'>")
						+ JobRunner.columns("column-meta-input", "ID:key='true',CITY").replace("<column-meta-input>", "<column-meta-input name='R'>")
						+ "<column-meta-output><column name='ID' rule='L.ID'/><column name='NAME' rule='upper(L.NAME)'/>"
						+ "<column name='CITY' rule='R.CITY'/></column-meta-output>");
		assertEquals(List.of("1|ann|", "2|BOB|rome", "3||oslo"), job.run());
	}
}
