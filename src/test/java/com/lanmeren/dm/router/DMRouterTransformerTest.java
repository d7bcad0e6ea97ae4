/*
 * Drives DMRouterTransformer through a JobRunner job with two output queues, out0 and out1, and
 * checks how each ROUTING_METHOD spreads the same 200 generated records between them; route builds
 * the input, wires reader -> router -> both queues and returns the records each queue received.
 */
package com.lanmeren.dm.router;

import com.lanmeren.dm.JobRunner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DMRouterTransformerTest {
	@TempDir
	Path dir;

	private Map<String, List<String>> route(String props) throws Exception {
		List<String> lines = new ArrayList<String>();
		// Record i carries G = i % 3, so G cycles 1, 2, 0 and exactly 66 of the 200 records (i =
		// 3, 6, ..., 198) have G = 0.
		for (int i = 1; i <= 200; i++)
			lines.add(i + "|" + (i % 3));
		// G is marked as the key column, which is the column PARTITION routing groups by in
		// partitionKeepsAKeyOnOneQueue.
		return new JobRunner(dir).read("read", "in", "ID,G", lines.toArray(new String[0]))
				.transform("route", "com.lanmeren.dm.router.DMRouterTransformer", "in", "out0,out1", props,
						JobRunner.columns("column-meta-input", "ID,G:key='true'"))
				.runAll();
	}

	@Test
	void allCopiesEveryRecordWhereTheRulePasses() throws Exception {
		Map<String, List<String>> out = route("ROUTING_METHOD=ALL;ROUTERRULE_1=G = '0'");
		// out0 has no rule, so under ALL it receives every record, while out1 only takes those
		// passing ROUTERRULE_1.
		assertEquals(200, out.get("out0").size());
		assertEquals(66, out.get("out1").size());
		assertTrue(out.get("out1").stream().allMatch(r -> r.endsWith("|0")));
	}

	@Test
	void sequenceAlternates() throws Exception {
		Map<String, List<String>> out = route("ROUTING_METHOD=SEQUENCE");
		// SEQUENCE deals records in turn: record 1 (1|1) goes to out0, record 2 (2|2) to out1, so
		// each queue ends with 100.
		assertEquals("1|1", out.get("out0").get(0));
		assertEquals("2|2", out.get("out1").get(0));
		assertEquals(100, out.get("out1").size());
	}

	@Test
	void partitionKeepsAKeyOnOneQueue() throws Exception {
		Map<String, List<String>> out = route("ROUTING_METHOD=PARTITION");
		assertEquals(200, out.get("out0").size() + out.get("out1").size());
		// For each out0 record the suffix from '|' on is its G value, and no out1 record may end
		// with it, so every key value lands on one queue only.
		out.get("out0").forEach(r -> assertTrue(out.get("out1").stream().noneMatch(s -> s.endsWith(r.substring(r.indexOf('|'))))));
	}

	@Test
	void randomAndSplitShareAllRecords() throws Exception {
		Map<String, List<String>> random = route("ROUTING_METHOD=RANDOM");
		assertEquals(200, random.get("out0").size() + random.get("out1").size());
		Map<String, List<String>> split = route("ROUTING_METHOD=SPLIT;SPLIT_PERCENT=30,70");
		// SPLIT_PERCENT=30,70 over 200 records gives 200 * 30% = 60 for out0 and 200 * 70% = 140
		// for out1.
		assertEquals(60, split.get("out0").size());
		assertEquals(140, split.get("out1").size());
	}

	@Test
	void splitIgnoresPercentsBeyondTheQueues() throws Exception {
		// The third percent has no third queue to go to, so the split stays 60 and 140 as with
		// 30,70.
		Map<String, List<String>> split = route("ROUTING_METHOD=SPLIT;SPLIT_PERCENT=30,70,10");
		assertEquals(60, split.get("out0").size());
		assertEquals(140, split.get("out1").size());
	}
}
