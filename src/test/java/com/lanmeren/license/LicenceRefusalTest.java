/*
 * Checks that each licence path refuses without a valid licence. The paths covered are DMConfig
 * loading an annotated plug-in, the server licence read from a database table, the customize
 * provider and the client checkers. JarChecker is the one positive case: it accepts a well-formed
 * jar and refuses a truncated copy of it.
 */
package com.lanmeren.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

import com.lanmeren.dm.util.DMConfig;
import com.lanmeren.license.customize.License3CustomizeProvider;
import com.lanmeren.license.customize.LicenseCustomizeException;
import com.lanmeren.license.util.LicenseUtil;
import com.lanmeren.trinity.license2.core.LicenseChecker;

/**
 * Every licence check refuses where no valid licence, licence jar or licence plug-in is present.
 */
public class LicenceRefusalTest {

	static {
		// Before LicenseUtil loads: its metadata host is a free local port, so no test reaches the real address.
		System.setProperty("license.metadata.host", "http://127.0.0.1:9");
	}

	@TempDir
	Path dir;

	/** Loads a job whose reader is the annotated plug-in; returns the error DMConfig reports. */
	private String loadLicensedJob(String licenses) throws Exception {
		// The licenses fragment sits inside <dm> ahead of the wrapper, and the only plug-in is
		// LicensedReader on a single queue.
		DMConfig config = new DMConfig();
		config.loadConfig(new InputSource(new StringReader("<job><dm>" + licenses + "<wrapper>"
				+ "<dataqueue id='q' class='com.lanmeren.dm.dataqueue.FixedSizeQueue' size='10'/>"
				+ "<plugin id='r' class='" + LicensedReader.class.getName() + "' jar=''><queue>q</queue></plugin>"
				+ "</wrapper><reader id='r'/></dm></job>")));
		// loadPlugin must throw and record error code 4, the same code that an unloadable reader
		// class sets in DMWrapperTest.
		Exception e = assertThrows(Exception.class, config::loadPlugin);
		assertEquals(4, config.getErrorCode());
		return e.getMessage();
	}

	@Test
	public void annotatedPluginIsRefusedWithoutLicenceAndWithoutLicenceJar() throws Exception {
		assertTrue(loadLicensedJob("").contains("has no license registered"));
		// A licence entry without <user.dir>/lib/license.jar cannot be read.
		assertTrue(loadLicensedJob("<licenses><license id='TESTREADER'>00FF</license></licenses>")
				.contains("Unable to initiate license reader"));
	}

	@Test
	public void serverLicenceOnATableWithoutValidLicenceRefuses() throws Exception {
		// Needs a PostgreSQL server on local port 5432 with database dmtest and user dm; without
		// one, getConnection throws and the test fails.
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/dmtest", "dm", "dm");
				Statement st = c.createStatement()) {
			// The table is rebuilt on each run and holds one SERVER-CONTROL row whose value is not
			// a valid licence.
			st.execute("drop table if exists npt001");
			st.execute("create table npt001(class1 varchar(64), class2 varchar(64), class3 varchar(64), objectvalue text, importdate timestamp)");
			st.execute("insert into npt001(class1, class2, class3, objectvalue, importdate) values ('SERVER-CONTROL', '', '', '00FF00FF', now())");
			JCSServerLicense license = new JCSServerLicense(c, dir.toString(), dir.toString());
			// With that row the server licence passes neither check, counts as expired and reports
			// mode "E".
			assertFalse(license.checkLicenseMid());
			assertFalse(license.checkLicenseMulticast());
			assertTrue(license.getJCSServerLicenseExpire());
			assertEquals("E", license.getJCSServerLicenseMode());
		}
	}

	@Test
	public void customizeProviderWithoutPluginJarRefuses() {
		// pluginDir is static, and it stays pointed at this test's empty temp directory after the
		// test ends.
		License3CustomizeProvider.pluginDir = dir.toString();
		assertThrows(LicenseCustomizeException.class, () -> License3CustomizeProvider.decrypt("00FF"));
		assertThrows(Exception.class, () -> License3CustomizeProvider.encrypt("text", false));
	}

	@Test
	public void jarCheckerAcceptsAnIntactJarAndRefusesABrokenOne() throws Exception {
		File jar = dir.resolve("plugin.jar").toFile();
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar.toPath()))) {
			out.putNextEntry(new JarEntry("a.txt"));
			out.write("some content for the entry".getBytes());
		}
		// A freshly written one-entry jar passes. Cutting the file to half its bytes removes the
		// end of the archive, and check then throws IOException.
		JarChecker.check(jar);
		byte[] bytes = Files.readAllBytes(jar.toPath());
		Files.write(dir.resolve("broken.jar"), java.util.Arrays.copyOf(bytes, bytes.length / 2));
		assertThrows(java.io.IOException.class, () -> JarChecker.check(dir.resolve("broken.jar").toFile()));
	}

	@Test
	public void clientLicenceChecksOnThisMachineRefuse() {
		assertFalse(LicenseUtil.getInstance().isLicenseValid("0123456789abcdef0123456789abcdef"));
		LicenseChecker checker = LicenseChecker.getInstance();
		// 64 hex characters plus an 8-character suffix; on this machine none of the client checks
		// accepts it, and the checker then reports the licence as expired.
		String key = "0123456789abcdef".repeat(4) + "00FF00FF";
		assertFalse(checker.verifyLicense(key));
		assertFalse(checker.validate("DM", key));
		assertTrue(checker.isLicenseExpired());
	}
}
