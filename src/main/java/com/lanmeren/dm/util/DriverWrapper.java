/*
 * Lets a JDBC driver loaded from extra class-path URLs be used through DriverManager under a URL
 * prefix of its own. loadDriver loads and creates the driver in a child class loader, wraps it and
 * registers the wrapper. Later lookups reach the wrapper, which rewrites a URL that starts with
 * the fake prefix to the real one and delegates to the wrapped driver.
 */
package com.lanmeren.dm.util;

import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class DriverWrapper implements Driver {

	private Driver target;

	private String fakePrefix;

	private String realPrefix;

	protected DriverWrapper(Driver target, String fp, String rp) {
		this.target = target;
		fakePrefix = fp;
		realPrefix = rp;
	}

	public static DriverWrapper loadDriver(URL[] classPath, String className, String fp, String rp) throws Exception {
		// The child loader asks this class's loader first, so classes already visible there win
		// over the given URLs.
		URLClassLoader cl = new URLClassLoader(classPath, DriverWrapper.class.getClassLoader());
		Class<?> c = cl.loadClass(className);
		Driver d = (Driver) c.newInstance();
		DriverWrapper w = new DriverWrapper(d, fp, rp);
		DriverManager.registerDriver(w);
		return w;
	}

	public Driver getTarget() {
		return target;
	}

	public URLClassLoader getTargetClassLoader() {
		return (URLClassLoader) target.getClass().getClassLoader();
	}

	private String resolveURL(String url) {
		if (url.startsWith(fakePrefix)) {
			return realPrefix + url.substring(fakePrefix.length());
		}
		return null;
	}

	@Override
	public boolean acceptsURL(String url) throws SQLException {
		url = resolveURL(url);
		if (url == null) {
			return false;
		}
		return target.acceptsURL(url);
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		url = resolveURL(url);
		// Returning null tells DriverManager that this driver does not handle the URL, so it goes
		// on to try other drivers.
		if (url == null) {
			return null;
		}
		return target.connect(url, info);
	}

	/**
	 * Passes the URL to the target unchanged, so it must already carry the real prefix.
	 */
	public Connection connect(String url, String userid, String password) throws SQLException {
		if (target == null) {
			return null;
		}
		Properties prop = new Properties();
		prop.put("user", userid);
		prop.put("password", password);

		return target.connect(url, prop);
	}

	public String getVersion() {
		// e.g. "4,2" for major version 4 and minor version 2.
		StringBuffer sbuf = new StringBuffer();
		sbuf.append(target.getMajorVersion()).append(",").append(target.getMinorVersion());
		return sbuf.toString();
	}

	public int getMajorVersion() {
		return target.getMajorVersion();
	}

	public int getMinorVersion() {
		return target.getMinorVersion();
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		String resolved = resolveURL(url);
		return target.getPropertyInfo(resolved != null ? resolved : url, info);
	}

	public boolean jdbcCompliant() {
		return target.jdbcCompliant();
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

}
