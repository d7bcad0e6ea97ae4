package com.lanmeren.license;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Checks that a licence plug-in jar is intact before it is used: the file must open as a jar and
 * every entry must read to its end, which verifies each entry's size and CRC (and its signature,
 * where the jar is signed).
 */
public class JarChecker {

	public static void check(File jar) throws IOException {
		try (JarFile jarFile = new JarFile(jar, true)) {
			byte[] buffer = new byte[8192];
			Enumeration<JarEntry> entries = jarFile.entries();
			while (entries.hasMoreElements()) {
				try (InputStream in = jarFile.getInputStream(entries.nextElement())) {
					while (in.read(buffer) != -1) {
					}
				}
			}
		} catch (SecurityException e) {
			throw new IOException("Jar " + jar + " is not intact: " + e.getMessage(), e);
		}
	}
}
