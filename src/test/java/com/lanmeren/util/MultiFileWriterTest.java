/*
 * Checks that MultiFileWriter keeps only twenty files open, closing the oldest and later reopening
 * it for appending.
 */
package com.lanmeren.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MultiFileWriterTest {

	@TempDir
	Path dir;

	@Test
	void keepsTwentyFilesOpenAndReopensEvictedOnesForAppending() throws Exception {
		// The first open of f0 empties it, so this old content must not survive.
		Files.writeString(dir.resolve("f0.txt"), "old\n");
		MultiFileWriter w = new MultiFileWriter(dir.toString() + "/", "UTF-8", false);
		// Two rounds over 25 names force evictions; f24 also checks that a subdirectory is
		// created.
		for (int round = 0; round < 2; round++) {
			for (int i = 0; i < 25; i++)
				w.write(i == 24 ? "sub/f24.txt" : "f" + i + ".txt", round + "\n");
		}
		w.close();
		// f0 was emptied on its first open, evicted after f20 and reopened for appending.
		assertEquals("0\n1\n", Files.readString(dir.resolve("f0.txt")));
		assertEquals("0\n1\n", Files.readString(dir.resolve("sub/f24.txt")));
		assertEquals("0\n1\n", Files.readString(dir.resolve("f19.txt")));
	}
}
