/*
 * Tests whether a table exists by running a one-row SELECT against it and treating any SQL error
 * as absence. The lower-cased JDBC driver name picks the dialect. getCheckTableSQL builds the
 * probe, and the isTableExisting methods run it, commit when auto-commit is off and close the
 * statement.
 */
package com.lanmeren.dm.util;

import com.lanmeren.util.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class DBUtility {

	private static Log log = Log.logFor(DBUtility.class);

	/**
	 * driverName must already be lower case, since matching uses lower-case substrings. For
	 * example, "microsoft sql server" with database db and table t gives SELECT TOP 1 1 FROM db.t.
	 * A name containing oracle gives SELECT 1 FROM t where rownum = 1, and an unmatched driver
	 * gets no row limit.
	 */
	public static String getCheckTableSQL(String database, String table, String driverName) {
		StringBuffer sql = new StringBuffer();

		if (driverName.indexOf("sql server") > -1) {
			// MS SQL SERVER
			sql.append("SELECT TOP 1 1 FROM ");

			// A null or empty database leaves the table name unqualified.
			if (database != null && !database.equals("")) {
				sql.append(database).append(".");
			}
			sql.append(table);
		} else {
			sql.append("SELECT 1 FROM ");
			if (database != null && !database.equals("")) {
				sql.append(database).append(".");
			}
			sql.append(table);

			if (driverName.indexOf("postgresql") > -1 || driverName.indexOf("greenplum") > -1
					|| driverName.indexOf("mysql") > -1) {
				sql.append(" limit 1");
			} else {

				if (driverName.indexOf("oracle") > -1) {
					sql.append(" where rownum = 1");
				}
			}
		}
		log.message("CheckTableSQL:" + sql.toString());
		return sql.toString();
	}

	public static boolean isTableExisting(Connection con, String table) {
		// If the metadata lookup fails, the name stays empty and the generic, unlimited SELECT is
		// used.
		String driverName = "";
		try {
			driverName = con.getMetaData().getDriverName().toLowerCase();

			log.message("Is Table Existing - GetDriverName:" + driverName);
		} catch (SQLException e) {
			log.error(e.getMessage());
		}

		// An empty database means the table is probed unqualified.
		String sql = getCheckTableSQL("", table, driverName);

		Statement stat = null;

		try {
			stat = con.createStatement();
			stat.execute(sql);
			// Commit failures are only logged and do not change the result. An exception from
			// getAutoCommit itself reaches the outer catch and yields false.
			if (!con.getAutoCommit()) {
				try {
					con.commit();
				} catch (SQLException e) {
					log.error(e.getMessage());
				}
			}
			stat.close();
			stat = null;
		} catch (SQLException e) {
			// Any SQL error, not only a missing table, is reported as false.
			return false;
		} finally {
			// stat is non-null here only when an exception skipped the normal close.
			if (stat != null) {
				try {
					stat.close();
				} catch (SQLException e1) {
					log.error(e1.getMessage());
				}
			}
		}
		return true;
	}

	/**
	 * Same probe as above, but it qualifies the table with database when that is non-empty.
	 */
	public static boolean isTableExisting(Connection con, String database, String table) {
		String driverName = "";
		try {
			driverName = con.getMetaData().getDriverName().toLowerCase();

			log.message("Is Table Existing - GetDriverNames:" + driverName);
		} catch (SQLException e) {
			log.error(e.getMessage());
		}

	String sql = getCheckTableSQL(database, table, driverName);

		Statement stat = null;

		try {
			stat = con.createStatement();
			stat.execute(sql);
			if (!con.getAutoCommit()) {
				try {
					con.commit();
				} catch (SQLException e) {
					log.error(e.getMessage());
				}
			}
			stat.close();
			stat = null;
		} catch (SQLException e) {
			return false;
		} finally {
			if (stat != null) {
				try {
					stat.close();
				} catch (SQLException e1) {
					log.error(e1.getMessage());
				}
			}
		}
		return true;
	}

}
