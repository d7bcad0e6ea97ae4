package com.lanmeren.dm.util;

import com.lanmeren.dm.core.DMProperty;
import com.lanmeren.dm.core.DMWriterException;
import com.lanmeren.util.Messages;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public abstract class DMSqlGenerator {

	/**
	 * Checks whether the DELETE_TABLE or the TRUNCATE_TABLE property is set to "true".
	 */
	public static boolean needDeleteTable(DMProperty prop) {
		String deleteTable = prop.getProperty("DELETE_TABLE");
		String truncateTable = prop.getProperty("TRUNCATE_TABLE");
		return ("true".equals(deleteTable) || "true".equals(truncateTable));
	}

	/**
	 * Generates the statement that empties the table, depending on the JDBC database type.
	 * Falls back to DELETE FROM when truncating is off or not supported for the type.
	 */
	public static String generateDeleteTableSQL(DMProperty prop, String databaseName, String tableName)
        	throws DMWriterException {
		String fullTableName = "".equals(databaseName) ? tableName : databaseName + "." + tableName;
		String jdbcDbType = prop.getProperty("JDBC_DBTYPE");
		boolean useTruncate = prop.getBooleanProperty("TRUNCATE_TABLE", false);
		if (useTruncate) {
			if ("Teradata".equals(jdbcDbType)) {
				return "DELETE " + fullTableName + " ALL";
			}
			else if ("MySQL".equals(jdbcDbType)  ||
					 "ORACLE".equals(jdbcDbType) || 
					 "ORACLE8i".equals(jdbcDbType) || 
					 "PostgreSQL".equals(jdbcDbType) || 
					 "SQLServer".equals(jdbcDbType) || 
					 "SybaseDB".equals(jdbcDbType) || 
					 "SybaseIQ".equals(jdbcDbType)) {
				return "TRUNCATE TABLE " + fullTableName;
			}
		}
		return "DELETE FROM " + fullTableName;
	}

	/**
	 * Executes SQL command, committing or rolling back when not in auto-commit mode.
	 */
	public static void executeSQLCommand(Connection con, String sql) throws DMWriterException {
		try {
			try (Statement stat = con.createStatement()) {
				stat.execute(sql);
			}
			if (!con.getAutoCommit()) { // Do not commit when in auto-commit
				con.commit();
			}
		} catch (SQLException sqle) {
			try {
				if (!con.getAutoCommit()) { // Do not rollback when in auto-commit
					con.rollback();
				}
			} catch (SQLException sqle2) {
				// rollback failure is ignored; the original error is reported below
			}
			throw new DMWriterException(Messages.getString("Error.SQLExecutedFailed", sql), sqle);
		}
	}

}
