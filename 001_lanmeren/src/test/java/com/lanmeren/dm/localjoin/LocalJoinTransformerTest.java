package com.lanmeren.dm.localjoin;

import com.lanmeren.dm.JobRunner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class LocalJoinTransformerTest {
	@TempDir
	Path dir;

	private List<String> join(String type, String storage) throws Exception {
		List<String> out = new JobRunner(dir).read("left", "l", "ID,NAME", "1|ann", "2|bob", "4|dan")
				.read("right", "r", "RID,CITY", "2|rome", "3|oslo", "4|nice")
				.transform("join", "com.lanmeren.dm.localjoin.LocalJoinTransformer", "l,r", "out",
						"OBJECTUID=j1;JOINKEY=ID=RID;JOINTYPE=" + type + ";" + storage,
						JobRunner.columns("column-meta-input", "ID,NAME") + JobRunner.columns("column-meta-input", "RID,CITY")
						+ "<column-meta-output><column name='ID' source='left.ID'/><column name='NAME' source='left.name'/>"
						+ "<column name='CITY' source='right.CITY'/></column-meta-output>")
				.run();
		out.sort(null);
		return out;
	}

	@Test
	void eachJoinTypeInMemory() throws Exception {
		assertEquals(List.of("2|bob|rome", "4|dan|nice"), join("normaljoin", "INMEMORY=true"));
		assertEquals(List.of("4|dan|nice"), join("normaljoin", "INMEMORY=true;LEFTWHERE=NAME != 'bob'"));
		assertEquals(List.of("1|ann|", "2|bob|rome", "4|dan|nice"), join("leftjoin", "INMEMORY=true"));
		assertEquals(List.of("2|bob|rome", "4|dan|nice", "||oslo"), join("rightjoin", "INMEMORY=true"));
		assertEquals(List.of("1|ann|", "2|bob|rome", "4|dan|nice", "||oslo"), join("fulljoin", "INMEMORY=true"));
	}

	@Test
	void eachJoinTypePagedToDisk() throws Exception {
		String userDir = System.getProperty("user.dir");
		Files.createDirectory(dir.resolve("localjoin"));
		System.setProperty("user.dir", dir.toString());
		try {
			assertEquals(List.of("2|bob|rome", "4|dan|nice"), join("normaljoin", "PAGE=4"));
			assertEquals(List.of("1|ann|", "2|bob|rome", "4|dan|nice"), join("leftjoin", "PAGE=4;COMPRESS=true"));
			assertEquals(List.of("2|bob|rome", "4|dan|nice", "||oslo"), join("rightjoin", "PAGE=4"));
			assertEquals(List.of("1|ann|", "2|bob|rome", "4|dan|nice", "||oslo"), join("fulljoin", "PAGE=4"));
		} finally {
			System.setProperty("user.dir", userDir);
		}
		assertFalse(Files.exists(dir.resolve("localjoin").resolve("j1")));
	}
}
