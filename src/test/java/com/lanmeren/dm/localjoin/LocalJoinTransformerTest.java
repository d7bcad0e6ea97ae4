package com.lanmeren.dm.localjoin;

import com.lanmeren.dm.JobRunner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class LocalJoinTransformerTest {
	@TempDir
	Path dir;

	private List<String> join(String type, String storage) throws Exception {
		List<String> out = join(new JobRunner(dir), "j1", "out", type, storage).run();
		out.sort(null);
		return out;
	}

	/** Adds a local join named id, with its two readers, that writes queue out. */
	private JobRunner join(JobRunner job, String id, String out, String type, String storage) throws Exception {
		return job.read(id + "left", id + "l", "ID,NAME", "1|ann", "2|bob", "4|dan")
				.read(id + "right", id + "r", "RID,CITY", "2|rome", "3|oslo", "4|nice")
				.transform(id, "com.lanmeren.dm.localjoin.LocalJoinTransformer", id + "l," + id + "r", out,
						"OBJECTUID=" + id + ";JOINKEY=ID=RID;JOINTYPE=" + type + ";" + storage,
						JobRunner.columns("column-meta-input", "ID,NAME") + JobRunner.columns("column-meta-input", "RID,CITY")
						+ "<column-meta-output><column name='ID' source='left.ID'/><column name='NAME' source='left.name'/>"
						+ "<column name='CITY' source='right.CITY'/></column-meta-output>");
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
			// Two joins in one job, each with its own page count.
			Map<String, List<String>> out = join(join(new JobRunner(dir), "j1", "out1", "normaljoin", "PAGE=2"),
					"j2", "out2", "normaljoin", "PAGE=4").runAll();
			out.values().forEach(l -> l.sort(null));
			assertEquals(Map.of("out1", List.of("2|bob|rome", "4|dan|nice"), "out2", List.of("2|bob|rome", "4|dan|nice")), out);
		} finally {
			System.setProperty("user.dir", userDir);
		}
		assertFalse(Files.exists(dir.resolve("localjoin").resolve("j1")));
	}
}
