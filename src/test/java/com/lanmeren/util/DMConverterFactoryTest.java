/*
 * Tests DMConverterFactory, which builds converters from <user.dir>/cfg/converter.conf and chains
 * them over a string. Suffix is a minimal converter whose init reads <key>.suffix, so the output
 * shows which converters ran and in what order.
 */
package com.lanmeren.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DMConverterFactoryTest {

	/** Appends the setting <key>.suffix to the text. */
	public static class Suffix implements DMConverter {
		private String suffix;

		public void init(Properties props, String key) {
			suffix = props.getProperty(key + ".suffix");
		}

		public String convert(String text) {
			return text + suffix;
		}
	}

	@TempDir
	Path dir;

	@Test
	void buildsConvertersFromTheConfigFileAndRunsThemInOrder() throws Exception {
		Files.createDirectories(dir.resolve("cfg"));
		String name = Suffix.class.getName();
		Files.writeString(dir.resolve("cfg/converter.conf"),
				"a.class=" + name + "\na.suffix=-a\nb.class=" + name + "\nb.suffix=-b\n");
		String userDir = System.getProperty("user.dir");
		// user.dir is process-wide, so it is restored in finally even if an assertion fails.
		System.setProperty("user.dir", dir.toString());
		try {
			// "b|a" lists the keys in run order: x becomes x-b, then x-b-a.
			List<DMConverter> converters = DMConverterFactory.getConverter("b|a");
			assertEquals("x-b-a", DMConverterFactory.runConverters(converters, "x"));
			// A null input comes back as null; passed through Suffix, it would have become
			// "null-b-a".
			assertEquals(null, DMConverterFactory.runConverters(converters, null));
			// With user.dir at cfg, the factory looks for cfg/cfg/converter.conf, which does not
			// exist.
			System.setProperty("user.dir", dir.resolve("cfg").toString());
			assertThrows(FileNotFoundException.class, () -> DMConverterFactory.getConverter("a"));
		} finally {
			System.setProperty("user.dir", userDir);
		}
		// useTurnKey accepts a converter list but rejects a value starting with # or a blank one.
		assertTrue(DMConverterFactory.useTurnKey("a|b"));
		assertFalse(DMConverterFactory.useTurnKey("#a"));
		assertFalse(DMConverterFactory.useTurnKey(" "));
	}
}
