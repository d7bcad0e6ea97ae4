package com.lanmeren.dm.handler;

import com.lanmeren.dm.JobRunner;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ErrorHandlerTest {
	@TempDir
	Path dir;

	@ParameterizedTest
	@ValueSource(strings = { "ErrorHandler", "ErrorHandlerFile" })
	void handlerTakesInEveryRecordAndPassesNone(String cls) throws Exception {
		JobRunner job = new JobRunner(dir).read("read", "in", "ID,V", "1|a", "2|b")
				.transform("errors", "com.lanmeren.dm.handler." + cls, "in", "out", "", "");
		assertEquals(List.of(), job.run());
		assertEquals(Map.of("read", 0, "errors", 0), job.returnCodes);
	}
}
