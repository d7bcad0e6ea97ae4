/*
 * Builds a SapSystem from connection settings and opens a Connection on it. Three connect
 * overloads differ in whether the language and code page are given, and a close method accepts
 * null. main shows the expected sequence: connect, print the connection attributes, then close
 * whether or not connecting failed.
 */
package com.lanmeren.sap.driver;

import com.lanmeren.sap.core.Connection;
import com.lanmeren.sap.core.SapSystem;

public class SapDriver {
	
	/**
	 * Exceptions from the Connection constructor are rethrown unchanged, so the caller sees the
	 * same failure a direct new Connection would raise.
	 */
	public static Connection connect(String name, String host, String client, String systemnumber, String user, String password) throws Exception {
		SapSystem system = new SapSystem(name, host, client, systemnumber, user, password);

		Connection connect = null;
		try {
			connect = new Connection(system);
		} catch (Exception e) {
			throw e;
		}
		return connect;
	}
	
	public static Connection connect(String name, String host, String client, String systemnumber, String codepage, String user, String password) throws Exception {
		// Passes the fixed value "ZF" in the position where the eight-argument overload passes the
		// caller's lang.
		SapSystem system = new SapSystem(name, host, client, systemnumber, "ZF", codepage, user, password);

		Connection connect = null;
		try {
			connect = new Connection(system);
		} catch (Exception e) {
			throw e;
		}
		return connect;
	}
	
	public static Connection connect(String name, String host, String client, String systemnumber, String lang, String codepage, String user, String password) throws Exception {
		SapSystem system = new SapSystem(name, host, client, systemnumber, lang, codepage, user, password);

		Connection connect = null;
		try {
			connect = new Connection(system);
		} catch (Exception e) {
			throw e;
		}
		return connect;
	}
	
	/**
	 * Accepts null so callers can close a connection variable that stayed null because connect
	 * threw.
	 */
	public static void close(Connection connection) {
		if(connection != null) {
			connection.close();
		}
	}
	
	public static void main(String[] args) {
		Connection con1 = null;
		Connection con2 = null;
		try {
			con1 = connect("DemoSys", System.getProperty("sap.host", "127.0.0.1"), "101", "00", "sapuser01", "<password>");
			System.out.println("Connect to SAP OK");
			System.out.println(con1.getAttribute());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Runs after the catch, so it is reached whether or not connect succeeded; con1 is still
		// null on failure.
		close(con1);
	}

}
